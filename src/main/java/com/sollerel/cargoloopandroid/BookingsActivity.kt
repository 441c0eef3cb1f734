package com.sollerel.cargoloopandroid

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

class BookingsActivity : AppCompatActivity() {
    lateinit var app: CargoLoop

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bookings)
        app = applicationContext as CargoLoop
    }
}
