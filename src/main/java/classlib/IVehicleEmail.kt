/*
 * Asks the SOAP service to send an email for one unit to a recipient. send POSTs a SendEmail
 * envelope on the IO dispatcher with the optional session cookie, then parses the reply with
 * xmlParseSend. It returns null whenever the request or the parsing throws. Otherwise both flags
 * in the result come from the reply's Logged and SendEmailResult elements.
 */
package classlib

import android.text.TextUtils
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

class IVehicleEmail {

    companion object {

        suspend fun send(unitID: Int, recipient: String, cookie: String?): IEmailSendResult? {
            return withContext(Dispatchers.IO) {
                var result: IEmailSendResult? = null

                // unitID is an Int, so it needs no escaping; only recipient goes through
                // htmlEncode before being placed in the body.
                val postData = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><SendEmail xmlns=\"http://www.fleethub.example/\"><ID>" + unitID + "</ID><Recipient>" + TextUtils.htmlEncode(recipient) + "</Recipient></SendEmail></soap:Body></soap:Envelope>").toByteArray()

                val url = URL("https://www.fleethub.example:44381/SVehicle.asmx")
                val httpCon = url.openConnection() as HttpURLConnection
                httpCon.requestMethod = "POST"
                httpCon.setRequestProperty("Content-Type", "text/xml; charset=utf-8")
                // Headers must be set before outputStream is requested, since that opens the
                // connection and sends them.
                httpCon.setRequestProperty("Content-Length", postData.size.toString())
                if (cookie != null)
                    httpCon.setRequestProperty("Cookie", cookie)

                var inputStream: InputStream?
                try {
                    httpCon.outputStream.write(postData)
                    httpCon.connect()
                    inputStream = httpCon.inputStream
                    // Any exception here leaves result null, and send returns that null. This
                    // includes an HTTP error status surfacing when inputStream is read.
                    result = xmlParseSend(inputStream)
                    inputStream.close()
                } catch (e: Exception) {
                } finally {
                    httpCon.disconnect()
                }

                result
            }
        }


        /**
         * Each flag stays null when its element is missing, and if an element repeats the last
         * occurrence wins. Text equal to true in any letter case maps to true; anything else maps
         * to false.
         */
        internal fun xmlParseSend(xml: InputStream): IEmailSendResult {
            var logged: Boolean?
            var sent: Boolean? = null
            var name: String?

            // XML parse
            val factory = XmlPullParserFactory.newInstance()
            val xpp = factory.newPullParser()
            xpp.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
            xpp.setInput(xml, null)
            var eventType = xpp.eventType

            logged = null
            while (eventType != XmlPullParser.END_DOCUMENT) {
                name = xpp.name
                when (eventType) {
                    XmlPullParser.START_TAG -> when (name) {
                        "Logged" -> logged = xpp.nextText().toBoolean()
                        "SendEmailResult" -> {
                            sent = xpp.nextText().toBoolean()
                        }
                    }
                }
                // nextText leaves the parser on the end tag, so next() moves to the following
                // element.
                eventType = xpp.next() //move to next element
            }

            return IEmailSendResult(logged, sent)
        }
    }
}
