/*
 * Logs a user in to a SOAP web service over HTTP POST, keeps the session cookie and turns the
 * returned XML into an IUser profile; it also sends a device token, logs out and reads a "Logged"
 * flag. tryLogin posts TryLogin and reads its result code with xmlParseTryLogin. Only when that
 * code is "OK" does it post GetLogin, carrying the cookie from the first response, and build the
 * user with xmlParseGetLogin. saveDeviceToken and logout take that cookie back from the caller.
 * Every network call runs on Dispatchers.IO and discards exceptions, so a failure shows up only as
 * null fields in the result, or not at all.
 */
package classlib

import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

/**
 * Profile of a logged-in user, filled field by field by xmlParseGetLogin. A tag missing from the
 * response leaves its field at the default shown here: empty, zero, false or null.
 */
class IUser {

    var id: Int? = null
    var contactName = ""
    var role = ""
    var companyID = 0
    var isEmployee = false
    /**
     * terminalID and prefPort stay null when their tags are absent or empty, because the parser
     * assigns them only for non-empty text.
     */
    var terminalID: Int? = null
    var vehicleStatus: String? = null
    var shipmentStatus: String? = null
    var useNewPhotoInterface = false
    var hasAccessToAppointmentsFilter = false
    var hasAccessToHelpDesk = false
    var displayHelpDeskMessage = false
    var bookingDefaultTerminalFilter: String? = null
    var prefPort: Int? = null
    var deviceToken: String? = null

    companion object {
        /**
         * The ampersand is replaced first so the entities added by the later replacements are not
         * escaped again: "<" becomes "&lt;", not "&amp;lt;". A null input stays null.
         */
        private fun escapeXml(value: String?): String? =
            value?.replace("&", "&amp;")?.replace("<", "&lt;")?.replace(">", "&gt;")
                ?.replace("\"", "&quot;")?.replace("'", "&apos;")

        /**
         * Returns IUserTryLoginResult(iUser, cookie, errorCode). errorCode is null if the first
         * request fails or has no TryLoginResult element. iUser is non-null only when errorCode is
         * "OK" and the second response contains a GetLoginResult element that parses without
         * error. A null deviceToken is sent as an empty DeviceTokenAnd element.
         */
        suspend fun tryLogin(username: String?, password: String?, deviceToken: String?) = withContext(Dispatchers.IO) {
            var data = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Header><MobileHeader xmlns=\"http://www.freightlink.example/\"><Key>YOUR_MOBILE_HEADER_KEY</Key></MobileHeader></soap:Header><soap:Body><TryLogin xmlns=\"http://www.freightlink.example/\"><Username>${escapeXml(username)}</Username><Password>${escapeXml(password)}</Password><DeviceTokenAnd>${escapeXml(deviceToken ?: "")}</DeviceTokenAnd></TryLogin></soap:Body></soap:Envelope>"
            // Kotlin's toByteArray encodes as UTF-8, matching the charset in Content-Type.
            // Content-Length counts bytes, not characters, so an "é" in the password adds 2 to it.
            var bytes = data.toByteArray()
            val connectionTryLogin = URL("https://www.freightlink.example:44381/SUser.asmx").openConnection() as HttpURLConnection
            connectionTryLogin.requestMethod = "POST"
            connectionTryLogin.setRequestProperty("Content-Type", "text/xml; charset=utf-8")
            connectionTryLogin.setRequestProperty("Content-Length", bytes.size.toString())
            var iUser: IUser? = null
            var cookie: String? = null
            var errorCode: String? = null
            try {
                // getOutputStream opens the connection itself, so the connect call that follows
                // has no further effect.
                connectionTryLogin.outputStream.write(bytes)
                connectionTryLogin.connect()
                // All Set-Cookie values are joined with ";" into one string, which is later sent
                // as the Cookie header. It is null when the response sets no cookie.
                cookie = connectionTryLogin.headerFields["Set-Cookie"]?.joinToString(";")
                // getInputStream throws for HTTP error statuses such as 500. That lands in the
                // catch below, and errorCode stays null.
                val xml = connectionTryLogin.inputStream
                errorCode = xmlParseTryLogin(xml)
                xml.close()
            } catch (ex: Exception) {
            } finally {
                connectionTryLogin.disconnect()
            }
            // Only the exact text "OK" leads to GetLogin. Any other code is handed back to the
            // caller unchanged with a null user.
            if (errorCode == "OK") {
                data = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><GetLogin xmlns=\"http://www.freightlink.example/\" /></soap:Body></soap:Envelope>"
                bytes = data.toByteArray()
                val connectionGetLogin = URL("https://www.freightlink.example:44381/SUser.asmx").openConnection() as HttpURLConnection
                connectionGetLogin.requestMethod = "POST"
                connectionGetLogin.setRequestProperty("Content-Type", "text/xml; charset=utf-8")
                connectionGetLogin.setRequestProperty("Content-Length", bytes.size.toString())
                // GetLogin carries no credentials in its body, so this cookie is its only link to
                // the login just made.
                cookie?.let { connectionGetLogin.setRequestProperty("Cookie", it) }
                try {
                    connectionGetLogin.outputStream.write(bytes)
                    connectionGetLogin.connect()
                    val xml = connectionGetLogin.inputStream
                    // A parse exception here leaves iUser null even though errorCode is "OK".
                    iUser = xmlParseGetLogin(xml)
                    xml.close()
                } catch (ex: Exception) {
                } finally {
                    connectionGetLogin.disconnect()
                }
            }
            return@withContext IUserTryLoginResult(iUser, cookie, errorCode)
        }

        /**
         * Needs the cookie returned by tryLogin. With a null cookie, the request goes out without
         * a Cookie header.
         */
        suspend fun saveDeviceToken(deviceToken: String?, cookie: String?) {
            withContext(Dispatchers.IO) {
                val data = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><SaveDeviceToken xmlns=\"http://www.freightlink.example/\"><DeviceTokenAnd>${escapeXml(deviceToken ?: "")}</DeviceTokenAnd></SaveDeviceToken></soap:Body></soap:Envelope>"
                val bytes = data.toByteArray()
                val connectionSaveDeviceToken = URL("https://www.freightlink.example:44381/SUser.asmx").openConnection() as HttpURLConnection
                connectionSaveDeviceToken.requestMethod = "POST"
                connectionSaveDeviceToken.setRequestProperty("Content-Type", "text/xml; charset=utf-8")
                connectionSaveDeviceToken.setRequestProperty("Content-Length", bytes.size.toString())
                cookie?.let { connectionSaveDeviceToken.setRequestProperty("Cookie", it) }
                // The response is read only so that the request is sent; its body is not checked,
                // and errors are discarded. Callers get no indication of the outcome.
                try {
                    connectionSaveDeviceToken.outputStream.write(bytes)
                    connectionSaveDeviceToken.connect()
                    connectionSaveDeviceToken.inputStream.close()
                } catch (ex: Exception) {
                } finally {
                    connectionSaveDeviceToken.disconnect()
                }
            }
        }

        /**
         * Like saveDeviceToken, this relies on the cookie from tryLogin and reports nothing back
         * to the caller.
         */
        suspend fun logout(cookie: String?) {
            withContext(Dispatchers.IO) {
                val data = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><Logout xmlns=\"http://www.freightlink.example/\" /></soap:Body></soap:Envelope>"
                val bytes = data.toByteArray()
                val connectionLogout = URL("https://www.freightlink.example:44381/SUser.asmx").openConnection() as HttpURLConnection
                connectionLogout.requestMethod = "POST"
                connectionLogout.setRequestProperty("Content-Type", "text/xml; charset=utf-8")
                connectionLogout.setRequestProperty("Content-Length", bytes.size.toString())
                cookie?.let { connectionLogout.setRequestProperty("Cookie", it) }
                try {
                    connectionLogout.outputStream.write(bytes)
                    connectionLogout.connect()
                    // The request is sent once the response is asked for.
                    connectionLogout.inputStream.close()
                } catch (ex: Exception) {
                } finally {
                    connectionLogout.disconnect()
                }
            }
        }

        /**
         * Returns the text of the first TryLoginResult element, or null if the document has none.
         * Namespace processing is off, so names are compared exactly as written, and a prefixed
         * tag would not match. nextText throws if the element holds child elements.
         */
        internal fun xmlParseTryLogin(xml: InputStream): String? {
            val xmlParser = XmlPullParserFactory.newInstance().newPullParser()
            xmlParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
            xmlParser.setInput(xml, null)

            var eventType = xmlParser.eventType
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG && xmlParser.name == "TryLoginResult") {
                    return xmlParser.nextText()
                }
                eventType = xmlParser.next()
            }
            return null
        }

        /**
         * The GetLoginResult start tag must come before any field tag; otherwise iUser!! throws.
         * Fields are matched by tag name wherever they appear after it. toInt throws on empty or
         * non-numeric text. toBoolean is true only for "true" in any letter case, so "True" gives
         * true and "1" gives false. Any exception propagates to the caller.
         */
        internal fun xmlParseGetLogin(xml: InputStream): IUser? {
            var iUser: IUser? = null
            val xmlParser = XmlPullParserFactory.newInstance().newPullParser()
            xmlParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
            xmlParser.setInput(xml, null)

            var eventType = xmlParser.eventType
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    when (xmlParser.name) {
                        "GetLoginResult" -> iUser = IUser()
                        "ID" -> iUser!!.id = xmlParser.nextText().toInt()
                        "VehicleStatus" -> iUser!!.vehicleStatus = xmlParser.nextText()
                        "ShipmentStatus" -> iUser!!.shipmentStatus = xmlParser.nextText()
                        "ContactName" -> iUser!!.contactName = xmlParser.nextText()
                        "CompanyID" -> iUser!!.companyID = xmlParser.nextText().toInt()
                        "Role" -> iUser!!.role = xmlParser.nextText()
                        "UseNewPhotoInterface" -> iUser!!.useNewPhotoInterface = xmlParser.nextText().toBoolean()
                        "HasAccessToAppointmentsFilter" -> iUser!!.hasAccessToAppointmentsFilter = xmlParser.nextText().toBoolean()
                        "TerminalID" -> {
                            // An empty TerminalID is skipped rather than passed to toInt, which
                            // would throw on it.
                            val terminalID = xmlParser.nextText()
                            if (terminalID.isNotEmpty()) {
                                iUser!!.terminalID = terminalID.toInt()
                            }
                        }
                        "PrefPort" -> {
                            val prefPort = xmlParser.nextText()
                            if (prefPort.isNotEmpty()) {
                                iUser!!.prefPort = prefPort.toInt()
                            }
                        }
                        "IsEmployee" -> iUser!!.isEmployee = xmlParser.nextText().toBoolean()
                        "BookingDefaultTerminalFilter" -> iUser!!.bookingDefaultTerminalFilter = xmlParser.nextText()
                        "HasAccessToHelpDesk" -> iUser!!.hasAccessToHelpDesk = xmlParser.nextText().toBoolean()
                        "DisplayHelpDeskMessage" -> iUser!!.displayHelpDeskMessage = xmlParser.nextText().toBoolean()
                        "DeviceTokenAnd" -> iUser!!.deviceToken = xmlParser.nextText()
                    }
                }
                // Advances one parse event. nextText has already moved past the end tag of each
                // field it read, so that field is not seen twice.
                eventType = xmlParser.next()
            }
            return iUser
        }

        /**
         * Unlike the other two parsers, this one is public, and nothing in this class calls it. It
         * returns ILoggedResult with the first Logged value, or with null when there is no such
         * element.
         */
        fun xmlParseLogged(xml: InputStream): ILoggedResult {
            val xmlParser = XmlPullParserFactory.newInstance().newPullParser()
            xmlParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
            xmlParser.setInput(xml, null)

            var logged: Boolean? = null
            var eventType = xmlParser.eventType
            while (eventType != XmlPullParser.END_DOCUMENT) {
                // For non-tag events name is null. It is compared only after eventType is
                // confirmed to be START_TAG.
                val name = xmlParser.name
                if (eventType == XmlPullParser.START_TAG && name == "Logged") {
                    // break stops at the first Logged element, so any later ones are ignored.
                    logged = xmlParser.nextText().toBoolean()
                    break
                }
                eventType = xmlParser.next()
            }
            return ILoggedResult(logged)
        }
    }
}
