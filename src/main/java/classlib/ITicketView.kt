/*
 * Models a help desk ticket for the table view. Through the companion object it also calls a SOAP
 * web service to list tickets, load one ticket, save a ticket and fetch assignable users. Each
 * public suspend function builds a SOAP envelope by string concatenation and posts it with
 * HttpURLConnection on the IO dispatcher, adding the cookie if one is given. It then hands the
 * response stream to a matching xmlParse function, which walks it with an XmlPullParser and fills
 * ITicketView, IUser and result objects. No state is shared between calls, and each call opens and
 * disconnects its own connection. An exception during the exchange is caught and the caller gets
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

/**
 * An ITicketView instance contains the data structure of a help desk ticket in the table view.
 */
class ITicketView {

    /**
     * Holds all network and parsing code. An ITicketView instance only carries data, while these
     * functions create, fill and return instances inside their result objects.
     */
    companion object {

        /**
         * Escapes XML special characters of free text placed into a SOAP request
         */
        private fun escapeXml(value: String): String =
            value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

        /**
         * Gets a ticket list accordingly with the login user&#39;s view
         *
         * @param filterStatus
         * @param keyword
         * @param types
         * @param statuses
         * @param priorities
         * @param requesterID
         * @param ratings
         * @param responsibilityID
         * @param pageIndex
         * @param pageSize
         * @param cookie
         * @return ITicketViewGetViewResult?
         */
        suspend fun getView(filterStatus: String?, keyword: String?, types: String?, statuses: String?, priorities: String?, requesterID: Int?, ratings: String?, responsibilityID: Int?,
                            pageIndex: Int, pageSize: Int, cookie: String?): ITicketViewGetViewResult? = withContext(Dispatchers.IO) {
            // Set only once xmlParseGetView returns, so a call that throws anywhere in the
            // exchange returns null rather than a partly built result.
            var result: ITicketViewGetViewResult? = null
            // Keyword goes through escapeXml, which replaces & first so that the entities it adds
            // are not escaped a second time. For example, "a<b&c" becomes "a&lt;b&amp;c".
            var xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                    "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
                            "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" " +
                            "xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
                        "<soap:Body>" +
                        "<GetView xmlns=\"http://www.ticketdesk.example/\">" +
                            "<FilterStatus>" + (filterStatus ?: "") + "</FilterStatus>" +
                            "<Keyword>" + escapeXml(keyword ?: "") + "</Keyword>" +
                            "<Types>" + (types ?: "") + "</Types>" +
                            "<Statuses>" + (statuses ?: "") + "</Statuses>" +
                            "<Priorities>" + (priorities ?: "") + "</Priorities>"
            // RequesterID is left out entirely when null. The string filters above are sent even
            // when null, as empty elements. For example, requesterID = null and ratings = null
            // produce <Priorities></Priorities><Ratings></Ratings> with no RequesterID element
            // between them.
            if (requesterID != null)
                xml += "<RequesterID>" + requesterID + "</RequesterID>"
            xml += "<Ratings>" + (ratings ?: "") + "</Ratings>"
            // Same rule as RequesterID: the element appears only for a non-null ID, placed after
            // Ratings and before the paging values.
            if (responsibilityID != null)
                xml += "<ResponsibilityID>" + responsibilityID + "</ResponsibilityID>"
            // Paging values are sent exactly as given; nothing on this side checks their range.
            xml += "<PageIndex>" + pageIndex + "</PageIndex>" +
                   "<PageSize>" + pageSize + "</PageSize>" +
                        "</GetView>" +
                        "</soap:Body>" +
                    "</soap:Envelope>"
            // The body is encoded once so the same bytes feed both Content-Length and the write.
            // Using xml.length would undercount non-ASCII text; for example, a keyword "é" is one
            // char but two UTF-8 bytes.
            val buf = xml.toByteArray(charset("UTF-8"))
            // A new connection is opened for every call; the cast to HttpURLConnection relies on
            // the URL's HTTP(S) scheme.
            val urlConnection = URL("https://www.ticketdesk.example:44381/SHelpDesk.asmx").openConnection() as HttpURLConnection
            with(urlConnection) {
                // Method and headers have to be set before the output stream is requested, because
                // the connection opens at that point and later header changes are rejected.
                requestMethod = "POST"
                setRequestProperty("Content-Type", "text/xml; charset=utf-8")
                setRequestProperty("Content-Length", buf.size.toString())
                // The cookie string goes out unchanged as the Cookie header; null sends no Cookie
                // header.
                if (cookie != null)
                    setRequestProperty("Cookie", cookie)
                try {
                    // Getting outputStream opens the connection, so the connect() below finds it
                    // already open and does nothing. The write must come before inputStream is
                    // read, which completes the request and waits for the response.
                    outputStream.write(buf)
                    // call web service
                    connect()
                    // process response
                    inputStream.also {
                        // If the parser throws, close() is skipped and result keeps its null
                        // value.
                        result = xmlParseGetView(it)
                        it.close()
                    }
                }
                catch (e: Exception) {

                }
                finally {
                    // Runs on success and on failure, so every call releases its connection.
                    disconnect()
                }
            }
            // An empty ticket list becomes null and totalRows is set to 0, so callers can test
            // tickets for null alone. A null result skips this block.
            if (result?.tickets != null && result?.tickets?.size == 0) {
                result?.tickets = null
                result?.totalRows = 0
            }
            return@withContext result
        }

        /**
         * Gets a ticket list connected to a specific data unit.
         *
         * @param unitID
         * @param unitType - Type of the connected data unit
         * @param cookie
         * @return ITicketViewGetViewResult?
         */
        suspend fun getViewByUnit(unitID: Int, unitType: String, cookie: String?): ITicketViewGetViewResult? = withContext(Dispatchers.IO) {
            // Stays null unless xmlParseGetView returns, as in getView.
            var result: ITicketViewGetViewResult? = null
            // Only the unit ID and unit type are sent; this request carries no paging or filter
            // elements.
            val xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                    "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
                            "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" " +
                            "xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
                    "<soap:Body>" +
                    "<GetViewByUnit xmlns=\"http://www.ticketdesk.example/\">" +
                    "<UnitID>" + unitID + "</UnitID>" +
                    "<UnitType>" + unitType + "</UnitType>" +
                    "</GetViewByUnit>" +
                    "</soap:Body>" +
                    "</soap:Envelope>"
            // Encoded once so Content-Length matches the number of bytes written.
            val buf = xml.toByteArray(charset("UTF-8"))
            val urlConnection = URL("https://www.ticketdesk.example:44381/SHelpDesk.asmx").openConnection() as HttpURLConnection
            // Same POST setup as getView: method and headers first, then the write that opens the
            // connection.
            with(urlConnection) {
                requestMethod = "POST"
                setRequestProperty("Content-Type", "text/xml; charset=utf-8")
                setRequestProperty("Content-Length", buf.size.toString())
                if (cookie != null)
                    setRequestProperty("Cookie", cookie)
                try {
                    outputStream.write(buf)
                    // call web service
                    connect()
                    // process response
                    inputStream.also {
                        // The response is read with the same parser as getView and returns the
                        // same result type.
                        result = xmlParseGetView(it)
                        it.close()
                    }
                }
                catch (e: Exception) {

                }
                finally {

                    // Releases the connection whether or not parsing succeeded.
                    disconnect()
                }
            }
            // Same empty-list rule as getView: no tickets means null tickets and a total of 0.
            if (result?.tickets != null && result?.tickets?.size == 0) {
                result?.tickets = null
                result?.totalRows = 0
            }
            return@withContext result
        }

        /**
         * Gets an existing ticket
         *
         * @param id
         * @param readMessages
         * @param cookie
         * @return ITicketViewGetResult?
         */
        suspend fun get(id: Int, readMessages: Boolean, cookie: String?): ITicketViewGetResult? = withContext(Dispatchers.IO) {
            // Stays null unless xmlParseGet returns.
            var result: ITicketViewGetResult? = null
            // The request uses the Load element. readMessages is written with Kotlin's Boolean
            // toString, so the element holds true or false.
            val xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                    "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
                    "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" " +
                    "xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
                    "<soap:Body>" +
                    "<Load xmlns=\"http://www.ticketdesk.example/\">" +
                    "<ID>" + id + "</ID>" +
                    "<ReadMessages>" + readMessages + "</ReadMessages>" +
                    "</Load>" +
                    "</soap:Body>" +
                    "</soap:Envelope>"
            // Encoded once so Content-Length counts bytes, not characters.
            val buf = xml.toByteArray(charset("UTF-8"))
            val urlConnection = URL("https://www.ticketdesk.example:44381/SHelpDesk.asmx").openConnection() as HttpURLConnection
            // Headers must be set before outputStream is touched, as in the other calls.
            with(urlConnection) {
                requestMethod = "POST"
                setRequestProperty("Content-Type", "text/xml; charset=utf-8")
                setRequestProperty("Content-Length", buf.size.toString())
                if (cookie != null)
                    setRequestProperty("Cookie", cookie)
                try {
                    outputStream.write(buf)
                    // call web service
                    connect()
                    // process response
                    inputStream.also {
                        // A successful parse can still carry a null ticket when the response had
                        // no usable ID.
                        result = xmlParseGet(it)
                        it.close()
                    }
                }
                catch (e: Exception) {

                }
                finally {

                    // Releases the connection on every path.
                    disconnect()
                }
            }
            // No empty-list step here, because xmlParseGet leaves the ticket's lists null unless
            // IDs were present.
            return@withContext result
        }

        /**
         * Creates or updates a ticket
         *
         * @param ticketID
         * @param status
         * @param subject
         * @param connectedTo
         * @param requestedFor
         * @param ticketType
         * @param priority
         * @param rating
         * @param responsibilities
         * @param followers
         * @param cookie
         * @return ITicketViewSaveResult?
         */
        suspend fun save(ticketID: Int?, status: String, subject: String, connectedTo: String?, requestedFor: Int, ticketType: String, priority: String?, rating: String?, responsibilities: String, followers: String?, cookie: String?): ITicketViewSaveResult? = withContext(Dispatchers.IO) {
            // Stays null unless xmlParseSave returns.
            var result: ITicketViewSaveResult? = null
            // A null ticketID leaves out the TicketID element, so the service receives a Save with
            // no ID. A non-null ID is sent as the first element inside Save. Both branches open
            // the same envelope and differ only by that element.
            var xml = if (ticketID != null) "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                    "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
                    "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" " +
                    "xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
                    "<soap:Body>" +
                    "<Save xmlns=\"http://www.ticketdesk.example/\">" +
                    "<TicketID>" + ticketID + "</TicketID>"
            else "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                    "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
                    "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" " +
                    "xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
                    "<soap:Body>" +
                    "<Save xmlns=\"http://www.ticketdesk.example/\">"
            // Shared by both branches. The subject goes through escapeXml like the keyword in
            // getView. Nullable values become empty elements, so every element is always present;
            // for example, priority = null and rating = "5" give
            // <Priority></Priority><Rating>5</Rating>.
            xml += "<Status>" + status + "</Status>" +
                    "<Subject>" + escapeXml(subject) + "</Subject>" +
                    "<ConnectedTo>" + (connectedTo ?: "") + "</ConnectedTo>" +
                    "<RequestedFor>" + requestedFor + "</RequestedFor>" +
                    "<TicketType>" + ticketType + "</TicketType>" +
                    "<Priority>" + (priority ?: "") + "</Priority>" +
                    "<Rating>" + (rating ?: "") + "</Rating>" +
                    "<Responsibilities>" + responsibilities + "</Responsibilities>" +
                    "<Followers>" + (followers ?: "") + "</Followers>" +
                    "</Save>" +
                    "</soap:Body>" +
                    "</soap:Envelope>"
            // Encoded once so Content-Length matches the bytes written.
            val buf = xml.toByteArray(charset("UTF-8"))
            val urlConnection = URL("https://www.ticketdesk.example:44381/SHelpDesk.asmx").openConnection() as HttpURLConnection
            // Headers must be set before outputStream is requested.
            with(urlConnection) {
                requestMethod = "POST"
                setRequestProperty("Content-Type", "text/xml; charset=utf-8")
                setRequestProperty("Content-Length", buf.size.toString())
                if (cookie != null)
                    setRequestProperty("Cookie", cookie)
                try {
                    outputStream.write(buf)
                    // call web service
                    connect()
                    // process response
                    inputStream.also {
                        // xmlParseSave leaves saveResult null when SaveResult is missing or empty.
                        result = xmlParseSave(it)
                        it.close()
                    }
                }
                catch (e: Exception) {

                }
                finally {

                    // Releases the connection on every path.
                    disconnect()
                }
            }
            // Returned without post-processing, so callers check both the Logged flag and the save
            // result.
            return@withContext result
        }

        /**
         * Gets the users that can be assigned as responsibilities for help desk tickets, grouped
         *
         * @param cookie
         * @return ITicketViewGetResponsibilitiesResult?
         */
        suspend fun getResponsibilities(cookie: String?): ITicketViewGetResponsibilitiesResult? = withContext(Dispatchers.IO) {
            // Stays null unless xmlParseGetResponsibilities returns.
            var result: ITicketViewGetResponsibilitiesResult? = null
            // ByGroups is fixed to true; no parameter changes it.
            val xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                    "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
                    "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" " +
                    "xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
                    "<soap:Body>" +
                    "<GetResponsibilities xmlns=\"http://www.ticketdesk.example/\">" +
                    "<ByGroups>true</ByGroups>" +
                    "</GetResponsibilities>" +
                    "</soap:Body>" +
                    "</soap:Envelope>"
            // Encoded once so Content-Length counts UTF-8 bytes.
            val buf = xml.toByteArray(charset("UTF-8"))
            val urlConnection = URL("https://www.ticketdesk.example:44381/SHelpDesk.asmx").openConnection() as HttpURLConnection
            // Same POST and header setup as the other calls, done before the write.
            with(urlConnection) {
                requestMethod = "POST"
                setRequestProperty("Content-Type", "text/xml; charset=utf-8")
                setRequestProperty("Content-Length", buf.size.toString())
                if (cookie != null)
                    setRequestProperty("Cookie", cookie)
                try {
                    outputStream.write(buf)
                    // call web service
                    connect()
                    // process response
                    inputStream.also {
                        // A parse failure skips close() and leaves result null.
                        result = xmlParseGetResponsibilities(it)
                        it.close()
                    }
                }
                catch (e: Exception) {

                }
                finally {

                    // Releases the connection on every path.
                    disconnect()
                }
            }
            // An empty list becomes null. Unlike the ticket views, there is no row count to reset.
            if (result?.responsibilities != null && result?.responsibilities?.size == 0)
                result?.responsibilities = null
            return@withContext result
        }

        /**
         * Walks the response as a flat stream of tags, ignoring nesting, and builds one
         * ITicketView per ITicketView element. TotalRows and Logged are read wherever they appear.
         * Ticket field tags write to the ticket most recently opened, so they are expected inside
         * an ITicketView element. A ticket joins the list at its end tag, once its type name is
         * known.
         */
        internal fun xmlParseGetView(xml: InputStream) : ITicketViewGetViewResult {
            // Each call gets its own factory and parser, so nothing is shared between concurrent
            // parses.
            val factory = XmlPullParserFactory.newInstance()
            val parser = factory.newPullParser()
            // logged stays null if there is no Logged element, and totalRows stays 0 if there is
            // no TotalRows element.
            var logged: Boolean? = null
            var totalRows: Int = 0
            // Created only at the first ITicketView start tag, so a response without tickets
            // yields null rather than an empty list.
            var tickets: ArrayList<ITicketView>? = null
            var ticket: ITicketView? = null
            // Held apart from the ticket and turned into an IHelpDeskTicketType only at the
            // ticket's end tag.
            var ticketTypeName: String? = null
            // parse data
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
            // Namespace processing is off, so parser.name returns tags as written, prefixes
            // included. The when branches match unprefixed names only. A null encoding lets the
            // parser take it from the XML declaration.
            parser.setInput(xml, null)
            var eventType = parser.eventType
            var tagName: String?
            while (eventType != XmlPullParser.END_DOCUMENT) {
                // Read before any nextText() call, which moves the parser to the element's end
                // tag. The next() at the bottom of the loop then steps past that end tag.
                tagName = parser.name
                when (eventType) {
                    // TotalRows and ID must hold integers; blank or non-numeric text throws
                    // NumberFormatException, which the calling function catches and turns into a
                    // null result.
                    XmlPullParser.START_TAG -> when (tagName) {
                        "TotalRows" -> totalRows = parser.nextText().toInt()
                        "Logged" -> logged = parser.nextText().toBoolean()
                        "ITicketView" -> {
                            if (tickets == null)
                                tickets = ArrayList<ITicketView>()
                            // A new ticket and a reset type name per element keep one ticket's
                            // TicketTypeName from carrying over to the next ticket.
                            ticket = ITicketView()
                            ticketTypeName = null
                        }
                        "ID" -> ticket!!.id = parser.nextText().toInt()
                        "TicketTypeName" -> ticketTypeName = parser.nextText()
                        "Number" -> ticket!!.number = parser.nextText()
                        "Subject" -> ticket!!.subject = parser.nextText()
                        "Status" -> ticket!!.status = parser.nextText()
                        "Priority" -> ticket!!.priority = parser.nextText()
                        "RequestedByName" -> ticket!!.requestedByName = parser.nextText()
                        "LastMessageDate" -> {
                            // An empty date is skipped, so the field stays null instead of holding
                            // an empty string.
                            val lastMessage = parser.nextText()
                            if (lastMessage.isNotEmpty())
                                ticket!!.lastMessageDate = lastMessage
                        }
                        "UnreadMessageCount" -> {
                            // Counts are parsed only when non-empty, so an empty element leaves
                            // the count null instead of throwing.
                            val unreadMessageCount = parser.nextText()
                            if (unreadMessageCount.isNotEmpty())
                                ticket!!.unreadMessageCount = unreadMessageCount.toInt()
                        }
                        "UnreadPrivateMessageCount" -> {
                            // Same empty check as the public count.
                            val unreadPrivateMessageCount = parser.nextText()
                            if (unreadPrivateMessageCount.isNotEmpty())
                                ticket!!.unreadPrivateMessageCount = unreadPrivateMessageCount.toInt()
                        }
                        "FileCount" -> {
                            // Same empty check: an empty FileCount leaves fileCount null.
                            val fileCount = parser.nextText()
                            if (fileCount.isNotEmpty())
                                ticket!!.fileCount = fileCount.toInt()
                        }
                    }
                    XmlPullParser.END_TAG -> when (tagName) {
                        "ITicketView" -> {
                            // A missing or blank type name leaves ticketType null. Otherwise only
                            // its name is set, because this view reads no type code.
                            if (!ticketTypeName.isNullOrBlank()) {
                                ticket!!.ticketType = IHelpDeskTicketType()
                                ticket!!.ticketType!!.name = ticketTypeName
                            }
                            // The ticket is added at its end tag, after all its child tags have
                            // been applied.
                            tickets!!.add(ticket!!)
                        }
                    }
                }
                // Advances once per loop, whether or not the branch above consumed text with
                // nextText().
                eventType = parser.next()
            }
            // logged may be null, tickets may be null, and totalRows is 0 unless TotalRows was
            // read.
            return ITicketViewGetViewResult(logged, tickets, totalRows)
        }

        /**
         * Reads one ticket from a Load response. Simple fields go straight into an ITicketView
         * created up front. The parts of the connected object, requester, ticket type,
         * responsibilities and followers arrive as separate tags, so they are kept in locals and
         * assembled after the whole document is read.
         */
        internal fun xmlParseGet(xml: InputStream) : ITicketViewGetResult {
            val factory = XmlPullParserFactory.newInstance()
            val parser = factory.newPullParser()
            var logged: Boolean? = null
            // Created before parsing so each tag can write into it directly; it is dropped at the
            // end if no ID arrived.
            var ticket: ITicketView? = ITicketView()
            var connectedObjectType: String? = null
            var connectedObjectID: Int? = null
            // Copied onto the connected object only when non-null, so an absent column keeps that
            // object's default.
            var col1: String? = null
            var col2: String? = null
            var col3: String? = null
            var col4: String? = null
            var col5: String? = null
            // Together with requesterName, becomes ticket.requestedFor only when an ID was read.
            var requesterID: Int? = null
            var requesterName: String? = null
            var ticketTypeCode: String? = null
            var ticketTypeName: String? = null
            // Responsibilities and followers each arrive as three comma-separated strings that are
            // matched by position.
            var responsibilitiesIDs: String? = null
            var responsibilitiesNames: String? = null
            var responsibilitiesRoles: String? = null
            var followersIDs: String? = null
            var followersNames: String? = null
            var followersRoles: String? = null
            // parse data
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
            // Namespace processing is off, so tag names match exactly as written, without prefix
            // handling.
            parser.setInput(xml, null)
            var eventType = parser.eventType
            var tagName: String?
            while (eventType != XmlPullParser.END_DOCUMENT) {
                tagName = parser.name
                // Only start tags are handled. No per-element object is built, so end tags need no
                // processing.
                if (eventType == XmlPullParser.START_TAG)
                    when (tagName) {
                        "Logged" -> logged = parser.nextText().toBoolean()
                        "ID" -> {
                            // Every ID tag writes ticket.id, so the last ID read wins. An empty ID
                            // leaves it unchanged.
                            val id = parser.nextText()
                            if (id.isNotEmpty())
                                ticket?.id = id.toInt()
                        }
                        "Number" -> ticket?.number = parser.nextText()
                        "Subject" -> ticket?.subject = parser.nextText()
                        "Status" -> ticket?.status = parser.nextText()
                        "Priority" -> ticket?.priority = parser.nextText()
                        "RequestedBy" -> {
                            val requestedBy = parser.nextText()
                            if (requestedBy.isNotEmpty())
                                ticket?.requestedBy = requestedBy.toInt()
                        }
                        "RequestedByName" -> ticket?.requestedByName = parser.nextText()
                        "RequestedByRole" -> ticket?.requestedByRole = parser.nextText()
                        "LastMessageDate" -> ticket?.lastMessageDate = parser.nextText()
                        "CreatedDate" -> ticket?.createdDate = parser.nextText()
                        "UnreadMessageCount" -> {
                            val unreadMessageCount = parser.nextText()
                            if (unreadMessageCount.isNotEmpty())
                                ticket?.unreadMessageCount = unreadMessageCount.toInt()
                        }
                        "UnreadPrivateMessageCount" -> {
                            val unreadPrivateMessageCount = parser.nextText()
                            if (unreadPrivateMessageCount.isNotEmpty())
                                ticket?.unreadPrivateMessageCount = unreadPrivateMessageCount.toInt()
                        }
                        "FileCount" -> {
                            val fileCount = parser.nextText()
                            if (fileCount.isNotEmpty())
                                ticket?.fileCount = fileCount.toInt()
                        }
                        "ConnectedObjectType" -> connectedObjectType = parser.nextText()
                        "ConnectedObjectID" -> {
                            // An empty ConnectedObjectID leaves connectedObjectID null.
                            val objectID = parser.nextText()
                            if (objectID.isNotEmpty())
                                connectedObjectID = objectID.toInt()
                        }
                        "RequestedForID" -> {
                            // RequestedForID fills requesterID, which becomes ticket.requestedFor;
                            // it is a separate tag from RequestedBy.
                            val requestedForID = parser.nextText()
                            if (requestedForID.isNotEmpty())
                                requesterID = requestedForID.toInt()
                        }
                        "RequestedForName" -> requesterName = parser.nextText()
                        "TicketTypeCode" -> ticketTypeCode = parser.nextText()
                        "TicketTypeName" -> ticketTypeName = parser.nextText()
                        "Rating" -> ticket?.rating = parser.nextText()
                        "ResponsibilitiesIDs" -> responsibilitiesIDs = parser.nextText()
                        "ResponsibilitiesNames" -> responsibilitiesNames = parser.nextText()
                        "ResponsibilitiesRoles" -> responsibilitiesRoles = parser.nextText()
                        "FollowersIDs" -> followersIDs = parser.nextText()
                        "FollowersNames" -> followersNames = parser.nextText()
                        "FollowersRoles" -> followersRoles = parser.nextText()
                        "IsResponsibility" -> ticket?.isResponsibility = parser.nextText().toBoolean()
                        "ConnectedObjectCol1" -> col1 = parser.nextText()
                        "ConnectedObjectCol2" -> col2 = parser.nextText()
                        "ConnectedObjectCol3" -> col3 = parser.nextText()
                        "ConnectedObjectCol4" -> col4 = parser.nextText()
                        "ConnectedObjectCol5" -> col5 = parser.nextText()
                    }
                // Advances after each event, including after nextText() has moved to an element's
                // end tag.
                eventType = parser.next()
            }
            // ticket is a local var, so this null check smart-casts it inside the block. With no
            // ID, the ticket is discarded and the result carries null.
            if (ticket?.id != null) {
                // A connected object needs both a type and ConnectedObjectID. A type without an ID
                // throws at the !!, and get() then returns null.
                if (!connectedObjectType.isNullOrEmpty()) {
                    ticket.connectedObject = IHelpDeskConnection()
                    ticket.connectedObject?.objectType = connectedObjectType
                    ticket.connectedObject?.id = connectedObjectID!!
                    // Columns missing from the response keep whatever default IHelpDeskConnection
                    // gives them.
                    if (col1 != null) ticket.connectedObject?.col1 = col1
                    if (col2 != null) ticket.connectedObject?.col2 = col2
                    if (col3 != null) ticket.connectedObject?.col3 = col3
                    if (col4 != null) ticket.connectedObject?.col4 = col4
                    if (col5 != null) ticket.connectedObject?.col5 = col5
                }
                // RequestedForName must be present whenever RequestedForID is, or the !! throws.
                if (requesterID != null) {
                    ticket.requestedFor = IHelpDeskRequester()
                    ticket.requestedFor?.id = requesterID
                    ticket.requestedFor?.name = requesterName!!
                }
                // The type depends on its code being non-empty; a code without a TicketTypeName
                // element throws at the !!.
                if (!ticketTypeCode.isNullOrEmpty()) {
                    ticket.ticketType = IHelpDeskTicketType()
                    ticket.ticketType?.code = ticketTypeCode
                    ticket.ticketType?.name = ticketTypeName!!
                }
                // The i-th ID, name and role describe one user. For example, IDs "3,7", names
                // "N1,N2" and roles "R1,R2" give users (3, N1, R1) and (7, N2, R2). Names and
                // roles need at least as many entries as IDs, or indexing throws.
                if (!responsibilitiesIDs.isNullOrEmpty()) {
                    ticket.responsibilities = ArrayList<IUser>()
                    val ids = responsibilitiesIDs.split(',')
                    val names = responsibilitiesNames!!.split(',')
                    val roles = responsibilitiesRoles!!.split(',')
                    for (i in ids.indices) {
                        val user = IUser()
                        // Each ID entry must be an integer; an empty entry such as the middle of
                        // "3,,7" throws NumberFormatException.
                        user.id = ids[i].toInt()
                        user.role = roles[i]
                        user.contactName = names[i]
                        ticket.responsibilities!!.add(user)
                    }
                }
                // Followers use the same positional pairing and the same preconditions as
                // responsibilities.
                if (!followersIDs.isNullOrEmpty()) {
                    ticket.followers = ArrayList<IUser>()
                    val ids = followersIDs.split(',')
                    val names = followersNames!!.split(',')
                    val roles = followersRoles!!.split(',')
                    for (i in ids.indices) {
                        val user = IUser()
                        user.id = ids[i].toInt()
                        user.role = roles[i]
                        user.contactName = names[i]
                        ticket.followers!!.add(user)
                    }
                }
            }
            else ticket = null
            // logged is null when there is no Logged tag; ticket is null when no ID was read.
            return ITicketViewGetResult(logged, ticket)
        }

        /**
         * Extracts only the Logged flag and the save result from a Save response; every other tag
         * is skipped.
         */
        internal fun xmlParseSave(xml: InputStream) : ITicketViewSaveResult {
            val factory = XmlPullParserFactory.newInstance()
            val parser = factory.newPullParser()
            var logged: Boolean? = null
            var saveResult: Int? = null
            // parse data
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
            parser.setInput(xml, null)
            var eventType = parser.eventType
            var tagName: String?
            while (eventType != XmlPullParser.END_DOCUMENT) {
                tagName = parser.name
                // Only start tags are handled, and only the two names below.
                if (eventType == XmlPullParser.START_TAG)
                    when (tagName) {
                        "Logged" -> logged = parser.nextText().toBoolean()
                        "SaveResult" -> {
                            // An empty SaveResult leaves saveResult null, which callers can tell
                            // apart from a numeric result.
                            val result = parser.nextText()
                            if (result.isNotEmpty())
                                saveResult = result.toInt()
                        }
                    }
                eventType = parser.next()
            }
            // Both values may be null if their tags are missing.
            return ITicketViewSaveResult(logged, saveResult)
        }

        /**
         * Builds one IUser per CIDName element, filling its ID and contact name from tags inside
         * it and adding it at the end tag. Any grouping in the response is not kept; all users go
         * into one flat list in document order.
         */
        internal fun xmlParseGetResponsibilities(xml: InputStream) : ITicketViewGetResponsibilitiesResult {
            val factory = XmlPullParserFactory.newInstance()
            val parser = factory.newPullParser()
            var logged: Boolean? = null
            // Created at the first CIDName start tag, so a response without entries yields null.
            var responsibilities: ArrayList<IUser>? = null
            var responsibility: IUser? = null
            // parse data
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
            // Namespace processing is off, so tags are compared by their raw names.
            parser.setInput(xml, null)
            var eventType = parser.eventType
            var tagName: String?
            while (eventType != XmlPullParser.END_DOCUMENT) {
                tagName = parser.name
                when (eventType) {
                    XmlPullParser.START_TAG -> when (tagName) {
                        "Logged" -> logged = parser.nextText().toBoolean()
                        "CIDName" -> {
                            if (responsibilities == null)
                                responsibilities = ArrayList<IUser>()
                            // A new user per element keeps one entry's values out of the next.
                            responsibility = IUser()
                        }
                        "ID" -> responsibility!!.id = parser.nextText().toInt()
                        "Name" -> responsibility!!.contactName = parser.nextText()
                    }
                    // An entry is added only at its end tag, after its ID and Name tags have been
                    // applied.
                    XmlPullParser.END_TAG -> when (tagName) {
                        "CIDName" -> responsibilities!!.add(responsibility!!)
                    }
                }
                eventType = parser.next()
            }
            // responsibilities is null when no CIDName element was found; the caller also maps an
            // empty list to null.
            return ITicketViewGetResponsibilitiesResult(logged, responsibilities)
        }

    }

    /**
     * Gets or Sets ticket&#39;s ID
     */
    var id: Int? = null

    /**
     * Gets or Sets ticket number
     */
    var number: String = ""

    /**
     * Gets or Sets the ticket&#39;s title
     */
    var subject: String = ""

    /**
     * Gets or Sets ticket status
     */
    var status: String = ""

    /**
     * Gets or Sets ticket priority
     */
    var priority: String = ""

    /**
     * Gets or Sets ID of the user who requested to create this ticket
     */
    var requestedBy: Int? = null

    /**
     * Gets or Sets the name of the user who requested to create this ticket
     */
    var requestedByName: String = ""

    /**
     * Gets or Sets the role the user who requested to create this ticket
     */
    var requestedByRole: String? = null

    /**
     * Gets or Sets the date and time of the last message in the ticket details
     */
    var lastMessageDate: String? = null

    /**
     * Gets or Sets the number of unread public messages in the ticket details
     */
    var unreadMessageCount: Int? = null

    /**
     * Gets or Sets the number of unread private messages in the ticket details
     */
    var unreadPrivateMessageCount: Int? = null

    /**
     * Gets or Sets the number of files attached to the ticket
     */
    var fileCount: Int? = null

    /**
     * Gets or Sets the connected data unit to the ticket
     */
    var connectedObject: IHelpDeskConnection? = null

    /**
     * Gets or Sets the user for which this ticket is being created
     */
    var requestedFor: IHelpDeskRequester? = null

    /**
     * Gets or Sets the ticket type to sort it by category
     */
    var ticketType: IHelpDeskTicketType? = null

    /**
     * Gets or Sets the date and time when this ticket was created
     */
    var createdDate: String? = null

    /**
     * Gets or Sets ticket&#39;s rating
     */
    var rating: String? = null

    /**
     * Gets or Sets a list of users responsible for this ticket
     */
    var responsibilities: ArrayList<IUser>? = null

    /**
     * Gets or Sets a list of users following this ticket
     */
    var followers: ArrayList<IUser>? = null

    /**
     * Gets or Sets if the logged in user is a responsibility for this ticket
     */
    var isResponsibility: Boolean = false
}
