/*
 * Fetches the responsibility list from a SOAP web service and turns the XML reply into
 * IHelpDeskResponsibility objects. getList posts a fixed envelope on the IO dispatcher, optionally
 * with a cookie, and passes the response stream to xmlParseGetList. xmlParseGetList reads rows
 * shaped as CIDName elements holding ID and Name. Any exception during the request or the parse is
 * caught, and an empty list is returned instead.
 */
package classlib

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

class IHelpDeskResponsibility(){
    companion object{
        /**
         * A null cookie omits the Cookie header; the blocking work runs on Dispatchers.IO.
         */
        suspend fun getList(cookie: String?): ArrayList<IHelpDeskResponsibility> = withContext(Dispatchers.IO) {
            var result = ArrayList<IHelpDeskResponsibility>()

            val body =
                """<?xml version="1.0" encoding="utf-8"?><soap:Envelope xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance" xmlns:xsd="http://www.w3.org/2001/XMLSchema" xmlns:soap="http://schemas.xmlsoap.org/soap/envelope/"><soap:Body><GetResponsibilityList xmlns="http://www.freightline.example/" /></soap:Body></soap:Envelope>"""
                    .toByteArray(Charsets.UTF_8)

            val url = URL("https://www.freightline.example:44381/SHelpDesk.asmx")
            val connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8")
            // The header value is the UTF-8 byte count of the envelope.
            connection.setRequestProperty("Content-Length", body.size.toString())
            if (cookie != null) {
                connection.setRequestProperty("Cookie", cookie)
            }

            try {
                connection.outputStream.write(body)
                connection.connect()
                val inputStream = connection.inputStream
                // Assigned only once parsing finishes, so a failure partway leaves result empty
                // rather than partial.
                result = xmlParseGetList(inputStream)
                inputStream.close()
            } catch (e: Exception) {
                // on failure the empty list is returned
            } finally {
                // Runs whether the exchange succeeded or threw.
                connection.disconnect()
            }

            return@withContext result
        }

        /**
         * A CIDName start tag creates the current object, ID and Name fill it, and the CIDName end
         * tag appends it. For example, two CIDName blocks with IDs 3 and 5 give a list of size two
         * in document order.
         */
        private fun xmlParseGetList(xml: InputStream): ArrayList<IHelpDeskResponsibility> {
            val list = ArrayList<IHelpDeskResponsibility>()

            val factory: XmlPullParserFactory = XmlPullParserFactory.newInstance()
            val parser: XmlPullParser = factory.newPullParser()
            // Tag names are compared as written, so any namespace prefix would prevent a match.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
            lateinit var current: IHelpDeskResponsibility

            parser.setInput(xml, null)
            var eventType = parser.eventType
            while (eventType != XmlPullParser.END_DOCUMENT) {
                val name: String? = parser.name

                when (eventType) {
                    XmlPullParser.START_TAG -> {
                        when (name) {
                            "CIDName" -> {
                                current = IHelpDeskResponsibility()
                            }
                            "ID" -> {
                                // Throws NumberFormatException on non-numeric text, which ends
                                // parsing and reaches the caller's catch.
                                current.id = parser.nextText().toInt()
                            }
                            "Name" -> {
                                current.name = parser.nextText()
                            }
                        }
                    }
                    XmlPullParser.END_TAG -> {
                        when (name) {
                            "CIDName" -> {
                                list.add(current)
                            }
                        }
                    }
                }
                // After nextText the parser sits on the child's end tag, so this step moves past
                // it.
                eventType = parser.next()
            }

            return list
        }
    }

    /**
     * Null if the element had no ID child; name likewise defaults to an empty string.
     */
    var id: Int? = null
    var name: String = ""
}
