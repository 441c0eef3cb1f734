package device

import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler

/**
 * Stand-in for the device's HTTP stack (installed once per JVM by AppTestRunner). On Android,
 * HttpURLConnection takes a request body for a POST whether or not setDoOutput(true) was called,
 * and the app relies on that; the JDK's connection refuses to write unless doOutput is set. This
 * handler opens the JDK's own https connections with doOutput already on, so the app's calls run
 * as on a device; everything else (TLS, hosts, cookies) stays the JDK's.
 */
object DeviceHttp {
    fun install() {
        val jdkHttps = URL("https://localhost/")   // keeps the JDK's own https handler
        URL.setURLStreamHandlerFactory { protocol ->
            if (protocol != "https") null else object : URLStreamHandler() {
                override fun openConnection(u: URL): URLConnection =
                    URL(jdkHttps, u.toExternalForm()).openConnection().apply { doOutput = true }
            }
        }
    }
}
