/*
 * Fetches one shipment, or checks a single unit, from a SOAP web service and turns the XML reply
 * into IShipment and IUnit objects. Each public suspend call builds a SOAP envelope and posts it
 * on the IO dispatcher, with a cookie if one is given. It then hands the response stream to a
 * matching private pull parser and tidies the parsed objects before returning them. The parsers
 * keep all their state in local variables, so calls share nothing. Any exception while sending,
 * reading or parsing is swallowed and the call returns null.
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
 * Mutable holder for a shipment, filled field by field by xmlParseGet. Its list fields stay null
 * until the first matching item is parsed, and get turns any list left empty into null.
 */
class IShipment {

    /**
     * Stays null when the reply has no shipment-level ID, which get treats as no shipment found.
     */
    var id: Int? = null
    var bookingNumber = ""
    var line: String? = null
    var terminal: String? = null
    var containerNumber: String? = null
    var sealNumber: String? = null
    var destinationPort = ""
    var etaDate: String? = null
    var etsDate: String? = null
    var status = ""
    var loadingInstructions: String? = null
    var clientEmail: String? = null

    /**
     * Documents go into one of three lists depending on which list element encloses the
     * IShipmentDocument: LoadingList, BillLadings or ValidatedTitles.
     */
    var units: ArrayList<IUnit>? = null
    var loadingList: ArrayList<IShipmentDocument>? = null
    var billLadings: ArrayList<IShipmentDocument>? = null
    var validatedTitles: ArrayList<IShipmentDocument>? = null

    /**
     * Parallel lists: index i of images, imagesIDs and imagesIsVehicle all describe the same
     * image. get keeps them only when all three exist and have equal sizes.
     */
    var images: ArrayList<String>? = null
    var imagesIDs: ArrayList<Int>? = null
    var imagesIsVehicle: ArrayList<Boolean>? = null

    companion object {

        /**
         * Returns null when the request or parsing throws. Otherwise the result carries the Logged
         * flag and a shipment, which is null if the reply had no shipment ID.
         */
        suspend fun get(id: Int, cookie: String?): IShipmentGetResult? = withContext(Dispatchers.IO) {
            var shipmentGetResult: IShipmentGetResult? = null
            // The ID is an Int, so it goes into the envelope without escaping.
            val body = """<?xml version="1.0" encoding="utf-8"?><soap:Envelope xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance" xmlns:xsd="http://www.w3.org/2001/XMLSchema" xmlns:soap="http://schemas.xmlsoap.org/soap/envelope/"><soap:Body><Get xmlns="http://www.freight-portal.example/"><ID>$id</ID></Get></soap:Body></soap:Envelope>"""
            val bodyBytes = body.toByteArray()
            val url = URL("https://www.freight-portal.example:44381/SShipment.asmx")
            val connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8")
            // The length is counted in bytes of the encoded body, which toByteArray produces as
            // UTF-8, not in characters of the string.
            connection.setRequestProperty("Content-Length", bodyBytes.size.toString())
            // Without a cookie the request is sent with no Cookie header at all.
            if (cookie != null) connection.setRequestProperty("Cookie", cookie)
            try {
                // Opening the output stream already connects, so the later connect call does
                // nothing new. Reading inputStream waits for the reply and throws for HTTP error
                // statuses, which lands in the empty catch and leaves the result null.
                connection.outputStream.write(bodyBytes)
                connection.connect()
                val inputStream = connection.inputStream
                shipmentGetResult = xmlParseGet(inputStream)
                inputStream.close()
            } catch (e: Exception) {
            } finally {
                // The connection is released on success and on failure alike.
                connection.disconnect()
            }
            // Post-processing runs only on a parsed reply. xmlParseGet always creates a shipment,
            // so shipment is non-null here.
            if (shipmentGetResult != null) {
                shipmentGetResult.shipment!!.apply {
                    // A missing ID means the reply held no shipment, so the shipment is dropped
                    // while the Logged flag is kept.
                    if (this.id == null) {
                        shipmentGetResult.shipment = null
                    } else {
                        // Empty lists are turned into null, so callers only have to test for null
                        // to know a list has no items.
                        if (units != null && units!!.size == 0) units = null
                        if (loadingList != null && loadingList!!.size == 0) loadingList = null
                        if (billLadings != null && billLadings!!.size == 0) billLadings = null
                        if (validatedTitles != null && validatedTitles!!.size == 0) validatedTitles = null

                        if (images != null && images!!.size == 0) images = null
                        if (imagesIDs != null && imagesIDs!!.size == 0) imagesIDs = null
                        if (imagesIsVehicle != null && imagesIsVehicle!!.size == 0) imagesIsVehicle = null

                        // The three image lists are parallel; drop them all unless they line up
                        if (images == null || imagesIDs == null || imagesIsVehicle == null ||
                                images!!.size != imagesIDs!!.size || images!!.size != imagesIsVehicle!!.size ||
                                imagesIDs!!.size != imagesIsVehicle!!.size) {
                            // Example: three images and three IDs but only two vehicle flags fail
                            // the size check, so all three lists become null and the shipment
                            // shows no images.
                            images = null
                            imagesIDs = null
                            imagesIsVehicle = null
                        }
                    }
                }
            }
            return@withContext shipmentGetResult
        }

        /**
         * Walks the reply event by event. parentTag decides whether a child element belongs to a
         * unit, a document, an image list or the shipment itself. listTag decides which document
         * list receives a finished document.
         */
        private fun xmlParseGet(xml: InputStream): IShipmentGetResult {
            var logged: Boolean? = null
            var shipment = IShipment()

            val xmlPullParserFactory = XmlPullParserFactory.newInstance()
            val xmlPullParser = xmlPullParserFactory.newPullParser()
            // With namespace processing off, element names are compared exactly as written in the
            // reply.
            xmlPullParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
            xmlPullParser.setInput(xml, null)

            var tag = ""
            // Document list being read, decides where a finished IShipmentDocument goes
            var listTag = ""
            // Element whose child fields are being read; empty for shipment-level fields
            var parentTag = ""
            // The unit and document currently being built. Each is replaced on its start tag and
            // handed to the shipment on its end tag.
            var unit: IUnit? = null
            var document: IShipmentDocument? = null
            var eventType = xmlPullParser.eventType
            while (eventType != XmlPullParser.END_DOCUMENT) {
                when (eventType) {
                    XmlPullParser.START_TAG -> {
                        // nextText reads an element's text and leaves the parser on that element's
                        // end tag. The next call to next() then moves past it, so the end tags of
                        // fields never reach the END_TAG branch.
                        xmlPullParser.name.let {
                            tag = it
                            when (it) {
                                "Units", "LoadingList", "BillLadings", "ValidatedTitles" -> listTag = tag
                                "IUnit" -> {
                                    // Example: <IUnit><ID>7</ID><VIN>X</VIN></IUnit> sets
                                    // parentTag to IUnit. The ID and VIN children fill this unit,
                                    // and the IUnit end tag adds it to units.
                                    unit = IUnit()
                                    parentTag = tag
                                }
                                "IShipmentDocument" -> {
                                    document = IShipmentDocument()
                                    parentTag = tag
                                }
                                "Images", "ImagesIDs", "ImagesIsVehicle" -> parentTag = tag
                                else -> {
                                    // The same element name can mean different things: ID fills
                                    // the unit, the document or the shipment depending on
                                    // parentTag. Boolean fields are read with toBoolean, so any
                                    // text other than a case-insensitive true gives false.
                                    when (parentTag) {
                                        "IUnit" ->  {
                                            when (tag) {
                                                "ID" -> unit!!.id = xmlPullParser.nextText().toInt()
                                                "ThumbnailURL" -> {
                                                    // Empty thumbnail, VIN, location and container texts
                                                    // leave the field unset rather than storing an empty
                                                    // string. ContainerID is converted with toInt only
                                                    // when it is non-empty.
                                                    var thumbnailURL = xmlPullParser.nextText()
                                                    if (thumbnailURL.isNotEmpty()) unit!!.thumbnailURL = thumbnailURL
                                                }
                                                "Description" -> unit!!.description = xmlPullParser.nextText()
                                                "VIN" -> {
                                                    var vin = xmlPullParser.nextText()
                                                    if (vin.isNotEmpty()) unit!!.vin = vin
                                                }
                                                "LotNumber" -> unit!!.lotNumber = xmlPullParser.nextText()
                                                "Type" -> unit!!.unitType = xmlPullParser.nextText()
                                                "Hybrid" -> unit!!.hybrid = xmlPullParser.nextText().toBoolean()
                                                "HybridHydrogen" -> unit!!.hybridHydrogen = xmlPullParser.nextText().toBoolean()
                                                "Hazardous" -> unit!!.hazardous = xmlPullParser.nextText().toBoolean()
                                                "LoadingImagesExist" -> unit!!.loadingImagesExist = xmlPullParser.nextText().toBoolean()
                                                "ContainerID" -> xmlPullParser.nextText().apply { if (isNotEmpty()) unit!!.containerID = toInt() }
                                                "Location" -> xmlPullParser.nextText().apply { if (isNotEmpty()) unit!!.location = this }
                                                "Client" -> unit!!.client = xmlPullParser.nextText()
                                            }
                                        }
                                        "IShipmentDocument" -> {
                                            when (tag) {
                                                "ID" -> document!!.id = xmlPullParser.nextText().toInt()
                                                "URL" -> document!!.url = xmlPullParser.nextText()
                                                "File" -> document!!.file = xmlPullParser.nextText()
                                            }
                                        }
                                        "Images" -> {
                                            // Only string children count as images; other elements
                                            // inside Images are ignored. Each item is appended in
                                            // reply order, which keeps the index pairing with
                                            // imagesIDs and imagesIsVehicle.
                                            if (tag == "string") {
                                                if (shipment.images == null) shipment.images = ArrayList()
                                                shipment.images!!.add(xmlPullParser.nextText())
                                            }
                                        }
                                        "ImagesIDs" -> {
                                            if (tag == "int") {
                                                if (shipment.imagesIDs == null) shipment.imagesIDs = ArrayList()
                                                shipment.imagesIDs!!.add(xmlPullParser.nextText().toInt())
                                            }
                                        }
                                        "ImagesIsVehicle" -> {
                                            if (tag == "boolean") {
                                                if (shipment.imagesIsVehicle == null) shipment.imagesIsVehicle = ArrayList()
                                                shipment.imagesIsVehicle!!.add(xmlPullParser.nextText().toBoolean())
                                            }
                                        }
                                        else -> {
                                            // Elements outside any unit, document or image list
                                            // are read as shipment fields, and unknown names are
                                            // skipped. Logged is read here too but goes to the
                                            // result, not the shipment.
                                            when (tag) {
                                                "Logged" -> logged = xmlPullParser.nextText().toBoolean()
                                                "ID" -> shipment.id = xmlPullParser.nextText().toInt()
                                                "BookingNumber" -> shipment.bookingNumber = xmlPullParser.nextText()
                                                "Line" -> shipment.line = xmlPullParser.nextText()
                                                "Terminal" -> shipment.terminal = xmlPullParser.nextText()
                                                "ContainerNumber" -> shipment.containerNumber = xmlPullParser.nextText()
                                                "SealNumber" -> shipment.sealNumber = xmlPullParser.nextText()
                                                "DestinationPort" -> shipment.destinationPort = xmlPullParser.nextText()
                                                "ETADate" -> shipment.etaDate = xmlPullParser.nextText()
                                                "ETSDate" -> shipment.etsDate = xmlPullParser.nextText()
                                                "Status" -> shipment.status = xmlPullParser.nextText()
                                                "LoadingInstructions" -> shipment.loadingInstructions = xmlPullParser.nextText()
                                                "ClientEmail" -> shipment.clientEmail = xmlPullParser.nextText()
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Closing tags reset the context set by their start tags, so elements that
                    // follow a unit or list fall back to shipment level.
                    XmlPullParser.END_TAG -> {
                        xmlPullParser.name.let {
                            when (it) {
                                "Units", "LoadingList", "BillLadings", "ValidatedTitles" -> listTag = ""
                                "IUnit" -> {
                                    // Units without an ID are dropped
                                    if (unit!!.id != null) {
                                        // A unit whose ID element was missing is not added, and
                                        // its other parsed fields are lost.
                                        if (shipment.units == null) shipment.units = ArrayList()
                                        shipment.units!!.add(unit)
                                    }
                                    parentTag = ""
                                }
                                "IShipmentDocument" -> {
                                    // Documents without an ID are dropped
                                    if (document!!.id != null) {
                                        // A document closed while listTag is empty matches no
                                        // branch and is discarded even when it has an ID.
                                        when (listTag) {
                                            "LoadingList" -> {
                                                if (shipment.loadingList == null) shipment.loadingList = ArrayList()
                                                shipment.loadingList!!.add(document)
                                            }
                                            "BillLadings" -> {
                                                if (shipment.billLadings == null) shipment.billLadings = ArrayList()
                                                shipment.billLadings!!.add(document)
                                            }
                                            "ValidatedTitles" -> {
                                                if (shipment.validatedTitles == null) shipment.validatedTitles = ArrayList()
                                                shipment.validatedTitles!!.add(document)
                                            }
                                        }
                                    }
                                    parentTag = ""
                                }
                                "Images", "ImagesIDs", "ImagesIsVehicle" -> parentTag = ""
                            }
                        }
                    }
                }
                // next() moves on from the current event, which after nextText is the field's end
                // tag.
                eventType = xmlPullParser.next()
            }
            // shipment is always a new object, even when the reply held no fields; get decides
            // whether it counts as found.
            return IShipmentGetResult(
                    logged = logged,
                    shipment = shipment
            )
        }

        /**
         * Sends a unit ID and an optional keyword, and returns the Logged flag with the unit
         * found, or null on any failure. The unit is null when the reply had no ID.
         */
        suspend fun checkForUnit(id: Int, keyword: String?, cookie: String?): IShipmentCheckForUnitResult? = withContext(Dispatchers.IO) {
            var shipmentCheckForUnitResult: IShipmentCheckForUnitResult? = null
            // The keyword is free text, so it is escaped; a null keyword sends an empty Keyword
            // element. escapeXml replaces & first, so the entities it adds are not escaped again:
            // "A&B <1>" becomes "A&amp;B &lt;1&gt;".
            val body = """<?xml version="1.0" encoding="utf-8"?><soap:Envelope xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance" xmlns:xsd="http://www.w3.org/2001/XMLSchema" xmlns:soap="http://schemas.xmlsoap.org/soap/envelope/"><soap:Body><CheckForUnit xmlns="http://www.freight-portal.example/"><ID>$id</ID><Keyword>${keyword?.let { escapeXml(it) } ?: ""}</Keyword></CheckForUnit></soap:Body></soap:Envelope>"""
            val bodyBytes = body.toByteArray()
            val url = URL("https://www.freight-portal.example:44381/SShipment.asmx")
            val connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8")
            connection.setRequestProperty("Content-Length", bodyBytes.size.toString())
            if (cookie != null) connection.setRequestProperty("Cookie", cookie)
            try {
                connection.outputStream.write(bodyBytes)
                connection.connect()
                val inputStream = connection.inputStream
                shipmentCheckForUnitResult = xmlParseCheckForUnit(inputStream)
                inputStream.close()
            } catch (e: Exception) {
            } finally {
                connection.disconnect()
            }
            if (shipmentCheckForUnitResult != null) {
                // xmlParseCheckForUnit always returns a unit, so the non-null assertion holds. A
                // missing ID marks the unit as not found.
                if (shipmentCheckForUnitResult.unit!!.id == null) shipmentCheckForUnitResult.unit = null
            }
            return@withContext shipmentCheckForUnitResult
        }

        /**
         * Flat parser: any element with a known name fills the single unit wherever it sits in the
         * reply. A later element with the same name overwrites an earlier one, and unknown names
         * are skipped.
         */
        private fun xmlParseCheckForUnit(xml: InputStream): IShipmentCheckForUnitResult {
            var logged: Boolean? = null
            var unit = IUnit()

            val xmlPullParserFactory = XmlPullParserFactory.newInstance()
            val xmlPullParser = xmlPullParserFactory.newPullParser()
            xmlPullParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
            xmlPullParser.setInput(xml, null)

            var tag = ""
            var eventType = xmlPullParser.eventType
            while (eventType != XmlPullParser.END_DOCUMENT) {
                when (eventType) {
                    XmlPullParser.START_TAG -> {
                        xmlPullParser.name.let {
                            tag = it
                            when (tag) {
                                "Logged" -> logged = xmlPullParser.nextText().toBoolean()
                                "Description" -> unit.description = xmlPullParser.nextText()
                                "ID" -> unit.id = xmlPullParser.nextText().toInt()
                                "ContainerID" -> xmlPullParser.nextText().apply { if (isNotEmpty()) unit.containerID = toInt() }
                                "Client" -> unit.client = xmlPullParser.nextText()
                            }
                        }
                    }
                }
                eventType = xmlPullParser.next()
            }
            return IShipmentCheckForUnitResult(
                    logged = logged,
                    unit = unit
            )
        }

        // Escapes text placed inside the SOAP request body
        private fun escapeXml(text: String): String = text
                .replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&apos;")

    }

}
