/*
 * Holds one connected unit and loads a list of them from a SOAP service. getList writes a
 * GetConnectionList envelope, posts it with the session cookie, and passes the response stream to
 * xmlParseGetList. The parser creates an object at each Connection start tag, fills it from the
 * child tags that follow, and adds it to the list at the matching end tag.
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
 * A unit a ticket is connected to: objectType "V" (vehicle), "B" (box) or "C" (container), its id
 * and up to five display columns.
 */
class IHelpDeskConnection {
    /**
     * Stays null until an ID tag is parsed for the unit.
     */
    var id: Int? = null
    /**
     * A field stays an empty string when the response has no matching tag.
     */
    var objectType: String = ""
    var col1: String = ""
    var col2: String = ""
    var col3: String = ""
    var col4: String = ""
    var col5: String = ""

    companion object {
        /**
         * Searches the units of one type whose columns contain keyword, at most top rows. Runs on
         * the IO dispatcher; any failure gives an empty list.
         */
        suspend fun getList(top: Int, unitType: String, keyword: String, cookie: String?): ArrayList<IHelpDeskConnection> = withContext(Dispatchers.IO) {
            // Declared var so the parse result can replace it; it stays empty if any step before
            // that throws.
            var result = ArrayList<IHelpDeskConnection>()
            // Top is an Int and needs no escaping. The two strings are escaped first, so a keyword
            // of A&B is sent as A&amp;B and does not break the XML.
            val body = """<?xml version="1.0" encoding="utf-8"?><soap:Envelope xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance" xmlns:xsd="http://www.w3.org/2001/XMLSchema" xmlns:soap="http://schemas.xmlsoap.org/soap/envelope/"><soap:Body><GetConnectionList xmlns="http://www.ticketdesk.example/"><Top>$top</Top><ObjectType>${escapeXml(unitType)}</ObjectType><Keyword>${escapeXml(keyword)}</Keyword></GetConnectionList></soap:Body></soap:Envelope>"""
                    .toByteArray(Charsets.UTF_8)
            val connection = URL("https://www.ticketdesk.example:44381/SHelpDesk.asmx").openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8")
            // The length is the byte count of the UTF-8 body, not its character count, so
            // multi-byte keywords are counted correctly.
            connection.setRequestProperty("Content-Length", body.size.toString())
            // Without a cookie, the request goes out with no session.
            if (cookie != null) {
                connection.setRequestProperty("Cookie", cookie)
            }
            try {
                connection.outputStream.write(body)
                connection.connect()
                val inputStream: InputStream = connection.inputStream
                result = xmlParseGetList(inputStream)
                inputStream.close()
            } catch (e: Exception) {
            } finally {
                connection.disconnect()
            }
            return@withContext result
        }

        /**
         * The & is replaced first, so the ampersands added by the later replacements are not
         * escaped a second time.
         */
        private fun escapeXml(value: String): String {
            return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        }

        private fun xmlParseGetList(xml: InputStream): ArrayList<IHelpDeskConnection> {
            val list = ArrayList<IHelpDeskConnection>()
            val parser = XmlPullParserFactory.newInstance().newPullParser()
            // With namespace processing off, names are compared as written, so the unprefixed
            // result tags below match by their literal names.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
            parser.setInput(xml, null)
            var elem: IHelpDeskConnection? = null
            var eventType = parser.eventType
            while (eventType != XmlPullParser.END_DOCUMENT) {
                // The name is null for text events, and the when below ignores those events.
                val xmlName = parser.name
                when (eventType) {
                    // Any tag not listed here, including the SOAP wrappers, is passed over.
                    XmlPullParser.START_TAG -> when (xmlName) {
                        "Connection" -> elem = IHelpDeskConnection()
                        "ObjectType" -> elem!!.objectType = parser.nextText()
                        "ID" -> elem!!.id = parser.nextText().toInt()
                        "Col1" -> elem!!.col1 = parser.nextText()
                        "Col2" -> elem!!.col2 = parser.nextText()
                        "Col3" -> elem!!.col3 = parser.nextText()
                        "Col4" -> elem!!.col4 = parser.nextText()
                        "Col5" -> elem!!.col5 = parser.nextText()
                    }
                    // The unit is added only when its Connection element closes, so its fields are
                    // complete at that point.
                    XmlPullParser.END_TAG -> if (xmlName == "Connection") list.add(elem!!)
                }
                eventType = parser.next()
            }
            return list
        }
    }
}
