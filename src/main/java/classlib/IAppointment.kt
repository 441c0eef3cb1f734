/*
 * Holds one appointment's fields and talks to a SOAP appointment service over HTTPS to fetch an
 * appointment, list delivery times, and create, update or delete appointments. Each companion
 * method builds a SOAP envelope as a string, POSTs its UTF-8 bytes on Dispatchers.IO, and passes
 * the response stream to a matching pull-parser function. That function walks the whole document
 * and picks out values by element name. Calls share no state, and every request opens and
 * disconnects its own connection. Any exception while sending or parsing is caught, so the method
 * returns its starting value instead: a blank IAppointment, null, or an empty string.
 */
package classlib

import com.sollerel.cargoloopandroid.CargoLoop.Companion.stringToXML
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** appointment data */
class IAppointment {
    /**
     * Every field starts null and is set only by xmlParseAppointment, and only when the response
     * has the matching element.
     */
    var id: Int? = null
    var phone: String? = null
    var driverContactName: String? = null
    var driverPhone: String? = null
    var driverName: String? = null
    var unitsCount: Int? = null
    /**
     * LotNumber and LotNumbers are parsed into separate fields; getDeliveryTimeList sends a single
     * lot number while create and update send the lotNumbers text.
     */
    var lotNumber: String? = null
    var lotNumbers: String? = null
    var terminalName: String? = null
    /**
     * Parsed with the device's default time zone, and deliveryTime formats with that same zone, so
     * the clock time read from the response comes back unchanged.
     */
    var deliveryDate: Date? = null
    /**
     * Recomputed on every read in 24-hour form, so a deliveryDate at 14:05 gives "14:05" and one
     * at 9:30 gives "09:30"; it is null whenever deliveryDate is null.
     */
    val deliveryTime: String?
        get() {
            if( deliveryDate!=null ) {
                // A new formatter per read means no SimpleDateFormat instance is shared between
                // threads.
                var format = SimpleDateFormat("HH:mm", Locale.US)
                return format.format(deliveryDate!!)
            }
            return null
        }
    var notes:String? = null
    /**
     * Kept as the raw response text, unlike deliveryDate, which is parsed into a Date.
     */
    var notesEnteredAt:String? = null
    var notesEnteredBy:String? = null
    /** server appointment methods */
    companion object {
        /**
         * Returns a blank IAppointment rather than null on failure, so callers can only spot a
         * failed or empty lookup by fields such as id still being null.
         */
        suspend fun get(id:Int): IAppointment = withContext(Dispatchers.IO) {
            // Stays this blank object if anything in the try block throws, because the assignment
            // from xmlParseAppointment never happens.
            var rslt = IAppointment()
            var xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                    "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
                    "<soap:Body>" +
                    "<Get xmlns=\"http://www.freight-service.example/\">" +
                    "<ID>" + id + "</ID>" +
                    "</Get>" +
                    "</soap:Body>" +
                    "</soap:Envelope>"

            // toByteArray encodes as UTF-8, and Content-Length must count bytes rather than
            // characters, so a name containing "é" adds 2 to the length, not 1.
            var bytes = xml.toByteArray()
            var url = URL("https://www.freight-service.example:44381/SAppointment.asmx")
            var conn = url.openConnection() as HttpURLConnection
            conn.setRequestMethod("POST")
            conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8")
            conn.setRequestProperty("Content-Length", bytes.size.toString())
            try {
                // getOutputStream opens the connection, so the method and headers above must be
                // set first; setting a request property after connecting throws
                // IllegalStateException.
                conn.getOutputStream().write( bytes )
                conn.connect()
                // HttpURLConnection throws an IOException here for an error status such as a SOAP
                // fault sent with 500, which sends control to the empty catch block.
                val response = conn.inputStream
                rslt = xmlParseAppointment( response )
                response.close()
            } catch( ex:Exception ) {
            }
            finally {
                // Runs on both success and failure, so each call releases its connection.
                conn.disconnect()
            }
            return@withContext rslt
        }
        /**
         * Returns null if the request or parsing fails; otherwise it returns the list of time
         * strings plus any Message text from the service.
         */
        suspend fun getDeliveryTimeList(deliveryDate:String?, unitsCount:Int, lotNumber:String?, appointmentID:Int?): IAppointmentGetDateTimeListResult? = withContext(
            Dispatchers.IO
        ) {
            var rslt:IAppointmentGetDateTimeListResult? = null
            var xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                    "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
                    "<soap:Body>" +
                    "<GetDeliveryTimeList2 xmlns=\"http://www.freight-service.example/\">" +
                    "<DeliveryDate>" + deliveryDate + "</DeliveryDate>" +
                    "<UnitsCount>" + unitsCount + "</UnitsCount>" +
                    "<LotNumber>" + stringToXML(lotNumber) + "</LotNumber>"
            // The AppointmentID element is left out entirely when appointmentID is null, rather
            // than sent empty.
            if( appointmentID != null )
                xml += "<AppointmentID>" + appointmentID + "</AppointmentID>"
            xml += "</GetDeliveryTimeList2>" +
                    "</soap:Body>" +
                    "</soap:Envelope>"

            var bytes = xml.toByteArray()
            var url = URL("https://www.freight-service.example:44381/SAppointment.asmx")
            var conn = url.openConnection() as HttpURLConnection
            conn.setRequestMethod("POST")
            conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8")
            conn.setRequestProperty("Content-Length", bytes.size.toString())
            try {
                conn.getOutputStream().write( bytes )
                conn.connect()
                val response = conn.inputStream
                // The rest of the request follows the same steps as get; only the parser and the
                // null starting value differ.
                rslt = xmlParseDeliveryTime( response )
                response.close()
            } catch( ex:Exception ) {
            }
            finally {
                conn.disconnect()
            }
            return@withContext rslt
        }
        /**
         * Sends the new appointment's fields in a Create3 body and returns null on any failure;
         * the device token goes in a DeviceTokenAnd element, while update uses DeviceToken.
         */
        suspend fun create(phone:String?, driverContactName:String?, driverPhone:String?, driverName:String?,
                           unitsCount:Int, lotNumbers:String?, deliveryDate:String?, deviceToken:String?): IAppointmentSaveResult? = withContext(Dispatchers.IO) {
            var rslt:IAppointmentSaveResult? = null
            var xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                    "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
                    "<soap:Body>" +
                    "<Create3 xmlns=\"http://www.freight-service.example/\">" +
                    "<Phone>" + stringToXML(phone) + "</Phone>" +
                    "<DriverContactName>" + stringToXML(driverContactName) + "</DriverContactName>" +
                    "<DriverPhone>" + stringToXML(driverPhone) + "</DriverPhone>" +
                    "<DriverName>" + stringToXML(driverName) + "</DriverName>" +
                    "<UnitsCount>" + unitsCount + "</UnitsCount>" +
                    "<LotNumbers>" + stringToXML(lotNumbers) + "</LotNumbers>" +
                    "<DeliveryDate>" + deliveryDate + "</DeliveryDate>" +
                    "<DeviceTokenAnd>" + deviceToken + "</DeviceTokenAnd>" +
                    "</Create3>" +
                    "</soap:Body>" +
                    "</soap:Envelope>"

            var bytes = xml.toByteArray()
            var url = URL("https://www.freight-service.example:44381/SAppointment.asmx")
            var conn = url.openConnection() as HttpURLConnection
            conn.setRequestMethod("POST")
            conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8")
            conn.setRequestProperty("Content-Length", bytes.size.toString())
            try {
                conn.getOutputStream().write( bytes )
                conn.connect()
                val response = conn.inputStream
                rslt = xmlParseCreate( response )
                response.close()
            } catch( ex:Exception ) {
            }
            finally {
                conn.disconnect()
            }
            return@withContext rslt
        }
        /**
         * Takes the same fields as create plus the appointment ID, and reads the outcome from
         * Update3Result instead of Create3Result.
         */
        suspend fun update(appointmentID:Int, phone:String?, driverContactName:String?, driverPhone:String?, driverName:String?,
                           unitsCount:Int, lotNumbers:String?, deliveryDate:String?, deviceToken:String?): IAppointmentSaveResult? = withContext(Dispatchers.IO) {
            var rslt:IAppointmentSaveResult? = null
            var xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                    "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
                    "<soap:Body>" +
                    "<Update3 xmlns=\"http://www.freight-service.example/\">" +
                    "<AppointmentID>" + appointmentID + "</AppointmentID>" +
                    "<Phone>" + stringToXML(phone) + "</Phone>" +
                    "<DriverContactName>" + stringToXML(driverContactName) + "</DriverContactName>" +
                    "<DriverPhone>" + stringToXML(driverPhone) + "</DriverPhone>" +
                    "<DriverName>" + stringToXML(driverName) + "</DriverName>" +
                    "<UnitsCount>" + unitsCount + "</UnitsCount>" +
                    "<LotNumbers>" + stringToXML(lotNumbers) + "</LotNumbers>" +
                    "<DeliveryDate>" + deliveryDate + "</DeliveryDate>" +
                    "<DeviceToken>" + deviceToken + "</DeviceToken>" +
                    "</Update3>" +
                    "</soap:Body>" +
                    "</soap:Envelope>"

            var bytes = xml.toByteArray()
            var url = URL("https://www.freight-service.example:44381/SAppointment.asmx")
            var conn = url.openConnection() as HttpURLConnection
            conn.setRequestMethod("POST")
            conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8")
            conn.setRequestProperty("Content-Length", bytes.size.toString())
            try {
                conn.getOutputStream().write( bytes )
                conn.connect()
                val response = conn.inputStream
                rslt = xmlParseUpdate( response )
                response.close()
            } catch( ex:Exception ) {
            }
            finally {
                conn.disconnect()
            }
            return@withContext rslt
        }
        /**
         * Returns an empty string on failure and also when the response has no DeleteResult, so
         * callers cannot tell those two cases apart.
         */
        suspend fun delete(id:Int): String = withContext(Dispatchers.IO) {
            var rslt = ""
            var xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                    "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
                    "<soap:Body>" +
                    "<Delete xmlns=\"http://www.freight-service.example/\">" +
                    "<ID>" + id + "</ID>" +
                    "</Delete>" +
                    "</soap:Body>" +
                    "</soap:Envelope>"

            var bytes = xml.toByteArray()
            var url = URL("https://www.freight-service.example:44381/SAppointment.asmx")
            var conn = url.openConnection() as HttpURLConnection
            conn.setRequestMethod("POST")
            conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8")
            conn.setRequestProperty("Content-Length", bytes.size.toString())
            try {
                conn.getOutputStream().write( bytes )
                conn.connect()
                val response = conn.inputStream
                rslt = xmlParseDelete( response )
                response.close()
            } catch( ex:Exception ) {
            }
            finally {
                conn.disconnect()
            }
            return@withContext rslt
        }
        /** internal class functions */
        internal fun xmlParseAppointment( xml: InputStream ): IAppointment {
            // Parse failures are not caught here; they propagate to the caller, which is get's
            // catch block.
            var rslt = IAppointment()
            val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
            val parser: XmlPullParser = XmlPullParserFactory.newInstance().newPullParser()
            // With namespace processing off, element names are compared exactly as written, so
            // unprefixed result elements match the cases below while prefixed ones such as
            // soap:Body match none.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
            parser.setInput(xml, null)
            var eventType = parser.eventType
            while (eventType != XmlPullParser.END_DOCUMENT) {
                // parser.name is null for text and end-of-document events, but it is only checked
                // inside the START_TAG branch.
                val name = parser.name
                if( eventType == XmlPullParser.START_TAG ) {
                    // Elements match at any depth, and a name that appears twice overwrites the
                    // earlier value, so the last occurrence wins.
                    when( name ) {
                        "ID" -> {
                            var text = parser.nextText()
                            if( !text.isNullOrBlank() )
                                // toInt throws NumberFormatException on non-numeric text, which
                                // aborts the whole parse, so get returns a blank appointment.
                                rslt.id = text.toInt()
                        }
                        "LotNumber" -> rslt.lotNumber = parser.nextText()
                        "LotNumbers" -> rslt.lotNumbers = parser.nextText()
                        "DriverName" -> rslt.driverName = parser.nextText()
                        "DriverContactName" -> rslt.driverContactName = parser.nextText()
                        "DriverPhone" -> rslt.driverPhone = parser.nextText()
                        "Phone" -> rslt.phone = parser.nextText()
                        "UnitsCount" -> {
                            var text = parser.nextText()
                            if( !text.isNullOrBlank() )
                                rslt.unitsCount = text.toInt()
                        }
                        "DeliveryDate" -> {
                            var text = parser.nextText()
                            if( !text.isNullOrBlank() )
                                // Text such as 2000-01-01T14:05:00 becomes a Date at 14:05 local
                                // time; parse(String) ignores trailing text such as fractional
                                // seconds but throws if the text does not start in this pattern.
                                rslt.deliveryDate = format.parse( text )
                        }
                        "Notes" -> rslt.notes = parser.nextText()
                        "NotesEnteredAt" -> rslt.notesEnteredAt = parser.nextText()
                        "NotesEnteredBy" -> rslt.notesEnteredBy = parser.nextText()
                        "TerminalName"-> rslt.terminalName = parser.nextText()
                    }
                }
                // After nextText the parser sits on the element's END_TAG, so next() moves on to
                // whatever follows it.
                eventType = parser.next()
            }
            return rslt
        }
        /**
         * Collects the text of every element named string, in document order, so three string
         * elements give a three-item list and a response with none gives an empty list.
         */
        fun xmlParseDeliveryTime( xml: InputStream ): IAppointmentGetDateTimeListResult {
            var rslt = ArrayList<String>()
            var msg:String? = null
            val parser: XmlPullParser = XmlPullParserFactory.newInstance().newPullParser()
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
            parser.setInput(xml, null)
            var eventType = parser.eventType
            while (eventType != XmlPullParser.END_DOCUMENT) {
                val name = parser.name
                if( eventType == XmlPullParser.START_TAG ) {
                    when( name ) {
                        "string" -> rslt.add( parser.nextText() )
                        "Message" -> msg = parser.nextText()
                    }
                }
                eventType = parser.next()
            }
            return IAppointmentGetDateTimeListResult( rslt, msg )
        }
        internal fun xmlParseCreate( xml: InputStream ): IAppointmentSaveResult {
            // rslt stays empty when no Create3Result element arrives, and msg stays null when no
            // Message element arrives; a later Message overwrites an earlier one.
            var rslt = "";   var msg:String? = null
            val parser: XmlPullParser = XmlPullParserFactory.newInstance().newPullParser()
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
            parser.setInput(xml, null)
            var eventType = parser.eventType
            while (eventType != XmlPullParser.END_DOCUMENT) {
                val name = parser.name
                if( eventType == XmlPullParser.START_TAG ) {
                    when( name ) {
                        "Message" -> msg = parser.nextText()
                        "Create3Result" -> rslt = parser.nextText()
                    }
                }
                eventType = parser.next()
            }
            return IAppointmentSaveResult( rslt, msg )
        }
        /**
         * Works the same way as xmlParseCreate, but takes the result from the Update3Result
         * element.
         */
        internal fun xmlParseUpdate( xml: InputStream ): IAppointmentSaveResult {
            var rslt = "";   var msg:String? = null
            val parser: XmlPullParser = XmlPullParserFactory.newInstance().newPullParser()
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
            parser.setInput(xml, null)
            var eventType = parser.eventType
            while (eventType != XmlPullParser.END_DOCUMENT) {
                val name = parser.name
                if( eventType == XmlPullParser.START_TAG ) {
                    when( name ) {
                        "Message" -> msg = parser.nextText()
                        "Update3Result" -> rslt = parser.nextText()
                    }
                }
                eventType = parser.next()
            }
            return IAppointmentSaveResult( rslt, msg )
        }
        internal fun xmlParseDelete( xml: InputStream ): String {
            val parser: XmlPullParser = XmlPullParserFactory.newInstance().newPullParser()
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
            parser.setInput(xml, null)
            var eventType = parser.eventType
            while (eventType != XmlPullParser.END_DOCUMENT) {
                val name = parser.name
                if( eventType == XmlPullParser.START_TAG ) {
                    when( name ) {
                        "DeleteResult" -> return parser.nextText()
                    }
                }
                eventType = parser.next()
            }
            // Reached only when the whole document has no DeleteResult element.
            return ""
        }
    }
}
