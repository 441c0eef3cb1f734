package com.sollerel.cargoloopandroid

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI

/** Steps the tests share: start the app, log in through LoginDialog, wait for the app's calls. */
object Steps {
    /** Runs the main looper until cond holds; the app's SOAP calls run on IO threads meanwhile. */
    fun waitFor(seconds: Int = 10, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            assertTrue("condition not reached in $seconds s", System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
    }

    /** Lets the calls in flight finish (the app gives no signal for some of them). */
    fun settle(millis: Long = 500) {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
    }

    /** Runs block; fails if the app threw on the main thread meanwhile with no one to catch it (a crash on a device). */
    fun noCrash(block: () -> Unit) {
        val crashes = mutableListOf<Throwable>()
        val thread = Thread.currentThread()
        val old = thread.uncaughtExceptionHandler
        thread.uncaughtExceptionHandler = Thread.UncaughtExceptionHandler { _, e -> crashes.add(e) }
        try { block() } finally { thread.uncaughtExceptionHandler = old }
        assertEquals(listOf<Throwable>(), crashes)
    }

    /** Opens screen while the stand-in holds its answers and leaves it before they come; fails if a late answer crashes the app. */
    fun closedWhileLoading(screen: Class<out Activity>) = noCrash {
        synchronized(backend.Backend::class.java) { Robolectric.buildActivity(screen).setup().also { settle(200) }.pause().stop().destroy() }
        settle()
    }

    /** Runs block with the stand-in out of reach: each of the app's calls fails to connect. */
    fun standInStopped(block: () -> Unit) {
        val default = ProxySelector.getDefault()
        ProxySelector.setDefault(object : ProxySelector() {
            override fun select(uri: URI) = listOf(Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", 1)))
            override fun connectFailed(uri: URI, sa: SocketAddress, e: IOException) {}
        })
        try { block() } finally { ProxySelector.setDefault(default) }
    }

    fun start(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { settle() }

    /** Taps Login on the home screen, fills the dialog and taps its Login button. */
    fun login(main: MainActivity, userName: String, password: String): AlertDialog {
        main.findViewById<Button>(R.id.loginButton).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<EditText>(R.id.usernameText)!!.setText(userName)
        dialog.findViewById<EditText>(R.id.passwordText)!!.setText(password)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        return dialog
    }

    /** Starts the app and logs in; returns the home screen once the user is set. */
    fun loggedIn(userName: String, password: String): MainActivity {
        val main = start()
        login(main, userName, password)
        waitFor { main.app.user != null }
        settle()
        return main
    }

    /** A browser on the device: https ACTION_VIEW intents resolve, as the app checks before starting them. */
    fun installBrowser() {
        val browser = ComponentName("browser", "Browser")
        val packageManager = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        packageManager.addActivityIfNotPresent(browser)
        packageManager.addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("https") })
    }

    /** The activity that `from` started last, created and resumed as the system would. */
    fun <T : Activity> next(from: Activity, type: Class<T>): T {
        val intent: Intent = shadowOf(from).nextStartedActivity
        assertTrue("expected ${type.simpleName}, got ${intent.component}", intent.component?.className == type.name)
        return Robolectric.buildActivity(type, intent).setup().get().also { settle() }
    }
}
