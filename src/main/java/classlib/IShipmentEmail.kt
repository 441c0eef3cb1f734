/*
 * Asks the server to email a shipment to a recipient by posting a SOAP envelope over HTTPS, then
 * reads back whether the session was logged in and whether sending succeeded. send builds the
 * envelope with the recipient escaped, writes it, and passes the reply stream to xmlParseSend,
 * which scans it with a pull parser. Any exception during the exchange is caught and send returns
 * null.
 */
package classlib

import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

class IShipmentEmail {
    companion object {
        /**
         * The shipment ID is an Int, so it goes into the envelope unescaped; runs on
         * Dispatchers.IO and yields null rather than a result whenever writing, reading or parsing
         * throws.
         */
        suspend fun send(shipmentID:Int, recipient:String, cookie:String?):IEmailSendResult? {
            return withContext(Dispatchers.IO){
                var result:IEmailSendResult? = null
                var xml:String = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                        "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" " +
                        "xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>" +
                        "<SendEmail xmlns=\"http://www.freight-portal.example/\"><ID>${shipmentID}</ID><Recipient>${escapeXml(recipient)}</Recipient></SendEmail>" +
                        "</soap:Body></soap:Envelope>"
                var body:ByteArray = xml.toByteArray()
                var url:URL = URL("https://www.freight-portal.example:44381/SShipment.asmx")
                var urlconn:HttpURLConnection = url.openConnection() as HttpURLConnection
                urlconn.requestMethod = "POST"
                urlconn.setRequestProperty("Content-Type","text/xml; charset=utf-8")
                urlconn.setRequestProperty("Content-Length",body.size.toString())

                if (cookie != null)
                    urlconn.setRequestProperty("Cookie",cookie)

                try {
                    // Every header is set before this point because taking the output stream opens
                    // the connection.
                    var out = urlconn.outputStream
                    out.write(body)
                    urlconn.connect()
                    var inp:InputStream = urlconn.inputStream
                    result = xmlParseSend(inp)
                    inp.close()
                } catch (e:Exception){ } finally {
                    urlconn.disconnect()
                }
                return@withContext result
            }
        }
        /**
         * Keeps the last Logged and SendEmailResult values seen; either stays null if its tag
         * never appears, and tags are matched by raw name since namespace processing is off.
         */
        internal fun xmlParseSend(xml: InputStream):IEmailSendResult {
            val parser = XmlPullParserFactory.newInstance().newPullParser().apply {
                setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
                setInput(xml, null)
            }
            var eventType:Int? = parser.eventType
            var logged:Boolean? = null
            var sent:Boolean? = null
            while (eventType != XmlPullParser.END_DOCUMENT) {
                var name = parser.name
                when (eventType) {
                    XmlPullParser.START_TAG -> {
                        if (name == "Logged")
                            logged = parser.nextText().toBoolean()
                        else if (name == "SendEmailResult"){
                            // Only the text true, in any case, counts as sent; for example, 1 or
                            // an empty element gives false, not null.
                            sent = parser.nextText().toBoolean()
                        }
                    }
                }
                eventType = parser.next()
            }
            return IEmailSendResult(logged, sent)
        }
        // Escapes text placed inside the SOAP body so it cannot alter the XML structure
        private fun escapeXml(value: String): String =
            value.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&apos;")
    }
}
