/*
 * Talks to a SOAP web service to list, upload and delete images attached to a booking, running
 * each blocking HTTP exchange on the IO dispatcher. Each public suspend function builds a SOAP
 * envelope by string concatenation, POSTs it with an optional Cookie header, and hands the
 * response stream to a pull-parser routine that fills result objects. The list and upload
 * responses are parsed by the private routines here, while both delete overloads pass the stream
 * to IUser.xmlParseLogged. Any exception while sending or parsing leaves the result null, so
 * callers get null for a failed exchange and a result object otherwise.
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

/**
 * Holds one image record as the service returns it; the parsers below build instances from ID and
 * URL elements.
 */
class IBookingImage {

    /**
     * Stays null until an ID element is parsed, so a record lacking one keeps a null id.
     */
    var id: Int? = null
    var url: String = ""

    companion object {
        suspend fun getList(bookingID: Int, imageType: String, cookie: String?): IBookingImageGetListResult? {
            // Switches to Dispatchers.IO so the blocking connection and stream reads do not run on
            // the caller's thread; the block's last expression, result, becomes the return value.
            return withContext(Dispatchers.IO) {
                var result: IBookingImageGetListResult? = null
                // BookingID is an Int and goes in unescaped, while imageType is passed through
                // htmlEncode so characters such as < or & cannot break the envelope markup.
                val soapMessage = "" +
                        "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                        "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
                        "<soap:Body>" +
                        "<GetImageList xmlns=\"http://www.booking-service.example/\">" +
                        "<BookingID>" + bookingID + "</BookingID>" +
                        "<ImageType>" + TextUtils.htmlEncode(imageType) + "</ImageType>" +
                        "</GetImageList>" +
                        "</soap:Body>" +
                        "</soap:Envelope>"
                val url = URL("https://www.booking-service.example:44381/SBooking.asmx")
                val connection = url.openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8")
                // toByteArray encodes as UTF-8, and Content-Length counts those bytes rather than
                // characters: an imageType of "é" adds two bytes but one character.
                val soapMessageBytes = soapMessage.toByteArray()
                connection.setRequestProperty("Content-Length", soapMessageBytes.size.toString())
                // Without a cookie the request carries no Cookie header at all.
                if (cookie != null) {
                    connection.setRequestProperty("Cookie", cookie)
                }
                try {
                    // Requesting the output stream opens the connection, so the later connect call
                    // has nothing left to do; the body is written before the input stream is read,
                    // since reading the response is what completes the request.
                    connection.outputStream.write(soapMessageBytes)
                    connection.connect()
                    val responseStream = connection.inputStream
                    result = xmlParseGetList(responseStream)
                    responseStream.close()
                } catch (ex: Exception) {
                } finally {
                    // Runs after both success and failure so the connection is released either
                    // way.
                    connection.disconnect()
                }
                // Still null here if writing, reading or parsing threw, for example a
                // NumberFormatException from a non-numeric ID.
                result
            }
        }

        /**
         * Sends the raw bytes Base64-encoded inside the Content element and returns the image
         * record the service reports back.
         */
        suspend fun upload(bookingID: Int, imageType: String, content: ByteArray, cookie: String?): IBookingImageUploadResult? {
            return withContext(Dispatchers.IO) {
                var result: IBookingImageUploadResult? = null
                // Base64 output uses only letters, digits, +, / and =, plus the line breaks
                // DEFAULT inserts, so it needs no XML escaping; 300 bytes become 400 encoded
                // characters before those breaks.
                val b64 = Base64.encodeToString(content,Base64.DEFAULT)
                val soapMessage = "" +
                        "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                        "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
                        "<soap:Body>" +
                        "<UploadImage xmlns=\"http://www.booking-service.example/\">" +
                        "<BookingID>" + bookingID + "</BookingID>" +
                        "<ImageType>" + TextUtils.htmlEncode(imageType) + "</ImageType>" +
                        "<Content>"+ b64 + "</Content>" +
                        "</UploadImage>" +
                        "</soap:Body>" +
                        "</soap:Envelope>"
                val url = URL("https://www.booking-service.example:44381/SBooking.asmx")
                val connection = url.openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8")
                val soapMessageBytes = soapMessage.toByteArray()
                connection.setRequestProperty("Content-Length", soapMessageBytes.size.toString())
                if (cookie != null) {
                    connection.setRequestProperty("Cookie", cookie)
                }
                try {
                    connection.outputStream.write(soapMessageBytes)
                    connection.connect()
                    val responseStream = connection.inputStream
                    result = xmlParseUpload(responseStream)
                    responseStream.close()
                } catch (ex: Exception) {
                } finally {
                    connection.disconnect()
                }
                result
            }
        }

        /**
         * Removes a single image by its numeric id; the response goes to IUser.xmlParseLogged,
         * which produces the returned result.
         */
        suspend fun delete(id: Int, cookie: String?): ILoggedResult? {
            return withContext(Dispatchers.IO) {
                var result: ILoggedResult? = null
                val soapMessage = "" +
                        "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                        "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
                        "<soap:Body>" +
                        "<DeleteImage xmlns=\"http://www.booking-service.example/\">" +
                        "<ID>" + id + "</ID>" +
                        "</DeleteImage>" +
                        "</soap:Body>" +
                        "</soap:Envelope>"
                val url = URL("https://www.booking-service.example:44381/SBooking.asmx")
                val connection = url.openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8")
                val soapMessageBytes = soapMessage.toByteArray()
                connection.setRequestProperty("Content-Length", soapMessageBytes.size.toString())
                if (cookie != null) {
                    connection.setRequestProperty("Cookie", cookie)
                }
                try {
                    connection.outputStream.write(soapMessageBytes)
                    connection.connect()
                    val responseStream = connection.inputStream
                    result = IUser.xmlParseLogged(responseStream)
                    responseStream.close()
                } catch (ex: Exception) {
                } finally {
                    connection.disconnect()
                }
                result
            }
        }

        /**
         * Overload taking several ids packed into one string, escaped with htmlEncode and sent as
         * the IDs element of a DeleteImages call.
         */
        suspend fun delete(ids: String, cookie: String?): ILoggedResult? {
            return withContext(Dispatchers.IO) {
                var result: ILoggedResult? = null
                val soapMessage = "" +
                        "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                        "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
                        "<soap:Body>" +
                        "<DeleteImages xmlns=\"http://www.booking-service.example/\">" +
                        "<IDs>" + TextUtils.htmlEncode(ids) + "</IDs>" +
                        "</DeleteImages>" +
                        "</soap:Body>" +
                        "</soap:Envelope>"
                val url = URL("https://www.booking-service.example:44381/SBooking.asmx")
                val connection = url.openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8")
                val soapMessageBytes = soapMessage.toByteArray()
                connection.setRequestProperty("Content-Length", soapMessageBytes.size.toString())
                if (cookie != null) {
                    connection.setRequestProperty("Cookie", cookie)
                }
                try {
                    connection.outputStream.write(soapMessageBytes)
                    connection.connect()
                    val responseStream = connection.inputStream
                    result = IUser.xmlParseLogged(responseStream)
                    responseStream.close()
                } catch (ex: Exception) {
                } finally {
                    connection.disconnect()
                }
                result
            }
        }

        /**
         * Walks the response as a stream of pull events, creating a record at each Image start
         * tag, filling it from the URL and ID tags that follow and appending it at the Image end
         * tag.
         */
        private fun xmlParseGetList(xml: InputStream): IBookingImageGetListResult {
            val imageList = ArrayList<IBookingImage>()
            var bIsLogged = false
            // lateinit because no record exists before the first Image start tag; URL and ID
            // values go to whichever record the latest Image start tag created.
            lateinit var image: IBookingImage
            val xmlParserFactory = XmlPullParserFactory.newInstance()
            val xmlParser = xmlParserFactory.newPullParser()

            // With namespace processing off, tag names are compared as written, prefix included,
            // so a prefixed tag such as x:URL would not match.
            xmlParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
            xmlParser.setInput(xml, null)

            var eventType = xmlParser.eventType
            while (eventType != XmlPullParser.END_DOCUMENT) {
                // name is null for text and document events, and null matches no branch.
                val name = xmlParser.name
                when (eventType) {
                    // nextText reads the element's text and leaves the parser on its end tag,
                    // which the next call at the bottom then steps past. Logged uses toBoolean,
                    // true only for "true" in any letter case: "True" gives true, "1" gives false.
                    XmlPullParser.START_TAG -> when (name) {
                        "Image" -> image = IBookingImage()
                        "URL" -> image.url = xmlParser.nextText()
                        "ID" -> image.id = xmlParser.nextText().toInt()
                        "Logged" -> bIsLogged = xmlParser.nextText().toBoolean()
                    }
                    XmlPullParser.END_TAG -> when (name) {
                        "Image" -> imageList.add(image)
                    }
                }
                eventType = xmlParser.next()
            }

            // With no Logged tag the flag stays false, and with no Image tags the list is empty.
            return IBookingImageGetListResult(bIsLogged, imageList)
        }

        /**
         * Uses one record for the whole response, so if several URL or ID tags appear the last one
         * wins; with none, the record keeps a null id and an empty url.
         */
        private fun xmlParseUpload(xml: InputStream): IBookingImageUploadResult {
            var bIsLogged = false
            val image = IBookingImage()
            val xmlParserFactory = XmlPullParserFactory.newInstance()
            val xmlParser = xmlParserFactory.newPullParser()

            xmlParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
            xmlParser.setInput(xml, null)

            var eventType = xmlParser.eventType
            while (eventType != XmlPullParser.END_DOCUMENT) {
                val name = xmlParser.name
                // Only start tags matter here, since no record is appended at an end tag.
                if (eventType == XmlPullParser.START_TAG) {
                    when (name) {
                        "URL" -> image.url = xmlParser.nextText()
                        "ID" -> image.id = xmlParser.nextText().toInt()
                        "Logged" -> bIsLogged = xmlParser.nextText().toBoolean()
                    }
                }
                eventType = xmlParser.next()
            }

            // The Logged flag and the single record are returned together; the flag defaults to
            // false when the tag is absent.
            return IBookingImageUploadResult(bIsLogged, image)
        }
    }
}
