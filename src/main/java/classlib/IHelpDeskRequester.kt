/*
 * Fetches lists of requesters from a SOAP web service and turns each XML reply into
 * IHelpDeskRequester objects. Both suspend functions build a fixed envelope, POST it on the IO
 * dispatcher with an optional cookie, and pass the response stream to the shared pull parser. Both
 * operations therefore expect rows shaped as CIDName elements holding ID and Name. Any failure in
 * sending, reading or parsing is swallowed and yields an empty list, so callers cannot tell an
 * error from an empty result.
 */
package classlib

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

class IHelpDeskRequester (){
    companion object {
        /**
         * Runs on Dispatchers.IO so the blocking network work leaves the caller's thread free; a
         * null cookie means no Cookie header is sent.
         */
        suspend fun getList(cookie: String?): ArrayList<IHelpDeskRequester> = withContext(Dispatchers.IO){
            var result = ArrayList<IHelpDeskRequester>()

            // Content-Length is set from this byte array's size, so it counts UTF-8 bytes, not
            // characters.
            val body = """<?xml version="1.0" encoding="utf-8"?><soap:Envelope xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance" xmlns:xsd="http://www.w3.org/2001/XMLSchema" xmlns:soap="http://schemas.xmlsoap.org/soap/envelope/"><soap:Body><GetRequesterListForView xmlns="http://www.freightline.example/" /></soap:Body></soap:Envelope>"""
                    .toByteArray(Charsets.UTF_8)

            val url = URL("https://www.freightline.example:44381/SHelpDesk.asmx")
            val connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.setRequestProperty("Content-Type","text/xml; charset=utf-8")
            connection.setRequestProperty("Content-Length",body.size.toString())
            if (cookie != null) {
                connection.setRequestProperty("Cookie",cookie)
            }

            try {
                connection.outputStream.write(body)
                connection.connect()
                val inputStream: InputStream = connection.inputStream
                // result is replaced only after the parser returns, so an exception partway
                // through, such as a non-numeric ID, discards any rows already read and the empty
                // list is kept.
                result = xmlParseGetList(inputStream)
                inputStream.close()
            }
            catch (e: Exception){
                // on failure the empty list is returned
            }
            finally {
                // Runs on success and failure alike.
                connection.disconnect()
            }

            return@withContext result
        }

        /**
         * Same request flow as getList, differing only in the operation named in the envelope; its
         * reply goes through the same parser, so it must use the same row shape.
         */
        suspend fun getRequestedForList(cookie: String?): ArrayList<IHelpDeskRequester> = withContext(Dispatchers.IO){
            var result = ArrayList<IHelpDeskRequester>()

            val body = """<?xml version="1.0" encoding="utf-8"?><soap:Envelope xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance" xmlns:xsd="http://www.w3.org/2001/XMLSchema" xmlns:soap="http://schemas.xmlsoap.org/soap/envelope/"><soap:Body><GetRequestedForList xmlns="http://www.freightline.example/" /></soap:Body></soap:Envelope>"""
                    .toByteArray(Charsets.UTF_8)

            val url = URL("https://www.freightline.example:44381/SHelpDesk.asmx")
            val connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.setRequestProperty("Content-Type","text/xml; charset=utf-8")
            connection.setRequestProperty("Content-Length",body.size.toString())
            if (cookie != null) {
                connection.setRequestProperty("Cookie",cookie)
            }

            try {
                connection.outputStream.write(body)
                connection.connect()
                val inputStream: InputStream = connection.inputStream
                result = xmlParseGetList(inputStream)
                inputStream.close()
            }
            catch (e: Exception){
                // on failure the empty list is returned
            }
            finally {
                connection.disconnect()
            }

            return@withContext result
        }

        /**
         * Builds one object per CIDName element: its start tag creates the object, ID and Name
         * start tags fill it, and its end tag appends it. For
         * <CIDName><ID>7</ID><Name>Desk</Name></CIDName> the list gets one item with id 7 and name
         * Desk. An ID or Name tag seen before the first CIDName throws because current is not yet
         * initialised, and the caller's catch turns that into an empty list.
         */
        private fun xmlParseGetList(xml: InputStream): ArrayList<IHelpDeskRequester>{
            val list = ArrayList<IHelpDeskRequester>()

            val factory: XmlPullParserFactory = XmlPullParserFactory.newInstance()
            val parser: XmlPullParser = factory.newPullParser()
            // With namespaces off, names are matched exactly as written, prefix included, so
            // prefixed tags would not match the cases below.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
            lateinit var current: IHelpDeskRequester

            // A null encoding lets the parser detect it from the stream.
            parser.setInput(xml,null)
            var eventType = parser.eventType
            while (eventType != XmlPullParser.END_DOCUMENT){
                // name is null for text and other non-tag events, which match no case below.
                val name: String? = parser.name

                when (eventType) {
                    XmlPullParser.START_TAG -> {
                        when (name) {
                            "CIDName" -> {
                                current = IHelpDeskRequester()
                            }
                            "ID" -> {
                                // nextText leaves the parser on the ID end tag, so the next() at
                                // the bottom of the loop moves past it; toInt throws on empty or
                                // non-numeric text.
                                current.id = parser.nextText().toInt()
                            }
                            "Name" -> {
                                current.name = parser.nextText()
                            }
                        }
                    }
                    XmlPullParser.END_TAG -> {
                        when (name) {
                            "CIDName" -> {
                                // A CIDName with no ID or Name child is still added, carrying the
                                // default values.
                                list.add(current)
                            }
                        }
                    }
                }
                eventType = parser.next()
            }

            return list
        }
    }

    /**
     * Stays null when the row had no ID element; name likewise stays empty without a Name element.
     */
    var id: Int? = null
    var name: String = ""
}
