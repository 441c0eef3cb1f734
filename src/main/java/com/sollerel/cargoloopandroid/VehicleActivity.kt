package com.sollerel.cargoloopandroid

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

class VehicleActivity : AppCompatActivity() {
    lateinit var app: CargoLoop
    var vehicleIndex = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_vehicle)
        app = applicationContext as CargoLoop
    }

    fun loadVehicle() {
    }

    suspend fun checkToSaveLocationVIN() {
    }
}
