/*
 * Sends shipment document upload and delete requests as hand-built SOAP envelopes posted over
 * HTTPS, and turns the XML replies into result objects. Both suspend functions follow one path:
 * build the envelope with user text escaped, set headers and an optional cookie, write the body,
 * parse the reply stream, then disconnect. Upload parses with xmlParseUpload, delete with
 * IUser.xmlParseLogged, and any exception during the exchange makes the function return null.
 */
package classlib

import android.util.Base64
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

class IShipmentDocument {
    var id:Int? = null
    var file:String = ""
    var url:String = ""
    constructor(){}
    companion object {
        /**
         * Runs on Dispatchers.IO so the blocking connection and stream calls stay off the caller's
         * thread; a parsed result is returned even when its fields are null.
         */
        suspend fun upload(containerID:Int, type:String, filename:String, content:ByteArray, cookie:String?):IDocumentUploadResult? {
            return withContext(Dispatchers.IO){
                var result:IDocumentUploadResult? = null
                // DEFAULT mode wraps long output with line breaks, and Base64 characters need no
                // XML escaping, so only type and filename go through escapeXml.
                var base64 = Base64.encodeToString(content, Base64.DEFAULT)
                var xml:String = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                        "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" " +
                        "xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>" +
                        "<UploadDocument xmlns=\"http://www.freight-portal.example/\"><ContainerID>${containerID}</ContainerID><Type>${escapeXml(type)}</Type><Name>${escapeXml(filename)}</Name><Content>${base64}</Content></UploadDocument>" +
                        "</soap:Body></soap:Envelope>"
                // toByteArray encodes UTF-8, matching the Content-Type charset, and Content-Length
                // counts these bytes rather than characters; for example, an é in the filename
                // adds 2.
                var body:ByteArray = xml.toByteArray()
                var url:URL = URL("https://www.freight-portal.example:44381/SShipment.asmx")
                var urlconn:HttpURLConnection = url.openConnection() as HttpURLConnection
                urlconn.requestMethod = "POST"
                urlconn.setRequestProperty("Content-Type","text/xml; charset=utf-8")
                urlconn.setRequestProperty("Content-Length",body.size.toString())

                if (cookie != null)
                    urlconn.setRequestProperty("Cookie",cookie)

                try {
                    // Taking the output stream opens the connection, which is why every header is
                    // set above; the later connect() then has no further effect.
                    var out = urlconn.outputStream
                    out.write(body)
                    urlconn.connect()
                    var inp:InputStream = urlconn.inputStream
                    result = xmlParseUpload(inp)
                    inp.close()
                } catch (e:Exception){ } finally {
                    // Runs both after success and after a caught exception, so the connection is
                    // released either way.
                    urlconn.disconnect()
                }
                return@withContext result
            }
        }
        /**
         * Scans every event to the end and keeps the last Logged and ID values seen; since
         * namespace processing is off, raw tag names are compared and a prefixed tag would not
         * match.
         */
        internal fun xmlParseUpload(xml: InputStream):IDocumentUploadResult {
            val parser = XmlPullParserFactory.newInstance().newPullParser().apply {
                setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
                setInput(xml, null)
            }
            var eventType:Int? = parser.eventType
            var logged:Boolean? = null
            var id:Int? = null
            while (eventType != XmlPullParser.END_DOCUMENT) {
                var name = parser.name
                when (eventType) {
                    XmlPullParser.START_TAG -> {
                        if (name == "Logged")
                            // toBoolean gives true only for the text true in any letter case; 1 or
                            // an empty element gives false.
                            logged = parser.nextText().toBoolean()
                        else if (name == "ID"){
                            var sID = parser.nextText()
                            // <ID></ID> leaves id null and <ID>42</ID> gives 42, while non-numeric
                            // text throws, so upload returns null.
                            if (sID.length > 0)
                                id = sID.toInt()
                        }
                    }
                }
                eventType = parser.next()
            }
            return IDocumentUploadResult(logged, id)
        }
        /**
         * Sends ids as one escaped string without splitting it, and returns what
         * IUser.xmlParseLogged builds from the reply, or null if any step throws.
         */
        suspend fun delete(ids:String, cookie:String?):ILoggedResult? {
            return withContext(Dispatchers.IO) {
                var result: ILoggedResult? = null
                var xml: String = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                        "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" " +
                        "xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>" +
                        "<DeleteDocumentByIDs xmlns=\"http://www.freight-portal.example/\"><IDs>${escapeXml(ids)}</IDs></DeleteDocumentByIDs>" +
                        "</soap:Body></soap:Envelope>"
                var body: ByteArray = xml.toByteArray()
                var url: URL = URL("https://www.freight-portal.example:44381/SShipment.asmx")
                var urlconn: HttpURLConnection = url.openConnection() as HttpURLConnection
                urlconn.requestMethod = "POST"
                urlconn.setRequestProperty("Content-Type", "text/xml; charset=utf-8")
                urlconn.setRequestProperty("Content-Length", body.size.toString())

                if (cookie != null)
                    urlconn.setRequestProperty("Cookie", cookie)

                try {
                    var out = urlconn.outputStream
                    out.write(body)
                    urlconn.connect()
                    var inp: InputStream = urlconn.inputStream
                    result = IUser.xmlParseLogged(inp)
                    inp.close()
                } catch (e: Exception) {
                } finally {
                    urlconn.disconnect()
                }
                return@withContext result
            }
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
