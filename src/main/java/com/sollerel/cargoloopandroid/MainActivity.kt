/*
 * Main menu screen that gates each section behind login and the user's role, and decides at
 * startup whether to handle a notification, offer an app update or log in automatically. Launching
 * with a notification extra goes straight to processPushNotification; otherwise checkForUpdate
 * runs and falls through to autoLogin when no immediate update starts. autoLogin restores saved
 * list filters into the shared CargoLoop application object and may reopen the last list. A tap on
 * a section while logged out is stored in postAction and opens LoginDialog, and
 * onLoginDialogAction later replays that tap or resumes the pending notification. A network
 * callback records connectivity on the application object and uploads images kept on disk whenever
 * a network appears.
 */
package com.sollerel.cargoloopandroid

import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.ConnectivityManager.NetworkCallback
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.preference.PreferenceManager
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import classlib.IUser
import classlib.IVehicleImage
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.HashMap
import java.util.Locale
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity(), LoginDialog.LoginDialogListener, InfoDialog.InfoDialogListener {
    /**
     * Coroutines for logout, login and image upload run here; onDestroy cancels the scope, so work
     * still running then is dropped.
     */
    val scope = MainScope()
    lateinit var app: CargoLoop
    /**
     * The section view tapped while logged out. After a successful login it is clicked again so
     * the user lands on the chosen section; null means there is nothing to replay.
     */
    private var postAction: View? = null

    private lateinit var networkCallback: NetworkCallback
    private lateinit var connectivityManager: ConnectivityManager

    /**
     * Only checkForUpdate creates this, so the resume check in onResume only runs when the
     * activity started without a notification.
     */
    private var appUpdateManager: AppUpdateManager? = null

    /**
     * Notification payload read by key: type, action, id and date. It stays non-null until
     * handled, which is how autoLogin, loginForNotification and onLoginDialogAction know to resume
     * notification handling.
     */
    var notificationData: Map<String, String>? = null

    /** The list open when the app was last left, read before onStart clears the key. */
    private var lastOpenedView: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        this.app = this.applicationContext as CargoLoop
        // This must be read here because onStart removes the key right after onCreate, so a later
        // read would always get the empty default.
        lastOpenedView = PreferenceManager.getDefaultSharedPreferences(this.app).getString("LastOpenedView", "")
        val calendar: Calendar = Calendar.getInstance()
        // Appends the current four-digit year to whatever text the label already has in the
        // layout.
        findViewById<TextView>(R.id.infoLabel).text = "${findViewById<TextView>(R.id.infoLabel).text}${calendar.get(Calendar.YEAR)}"

        findViewById<Button>(R.id.loginButton).setOnClickListener {
            // The same button logs in or out, depending on whether the application object holds a
            // user.
            if (app.user == null) {
                val dialog = LoginDialog()
                dialog.show(supportFragmentManager, null)
            } else {
                // The cookie is read on the click and handed to the coroutine, which sends the
                // logout request in the background.
                val cookie = this.app.cookie
                scope.launch {
                    IUser.logout(cookie)
                }
                // The user is cleared at once, without waiting for the server's logout response,
                // so setLoginInfo immediately shows the logged-out state.
                this.app.user = null
                this.setLoginInfo()
                // Turning AutoLogin off stops autoLogin from using the stored credentials on the
                // next launch. Removing the saved filters and the last view means a later login
                // restores no filters and reopens no list.
                PreferenceManager.getDefaultSharedPreferences(this.app).edit().putBoolean("AutoLogin", false)
                    .remove("VehicleListVIN")
                    .remove("VehicleListTerminalID")
                    .remove("VehicleListStatus")
                    .remove("BoxListVIN")
                    .remove("BoxListTerminalID")
                    .remove("BoxListStatus")
                    .remove("ShipmentListVIN")
                    .remove("ShipmentListTerminalID")
                    .remove("ShipmentListStatus")
                    .remove("LastOpenedView").apply()
            }
        }

        // Every gated section follows this pattern: when logged out, remember the tapped view and
        // open the login dialog instead.
        findViewById<LinearLayout>(R.id.vehicleView).setOnClickListener {
            if (app.user == null) {
                this.postAction = it
                findViewById<Button>(R.id.loginButton).callOnClick()
                return@setOnClickListener
            }

            // A Drayage Transporter opens nothing here, a Transporter gets VehiclesActivity2 and
            // any other role gets VehiclesActivity. This matches the dimming done in setLoginInfo.
            if (this.app.user!!.role != "Drayage Transporter") {
                if (this.app.user!!.role == "Transporter") {
                    startActivity(Intent(this, VehiclesActivity2::class.java))
                }
                else {
                    startActivity(Intent(this, VehiclesActivity::class.java))
                }
            }
        }

        findViewById<LinearLayout>(R.id.boxView).setOnClickListener {
            if (app.user == null) {
                this.postAction = it
                findViewById<Button>(R.id.loginButton).callOnClick()
                return@setOnClickListener
            }

            // Boxes are closed to both transporter roles. The same rule applies to shipments
            // below.
            if (this.app.user!!.role != "Transporter" && this.app.user!!.role != "Drayage Transporter") {
                startActivity(Intent(this, BoxesActivity::class.java))
            }
        }

        findViewById<LinearLayout>(R.id.shipmentView).setOnClickListener {
            if (app.user == null) {
                this.postAction = it
                findViewById<Button>(R.id.loginButton).callOnClick()
                return@setOnClickListener
            }

            if (this.app.user!!.role != "Transporter" && this.app.user!!.role != "Drayage Transporter") {
                startActivity(Intent(this, ShipmentsActivity::class.java))
            }
        }

        findViewById<LinearLayout>(R.id.helpdeskView).setOnClickListener {
            if (app.user == null) {
                this.postAction = it
                findViewById<Button>(R.id.loginButton).callOnClick()
                return@setOnClickListener
            }

            // Beyond the role check, help desk also needs hasAccessToHelpDesk; users without it
            // see an info dialog and the activity is not opened.
            if (this.app.user!!.role != "Transporter" && this.app.user!!.role != "Drayage Transporter") {
                if (app.user!!.hasAccessToHelpDesk) {
                    startActivity(Intent(this, HelpDeskActivity::class.java))
                }
                else {
                    val dialog = InfoDialog("Under construction")
                    dialog.show(supportFragmentManager, null)
                }
            }
        }

        // Appointments are the only section that opens without any login check.
        findViewById<LinearLayout>(R.id.appointmentView).setOnClickListener {
            startActivity(Intent(this, AppointmentsActivity::class.java))
        }

        findViewById<LinearLayout>(R.id.bookingsView).setOnClickListener {
            if (app.user == null) {
                this.postAction = it
                findViewById<Button>(R.id.loginButton).callOnClick()
                return@setOnClickListener
            }

            // Bookings open only for employees or for the Drayage Transporter role, whatever the
            // other roles are.
            if (app.user!!.isEmployee || app.user!!.role == "Drayage Transporter") {
                startActivity(Intent(this, BookingsActivity::class.java))
            }
        }

        findViewById<ImageView>(R.id.infoView).setOnClickListener {
            startActivity(Intent(this, InfoActivity::class.java))
        }

        // The request matches networks that use Wi-Fi or cellular transport.
        val builder = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
        this.networkCallback = object : NetworkCallback() {
            // Each time a matching network becomes available, images left on disk are uploaded
            // using whatever cookie the application object holds at that moment.
            override fun onAvailable(network: Network) {
                app.networkConnected = true

                scope.launch {
                    IVehicleImage.uploadFromDisk(applicationContext, app.cookie)
                }
            }
            override fun onLost(network: Network) {
                app.networkConnected = false
            }
        }
        this.connectivityManager = this.applicationContext.getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        // Registered once per activity instance; onDestroy unregisters the same callback object.
        this.connectivityManager.registerNetworkCallback(builder.build(), this.networkCallback)

        // A launch from a notification is handled directly; otherwise check for an update before auto login
        if (intent.hasExtra("NotificationData")) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // On API 33 and later the typed getSerializableExtra overload is used, and older
                // versions use the untyped one. Both results are cast unchecked to a string map.
                this.notificationData = intent.getSerializableExtra("NotificationData", HashMap::class.java) as Map<String, String>
            }
            else {
                this.notificationData = intent.getSerializableExtra("NotificationData") as Map<String, String>
            }
            this.processPushNotification()
        }
        else {
            this.checkForUpdate()
        }
    }

    /**
     * Routes a stored notification to its screen. Each handled or unknown case sets
     * notificationData to null before anything else can see it, so the same notification is never
     * acted on twice.
     */
    private fun processPushNotification() {
        if (this.notificationData != null) {
            val type = this.notificationData!!["type"]
            val action = this.notificationData!!["action"]
            // The id is parsed as an integer and serves as the appointment ID or the help desk
            // ticket ID, depending on the type.
            val id = this.notificationData!!["id"]!!.toInt()
            val date = this.notificationData!!["date"]
            val extra = this.notificationData!!["extra"]
            if (type == "APP") {
                // Action "U" opens a single appointment and passes the date string unchanged.
                // Action "D" parses the date as month/day/year in the US locale and passes epoch
                // milliseconds to the detail screen.
                if (action == "U") {
                    val intent = Intent(this, AppointmentActivity::class.java)
                    intent.putExtra("AppointmentDate", date)
                    intent.putExtra("AppointmentID", id)
                    this.notificationData = null
                    startActivity(intent)
                }
                else if (action == "D") {
                    val dateTemplate: DateFormat = SimpleDateFormat("MM/dd/yyyy", Locale.US)
                    val d: Date = dateTemplate.parse(date)
                    val intent = Intent(this, AppointmentsDetailActivity::class.java)
                    intent.putExtra("SelectedDate", d.time)
                    this.notificationData = null
                    startActivity(intent)
                }
                else{
                    // Unknown appointment actions, like unknown types below, are dropped so that
                    // no later login tries them again.
                    this.notificationData = null
                }
            }
            else if (type == "HD") {
                // Appointment notifications open without a login, but help desk ones need a user.
                // Auto login comes back here once logged in, or opens the login dialog.
                if (this.app.user == null) {
                    this.autoLogin()
                }
                else {
                    val intent = Intent(this, HelpDeskMessengerActivity::class.java)
                    intent.putExtra("TicketID", id)
                    this.notificationData = null
                    startActivity(intent)
                }
            }
            else {
                this.notificationData = null
            }
        }
    }

    /**
     * Asks the update service whether an update exists. Every path either starts an immediate
     * update or ends in autoLogin.
     */
    private fun checkForUpdate() {
        this.appUpdateManager = AppUpdateManagerFactory.create(this.applicationContext)
        this.appUpdateManager!!.appUpdateInfo.addOnSuccessListener { appUpdateInfo ->
            if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
                // Only immediate, blocking updates are started. If starting the flow throws,
                // control falls through to autoLogin.
                if (appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                    try {
                        appUpdateManager!!.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.IMMEDIATE, this, UPDATE_REQUEST_CODE)
                        // Returning skips autoLogin here; onActivityResult calls it instead if the
                        // update flow ends without RESULT_OK.
                        return@addOnSuccessListener
                    } catch (e: Exception) {}
                }
            }
            autoLogin()
        }.addOnFailureListener {
            // A failed update query still lets the user log in automatically.
            autoLogin()
        }
    }

    /**
     * Logs in with stored credentials when allowed. If that is not possible, or the login fails,
     * it hands a pending notification to the login dialog.
     */
    private fun autoLogin() {
        val preference = PreferenceManager.getDefaultSharedPreferences(this.app)
        // The default is true, so a fresh install tries to log in automatically; only logout sets
        // this to false.
        val autoLogin = preference.getBoolean("AutoLogin", true)
        if (autoLogin) {
            val masterKey: MasterKey = MasterKey.Builder(this.app)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build()
            // Credentials live in an encrypted preferences file whose keys and values are
            // encrypted with a keystore-backed AES-256 master key.
            val sharedPreferences: SharedPreferences = EncryptedSharedPreferences.create(
                this.app,
                CargoLoop.SecretPreferencesName,
                masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )
            // Without a stored username nothing is attempted, and control falls to
            // loginForNotification at the end of this method.
            if (sharedPreferences.contains("username")) {
                val username = sharedPreferences.getString("username", "")
                val password = sharedPreferences.getString("password", "")
                this.scope.launch {
                    val loginResult = IUser.tryLogin(username, password, app.deviceToken)
                    if (loginResult.user != null) {
                        app.user = loginResult.user
                        app.cookie = loginResult.cookie
                        scope.launch {
                            IVehicleImage.uploadFromDisk(applicationContext, app.cookie)
                        }

                        // Called inside the main-scope coroutine, so updating views here happens
                        // on the main thread.
                        setLoginInfo()

                        preference.edit().putBoolean("AutoLogin", true).apply()

                        // String filters fall back to the empty string. Terminal IDs are only set
                        // when their key exists, so otherwise the application object keeps its
                        // current value.
                        app.vin = preference.getString("VehicleListVIN", "")!!
                        if (preference.contains("VehicleListTerminalID")) {
                            app.terminalID = preference.getInt("VehicleListTerminalID", 0)
                        }
                        app.status = preference.getString("VehicleListStatus", "")!!

                        app.boxesVIN = preference.getString("BoxListVIN", "")!!
                        if (preference.contains("BoxListTerminalID")) {
                            app.boxesTerminalID = preference.getInt("BoxListTerminalID", 0)
                        }
                        app.boxesStatus = preference.getString("BoxListStatus", "")!!

                        app.shipmentsVIN = preference.getString("ShipmentListVIN", "")!!
                        if (preference.contains("ShipmentListTerminalID")) {
                            app.shipmentsTerminalID = preference.getInt("ShipmentListTerminalID", 0)
                        }
                        app.shipmentsStatus = preference.getString("ShipmentListStatus", "")!!

                        // With no pending notification, the last list is reopened by clicking its
                        // section, which reruns the role checks. Both vehicle list names map to
                        // the same tile, and the user's role then picks the activity.
                        if (notificationData == null) {
                            when(lastOpenedView) {
                                "VehiclesActivity" -> findViewById<LinearLayout>(R.id.vehicleView).callOnClick()
                                "VehiclesActivity2" -> findViewById<LinearLayout>(R.id.vehicleView).callOnClick()
                                "BoxesActivity" -> findViewById<LinearLayout>(R.id.boxView).callOnClick()
                                "ShipmentsActivity" -> findViewById<LinearLayout>(R.id.shipmentView).callOnClick()
                            }
                        }
                        else processPushNotification()
                    }
                    else loginForNotification()
                }
                // Returning stops loginForNotification below from running while the login
                // coroutine is still pending; that coroutine calls it itself on failure.
                return
            }
        }
        loginForNotification()
    }

    /**
     * A pending notification that needs a user opens the login dialog. postAction is cleared so
     * that onLoginDialogAction falls through to processPushNotification.
     */
    private fun loginForNotification() {
        // Without a pending notification this does nothing, so a plain launch with no stored login
        // shows the menu and no dialog.
        if (this.notificationData != null) {
            this.postAction = null
            findViewById<Button>(R.id.loginButton).callOnClick()
        }
    }
    override fun onStart() {
        super.onStart()
        // Refreshing here keeps the labels and tile dimming current when returning from another
        // screen.
        this.setLoginInfo()

        // Removing the key each time this screen starts means any value found at a later onCreate
        // was written after this screen was last shown.
        PreferenceManager.getDefaultSharedPreferences(this.app).edit().remove("LastOpenedView").apply()
    }
    /**
     * Resets all tiles to full opacity and the logged-out text first, so a role change or logout
     * never leaves stale dimming behind. It then dims to 0.2 the tiles the click handlers refuse
     * for the user's role. Transporters lose boxes, shipments, help desk and bookings, Drayage
     * Transporters lose all of these except bookings, and other non-employees lose bookings.
     */
    internal fun setLoginInfo() {
        findViewById<TextView>(R.id.welcomeLabel).text = ""
        findViewById<Button>(R.id.loginButton).text = "Login"
        findViewById<LinearLayout>(R.id.vehicleView).alpha = 1.0f
        findViewById<LinearLayout>(R.id.boxView).alpha = 1.0f
        findViewById<LinearLayout>(R.id.shipmentView).alpha = 1.0f
        findViewById<LinearLayout>(R.id.helpdeskView).alpha = 1.0f
        findViewById<LinearLayout>(R.id.bookingsView).alpha = 1.0f
        if (app.user != null) {
            findViewById<TextView>(R.id.welcomeLabel).text = "Hi, ${app.user!!.contactName}"
            findViewById<Button>(R.id.loginButton).text = "Logout"
            if (this.app.user!!.role == "Transporter") {
                findViewById<LinearLayout>(R.id.boxView).alpha = 0.2f
                findViewById<LinearLayout>(R.id.shipmentView).alpha = 0.2f
                findViewById<LinearLayout>(R.id.helpdeskView).alpha = 0.2f
                findViewById<LinearLayout>(R.id.bookingsView).alpha = 0.2f
            } else if (this.app.user!!.role == "Drayage Transporter") {
                findViewById<LinearLayout>(R.id.vehicleView).alpha = 0.2f
                findViewById<LinearLayout>(R.id.boxView).alpha = 0.2f
                findViewById<LinearLayout>(R.id.shipmentView).alpha = 0.2f
                findViewById<LinearLayout>(R.id.helpdeskView).alpha = 0.2f
            } else if (this.app.user!!.isEmployee == false) {
                findViewById<LinearLayout>(R.id.bookingsView).alpha = 0.2f
            }
        }
    }
    /**
     * Runs after LoginDialog reports a login. Replaying postAction takes priority over a pending
     * notification, and postAction is cleared after its click so it fires only once.
     */
    override fun onLoginDialogAction(dialog: DialogFragment) {
        scope.launch {
            IVehicleImage.uploadFromDisk(applicationContext, app.cookie)
        }
        this.setLoginInfo()
        if (this.postAction != null) {
            this.postAction!!.callOnClick()
            this.postAction = null
        }
        else if (this.notificationData != null) {
            this.processPushNotification()
        }
    }

    override fun onInfoDialogAction(dialog: DialogFragment) {

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // An update flow that ends in any result other than RESULT_OK, such as cancelled or
        // failed, continues to autoLogin so the app remains usable.
        if (requestCode == UPDATE_REQUEST_CODE && resultCode != Activity.RESULT_OK) {
            this.autoLogin()
        }
    }

    override fun onResume() {
        super.onResume()
        if (this.appUpdateManager != null) {
            // If an immediate update was already in progress when the user left the app, the
            // update flow is shown again on return.
            this.appUpdateManager!!.appUpdateInfo.addOnSuccessListener { appUpdateInfo ->
                if (appUpdateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                    appUpdateManager!!.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.IMMEDIATE, this, UPDATE_REQUEST_CODE)
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // Cancelling the scope drops pending login and upload coroutines. Unregistering the
        // callback stops connectivity updates from reaching this destroyed activity.
        this.scope.cancel()
        this.connectivityManager.unregisterNetworkCallback(this.networkCallback)
    }

    companion object {
        /**
         * Identifies the update flow's result in onActivityResult.
         */
        private const val UPDATE_REQUEST_CODE = 100
    }
}
