/*
 * Reads and updates vehicle records through SOAP calls to a single web service, and holds one
 * vehicle's fields as plain mutable properties. Each suspend function builds an XML envelope by
 * string concatenation, posts it on the IO dispatcher, and hands the response stream to a
 * pull-parser routine. get feeds xmlParseGet, which fills one IVehicle and its document and image
 * lists. get then tidies those lists. The save functions return an ILoggedResult from
 * IUser.xmlParseLogged, and saveTBD returns its own result from xmlParseSaveTBD. Every network
 * function returns null when anything fails, so callers must treat null as "no answer".
 */
package classlib

import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.ArrayList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import org.xmlpull.v1.XmlPullParserFactory

/**
 * Instances are built by xmlParseGet, and get post-processes them. A property keeps its initial
 * value when its element is absent from the response.
 */
class IVehicle {
    /**
     * Stays null unless the response holds a top-level ID element. get uses a null id to discard
     * the whole vehicle.
     */
    var id : Int? = null

    /**
     * Non-null strings start empty and are only replaced when their element appears, so an empty
     * value can mean "absent" as well as "sent empty".
     */
    var auction = ""
    var auctionLocation = ""
    var buyer = ""
    var lotNumber = ""
    var description = ""
    /**
     * Nullable strings stay null when their element is missing. They become empty text when the
     * element is present but empty, because nextText returns "" in that case.
     */
    var vin : String? = null
    var purchaseDate = ""
    var purchasePrice : String? = null

    var destinationPort : String? = null
    var clientNotes : String? = null
    var dispatcherNotes : String? = null
    var dispatcherNotesNew : String? = null

    var dispatchedDate : String? = null
    var deliveryDate : String? = null

    var operable : String? = null
    var title : String? = null
    var titleByTransporter : String? = null
    /**
     * Three states: null when the element is missing or empty, otherwise true only for the text
     * "true" (any case), since that is how toBoolean works. For example, "" gives null, "True"
     * gives true and "no" gives false.
     */
    var titlePhotosByTransporter : Boolean? = null
    var keys : String? = null
    var keysByTransporter : String? = null
    var keysPhotoByTransporter : Boolean? = null

    var bookingNumber : String? = null
    var containerNumber : String? = null
    var line : String? = null
    var etsDate : String? = null
    var etaDate : String? = null

    var accountManager : String? = null
    var status = ""
    var enteredDate = ""
    var enteredBy = ""
    var location : String? = null

    var clientEmail : String? = null

    /**
     * A document list is created only on the first document added to it. After get, each list is
     * either null or non-empty, never empty.
     */
    var titles : ArrayList<IVehicleDocument>? = null
    var billSales : ArrayList<IVehicleDocument>? = null
    var auctionDocuments : ArrayList<IVehicleDocument>? = null
    var taxForms : ArrayList<IVehicleDocument>? = null

    /**
     * Parallel to imagesIDs, so index i of images pairs with index i of imagesIDs. get nulls both
     * unless they are present with equal sizes.
     */
    var images : ArrayList<String>? = null
    var imagesIDs : ArrayList<Int>? = null
    /**
     * Filled from its own element, independently of images. get does not check it against the
     * length of images or imagesIDs.
     */
    var imagesImageTypes3 : ArrayList<String>? = null

    /**
     * The flags default to false and are set by toBoolean. Any text other than "true" (ignoring
     * case), including empty text, gives false.
     */
    var hazardous = false
    var hybrid = false
    var hybridHydrogen = false

    companion object
    {
        // Fixed option lists for the unit type, title and keys choices. These are shared mutable
        // ArrayLists, so a change made by any caller is seen by all callers.
        private val UnitType = arrayListOf("Auto - SDN", "Auto - SUV", "Motorcycle", "Watercraft", "Machinery", "Other")
        private val UnitTitle = arrayListOf("Title Present", "Title Missing", "Bill of Sale")
        private val UnitKeys = arrayListOf("Keys Present", "Keys Missing", "Not Inspected")
        // The JvmName annotations rename the property getters, so they do not clash on the JVM
        // with the explicit getUnitType, getUnitTitle and getUnitKeys functions below. Both forms
        // return the same list instance.
        @get:JvmName("unitTypes") val unitType get() = UnitType
        @get:JvmName("unitTitles") val unitTitle get() = UnitTitle
        @get:JvmName("unitKeys") val unitKeys get() = UnitKeys

        // Returns the shared list itself, not a copy.
        fun getUnitType() : ArrayList<String> {
            return UnitType
        }

        fun getUnitTitle() : ArrayList<String> {
            return UnitTitle
        }

        fun getUnitKeys() : ArrayList<String> {
            return UnitKeys
        }

        // Escapes a value for use as XML element content; null becomes empty
        private fun escapeXml(value: String?) : String {
            return (value ?: "").replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        }

        // Loads one vehicle by ID on the IO dispatcher. It returns null when the request or the
        // parse throws. It returns a result whose vehicle is null when the response carried no
        // vehicle ID.
        suspend fun get(id: Int, userRole: String?, cookie: String?) : IVehicleGetResult? = withContext(Dispatchers.IO) {
            var result : IVehicleGetResult? = null
            // Only the exact string "Transporter" selects the transporter operation. A null or any
            // other role uses the general Get operation.
            val method = if (userRole == "Transporter") "GetByTransporter" else "Get"
            // The ID is an Int, so it is concatenated without escaping. The operation name is used
            // as both the opening and the closing element name.
            val data = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
                    "<soap:Body><" + method + " xmlns=\"http://www.vehicle-portal.example/\"><ID>" + id + "</ID></" + method + "></soap:Body></soap:Envelope>").toByteArray()
            val url = URL("https://www.vehicle-portal.example:44381/SVehicle.asmx")
            val connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8")
            // The length is the byte count of the encoded envelope, not its character count.
            // toByteArray encodes as UTF-8, matching the declared charset, so multi-byte
            // characters are counted correctly.
            connection.setRequestProperty("Content-Length", data.size.toString())
            // Without a cookie no Cookie header is sent, and the request goes out without session
            // state.
            if (cookie != null)
                connection.setRequestProperty("Cookie", cookie)
            // Any exception while writing, connecting, reading or parsing is caught here. That
            // includes a NumberFormatException from a malformed integer, and it leaves result
            // null. The finally block still releases the connection.
            try {
                connection.outputStream.write(data)
                connection.connect()
                val inputStream = connection.inputStream
                result = IVehicle.xmlParseGet(inputStream)
                inputStream.close()
            } catch (e: Exception) {
            } finally {
                connection.disconnect()
            }
            // Normalises the parsed vehicle so callers only need null checks, never emptiness
            // checks, on the document and image lists.
            if (result != null) {
                // The !! holds because xmlParseGet always builds an IVehicle, so vehicle is
                // non-null at this point.
                if (result.vehicle!!.id != null) {
                    // Each empty list is turned into null before the images and IDs pairing check
                    // below, so an empty list counts as missing in that check.
                    if (result.vehicle!!.titles != null && result.vehicle!!.titles!!.size == 0)
                        result.vehicle!!.titles = null
                    if (result.vehicle!!.billSales != null && result.vehicle!!.billSales!!.size == 0)
                        result.vehicle!!.billSales = null
                    if (result.vehicle!!.auctionDocuments != null && result.vehicle!!.auctionDocuments!!.size == 0)
                        result.vehicle!!.auctionDocuments = null
                    if (result.vehicle!!.taxForms != null && result.vehicle!!.taxForms!!.size == 0)
                        result.vehicle!!.taxForms = null
                    if (result.vehicle!!.images != null && result.vehicle!!.images!!.size == 0)
                        result.vehicle!!.images = null
                    if (result.vehicle!!.imagesIDs != null && result.vehicle!!.imagesIDs!!.size == 0)
                        result.vehicle!!.imagesIDs = null
                    // Images and their IDs are only kept when both lists are present and of equal length
                    if ((result.vehicle!!.images == null && result.vehicle!!.imagesIDs != null) || (result.vehicle!!.images != null && result.vehicle!!.imagesIDs == null) || (result.vehicle!!.images != null && result.vehicle!!.imagesIDs != null && result.vehicle!!.images!!.size != result.vehicle!!.imagesIDs!!.size)) {
                        result.vehicle!!.images = null
                        result.vehicle!!.imagesIDs = null
                    }
                    // Checked after the pairing step, and only for emptiness. A mismatch with
                    // images does not clear it.
                    if (result.vehicle!!.imagesImageTypes3 != null && result.vehicle!!.imagesImageTypes3!!.size == 0)
                        result.vehicle!!.imagesImageTypes3 = null
                } else {
                    // A response without a top-level ID means no usable vehicle. Logged is kept,
                    // so the caller can still tell a lost session from a missing record.
                    result.vehicle = null
                }
            }
            return@withContext result
        }

        @Throws(XmlPullParserException::class, IOException::class)
        internal fun xmlParseGet(xml: InputStream) : IVehicleGetResult {
            var logged: Boolean? = null
            val vehicle = IVehicle()
            val parser = XmlPullParserFactory.newInstance().newPullParser()
            // With namespace processing off, names keep any prefix, such as soap:Body. Unprefixed
            // payload elements therefore match by their bare names.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
            parser.setInput(xml, null)
            var event = parser.eventType
            // Holds Titles, BillSales, AuctionDocuments or TaxForms while inside that element, and
            // is emptied at its end tag. It decides which list a finished document joins.
            var parentTag = ""
            // Empty while reading top-level vehicle fields. This lets the nested ID elements of a
            // document go to the document instead of overwriting vehicle.id.
            var klass = ""
            // The document being built. A new one is created at each IVehicleDocument start tag
            // and is read at its end tag.
            var document : IVehicleDocument? = null
            while (event != XmlPullParser.END_DOCUMENT) {
                val tag = parser.name
                if (event == XmlPullParser.END_TAG) {
                    // Leaving a collection clears parentTag. A later IVehicleDocument outside any
                    // of the four collections would then match no branch and be dropped.
                    if (tag == "Titles" || tag == "BillSales" || tag == "AuctionDocuments" || tag == "TaxForms") {
                        parentTag = ""
                    } else {
                        when (tag) {
                            "IVehicleDocument" -> {
                                // Documents without an ID are discarded. For example, an
                                // IVehicleDocument holding only URL and File never reaches any
                                // list.
                                if (document!!.id != null) {
                                    when (parentTag) {
                                        "Titles" -> {
                                            if (vehicle.titles == null)
                                                vehicle.titles = ArrayList()
                                            vehicle.titles!!.add(document)
                                        }
                                        "BillSales" -> {
                                            if (vehicle.billSales == null)
                                                vehicle.billSales = ArrayList()
                                            vehicle.billSales!!.add(document)
                                        }
                                        "TaxForms" -> {
                                            if (vehicle.taxForms == null)
                                                vehicle.taxForms = ArrayList()
                                            vehicle.taxForms!!.add(document)
                                        }
                                        "AuctionDocuments" -> {
                                            if (vehicle.auctionDocuments == null)
                                                vehicle.auctionDocuments = ArrayList()
                                            vehicle.auctionDocuments!!.add(document)
                                        }
                                    }
                                }
                                // Returning klass to empty re-enables top-level field parsing for
                                // the elements that follow.
                                klass = ""
                            }
                            "Images" -> {
                                klass = ""
                            }
                            "ImagesIDs" -> {
                                klass = ""
                            }
                            "ImagesImageTypes3" -> {
                                klass = ""
                            }
                        }
                    }
                } else if (event == XmlPullParser.START_TAG) {
                    // Collection wrappers only set parentTag. Their children are read as
                    // IVehicleDocument entries.
                    if (tag == "Titles" || tag == "BillSales" || tag == "AuctionDocuments" || tag == "TaxForms") {
                        parentTag = tag
                    } else {
                        when (tag) {
                            "IVehicleDocument" -> {
                                klass = tag
                                // A fresh instance per entry, so fields from one document never
                                // carry over into the next.
                                document = IVehicleDocument()
                            }
                            "Images" -> {
                                klass = tag
                            }
                            "ImagesIDs" -> {
                                klass = tag
                            }
                            "ImagesImageTypes3" -> {
                                klass = tag
                            }
                            else -> {
                                // Child elements are routed by klass. The same name can mean
                                // different things, such as ID inside a document versus the
                                // vehicle's own ID, or string under Images versus
                                // ImagesImageTypes3.
                                if (klass == "IVehicleDocument") {
                                    if (tag != null) {
                                        when (tag) {
                                            "ID" -> document!!.id = parser.nextText().toInt()
                                            "URL" -> document!!.url = parser.nextText()
                                            "File" -> document!!.file = parser.nextText()
                                        }
                                    }
                                } else if (klass == "Images") {
                                    when (tag) {
                                        "string" -> {
                                            if (vehicle.images == null)
                                                vehicle.images = ArrayList()
                                            // nextText reads the element's text and leaves the
                                            // parser on that element's end tag. The end tag is
                                            // then skipped by the next call to next() and never
                                            // reaches the END_TAG branch.
                                            vehicle.images!!.add(parser.nextText())
                                        }
                                    }
                                } else if (klass == "ImagesIDs") {
                                    when (tag) {
                                        "int" -> {
                                            if (vehicle.imagesIDs == null)
                                                vehicle.imagesIDs = ArrayList()
                                            // Image IDs must be numeric text. An empty or
                                            // non-numeric entry throws NumberFormatException,
                                            // which aborts the whole parse.
                                            vehicle.imagesIDs!!.add(parser.nextText().toInt())
                                        }
                                    }
                                } else if (klass == "ImagesImageTypes3") {
                                    when (tag) {
                                        "string" -> {
                                            if (vehicle.imagesImageTypes3 == null)
                                                vehicle.imagesImageTypes3 = ArrayList()
                                            vehicle.imagesImageTypes3!!.add(parser.nextText())
                                        }
                                    }
                                } else {
                                    // Top-level fields are read only outside the repeated
                                    // structures. An unknown top-level element falls through the
                                    // when and is ignored.
                                    if (klass == "")
                                    {
                                        // Matching ignores nesting depth, so a field element is
                                        // accepted wherever it appears while klass is empty,
                                        // including inside the SOAP wrapper elements.
                                        when (tag) {
                                            "Hybrid" -> vehicle.hybrid = parser.nextText().toBoolean()
                                            "EnteredDate" -> vehicle.enteredDate = parser.nextText()
                                            "DispatchedDate" -> vehicle.dispatchedDate = parser.nextText()
                                            "Logged" -> logged = parser.nextText().toBoolean()
                                            "HybridHydrogen" -> vehicle.hybridHydrogen = parser.nextText().toBoolean()
                                            "LotNumber" -> vehicle.lotNumber = parser.nextText()
                                            "Status" -> vehicle.status = parser.nextText()
                                            "PurchaseDate" -> vehicle.purchaseDate = parser.nextText()
                                            "TitlePhotosByTransporter" -> {
                                                // An empty element leaves the property null instead
                                                // of setting false, which keeps "not reported" apart
                                                // from "false".
                                                val text = parser.nextText()
                                                if (text.isNotEmpty())
                                                    vehicle.titlePhotosByTransporter = text.toBoolean()
                                            }
                                            "KeysByTransporter" -> vehicle.keysByTransporter = parser.nextText()
                                            "BookingNumber" -> vehicle.bookingNumber = parser.nextText()
                                            "ContainerNumber" -> vehicle.containerNumber = parser.nextText()
                                            "ETADate" -> vehicle.etaDate = parser.nextText()
                                            "ETSDate" -> vehicle.etsDate = parser.nextText()
                                            "DispatcherNotesNew" -> vehicle.dispatcherNotesNew = parser.nextText()
                                            "PurchasePrice" -> vehicle.purchasePrice = parser.nextText()
                                            "Operable" -> vehicle.operable = parser.nextText()
                                            "AuctionLocation" -> vehicle.auctionLocation = parser.nextText()
                                            "TitleByTransporter" -> vehicle.titleByTransporter = parser.nextText()
                                            "Hazardous" -> vehicle.hazardous = parser.nextText().toBoolean()
                                            "Description" -> vehicle.description = parser.nextText()
                                            "ID" -> vehicle.id = parser.nextText().toInt()
                                            "VIN" -> vehicle.vin = parser.nextText()
                                            "Keys" -> vehicle.keys = parser.nextText()
                                            "Line" -> vehicle.line = parser.nextText()
                                            "Buyer" -> vehicle.buyer = parser.nextText()
                                            "Title" -> vehicle.title = parser.nextText()
                                            "KeysPhotoByTransporter" -> {
                                                val text = parser.nextText()
                                                if (text.isNotEmpty())
                                                    vehicle.keysPhotoByTransporter = text.toBoolean()
                                            }
                                            "AccountManager" -> vehicle.accountManager = parser.nextText()
                                            "DeliveryDate" -> vehicle.deliveryDate = parser.nextText()
                                            "Auction" -> vehicle.auction = parser.nextText()
                                            "EnteredBy" -> vehicle.enteredBy = parser.nextText()
                                            "DispatcherNotes" -> vehicle.dispatcherNotes = parser.nextText()
                                            "ClientEmail" -> vehicle.clientEmail = parser.nextText()
                                            "ClientNotes" -> vehicle.clientNotes = parser.nextText()
                                            "DestinationPort" -> vehicle.destinationPort = parser.nextText()
                                            "Location" -> vehicle.location = parser.nextText()
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // Advances to the next event. The loop ends only at END_DOCUMENT, so the whole
                // response is always consumed.
                event = parser.next()
            }
            // logged stays null when the response has no Logged element.
            return IVehicleGetResult(logged, vehicle)
        }

        // Sends the location for the vehicle with this ID. A null location is sent as empty
        // text, and the method returns null if the request or the parse fails.
        suspend fun saveLocation(id: Int, location: String?, cookie: String?) : ILoggedResult? = withContext(Dispatchers.IO) {
            var result : ILoggedResult? = null
            val data = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
                    "<soap:Body><SaveLocation xmlns=\"http://www.vehicle-portal.example/\"><ID>" + id + "</ID><Location>" + escapeXml(location) + "</Location></SaveLocation></soap:Body></soap:Envelope>").toByteArray()
            val url = URL("https://www.vehicle-portal.example:44381/SVehicle.asmx")
            val connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8")
            connection.setRequestProperty("Content-Length", data.size.toString())
            if (cookie != null)
                connection.setRequestProperty("Cookie", cookie)
            try {
                connection.outputStream.write(data)
                connection.connect()
                val inputStream = connection.inputStream
                // The shared IUser.xmlParseLogged parser reads the response. If it throws, the
                // catch leaves result null.
                result = IUser.xmlParseLogged(inputStream)
                inputStream.close()
            } catch (e: Exception) {
            } finally {
                connection.disconnect()
            }
            return@withContext result
        }

        // Same request pattern as saveLocation, for the VIN. A null vin is sent as empty
        // text.
        suspend fun saveVin(id: Int, vin: String?, cookie: String?) : ILoggedResult? = withContext(Dispatchers.IO) {
            // The VIN goes through escapeXml, so characters such as & or < reach the server as
            // text and do not break the envelope.
            var result : ILoggedResult? = null
            val data = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
                    "<soap:Body><SaveVIN xmlns=\"http://www.vehicle-portal.example/\"><ID>" + id + "</ID><VIN>" + escapeXml(vin) + "</VIN></SaveVIN></soap:Body></soap:Envelope>").toByteArray()
            val url = URL("https://www.vehicle-portal.example:44381/SVehicle.asmx")
            val connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8")
            connection.setRequestProperty("Content-Length", data.size.toString())
            if (cookie != null)
                connection.setRequestProperty("Cookie", cookie)
            try {
                connection.outputStream.write(data)
                connection.connect()
                val inputStream = connection.inputStream
                result = IUser.xmlParseLogged(inputStream)
                inputStream.close()
            } catch (e: Exception) {
            } finally {
                connection.disconnect()
            }
            return@withContext result
        }

        // Sends the delivery date for the vehicle with this ID. The date is passed as the caller's
        // text, escaped, with null sent as empty text. No date format is checked here. It returns
        // null when the request or the parse fails.
        suspend fun saveDeliveryDate(id: Int, date: String?, cookie: String?) : ILoggedResult? = withContext(Dispatchers.IO) {
            var result : ILoggedResult? = null
            val data = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
                    "<soap:Body><SaveDeliveryDate xmlns=\"http://www.vehicle-portal.example/\"><ID>" + id + "</ID><Date>" + escapeXml(date) + "</Date></SaveDeliveryDate></soap:Body></soap:Envelope>").toByteArray()
            val url = URL("https://www.vehicle-portal.example:44381/SVehicle.asmx")
            val connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8")
            connection.setRequestProperty("Content-Length", data.size.toString())
            if (cookie != null)
                connection.setRequestProperty("Cookie", cookie)
            try {
                connection.outputStream.write(data)
                connection.connect()
                val inputStream = connection.inputStream
                result = IUser.xmlParseLogged(inputStream)
                inputStream.close()
            } catch (e: Exception) {
            } finally {
                connection.disconnect()
            }
            return@withContext result
        }

        // Saves the title state for the vehicle with this ID. The role picks between two
        // operations, and both carry the same ID and Title elements.
        suspend fun saveTitle(id: Int, title: String?, userRole: String?, cookie: String?) : ILoggedResult? = withContext(Dispatchers.IO) {
            var result: ILoggedResult? = null
            // Only the exact role "Transporter" selects the transporter operation. Any other
            // value, null included, selects SaveTitle.
            val method = if (userRole == "Transporter") "SaveTitleByTransporter" else "SaveTitle"
            val data = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
                    "<soap:Body><" + method + " xmlns=\"http://www.vehicle-portal.example/\"><ID>" + id + "</ID><Title>" + escapeXml(title) + "</Title></" + method + "></soap:Body></soap:Envelope>").toByteArray()
            val url = URL("https://www.vehicle-portal.example:44381/SVehicle.asmx")
            val connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8")
            connection.setRequestProperty("Content-Length", data.size.toString())
            if (cookie != null)
                connection.setRequestProperty("Cookie", cookie)
            try {
                connection.outputStream.write(data)
                connection.connect()
                val inputStream = connection.inputStream
                result = IUser.xmlParseLogged(inputStream)
                inputStream.close()
            } catch (e: Exception) {
            } finally {
                connection.disconnect()
            }
            return@withContext result
        }

        // Saves the keys state the same way saveTitle saves the title: role-selected operation,
        // escaped text, null sent as empty, and null returned on any failure.
        suspend fun saveKeys(id: Int, keys: String?, userRole: String?, cookie: String?) : ILoggedResult? = withContext(Dispatchers.IO) {
            var result : ILoggedResult? = null
            // Only the exact role "Transporter" selects the transporter operation, as in
            // saveTitle. Any other value, null included, selects SaveKeys.
            val method = if (userRole == "Transporter") "SaveKeysByTransporter" else "SaveKeys"
            val data = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
                    "<soap:Body><" + method + " xmlns=\"http://www.vehicle-portal.example/\"><ID>" + id + "</ID><Keys>" + escapeXml(keys) + "</Keys></" + method + "></soap:Body></soap:Envelope>").toByteArray()
            val url = URL("https://www.vehicle-portal.example:44381/SVehicle.asmx")
            val connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8")
            connection.setRequestProperty("Content-Length", data.size.toString())
            if (cookie != null)
                connection.setRequestProperty("Cookie", cookie)
            try {
                connection.outputStream.write(data)
                connection.connect()
                val inputStream = connection.inputStream
                result = IUser.xmlParseLogged(inputStream)
                inputStream.close()
            } catch (e: Exception) {
            } finally {
                connection.disconnect()
            }
            return@withContext result
        }

        // Sends new dispatcher note text for the vehicle with this ID inside a DispatcherNotesNew
        // element, escaped, with null sent as empty text. It returns null on any failure.
        suspend fun saveDispatcherNotes(id: Int, dispatcherNotesNew: String?, cookie: String?) : ILoggedResult? = withContext(Dispatchers.IO) {
            var result : ILoggedResult? = null
            val data = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
                    "<soap:Body><SaveDispatcherNotes xmlns=\"http://www.vehicle-portal.example/\"><ID>" + id + "</ID><DispatcherNotesNew>" + escapeXml(dispatcherNotesNew) + "</DispatcherNotesNew></SaveDispatcherNotes></soap:Body></soap:Envelope>").toByteArray()
            val url = URL("https://www.vehicle-portal.example:44381/SVehicle.asmx")
            val connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8")
            connection.setRequestProperty("Content-Length", data.size.toString())
            if (cookie != null)
                connection.setRequestProperty("Cookie", cookie)
            try {
                connection.outputStream.write(data)
                connection.connect()
                val inputStream = connection.inputStream
                result = IUser.xmlParseLogged(inputStream)
                inputStream.close()
            } catch (e: Exception) {
            } finally {
                connection.disconnect()
            }
            return@withContext result
        }

        // Creates a vehicle through SaveTBD4. terminalID is written as a bare integer, and the
        // three text values are XML-escaped, with null sent as empty text.
        suspend fun saveTBD(lotNumber: String?, vin: String?, type: String?, terminalID: Int, cookie: String?) : IVehicleSaveTBDResult? = withContext(Dispatchers.IO) {
            // Stays null if writing, connecting, reading or parsing throws. In that case the
            // caller cannot tell whether the vehicle was created.
            var result : IVehicleSaveTBDResult? = null
            val data = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
                    "<soap:Body><SaveTBD4 xmlns=\"http://www.vehicle-portal.example/\"><LotNumber>" + escapeXml(lotNumber) + "</LotNumber><VIN>" + escapeXml(vin) + "</VIN><Type>" + escapeXml(type) + "</Type><TerminalID>" + terminalID + "</TerminalID></SaveTBD4></soap:Body></soap:Envelope>").toByteArray()
            val url = URL("https://www.vehicle-portal.example:44381/SVehicle.asmx")
            val connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8")
            connection.setRequestProperty("Content-Length", data.size.toString())
            if (cookie != null)
                connection.setRequestProperty("Cookie", cookie)
            try {
                connection.outputStream.write(data)
                connection.connect()
                val inputStream = connection.inputStream
                // Unlike the save functions, the response is parsed by xmlParseSaveTBD, which also
                // reports the new vehicle ID and whether it already existed.
                result = IVehicle.xmlParseSaveTBD(inputStream)
                inputStream.close()
            } catch (e: Exception) {
            } finally {
                connection.disconnect()
            }
            return@withContext result
        }

        @Throws(XmlPullParserException::class, IOException::class)
        internal fun xmlParseSaveTBD(xml: InputStream) : IVehicleSaveTBDResult {
            var vehicleLogged: Boolean? = null
            var vehicleAlreadyExists: Boolean? = null
            var vehicleID: Int? = null
            val parser = XmlPullParserFactory.newInstance().newPullParser()
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
            parser.setInput(xml, null)
            var event = parser.eventType
            var tag : String?
            while (event != XmlPullParser.END_DOCUMENT) {
                tag = parser.name
                if (event == XmlPullParser.START_TAG) {
                    // A repeated element overwrites the earlier value, so the last occurrence in
                    // the response wins.
                    when (tag) {
                        "SaveTBD4Result" -> {
                            // Empty result text leaves vehicleID null instead of failing in toInt.
                            // Non-empty text that is not a number still throws
                            // NumberFormatException.
                            val vehicleIDText = parser.nextText()
                            if (vehicleIDText.isNotEmpty())
                                vehicleID = vehicleIDText.toInt()
                        }
                        "AlreadyExists" -> vehicleAlreadyExists = parser.nextText().toBoolean()
                        "Logged" -> vehicleLogged = parser.nextText().toBoolean()
                    }
                }
                event = parser.next()
            }
            // The values are passed in a fixed order: logged, alreadyExists, then the vehicle ID.
            return IVehicleSaveTBDResult(vehicleLogged, vehicleAlreadyExists, vehicleID)
        }
    }
}
