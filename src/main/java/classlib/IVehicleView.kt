/*
 * Fetches one page of vehicles from a SOAP service and turns the XML reply into IVehicleView
 * objects. getList builds the request from the filters and paging bounds, escaping free text with
 * escapeXml. It posts the request on the IO dispatcher and hands the response stream to
 * xmlParseGetList. The parser walks the reply once, filling one active vehicle at a time while
 * also reading the row total and the logged flag. A failure while sending or parsing ends in a
 * null result, not an exception.
 */
package classlib

import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

class IVehicleView {
    /**
     * Stays null unless an ID element is read, and the parser drops vehicles that have no ID.
     */
    var id: Int? = null
    var lotNumber: String = ""
    var description: String = ""
    var location: String? = null
    var status: String = ""
    var statusDate: String? = null
    var terminal: String? = null
    var thumbnailURL: String? = null
    var clientNotes: String? = null
    var hazardous: Boolean = false
    var hybrid: Boolean = false
    var hybridHydrogen: Boolean = false

    companion object {
        /**
         * fromIndex and toIndex are sent as given, so the service applies the page bounds; a null
         * status or keyword is sent as an empty element.
         */
        suspend fun getList(status: String?, terminalID: Int?, keyword: String?, fromIndex: Int, toIndex: Int, userRole: String?, cookie: String?) : IVehicleViewGetListResult? {
            // Don't allow this on main thread
            return withContext(Dispatchers.IO) {
                var retVal: IVehicleViewGetListResult? = null
                // Both operations take the same body elements.
                val method = if (userRole == "Transporter") "GetListByTransporter" else "GetList2"
                var xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><$method xmlns=\"http://www.vehicle-service.example/\"><Status>${escapeXml(status)}</Status>"
                // The TerminalID element is left out entirely when there is no terminal, rather
                // than sent empty.
                if (terminalID != null) xml += "<TerminalID>$terminalID</TerminalID>"
                xml += "<Keyword>${escapeXml(keyword)}</Keyword><FromIndex>$fromIndex</FromIndex><ToIndex>$toIndex</ToIndex></$method></soap:Body></soap:Envelope>"

                val url = URL("https://www.vehicle-service.example:44381/SVehicle.asmx")
                // Kotlin encodes as UTF-8 by default, which matches the Content-Type.
                // Content-Length counts these bytes, so each accented letter counts as two.
                val xmlBytes = xml.toByteArray()
                val con = url.openConnection() as HttpURLConnection

                con.requestMethod = "POST"
                con.setRequestProperty("Content-Type", "text/xml; charset=utf-8")
                con.setRequestProperty("Content-Length", "${xmlBytes.size}")
                if (cookie != null) con.setRequestProperty("Cookie", cookie)
                try {
                    val os = con.outputStream
                    os.write(xmlBytes)
                    con.connect()

                    val inputStream = con.inputStream
                    // If the reply or a number in it cannot be read, the exception goes to the
                    // catch below and retVal stays null.
                    retVal = xmlParseGetList(inputStream)
                    inputStream.close()
                } catch (e: Exception) {
                } finally {
                    // Runs after both success and failure, so the connection is released either
                    // way.
                    con.disconnect()
                }

                // An empty vehicle list is reported as no vehicles and zero rows
                if (retVal != null && retVal.vehicles != null && retVal.vehicles!!.size == 0) {
                    retVal.vehicles = null
                    retVal.totalRows = 0
                }

                retVal
            }
        }

        // Escapes text for use inside an XML element
        private fun escapeXml(value: String?): String {
            // The ampersand is replaced first so the entities added after it stay as they are. For
            // example, "<" becomes "&lt;", not "&amp;lt;".
            return (value ?: "").replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        }

        private fun xmlParseGetList(xml: InputStream): IVehicleViewGetListResult {
            val factory: XmlPullParserFactory = XmlPullParserFactory.newInstance()
            val parser: XmlPullParser = factory.newPullParser()
            // With namespace processing off, parser.name is the raw tag text, so the cases below
            // match only element names that have no prefix.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
            parser.setInput(xml, null)

            var vehicles: ArrayList<IVehicleView>? = null
            var totalRows = 0

            // Stays null when the reply has no Logged element.
            var logged: Boolean? = null

            // We will add individual vehicles as they are parsed
            var activeVehicle: IVehicleView? = null

            var eventType = parser.eventType
            while (eventType != XmlPullParser.END_DOCUMENT) {
                // The name is read before nextText, which moves the parser to the element's end
                // tag; the next() call below then continues past it.
                val name = parser.name
                when (eventType) {
                    XmlPullParser.START_TAG -> {
                        // A field tag that comes before any IVehicleView start tag meets a null
                        // activeVehicle and throws, and getList turns that into a null result.
                        // Boolean fields become true only for the text "true" in any letter case.
                        // An empty ThumbnailURL leaves the field null.
                        when(name) {
                            // Each IVehicleView element starts a new vehicle
                            "IVehicleView" -> {
                                // Create whole new array if we are at the start
                                if (vehicles == null) {
                                    vehicles = ArrayList()
                                }
                                // This replaces the previous vehicle, which was already added at
                                // its end tag if it had an ID.
                                activeVehicle = IVehicleView()
                            }

                            // Accessing the individual data members
                            "ID" -> { activeVehicle!!.id = parser.nextText().toInt() }
                            "Hybrid" -> { activeVehicle!!.hybrid = parser.nextText().toBoolean() }
                            "HybridHydrogen" -> { activeVehicle!!.hybridHydrogen = parser.nextText().toBoolean() }
                            "StatusDate" -> { activeVehicle!!.statusDate = parser.nextText() }
                            "LotNumber" -> { activeVehicle!!.lotNumber = parser.nextText() }
                            "Location" -> { activeVehicle!!.location = parser.nextText() }
                            "Status" -> { activeVehicle!!.status = parser.nextText() }
                            "Terminal" -> { activeVehicle!!.terminal = parser.nextText() }
                            "Hazardous" -> { activeVehicle!!.hazardous = parser.nextText().toBoolean() }
                            "ThumbnailURL" -> { val thumbnailURL = parser.nextText(); if (thumbnailURL.isNotEmpty()) activeVehicle!!.thumbnailURL = thumbnailURL }
                            "Description" -> { activeVehicle!!.description = parser.nextText() }
                            "ClientNotes" -> { activeVehicle!!.clientNotes = parser.nextText() }
                            "TotalRows" -> { totalRows = parser.nextText().toInt() }
                            "Logged" -> { logged = parser.nextText().toBoolean() }
                        }
                    }
                    XmlPullParser.END_TAG -> {
                        when (name) {
                            // Only vehicles with an ID are kept
                            "IVehicleView" -> {
                                // vehicles cannot be null here, because the matching start tag
                                // created it.
                                if (activeVehicle!!.id != null) {
                                    vehicles!!.add(activeVehicle)
                                }
                            }
                        }
                    }
                }
                eventType = parser.next()
            }

            // logged and vehicles stay null if their elements never appeared, and totalRows stays
            // 0.
            return IVehicleViewGetListResult(
                logged,
                vehicles,
                totalRows
            )
        }
    }
}
