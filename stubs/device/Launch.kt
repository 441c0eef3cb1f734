package device

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.sollerel.cargoloopandroid.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * The start command (README): Robolectric creates CargoLoop and launches MainActivity as a device
 * does, with the stand-ins of stubs/ (backend, Play services token, keystore), then prints the
 * texts the home screen shows. Not a test: surefire runs it only when asked with -Dtest=Launch.
 */
@RunWith(AppTestRunner::class)
class Launch {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        println("CargoLoop started; home screen shows:")
        print(activity.window.decorView)
    }

    private fun print(view: View) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotEmpty()) println("  " + view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) print(view.getChildAt(i))
    }
}
