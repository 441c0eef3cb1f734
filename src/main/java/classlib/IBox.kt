/*
 * IBox holds the fields of one shipped box, and its companion object runs two SOAP calls against
 * the SBox service over HTTPS. get fetches a box by ID and saveTBD sends a tracking number with a
 * terminal ID. Each call builds an envelope string, POSTs it with an optional cookie, and passes
 * the response stream to a pull-parser method that copies elements into fields by name. Any
 * exception during the exchange is swallowed and leaves a null result, and the connection is
 * disconnected in a finally block. get then tidies the image lists so that callers see either both
 * lists null or two lists of the same size.
 */
package classlib

import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

class IBox {
    /**
     * A null id after parsing means the response had no ID element, and get then drops the whole
     * box.
     */
    var id: Int? = null
    var trackingNumber = ""
    var buyer = ""
    var description = ""
    var purchaseDate = ""
    var status = ""

    /**
     * The non-null String fields stay empty when their element is missing, while the nullable ones
     * stay null, so callers must check each group differently.
     */
    var enteredDate = ""
    var enteredBy = ""
    var bookingNumber: String? = null
    var shippingService: String? = null
    var containerNumber: String? = null
    var etaDate: String? = null
    var etsDate: String? = null
    var purchasePrice: String? = null
    var line: String? = null
    var accountManager: String? = null
    var deliveryDate: String? = null
    var clientEmail: String? = null
    var clientNotes: String? = null
    var destinationPort: String? = null
    /**
     * get keeps these two lists paired: either both are null, or both are non-empty with the same
     * size.
     */
    var images: ArrayList<String>? = null
    var imagesIDs: ArrayList<Int>? = null

    // Companion object to have static methods (analog of java static methods)
    companion object {
        // Returns a box by its ID.
        suspend fun get(id: Int, cookie: String?): IBoxGetResult? = withContext(Dispatchers.IO) {
            // id is an Int, so it is interpolated without escaping, unlike the user text in
            // saveTBD.
            val envelope = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                    "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
                    "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" " +
                    "xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
                    "<soap:Body>" +
                    "<Get xmlns=\"http://www.shipper.example/\">" +
                    "<ID>$id</ID>" +
                    "</Get>" +
                    "</soap:Body>" +
                    "</soap:Envelope>"

            // Do SOAP request
            val dataToSend: ByteArray = envelope.toByteArray()
            val url = URL("https://www.shipper.example:44381/SBox.asmx")
            val con = (url.openConnection() as HttpURLConnection)
                .apply {
                    requestMethod = "POST"
                    setRequestProperty("Content-Type", "text/xml; charset=utf-8")
                    // Content-Length is the byte count of the encoded envelope, not its character
                    // count. toByteArray encodes in UTF-8, which matches the charset in
                    // Content-Type, so multibyte characters are counted correctly.
                    setRequestProperty("Content-Length", dataToSend.count().toString())
                    if (cookie != null) {
                        setRequestProperty("Cookie", cookie)
                    }
                }
            // This stays null if any step throws. Examples are an error HTTP status, which makes
            // inputStream throw, or a malformed number hitting toInt while parsing.
            var result: IBoxGetResult? = null
            try {
                with(con) {
                    // Writing the body opens the connection implicitly, so the connect() call that
                    // follows has no further effect. The request properties above must be set
                    // before this write.
                    outputStream.write(dataToSend)
                    connect()
                    val stream: InputStream = con.inputStream
                    result = xmlParseGet(stream)
                    stream.close()
                }
            } catch (e: Exception) {
            } finally {
                // Disconnect runs on success and on failure, so a failed request does not leave
                // the connection open.
                con.disconnect()
            }

            // Empty Images and ImagesIDs lists are set to null
            if (result != null
                    && result!!.box!!.id != null) {

                // An empty list is turned into null first, so the pairing check below only has to
                // compare non-empty lists.
                if (result!!.box!!.images != null
                        && result!!.box!!.images!!.size == 0) {
                    result!!.box!!.images = null
                }
                if (result!!.box!!.imagesIDs != null
                        && result!!.box!!.imagesIDs!!.size == 0) {
                    result!!.box!!.imagesIDs = null
                }
                // Images and ImagesIDs must either both be null
                // or both exist with equal counts
                if ((result!!.box!!.images == null
                                && result!!.box!!.imagesIDs == null)
                        || (result!!.box!!.images != null
                                && result!!.box!!.imagesIDs != null
                                && result!!.box!!.images!!.size == result!!.box!!.imagesIDs!!.size)) {
                    // OK, everything is fine
                } else {
                    // When the lists do not match, both are cleared. For example, two image names
                    // with one image ID give sizes 2 and 1, so both become null, and no image is
                    // left without its ID.
                    result!!.box!!.images = null
                    result!!.box!!.imagesIDs = null
                }
            } else {
                // The safe call handles a null result. Otherwise only the box is cleared, and the
                // parsed Logged value is kept.
                result?.box = null
            }
            result
        }

        // Saves TBD for the given tracking number and terminal
        suspend fun saveTBD(
                trackingNumber: String,
                terminalID: Int,
                cookie: String?): IVehicleSaveTBDResult? = withContext(Dispatchers.IO) {
            // The tracking number is free text, so it is escaped before it goes into the element.
            // escapeXml replaces the ampersand first, so the ampersands it adds in &lt; and &gt;
            // are not escaped a second time.
            val envelope = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                    "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
                    "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" " +
                    "xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
                    "<soap:Body>" +
                    "<SaveTBD2 xmlns=\"http://www.shipper.example/\">" +
                    "<TrackingNumber>${escapeXml(trackingNumber)}</TrackingNumber>" +
                    "<TerminalID>$terminalID</TerminalID>" +
                    "</SaveTBD2>" +
                    "</soap:Body>" +
                    "</soap:Envelope>"

            // Do SOAP request
            val dataToSend: ByteArray = envelope.toByteArray()
            val url = URL("https://www.shipper.example:44381/SBox.asmx")
            val con = (url.openConnection() as HttpURLConnection)
                .apply {
                    requestMethod = "POST"
                    setRequestProperty("Content-Type", "text/xml; charset=utf-8")
                    setRequestProperty("Content-Length", dataToSend.count().toString())
                    if (cookie != null) {
                        setRequestProperty("Cookie", cookie)
                    }
                }
            // Failure handling is the same as in get, but the result is returned without any
            // post-processing.
            var result: IVehicleSaveTBDResult? = null
            try {
                with(con) {
                    outputStream.write(dataToSend)
                    connect()
                    val stream: InputStream = con.inputStream
                    result = xmlParseSaveTBD(stream)
                    stream.close()
                }
            } catch (e: Exception) {
            } finally {
                con.disconnect()
            }
            result
        }

        // Escapes XML special characters in text put into the envelope
        private fun escapeXml(text: String): String =
            text.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")

        // Parses Get response XML and returns IBoxGetResult object (user logged in status + IBox object)
        private fun xmlParseGet(xml: InputStream): IBoxGetResult {
            // Returned values of this parser
            var box = IBox()
            // This stays null if the response has no Logged element.
            var logged: Boolean? = null

            // Used to find out where we are
            var currentElement = ""
            // With namespace processing off, parser.name returns the raw tag text including any
            // prefix. Only unprefixed names such as ID or Images are matched below.
            val parser: XmlPullParser = XmlPullParserFactory.newInstance().newPullParser()
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)

            // A null encoding lets the parser take the encoding from the XML declaration or detect
            // it.
            parser.setInput(xml, null)
            var eventType = parser.eventType
            while (eventType != XmlPullParser.END_DOCUMENT) {
                // name is null for text and document events, but it is only compared inside the
                // tag branches.
                val elementName: String? = parser.name
                when (eventType) {
                    XmlPullParser.START_TAG -> {
                        // currentElement is a one-level state flag. It is set on entering Images
                        // or ImagesIDs and cleared on leaving, so their child elements go into the
                        // lists instead of the box fields.
                        if (elementName == "Images"
                                || elementName == "ImagesIDs") {
                            currentElement = elementName!!
                        } else {
                            if (currentElement == "Images") {
                                if (elementName == "string") {
                                    if (box.images == null) {
                                        box.images = ArrayList()
                                    }
                                    // nextText moves the parser onto the closing tag of the string
                                    // element. The next() call below then skips past it, so the
                                    // END_TAG branch never sees string or int.
                                    box.images!!.add(parser.nextText())
                                }
                            } else if (currentElement == "ImagesIDs") {
                                if (elementName == "int") {
                                    if (box.imagesIDs == null) {
                                        box.imagesIDs = ArrayList()
                                    }
                                    // Text that is not a number makes toInt throw. The exception
                                    // escapes to get's catch block, which returns null for the
                                    // whole call.
                                    box.imagesIDs!!.add(parser.nextText().toInt())
                                }
                            } else if (currentElement == "") { // we are outside of Images or ImagesIDs tag
                                // Fields are matched by element name at any depth outside the
                                // image lists. If a name appears more than once, the last value
                                // wins.
                                when (elementName) {
                                    "Logged" -> logged = parser.nextText().toBoolean()
                                    "EnteredDate" -> box.enteredDate = parser.nextText()
                                    "Status" -> box.status = parser.nextText()
                                    "PurchaseDate" -> box.purchaseDate = parser.nextText()
                                    "AccountManager" -> box.accountManager = parser.nextText()
                                    "BookingNumber" -> box.bookingNumber = parser.nextText()
                                    "ClientEmail" -> box.clientEmail = parser.nextText()
                                    "ClientNotes" -> box.clientNotes = parser.nextText()
                                    "Description" -> box.description = parser.nextText()
                                    "ContainerNumber" -> box.containerNumber = parser.nextText()
                                    "Line" -> box.line = parser.nextText()
                                    "Buyer" -> box.buyer = parser.nextText()
                                    "DeliveryDate" -> box.deliveryDate = parser.nextText()
                                    "DestinationPort" -> box.destinationPort = parser.nextText()
                                    "ID" -> box.id = parser.nextText().toInt()
                                    "TrackingNumber" -> box.trackingNumber = parser.nextText()
                                    "ETADate" -> box.etaDate = parser.nextText()
                                    "ETSDate" -> box.etsDate = parser.nextText()
                                    "PurchasePrice" -> box.purchasePrice = parser.nextText()
                                    "EnteredBy" -> box.enteredBy = parser.nextText()
                                    "ShippingService" -> box.shippingService = parser.nextText()
                                }
                            }
                        }
                    }
                    // Closing either list element returns the parser to reading box fields.
                    XmlPullParser.END_TAG -> {
                        if (elementName == "Images"
                                || elementName == "ImagesIDs") {
                            currentElement = ""
                        }
                    }
                }
                eventType = parser.next()
            }
            // The box is returned even when no field was found. get decides afterwards whether to
            // keep it.
            return IBoxGetResult(logged, box)
        }

        // Parses SaveTBD2 response XML
        private fun xmlParseSaveTBD(xml: InputStream): IVehicleSaveTBDResult {
            // Returned values of this method
            var logged: Boolean? = null
            // Each of these stays null when its element is absent, so callers can tell "not
            // reported" apart from false or zero.
            var alreadyExists: Boolean? = null
            var savedID: Int? = null
            val parser: XmlPullParser = XmlPullParserFactory.newInstance().newPullParser()
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
            parser.setInput(xml, null)
            var eventType = parser.eventType
            while (eventType != XmlPullParser.END_DOCUMENT) {
                val elementName: String? = parser.name
                when (eventType) {
                    XmlPullParser.START_TAG -> {
                        when (elementName) {
                            "Logged" -> logged = parser.nextText().toBoolean()
                            "AlreadyExists" -> alreadyExists = parser.nextText().toBoolean()
                            "SaveTBD2Result" -> {
                                // The result element can be empty. For example, an empty element
                                // gives "", which leaves savedID null instead of making toInt
                                // throw, while "42" gives 42.
                                val savedIDStr = parser.nextText()
                                if (savedIDStr.isNotEmpty()) {
                                    savedID = savedIDStr.toInt()
                                }
                            }
                        }
                    }
                }
                eventType = parser.next()
            }
            // Unknown elements are ignored, so a response with none of the three names returns an
            // object whose values are all null.
            return IVehicleSaveTBDResult(logged, alreadyExists, savedID)
        }
    }
}
