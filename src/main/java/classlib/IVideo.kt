/*
 * Fetches a list of videos by posting a fixed SOAP request on the IO dispatcher and reading the
 * XML reply with a pull parser. getList sends the request body and hands the response stream to
 * xmlParseGetList, which walks the events once and fills IVideo objects from their child elements.
 * The result is null if the request or the parse throws, or if the reply holds no IVideo element.
 */
package classlib

import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

class IVideo(
    var title: String = "",
    var description: String = "",
    var imageURL: String = "",
    var url: String = ""
) {

    companion object {
        suspend fun getList(): ArrayList<IVideo>? =
            withContext(Dispatchers.IO) {

                // Create a byte array of the  XML Soap Message
                val xml =
                    "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><GetList xmlns=\"http://www.freightco.example/\" /></soap:Body></soap:Envelope>"
                // The Content-Length header below comes from this byte count, so the header
                // matches the UTF-8 body that Kotlin's toByteArray produces.
                val xmlBytes = xml.toByteArray()

                // Create the connection
                val url = URL("https://www.freightco.example:44381/SVideo.asmx")
                val connection: HttpURLConnection =
                    url.openConnection() as HttpURLConnection

                // Setting the Connection for a POST method
                connection.requestMethod = "POST"
                connection.setRequestProperty(
                    "Content-Type",
                    "text/xml; charset=utf-8"
                )
                connection.setRequestProperty(
                    "Content-Length",
                    xmlBytes.size.toString()
                )

                // Stays null if any step below throws, because the exception is caught and
                // dropped, so callers see null rather than an error.
                var videoList: ArrayList<IVideo>? = null
                try {
                    // Getting the output stream already opens the connection, so the connect()
                    // call that follows does nothing more.
                    connection.outputStream.write(xmlBytes)
                    connection.connect()
                    val stream = connection.inputStream
                    videoList = xmlParseGetList(stream)
                    stream.close()
                } catch (error : Exception) {
                } finally {
                    connection.disconnect()
                }
                videoList
            }

        private fun xmlParseGetList(xml: InputStream): ArrayList<IVideo>? {
            val parser: XmlPullParser = XmlPullParserFactory.newInstance().newPullParser()
            // With namespace processing off, tag names are compared exactly as written, including
            // any prefix.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
            parser.setInput(xml, null)

            var event: Int = parser.eventType
            var videoList: ArrayList<IVideo>? = null
            var video: IVideo? = null
            while (event != XmlPullParser.END_DOCUMENT) {
                // For text and other non-tag events the name is null, which matches no branch
                // below.
                val name = parser.name
                when (event) {
                    XmlPullParser.START_TAG -> {
                        when (name) {
                            "IVideo" -> {
                                // The list is created only when the first IVideo appears, so a
                                // reply without any IVideo element returns null, not an empty
                                // list.
                                if (videoList == null) {
                                    videoList = ArrayList()
                                }
                                // Each IVideo start tag begins a fresh object, and the child tags
                                // that follow fill that current object.
                                video = IVideo()
                            }
                            "ImageURL" -> video!!.imageURL = parser.nextText()
                            "Description" -> video!!.description = parser.nextText()
                            "URL" -> video!!.url =parser.nextText()
                            "Title" -> video!!.title =parser.nextText()
                        }
                    }
                    XmlPullParser.END_TAG -> {
                        if (name == "IVideo") {
                            // A video is added only at its end tag; a child tag seen before any
                            // IVideo makes video!! throw, which getList then turns into null.
                            videoList!!.add(video!!)
                        }
                    }
                }
                event = parser.next()
            }
            return videoList
        }

    }
}
