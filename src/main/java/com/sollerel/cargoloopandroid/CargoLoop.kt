/*
 * Keeps app-wide state in a single Application object that all screens share: the signed-in user
 * and session cookie, filter and paging state for the vehicle, box, shipment, booking and help
 * desk lists, and cached lookup lists. onCreate starts Fresco, loads terminals in a coroutine,
 * creates two notification channels and asks Firebase for the device token, with each result
 * arriving whenever it completes. Assigning user clears the cookie and resets the vehicle, box,
 * shipment and booking state to its initial values. The help desk getters load their lists lazily
 * on the IO dispatcher, passing the current cookie where one is needed, and keep any non-empty
 * result for later calls.
 */
package com.sollerel.cargoloopandroid

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent

import classlib.IBoxView
import classlib.IHelpDeskPriority
import classlib.IHelpDeskRating
import classlib.IHelpDeskRequester
import classlib.IHelpDeskResponsibility
import classlib.IHelpDeskStatus
import classlib.IHelpDeskTicketType
import classlib.IShipmentStatus
import classlib.IShipmentView
import classlib.ITerminal
import classlib.IUser
import classlib.IVehicleStatus
import classlib.IVehicleView

import com.facebook.drawee.backends.pipeline.Fresco
import com.google.firebase.messaging.FirebaseMessaging

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CargoLoop : Application() {
    companion object {
        const val SecretPreferencesName = "CargoLoopPreferences"
        const val ServiceURL = "https://www.service.example:44381"
        const val appointmentsNotificationChannel = "Appointments"
        const val helpDeskNotificationChannel = "HelpDesk"

        /**
         * Escapes only &, < and >, with & first so the entities added for < and > are not escaped
         * again. For example, "a<b&c" becomes "a&lt;b&amp;c", not "a&amp;lt;b...". Quotes are left
         * as they are.
         */
        fun stringToXML(text: String?): String {
            // A null text gives an empty string rather than the word null.
            return (text ?: "").replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
        }
    }
    var cookie: String? = null
    private var _user: IUser? = null
    var user: IUser?
        get() = _user
        set(value) {
            _user = value
            // The cookie is cleared after the user is stored, so a cookie has to be assigned after
            // user, not before, or it is lost.
            cookie = null
            // vehicles
            vin = ""
            terminalID = null
            status = ""
            vehicles.clear()
            vehiclesTotal = 0
            // administrator boxes
            boxesVIN = ""
            boxesTerminalID = null
            boxesStatus = ""
            boxes.clear()
            boxesTotal = 0
            // shipments
            shipmentsVIN = ""
            shipmentsTerminalID = null
            shipmentsStatus = ""
            shipments.clear()
            shipmentsTotal = 0
            // bookings
            bookingsTab = "P"
            bookingsSelectedTerminals.clear()
            bookingsSelectedTerminals.add("")
            bookingsPickupKeyword = ""
            bookingsPickupSelectedStatuses.clear()
            bookingsPickupSelectedStatuses.add("")
            bookingsReturnKeyword = ""
            bookingsReturnSelectedStatuses.clear()
            bookingsReturnSelectedStatuses.add("")
            bookingsCompleteKeyword = ""
            bookingsCompleteSelectedStatuses.clear()
            bookingsCompleteSelectedStatuses.add("")
            bookingsCompleteSelectedDates.clear()
            bookingsCompleteSelectedDates.add("Today")
            bookingCompleteSelectedDateCustomFrom = ""
            bookingCompleteSelectedDateCustomTo = ""
        }

    var terminalID: Int? = null
    var vin: String = ""
    var status: String = ""
    var vehicles: ArrayList<IVehicleView> = arrayListOf()
    var vehiclesTotal: Int = 0
    var pickedImages: ArrayList<ByteArray> = arrayListOf()
    var deviceToken: String? = null
    var networkConnected: Boolean = false
    /**
     * Stays empty until the coroutine in onCreate stores a non-null list.
     */
    private var terminals: ArrayList<ITerminal> = arrayListOf()

    override fun onCreate() {
        super.onCreate()
        Fresco.initialize(this)
        // load terminals
        MainScope().launch {
            // A null result keeps the previous list, so until a load succeeds getTerminals returns
            // an empty list or only the "All" entry.
            ITerminal.getList()?.let { this@CargoLoop.terminals = it }
        }
        // create notification channels
        createNotificationChannel()
        // device token
        FirebaseMessaging.getInstance().token.addOnCompleteListener() {
            // On failure, or before the task completes, deviceToken stays null.
            if (it.isSuccessful) deviceToken = it.result
        }
    }

    /**
     * Creates the two channels, each with its name used as both ID and display name, and both at
     * high importance.
     */
    private fun createNotificationChannel() {
        val appointmentsChannel = NotificationChannel(
            appointmentsNotificationChannel,
            appointmentsNotificationChannel,
            NotificationManager.IMPORTANCE_HIGH
        )
        val notificationManager =
            getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.createNotificationChannel(appointmentsChannel)
        // help desk notification channel
        val helpDeskChannel = NotificationChannel(
            helpDeskNotificationChannel,
            helpDeskNotificationChannel,
            NotificationManager.IMPORTANCE_HIGH
        )
        notificationManager.createNotificationChannel(helpDeskChannel)
    }

    /**
     * With forAll the result is a new list with a synthetic "All" terminal (id null, short name
     * "ALL") at index 0, so the cached list is untouched; for example [A, B] becomes [All, A, B].
     * Without forAll the cached list itself is returned, so changes a caller makes to it change
     * the shared list.
     */
    fun getTerminals(forAll: Boolean = true): ArrayList<ITerminal> {
        if (forAll) {
            val list: ArrayList<ITerminal> = arrayListOf()
            list.addAll(terminals)
            val terminal = ITerminal().apply {
                id = null
                name = "All"
                shortName = "ALL"
            }
            list.add(0, terminal)
            return list
        }
        else
            return terminals
    }
    /**
     * The role comes from the current user and is null when no user is set; with all, an "ALL"
     * status is inserted at index 0 of the list the loader returns.
     */
    fun getVehicleStatuses(all: Boolean = true): ArrayList<IVehicleStatus> {
        val list: ArrayList<IVehicleStatus> = IVehicleStatus.getList(this.user?.role)
        if (all)
            list.add(0, IVehicleStatus(code = "ALL", name = "All"))
        return list
    }
    /**
     * With all, an "ALL" entry is inserted at index 0 of the list read from IShipmentStatus.list.
     */
    fun getShipmentStatuses(all: Boolean = true): ArrayList<IShipmentStatus> {
        val list: ArrayList<IShipmentStatus> = IShipmentStatus.list
        if (all)
            list.add(0, IShipmentStatus(code = "ALL", name = "All"))
        return list
    }

    // administrator boxes
    var boxesVIN: String = ""
    var boxesTerminalID: Int? = null
    var boxesStatus: String = ""
    var boxes: ArrayList<IBoxView> = arrayListOf()
    var boxesTotal: Int = 0
    // shipments
    var shipmentsVIN: String = ""
    var shipmentsTerminalID: Int? = null
    var shipmentsStatus: String = ""
    var shipments: ArrayList<IShipmentView> = arrayListOf()
    var shipmentsTotal: Int = 0

    // help desk
    private var helpDeskRequesters: ArrayList<IHelpDeskRequester>? = null
    private var helpDeskRequestedForList: ArrayList<IHelpDeskRequester>? = null
    private var helpDeskTicketTypes: ArrayList<IHelpDeskTicketType>? = null
    private var helpDeskPriorities: ArrayList<IHelpDeskPriority>? = null
    private var helpDeskResponsibilities: ArrayList<IHelpDeskResponsibility>? = null
    private var helpDeskStatuses: ArrayList<IHelpDeskStatus>? = null
    private var helpDeskRatings: ArrayList<IHelpDeskRating>? = null
    var helpDeskSelectedRequesters: ArrayList<Int> = arrayListOf()
    var helpDeskSelectedTicketTypes: ArrayList<String> = arrayListOf()
    var helpDeskSelectedPriorities: ArrayList<String> = arrayListOf()
    var helpDeskSelectedResponsibilities: ArrayList<Int> = arrayListOf()
    var helpDeskSelectedStatuses: ArrayList<String> = arrayListOf()
    var helpDeskSelectedRatings: ArrayList<String> = arrayListOf()
    var ticketsTabName = "A"
    var ticketsKeyword = ""

    // bookings
    var bookingsTab = "P"
    /**
     * These initial values have to match what the user setter restores, so that a new user sees
     * the same defaults as a fresh start.
     */
    var bookingsSelectedTerminals: ArrayList<String> = arrayListOf("")
    var bookingsPickupKeyword = ""
    var bookingsPickupSelectedStatuses: ArrayList<String> = arrayListOf("")
    var bookingsReturnKeyword = ""
    var bookingsReturnSelectedStatuses: ArrayList<String> = arrayListOf("")
    var bookingsCompleteKeyword = ""
    var bookingsCompleteSelectedStatuses: ArrayList<String> = arrayListOf("")
    var bookingsCompleteSelectedDates: ArrayList<String> = arrayListOf("Today")
    var bookingCompleteSelectedDateCustomFrom = ""
    var bookingCompleteSelectedDateCustomTo = ""

    /**
     * The list is loaded again whenever the cache is null or empty, so an empty result is fetched
     * again on the next call; if the loader yields null, the !! throws NullPointerException. The
     * work runs on Dispatchers.IO, so callers suspend rather than block the main thread.
     */
    suspend fun getHelpDeskRequesters() : ArrayList<IHelpDeskRequester>  = withContext(Dispatchers.IO) {
        if (helpDeskRequesters == null || helpDeskRequesters?.size == 0) {
            helpDeskRequesters = IHelpDeskRequester.getList(cookie)
        }
        helpDeskRequesters!!
    }
    suspend fun getHelpDeskRequestedForList(): ArrayList<IHelpDeskRequester>  = withContext(Dispatchers.IO) {
        if (helpDeskRequestedForList == null || helpDeskRequestedForList?.size == 0)
            // Same cache rule as getHelpDeskRequesters, but using a separate loader and its own
            // cache field.
            helpDeskRequestedForList = IHelpDeskRequester.getRequestedForList(cookie)
        helpDeskRequestedForList!!
    }
    suspend fun getHelpDeskTicketTypes(): ArrayList<IHelpDeskTicketType>  = withContext(Dispatchers.IO) {
        if (helpDeskTicketTypes == null || helpDeskTicketTypes?.size == 0)
            helpDeskTicketTypes = IHelpDeskTicketType.getList(cookie)
        helpDeskTicketTypes!!
    }
    suspend fun getHelpDeskPriorities(): ArrayList<IHelpDeskPriority>  = withContext(Dispatchers.IO) {
        if (helpDeskPriorities == null || helpDeskPriorities?.size == 0)
            // Priorities, statuses and ratings are loaded without the cookie.
            helpDeskPriorities = IHelpDeskPriority.getList()
        helpDeskPriorities!!
    }
    suspend fun getHelpDeskResponsibilities(): ArrayList<IHelpDeskResponsibility>  = withContext(Dispatchers.IO) {
        if (helpDeskResponsibilities == null || helpDeskResponsibilities?.size == 0)
            helpDeskResponsibilities = IHelpDeskResponsibility.getList(cookie)
        helpDeskResponsibilities!!
    }
    suspend fun getHelpDeskStatuses(): ArrayList<IHelpDeskStatus>  = withContext(Dispatchers.IO) {
        if (helpDeskStatuses == null || helpDeskStatuses?.size == 0)
            helpDeskStatuses = IHelpDeskStatus.getList()
        helpDeskStatuses!!
    }
    suspend fun getHelpDeskRatings(): ArrayList<IHelpDeskRating>  = withContext(Dispatchers.IO) {
        if (helpDeskRatings == null || helpDeskRatings?.size == 0)
            helpDeskRatings = IHelpDeskRating.getList()
        helpDeskRatings!!
    }

    fun navigateToRoot(context: Context) {
        val intent = Intent(context, MainActivity::class.java)
        // With CLEAR_TOP and SINGLE_TOP, if MainActivity is already in the task, the activities
        // above it are finished and the existing instance receives the intent instead of a new one
        // being created.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        context.startActivity(intent)
    }
}
