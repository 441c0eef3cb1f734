package com.sollerel.cargoloopandroid

import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.preference.PreferenceManager
import backend.Backend
import classlib.IUser
import classlib.IVehicleView
import device.AppTestRunner
import device.ShadowGmsRpc
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@RunWith(AppTestRunner::class)
class SessionTest {
    private fun alpha(main: MainActivity, id: Int) = main.findViewById<View>(id).alpha

    @Test
    fun loginGreetsTheUserAndStoresTheCredentials() {
        val main = Steps.loggedIn("staff", "staff123")
        assertEquals("Hi, Sam Staff", main.findViewById<TextView>(R.id.welcomeLabel).text.toString())
        assertEquals("Logout", main.findViewById<Button>(R.id.loginButton).text.toString())
        assertEquals(1.0f, alpha(main, R.id.bookingsView))
        assertTrue(PreferenceManager.getDefaultSharedPreferences(main.app).getBoolean("AutoLogin", false))
        // the credentials are stored encrypted: the login dialog offers them again
        main.findViewById<Button>(R.id.loginButton).performClick()
        main.findViewById<Button>(R.id.loginButton).performClick()
        Steps.settle(100)
        val dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("staff", dialog.findViewById<TextView>(R.id.usernameText)!!.text.toString())
    }

    @Test
    fun tilesTheRoleCannotOpenAreDimmed() {
        val transporter = Steps.loggedIn("transporter", "transporter123")
        assertEquals(1.0f, alpha(transporter, R.id.vehicleView))
        for (id in listOf(R.id.boxView, R.id.shipmentView, R.id.helpdeskView, R.id.bookingsView)) assertEquals(0.2f, alpha(transporter, id))
        transporter.findViewById<Button>(R.id.loginButton).performClick()
        Steps.login(transporter, "client", "client123")
        Steps.waitFor { transporter.app.user != null }
        assertEquals(0.2f, alpha(transporter, R.id.bookingsView))
        assertEquals(1.0f, alpha(transporter, R.id.boxView))
    }

    @Test
    fun loginDialogRefusesEmptyFieldsAndShowsTheServersAnswer() {
        val main = Steps.start()
        val message = { d: AlertDialog -> d.findViewById<TextView>(R.id.messageLabel)!!.text.toString() }
        var dialog = Steps.login(main, " ", "x")
        assertEquals("Please enter User Name.", message(dialog))
        dialog.dismiss()
        dialog = Steps.login(main, "staff", "")
        assertEquals("Please enter Password.", message(dialog))
        dialog.dismiss()
        dialog = Steps.login(main, "staff", "wrong")
        Steps.waitFor { message(dialog).isNotEmpty() }
        assertEquals("Invalid user name or password.", message(dialog))
        assertNull(main.app.user)
    }

    @Test
    fun aTileTappedWhileLoggedOutOpensAfterTheLogin() {
        val main = Steps.start()
        main.findViewById<View>(R.id.boxView).performClick()
        Steps.settle(100)
        val dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<TextView>(R.id.usernameText)!!.text = "staff"
        dialog.findViewById<TextView>(R.id.passwordText)!!.text = "staff123"
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Steps.waitFor { main.app.user != null }
        assertEquals(BoxesActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun logoutClearsTheUserAndEndsTheServerSession() {
        val main = Steps.loggedIn("staff", "staff123")
        val cookie = main.app.cookie
        val preferences = PreferenceManager.getDefaultSharedPreferences(main.app)
        preferences.edit().putString("BoxListVIN", "ABC").apply()
        main.findViewById<Button>(R.id.loginButton).performClick()
        Steps.settle()
        assertNull(main.app.user)
        assertEquals("Login", main.findViewById<Button>(R.id.loginButton).text.toString())
        assertFalse(preferences.getBoolean("AutoLogin", true))
        assertFalse(preferences.contains("BoxListVIN"))
        // the old cookie no longer opens a session
        val answer = runBlocking { IVehicleView.getList("ALL", null, "", 1, 200, "Dispatcher", cookie) }
        assertEquals(false, answer!!.logged)
    }

    @Test
    fun autoLoginRestoresTheFiltersAndReopensTheLastList() {
        val first = Steps.loggedIn("staff", "staff123")
        PreferenceManager.getDefaultSharedPreferences(first.app).edit()
            .putString("LastOpenedView", "BoxesActivity").putString("VehicleListVIN", "1HG").apply()
        first.app.user = null
        // a new start of the app: stored credentials, AutoLogin on
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Steps.waitFor { main.app.user != null }
        assertEquals("1HG", main.app.vin)
        Steps.waitFor { shadowOf(main).peekNextStartedActivity() != null }
        assertEquals(BoxesActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun terminalsAndTheDeviceTokenAreLoadedAtStart() {
        val main = Steps.start()
        Steps.waitFor { main.app.getTerminals(false).size == 3 && main.app.deviceToken != null }
        assertEquals("All", main.app.getTerminals()[0].name)
        assertEquals(4, main.app.getTerminals().size)
        assertEquals(ShadowGmsRpc.TOKEN, main.app.deviceToken)
        // TryLogin sends the token the app holds
        Steps.login(main, "staff", "staff123")
        Steps.waitFor { main.app.user != null }
        assertEquals(ShadowGmsRpc.TOKEN, Backend.row("users", "UserName", "staff")["DeviceTokenAnd"])
    }

    @Test
    fun aNewTokenIsSentForTheLoggedInUser() {
        val main = Steps.loggedIn("staff", "staff123")
        Robolectric.setupService(CargoLoopFirebaseMessagingService::class.java).onNewToken("new-token")
        Steps.waitFor { Backend.row("users", "UserName", "staff")["DeviceTokenAnd"] == "new-token" }
        assertEquals("new-token", main.app.deviceToken)
        assertEquals("new-token", runBlocking { IUser.tryLogin("staff", "staff123", null) }.user!!.deviceToken)
    }
}
