/*
 * Fetches the help-desk ticket type list from a SOAP web service and turns the XML reply into
 * objects. getList posts a fixed GetTicketTypeList envelope on the IO dispatcher, optionally
 * carrying a cookie, then hands the response stream to xmlParseGetList. The parser creates an
 * object at each TicketType start tag, fills code and name from the nested Code and Name text, and
 * appends it at the TicketType end tag. If the request or the parse throws, the exception is
 * caught and the caller gets an empty list.
 */
package classlib

import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

class IHelpDeskTicketType {
    var code: String = ""
    var name: String = ""

    companion object
    {
        // The block's last expression, list, is returned. It stays empty unless parsing finishes
        // without throwing.
        suspend fun getList(cookie: String?) = withContext(Dispatchers.IO) {
            var list = ArrayList<IHelpDeskTicketType>()
            val body = """<?xml version="1.0" encoding="utf-8"?><soap:Envelope xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance" xmlns:xsd="http://www.w3.org/2001/XMLSchema" xmlns:soap="http://schemas.xmlsoap.org/soap/envelope/"><soap:Body><GetTicketTypeList xmlns="http://www.freight-service.example/" /></soap:Body></soap:Envelope>""".toByteArray()
            (URL("https://www.freight-service.example:44381/SHelpDesk.asmx").openConnection() as HttpURLConnection).run {
                requestMethod = "POST"
                setRequestProperty("Content-Type", "text/xml; charset=utf-8")
                setRequestProperty("Content-Length", body.size.toString())
                // A null cookie sends the request with no Cookie header. Any other value is sent
                // exactly as given.
                if (cookie != null)
                    setRequestProperty("Cookie", cookie)
                try {
                    outputStream.write(body)
                    connect()
                    val response = inputStream
                    // list is reassigned only after the whole stream parses, so a parse that fails
                    // partway keeps the empty list.
                    list = xmlParseGetList(response)
                    response.close()
                } catch (ex: Exception) {
                } finally {
                    disconnect()
                }
            }
            list
        }

        private fun xmlParseGetList(xml: InputStream): ArrayList<IHelpDeskTicketType> {
            //La lista da restituire
            val list = ArrayList<IHelpDeskTicketType>()
            //Il parser
            val parser = XmlPullParserFactory.newInstance().newPullParser()
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
            parser.setInput(xml, null)
            //Il tipo di ticket che viene letto
            var elem: IHelpDeskTicketType? = null
            //Parsing
            var eventType = parser.eventType
            while (eventType != XmlPullParser.END_DOCUMENT) {
                val xmlName = parser.name
                when (eventType) {
                    XmlPullParser.START_TAG -> when (xmlName) {
                        "TicketType" -> elem = IHelpDeskTicketType()
                        "Code" -> elem!!.code = parser.nextText()
                        "Name" -> elem!!.name = parser.nextText()
                    }
                    // A Code or Name tag before any TicketType leaves elem null. The !! then
                    // throws, and getList returns an empty list.
                    XmlPullParser.END_TAG -> if (xmlName == "TicketType") list.add(elem!!)
                }
                eventType = parser.next()
            }
            return list
        }
    }
}
