/*
 * Models one message on a help-desk ticket, and its companion exchanges SOAP requests with a web
 * service to list a ticket's messages, post a new message and mark messages as read. Each suspend
 * call builds an XML envelope by joining strings and posts it with HttpURLConnection on the IO
 * dispatcher. It then passes the response stream to a pull-parser routine that fills a result
 * object. Any exception during the exchange or the parse leaves the result null, so callers get
 * null both when the network fails and when the reply cannot be parsed. A non-null cookie is sent
 * unchanged as the Cookie header.
 */
package classlib

import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import org.xmlpull.v1.XmlPullParserFactory

/**
 * A mutable holder that xmlParseGetView fills one field at a time as it reads matching child
 * elements. Fields the reply leaves out keep the defaults below, so a message with no Type element
 * keeps messageType "M".
 */
public class ITicketMessageView
{
    var id: Int = 0
    var userID: Int = 0
    var userName: String = ""
    var userRole: String = ""
    var userCompanyName: String = ""
    var localDate: String = ""
    var message: String = ""
    var isPrivate: Boolean = false
    var userConnected: Boolean = false
    var userLogged: Boolean = false
    var messageType: String = "M"
    // The attachment fields stay null when the reply has no such element for this message, while
    // an empty element gives an empty string, because nextText returns "" for it.
    var file: String?=null
    var fileUniq: String?=null
    var filePath: String?=null

    companion object {
        /**
         * Returns the parsed list, or null if building the connection, sending or parsing throws
         * inside the try block. It runs on Dispatchers.IO because every step of the connection
         * blocks the thread.
         */
        suspend fun getView(ticketID: Int, cookie: String?): ITicketMessageViewGetViewResult? = withContext(Dispatchers.IO) {
            val uri = "https://www.helpdesk-service.example:44381/SHelpDesk.asmx"

            var requestString = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                    "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
                    "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" " +
                    "xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
                    "<soap:Body>" +
                    "<GetMessageList xmlns=\"http://www.helpdesk-service.example/\">" +
                    "<TicketID>${ticketID}</TicketID>" +
                    "</GetMessageList>" +
                    "</soap:Body>" +
                    "</soap:Envelope>"

            val url = URL(uri)
            val conn: HttpURLConnection = url.openConnection() as HttpURLConnection
            // The body bytes are made before the headers so that Content-Length can be set to
            // their exact count.
            val post = requestString.toByteArray()
            conn.requestMethod = "POST"
            conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8")
            conn.setRequestProperty("Content-Length", post.size.toString())
            // When cookie is null, no Cookie header is added and the request goes out without one.
            cookie?.let {
                conn.setRequestProperty("Cookie", cookie)
            }

            var result: ITicketMessageViewGetViewResult? = null
            try {
                // The body must be written before inputStream is fetched. Fetching inputStream
                // sends the request and reads the reply, and after that HttpURLConnection no
                // longer allows writing to the output side.
                conn.outputStream.write(post)
                conn.connect()
                val istr = conn.inputStream
                result = xmlParseGetView(istr)
                istr.close()
            } catch (e: Exception) {
            } finally {
                // This runs whether parsing succeeded or threw, so the connection is released on
                // both paths.
                conn.disconnect()
            }

            // Callers need to check only for null here. A list that is present but empty becomes
            // null, and totalRows is forced to 0 whatever the reply reported, so a reply saying
            // TotalRows 5 with an empty list yields 0.
            if (result != null && result.messages?.size == 0) {
                result.messages = null
                result.totalRows = 0
            }
            return@withContext result
        }

        @Throws(XmlPullParserException::class, IOException::class)
        internal fun xmlParseGetView(xml: InputStream): ITicketMessageViewGetViewResult {
            val factory: XmlPullParserFactory = XmlPullParserFactory.newInstance()
            val parser: XmlPullParser = factory.newPullParser()
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES,false)
            var messageView: ITicketMessageView?=null
            // Stays 0 when the reply has no TotalRows element.
            var totalRows: Int=0

            parser.setInput(xml, null)
            // Stays null when no Logged element appears, so callers can tell "not reported" apart
            // from false.
            var logged: Boolean? = null
            var messages: ArrayList<ITicketMessageView>?=null
            var eventType = parser.eventType
            while (eventType != XmlPullParser.END_DOCUMENT) {
                val name = parser.name
                when (eventType) {
                    XmlPullParser.START_TAG -> {
                        when (name) {
                            "CHelpDeskTicketMessengerMessage" -> {
                                // The list is created only when the first message element appears,
                                // so a reply with no messages returns a null list rather than an
                                // empty one.
                                if (messages == null) messages = ArrayList<ITicketMessageView>()
                                messageView = ITicketMessageView()
                            }
                            "TotalRows" -> {
                                // toInt throws NumberFormatException on empty or non-numeric text,
                                // which ends the whole parse and makes getView return null.
                                totalRows=parser.nextText().toInt()
                            }
                            "Logged" -> {
                                // String.toBoolean is true only for "true" in any letter case. Any
                                // other text, including "1", gives false.
                                logged = parser.nextText().toBoolean()
                            }
                            "ID" -> {
                                // Field tags outside a message element leave messageView null. The
                                // `!!` then throws NullPointerException, which getView catches and
                                // turns into a null result.
                                messageView!!.id = parser.nextText().toInt()
                            }
                            "UserID" -> {
                                messageView!!.userID = parser.nextText().toInt()
                            }
                            "UserName" -> {
                                messageView!!.userName = parser.nextText()
                            }
                            "UserRole" -> {
                                messageView!!.userRole = parser.nextText()
                            }
                            "UserCompanyName" -> {
                                messageView!!.userCompanyName = parser.nextText()
                            }
                            "LocalDate" -> {
                                messageView!!.localDate = parser.nextText()
                            }
                            "Message" -> {
                                messageView!!.message = parser.nextText()
                            }
                            "IsPrivate" -> {
                                messageView!!.isPrivate = parser.nextText().toBoolean()
                            }
                            "UserConnected" -> {
                                messageView!!.userConnected = parser.nextText().toBoolean()
                            }
                            "UserLogged" -> {
                                messageView!!.userLogged = parser.nextText().toBoolean()
                            }
                            "Type" -> {
                                // When present, this replaces the default "M" with the text of the
                                // element.
                                messageView!!.messageType = parser.nextText()
                            }
                            "File" -> {
                                messageView!!.file = parser.nextText()
                            }
                            "FileUniq" -> {
                                messageView!!.fileUniq = parser.nextText()
                            }
                            "FilePath" -> {
                                messageView!!.filePath = parser.nextText()
                            }
                        }
                    }
                    // The message is stored on its end tag, not its start tag, so every field
                    // inside the element has been read before the object is added.
                    XmlPullParser.END_TAG -> {
                        when(name) {
                            "CHelpDeskTicketMessengerMessage" -> {
                                messages!!.add(messageView!!)
                            }
                        }
                    }
                }
                // nextText leaves the parser on the field's END_TAG, and this call moves past it.
                // Field end tags have no case, so the loop ignores them.
                eventType = parser.next()
            }
            // messages may be null here, and getView also turns an empty list into null.
            return ITicketMessageViewGetViewResult(logged, messages, totalRows)
        }

        // Escapes text so it can be embedded as element content in the SOAP request
        private fun escapeXml(text: String): String =
            text.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&apos;")

        /**
         * Returns the new message's id wrapped in a result, or null if the exchange fails. Both
         * text arguments pass through escapeXml before they are embedded, and a null quote is sent
         * as an empty Quote element.
         */
        suspend fun save(ticketID: Int, message: String, isPrivate: Boolean, quote: String?, cookie: String?): ITicketMessageViewSaveResult? = withContext(Dispatchers.IO) {
            val uri = "https://www.helpdesk-service.example:44381/SHelpDesk.asmx"

            var requestString = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                    "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
                    "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" " +
                    "xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
                    "<soap:Body>" +
                    "<CreateMessage xmlns=\"http://www.helpdesk-service.example/\">" +
                    "<TicketID>${ticketID}</TicketID>" +
                    "<Message>${escapeXml(message)}</Message>" +
                    "<IsPrivate>${isPrivate}</IsPrivate>" +
                    "<Quote>${escapeXml(quote ?: "")}</Quote>" +
                    "</CreateMessage>" +
                    "</soap:Body>" +
                    "</soap:Envelope>"

            val url = URL(uri)
            val conn: HttpURLConnection = url.openConnection() as HttpURLConnection
            // toByteArray encodes as UTF-8 and Content-Length is taken from the byte count, so a
            // message containing "é" adds 2 to the header for that one character.
            val post = requestString.toByteArray()
            conn.requestMethod = "POST"
            conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8")
            conn.setRequestProperty("Content-Length", post.size.toString())
            cookie?.let {
                conn.setRequestProperty("Cookie", cookie)
            }

            var result: ITicketMessageViewSaveResult? = null
            try {
                conn.outputStream.write(post)
                conn.connect()
                val istr = conn.inputStream
                result = xmlParseSave(istr)
                istr.close()
            } catch (e: Exception) {
            } finally {
                conn.disconnect()
            }
            return@withContext result
        }

        @Throws(XmlPullParserException::class, IOException::class)
        internal fun xmlParseSave(xml: InputStream): ITicketMessageViewSaveResult {
            val factory: XmlPullParserFactory = XmlPullParserFactory.newInstance()
            val parser: XmlPullParser = factory.newPullParser()
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES,false)

            parser.setInput(xml, null)
            var logged: Boolean? = null
            var id: Int? = null
            var eventType = parser.eventType
            while (eventType != XmlPullParser.END_DOCUMENT) {
                val name = parser.name
                when (eventType) {
                    XmlPullParser.START_TAG -> {
                        when (name) {
                            "Logged" -> {
                                logged = parser.nextText().toBoolean()
                            }
                            "CreateMessageResult" -> {
                                id = parser.nextText().toInt()
                            }
                        }
                    }
                }
                eventType = parser.next()
            }
            return ITicketMessageViewSaveResult(logged, id)
        }

        /**
         * Uses the same exchange as save, but hands the reply to IUser.xmlParseLogged. ticketID
         * and isPrivate are inserted unescaped, because an Int and a Boolean print only digits, a
         * sign or the words true and false.
         */
        suspend fun readMessages(ticketID: Int, isPrivate: Boolean, cookie: String?): ILoggedResult? = withContext(Dispatchers.IO) {
            val uri = "https://www.helpdesk-service.example:44381/SHelpDesk.asmx"

            var requestString = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                    "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
                    "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" " +
                    "xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
                    "<soap:Body>" +
                    "<ReadMessages xmlns=\"http://www.helpdesk-service.example/\">" +
                    "<TicketID>${ticketID}</TicketID>" +
                    "<IsPrivate>${isPrivate}</IsPrivate>" +
                    "</ReadMessages>" +
                    "</soap:Body>" +
                    "</soap:Envelope>"

            val url = URL(uri)
            val conn: HttpURLConnection = url.openConnection() as HttpURLConnection
            val post = requestString.toByteArray()
            conn.requestMethod = "POST"
            conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8")
            conn.setRequestProperty("Content-Length", post.size.toString())
            cookie?.let {
                conn.setRequestProperty("Cookie", cookie)
            }

            var result: ILoggedResult? = null
            try {
                conn.outputStream.write(post)
                conn.connect()
                val istr = conn.inputStream
                result = IUser.xmlParseLogged(istr)
                istr.close()
            } catch (e: Exception) {
            } finally {
                conn.disconnect()
            }
            return@withContext result
        }
    }
}
