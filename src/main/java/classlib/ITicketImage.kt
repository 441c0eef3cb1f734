/*
 * Uploads a file to a ticket and deletes files through a SOAP web service over HTTPS, then parses
 * the XML replies. Each call builds a SOAP envelope by string concatenation and posts it on the IO
 * dispatcher, adding the cookie if one is given. It then passes the response stream to a pull
 * parser. The upload reply is read by xmlParseUpload, and the delete reply by
 * IUser.xmlParseLogged. Any exception on the way makes the call return null instead of throwing.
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

class ITicketImage {
    companion object {
        // Escapes text placed inside the SOAP request body
        private fun escapeXml(text: String): String =
            text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

        /**
         * The name is escaped, while ticketID and isPrivate are interpolated through toString, so
         * isPrivate is sent as true or false. The result is null if writing, reading or parsing
         * fails.
         */
        suspend fun upload(ticketID: Int, name: String, content: ByteArray, isPrivate: Boolean, cookie:
        String?) : ITicketMessageViewSaveResult? {
            return withContext(Dispatchers.IO) {
                // Base64.DEFAULT wraps lines with newlines. That is harmless inside element text,
                // and Base64 never contains &, < or >, so the content needs no escaping.
                val base64 = Base64.encodeToString(content, Base64.DEFAULT)
                val postData = ("<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                        "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
                        "<soap:Body>" +
                        "<CreateFile xmlns=\"http://www.shipdesk.example/\">" +
                        "<TicketID>$ticketID</TicketID>" +
                        "<Name>${escapeXml(name)}</Name>" +
                        "<Content>$base64</Content>" +
                        "<IsPrivate>$isPrivate</IsPrivate>" +
                        "</CreateFile>" +
                        "</soap:Body>" +
                        "</soap:Envelope>").toByteArray()
                val connection = URL("https://www.shipdesk.example:44381/SHelpDesk.asmx").openConnection() as HttpURLConnection;
                connection.requestMethod = "POST";
                connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
                // The length comes from the encoded byte array rather than the string, so
                // multi-byte characters in name are counted correctly. Kotlin's toByteArray
                // encodes as UTF-8, which matches the declared charset.
                connection.setRequestProperty("Content-Length", "${postData.size}");
                if (cookie != null) {
                    connection.setRequestProperty("Cookie", cookie)
                }
                var data: ITicketMessageViewSaveResult? = null
                try {
                    val out = connection.outputStream
                    out.write(postData)
                    connection.connect()
                    // HttpURLConnection throws an IOException here for error statuses such as 500,
                    // so a SOAP fault reply ends in the catch block and yields null.
                    val stream = connection.inputStream
                    data = xmlParseUpload(stream)
                    stream.close()
                } catch (e: Exception) {
                    // if something goes wrong, return what was parsed so far (null)
                } finally {
                    connection.disconnect()
                }
                data
            }
        }

        /**
         * Either field stays null if its element is absent. toBoolean is true only for text equal
         * to true, ignoring case, and toInt throws on non-numeric text. For example, a reply
         * holding CreateFileResult 42 and no Logged gives (null, 42).
         */
        internal fun xmlParseUpload(xml: InputStream): ITicketMessageViewSaveResult {
            val parser = XmlPullParserFactory.newInstance().newPullParser()
            // With namespace processing off, tags are matched by their raw names, so a prefixed
            // element such as x:Logged would not match.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
            parser.setInput(xml, null)
            var eventType = parser.eventType
            var logged: Boolean? = null
            var result: Int? = null
            while (eventType != XmlPullParser.END_DOCUMENT) {
                // The name is null for non-tag events, but it is only read under START_TAG.
                val name = parser.name
                when (eventType) {
                    XmlPullParser.START_TAG -> when (name) {
                        "Logged" -> logged = parser.nextText().toBoolean()
                        "CreateFileResult" -> result = parser.nextText().toInt()
                    }
                }
                // After nextText the parser sits on the matching END_TAG, so this step moves past
                // it without skipping a sibling.
                eventType = parser.next()
            }
            return ITicketMessageViewSaveResult(logged, result)
        }

        /**
         * ids is sent as one escaped string, and its format is not checked here. The result is
         * null on any failure.
         */
        suspend fun delete(ids: String, cookie:
        String?) : ILoggedResult? {
            return withContext(Dispatchers.IO) {
                val postData = ("<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                        "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
                        "<soap:Body>" +
                        "<DeleteFilesByIDs xmlns=\"http://www.shipdesk.example/\">" +
                        "<IDs>${escapeXml(ids)}</IDs>" +
                        "</DeleteFilesByIDs>" +
                        "</soap:Body>" +
                        "</soap:Envelope>").toByteArray()
                val connection = URL("https://www.shipdesk.example:44381/SHelpDesk.asmx").openConnection() as HttpURLConnection;
                connection.requestMethod = "POST";
                connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
                connection.setRequestProperty("Content-Length", "${postData.size}");
                if (cookie != null) {
                    connection.setRequestProperty("Cookie", cookie)
                }
                var data: ILoggedResult? = null
                try {
                    val out = connection.outputStream
                    out.write(postData)
                    connection.connect()
                    val stream = connection.inputStream
                    data = IUser.xmlParseLogged(stream)
                    stream.close()
                } catch (e: Exception) {
                    // if something goes wrong, return what was parsed so far (null)
                } finally {
                    connection.disconnect()
                }
                data
            }
        }
    }
}
