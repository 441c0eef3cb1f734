package com.sollerel.cargoloopandroid

import android.widget.Button
import android.widget.TextView
import device.AppTestRunner
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AppTestRunner::class)
class SessionTest {
    @Test
    fun loginGreetsTheUser() {
        val main = Steps.loggedIn("staff", "staff123")
        assertEquals("Hi, Sam Staff", main.findViewById<TextView>(R.id.welcomeLabel).text.toString())
        assertEquals("Logout", main.findViewById<Button>(R.id.loginButton).text.toString())
    }
}
