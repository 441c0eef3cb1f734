/*
 * Uploads a file for a vehicle and deletes documents by IDs through one SOAP endpoint. Each call
 * builds the envelope by string concatenation, POSTs it on the IO dispatcher with the optional
 * session cookie, and turns the XML reply into a result object. upload hands the response stream
 * to xmlParseUpload, while delete reuses IUser.xmlParseLogged. Both functions return null whenever
 * any step of the exchange throws, so callers must treat null as a failed request rather than as a
 * server reply.
 */
package classlib

import android.text.TextUtils
import android.util.Base64
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

class IVehicleDocument {
    var id: Int? = null
    var file: String = ""
    var url: String = ""

    companion object {

        suspend fun upload(vehicleID: Int, type: String, filename: String, content: ByteArray, cookie: String?): IDocumentUploadResult? {
            return withContext(Dispatchers.IO) {
                var result: IDocumentUploadResult? = null

                // Base64.DEFAULT wraps its output with a newline every 76 characters. The encoded
                // text goes into Content without escaping, which needs none because the Base64
                // alphabet has no <, > or &.
                val encoded = Base64.encodeToString(content, Base64.DEFAULT)
                // Type and name go through htmlEncode, so a filename such as a&b.pdf is sent as
                // a&amp;b.pdf and the envelope stays well-formed. toByteArray encodes the text as
                // UTF-8.
                val postData = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><UploadDocument xmlns=\"http://www.fleethub.example/\"><VehicleID>" + vehicleID.toString() + "</VehicleID><Type>" + TextUtils.htmlEncode(type) + "</Type><Name>" + TextUtils.htmlEncode(filename) + "</Name><Content>" + encoded + "</Content></UploadDocument></soap:Body></soap:Envelope>").toByteArray()

                val url = URL("https://www.fleethub.example:44381/SVehicle.asmx")
                val httpCon = url.openConnection() as HttpURLConnection
                httpCon.requestMethod = "POST"
                httpCon.setRequestProperty("Content-Type", "text/xml; charset=utf-8")
                // Content-Length counts bytes, not characters: a name containing é adds two bytes
                // to postData.size.
                httpCon.setRequestProperty("Content-Length", postData.size.toString())
                // All headers must be set before outputStream is first requested, because that
                // call opens the connection and sends them.
                if (cookie != null)
                    httpCon.setRequestProperty("Cookie", cookie)

                var inputStream: InputStream?
                try {
                    httpCon.outputStream.write(postData)
                    httpCon.connect()
                    inputStream = httpCon.inputStream
                    // Any exception here skips the assignment, so upload returns null. That
                    // includes a network error, an HTTP error status raised by inputStream, or a
                    // malformed ID in the reply.
                    result = xmlParseUpload(inputStream)
                    inputStream.close()
                } catch (e: Exception) {
                } finally {
                    // Runs on success and failure alike, so the connection is released in every
                    // case.
                    httpCon.disconnect()
                }

                result
            }
        }


        /**
         * Scans the whole reply and keeps the values of the last Logged and ID start tags seen.
         * Namespace processing is off, so tags match only when they are written without a prefix.
         */
        internal fun xmlParseUpload(xml: InputStream): IDocumentUploadResult {
            var name: String?
            var logged: Boolean? = null
            var id: Int? = null

            // XML parse
            val factory = XmlPullParserFactory.newInstance()
            val xpp = factory.newPullParser()
            xpp.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
            xpp.setInput(xml, null)
            var eventType = xpp.eventType

            while (eventType != XmlPullParser.END_DOCUMENT) {
                name = xpp.name
                when (eventType) {
                    // Logged becomes true only for the text true in any letter case; any other
                    // text gives false, and a missing element leaves it null.
                    XmlPullParser.START_TAG -> when (name) {
                        "Logged" -> logged = xpp.nextText().toBoolean()
                        "ID" -> {
                            val idText = xpp.nextText()
                            // An empty ID element leaves id null. Non-numeric text makes toInt
                            // throw, and the exception escapes to the caller.
                            if (idText.isNotEmpty())
                                id = idText.toInt()
                        }
                    }
                }
                // After nextText the parser sits on the matching end tag, so next() moves on
                // without skipping the following element.
                eventType = xpp.next() //move to next element
            }

            return IDocumentUploadResult(logged, id)
        }

        suspend fun delete(ids: String, cookie: String?): ILoggedResult? {
            return withContext(Dispatchers.IO) {
                var result: ILoggedResult? = null

                // ids is passed through unchanged except for XML escaping, and this code does no
                // splitting or validation of it.
                val postData = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><DeleteDocumentByIDs xmlns=\"http://www.fleethub.example/\"><IDs>" + TextUtils.htmlEncode(ids) + "</IDs></DeleteDocumentByIDs></soap:Body></soap:Envelope>").toByteArray()

                val url = URL("https://www.fleethub.example:44381/SVehicle.asmx")
                val httpCon = url.openConnection() as HttpURLConnection
                httpCon.requestMethod = "POST"
                httpCon.setRequestProperty("Content-Type", "text/xml; charset=utf-8")
                httpCon.setRequestProperty("Content-Length", postData.size.toString())
                if (cookie != null)
                    httpCon.setRequestProperty("Cookie", cookie)

                var inputStream: InputStream?
                try {
                    httpCon.outputStream.write(postData)
                    httpCon.connect()
                    inputStream = httpCon.inputStream
                    // The reply is parsed by IUser.xmlParseLogged; as in upload, any thrown
                    // exception leaves result null.
                    result = IUser.xmlParseLogged(inputStream)
                    inputStream.close()
                } catch (e: Exception) {
                } finally {
                    httpCon.disconnect()
                }

                result
            }
        }

    }
}
