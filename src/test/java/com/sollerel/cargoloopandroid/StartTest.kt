/*
 * Starts MainActivity under Robolectric and checks the first home screen: every tile is visible,
 * the login button reads Login, and the info label ends in the current year.
 */
package com.sollerel.cargoloopandroid

import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import device.AppTestRunner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.util.Calendar

@RunWith(AppTestRunner::class)
class StartTest {
    @Test
    fun startShowsHomeScreen() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Runs the work that setup posted to the main looper, so the checks see the settled
        // screen.
        shadowOf(Looper.getMainLooper()).idle()
        for (id in listOf(R.id.vehicleView, R.id.boxView, R.id.shipmentView, R.id.helpdeskView, R.id.appointmentView, R.id.bookingsView, R.id.infoView))
            assertEquals(View.VISIBLE, activity.findViewById<View>(id).visibility)
        assertEquals("Login", activity.findViewById<Button>(R.id.loginButton).text.toString())
        // The year is read from the clock at test time, so the label must be built from that same
        // clock.
        assertTrue(activity.findViewById<TextView>(R.id.infoLabel).text.endsWith(Calendar.getInstance().get(Calendar.YEAR).toString()))
    }
}
