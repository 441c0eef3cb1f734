package com.sollerel.cargoloopandroid

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import classlib.IAppointment

class AppointmentActivity : AppCompatActivity(), InfoDialog.InfoDialogListener {
    var appointment = IAppointment()
    var appointmentDate: String? = null
    var deliveryTimeList = ArrayList<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_appointment)
    }

    fun setUnits(count: Int) {
    }

    override fun onInfoDialogAction(dialog: DialogFragment) {
    }
}
