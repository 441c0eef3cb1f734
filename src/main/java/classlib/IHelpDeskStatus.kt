/*
 * Fetches the help-desk status list from a SOAP web service and turns the XML reply into objects.
 * getList posts a fixed GetStatusList envelope on the IO dispatcher, hands the response stream to
 * xmlParseGetList, and returns whatever list that produced. The parser walks pull events. It
 * creates an object at each Status start tag, fills code and name from the nested Code and Name
 * text, and appends it at the Status end tag. An exception thrown anywhere in the request or the
 * parse leaves the result as an empty list.
 */
package classlib

import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

class IHelpDeskStatus {
    var code: String = ""
    var name: String = ""

    companion object
    {
        // The connection runs on Dispatchers.IO, so the blocking network call stays off the
        // caller's thread. The block's last expression, list, is the value returned.
        suspend fun getList() = withContext(Dispatchers.IO) {
            var list = ArrayList<IHelpDeskStatus>()
            val body = """<?xml version="1.0" encoding="utf-8"?><soap:Envelope xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance" xmlns:xsd="http://www.w3.org/2001/XMLSchema" xmlns:soap="http://schemas.xmlsoap.org/soap/envelope/"><soap:Body><GetStatusList xmlns="http://www.freight-service.example/" /></soap:Body></soap:Envelope>""".toByteArray()
            (URL("https://www.freight-service.example:44381/SHelpDesk.asmx").openConnection() as HttpURLConnection).run {
                requestMethod = "POST"
                setRequestProperty("Content-Type", "text/xml; charset=utf-8")
                // The header carries the byte count of the encoded body, not its character count.
                setRequestProperty("Content-Length", body.size.toString())
                try {
                    // Getting outputStream already opens the connection, so the later connect()
                    // adds nothing.
                    outputStream.write(body)
                    connect()
                    val response = inputStream
                    list = xmlParseGetList(response)
                    response.close()
                } catch (ex: Exception) {
                } finally {
                    disconnect()
                }
            }
            list
        }

        private fun xmlParseGetList(xml: InputStream): ArrayList<IHelpDeskStatus> {
            //La lista da restituire
            val list = ArrayList<IHelpDeskStatus>()
            //Il parser
            val parser = XmlPullParserFactory.newInstance().newPullParser()
            // With namespaces off, tags are matched by their plain text.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
            parser.setInput(xml, null)
            //Lo stato che viene letto
            var elem: IHelpDeskStatus? = null
            //Parsing
            var eventType = parser.eventType
            while (eventType != XmlPullParser.END_DOCUMENT) {
                val xmlName = parser.name
                when (eventType) {
                    XmlPullParser.START_TAG -> when (xmlName) {
                        "Status" -> elem = IHelpDeskStatus()
                        "Code" -> elem!!.code = parser.nextText()
                        "Name" -> elem!!.name = parser.nextText()
                    }
                    // An element is added only when its Status tag closes. A Code or Name tag
                    // before the first Status leaves elem null, so the !! throws, and getList then
                    // returns an empty list.
                    XmlPullParser.END_TAG -> if (xmlName == "Status") list.add(elem!!)
                }
                eventType = parser.next()
            }
            return list
        }
    }
}
