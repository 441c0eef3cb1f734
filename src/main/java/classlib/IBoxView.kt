/*
 * Fetches a page of IBoxView records from a SOAP service and turns the reply into an
 * IBoxViewGetListResult. getList builds a GetList2 envelope from its filters and POSTs it on the
 * IO dispatcher, with a cookie if one is given. It then hands the response stream to
 * xmlParseGetList, which walks it with a pull parser and fills one IBoxView per element.
 * Exceptions thrown while sending or parsing give a null result instead of propagating.
 */
package classlib

import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

class IBoxView {
    var id: Int? = null
    var description = ""
    var status = ""
    var trackingNumber = ""
    var terminal: String? = null
    var statusDate: String? = null
    var thumbnailURL: String? = null
    var clientNotes: String? = null

    companion object {
        suspend fun getList(
            status: String?,
            terminalID: Int?,
            keyword: String?,
            fromIndex: Int,
            toIndex: Int,
            cookie: String?
        ): IBoxViewGetListResult? {
            return withContext(Dispatchers.IO) {
                // A null status becomes an empty Status element rather than being left out, and a
                // null keyword below is handled the same way.
                var soap = """<?xml version="1.0" encoding="utf-8"?><soap:Envelope xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance" xmlns:xsd="http://www.w3.org/2001/XMLSchema" xmlns:soap="http://schemas.xmlsoap.org/soap/envelope/"><soap:Body><GetList2 xmlns="http://www.freight-portal.example/"><Status>${escapeXml(status) ?: ""}</Status>"""
                // Unlike Status and Keyword, TerminalID is left out entirely when it is null.
                if (terminalID != null) soap += "<TerminalID>$terminalID</TerminalID>"
                soap += "<Keyword>${escapeXml(keyword) ?: ""}</Keyword>" +
                        "<FromIndex>$fromIndex</FromIndex>" +
                        "<ToIndex>$toIndex</ToIndex>" +
                        "</GetList2></soap:Body></soap:Envelope>"
                // Content-Length must count UTF-8 bytes, not characters: a keyword "é" is one
                // character but two bytes.
                val payload = soap.toByteArray(Charsets.UTF_8)

                val url = URL("https://www.freight-portal.example:44381/SBox.asmx")
                with(url.openConnection() as HttpURLConnection) {
                    requestMethod = "POST"
                    setRequestProperty("Content-Type", "text/xml; charset=utf-8")
                    setRequestProperty("Content-Length", payload.size.toString())
                    if (cookie != null) setRequestProperty("Cookie", cookie)
                    // Stays null if writing, connecting or parsing throws, because the catch below
                    // swallows every exception.
                    var result: IBoxViewGetListResult? = null
                    try {
                        outputStream.write(payload)
                        connect()
                        inputStream.let {
                            result = xmlParseGetList(it)
                            it.close()
                        }
                    } catch (_: Exception) {
                    } finally {
                        // Runs whether or not parsing succeeded, so the connection is released on
                        // both paths.
                        disconnect()
                    }

                    val res = result
                    // A list that was created but ended up empty, for example because every
                    // IBoxView lacked an ID, is reported as null boxes and zero rows, even if the
                    // reply's TotalRows gave a nonzero count.
                    if (res != null && res.boxes != null && res.boxes!!.size == 0) {
                        res.boxes = null
                        res.totalRows = 0
                    }
                    return@withContext res
                }
            }

        }

        // Escapes XML special characters so caller text cannot break the SOAP envelope
        private fun escapeXml(value: String?): String? = value
            ?.replace("&", "&amp;")
            ?.replace("<", "&lt;")
            ?.replace(">", "&gt;")
            ?.replace("\"", "&quot;")
            ?.replace("'", "&apos;")

        // <editor-fold defaultstate="collapsed" desc="xmlParseGetList">
        private fun xmlParseGetList(xml: InputStream): IBoxViewGetListResult {
            var logged: Boolean? = null
            var boxes: ArrayList<IBoxView>? = null
            var totalRows = 0
            var box: IBoxView? = null
            val factory = XmlPullParserFactory.newInstance()
            val parser = factory.newPullParser()
            // With namespaces off, names are compared exactly as written, so the unprefixed
            // response elements match the tag strings below directly.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
            parser.setInput(xml, null)

            // Check each event
            var eventType = parser.eventType

            while (eventType != XmlPullParser.END_DOCUMENT) {
                // name is null for text events, which match no branch below.
                val name = parser.name
                when (eventType) {
                    // Field tags dereference box with !!, so a field that appears before any
                    // IBoxView throws and getList returns null; a non-numeric TotalRows or ID does
                    // the same through toInt.
                    XmlPullParser.START_TAG -> when (name) {
                        "TotalRows" -> totalRows = parser.nextText().toInt()
                        "IBoxView" -> {
                            // The list is created lazily, so boxes stays null when the reply
                            // contains no IBoxView at all.
                            if (boxes == null) boxes = ArrayList()
                            box = IBoxView()
                        }
                        "Terminal" -> box!!.terminal = parser.nextText()
                        "ID" -> box!!.id = parser.nextText().toInt()
                        "Status" -> box!!.status = parser.nextText()
                        "StatusDate" -> box!!.statusDate = parser.nextText()
                        "TrackingNumber" -> box!!.trackingNumber = parser.nextText()
                        "Description" -> box!!.description = parser.nextText()
                        "ThumbnailURL" -> {
                            val thumbnailURL = parser.nextText()
                            // An empty ThumbnailURL leaves the field null instead of storing an
                            // empty string.
                            if (thumbnailURL.isNotEmpty()) box!!.thumbnailURL = thumbnailURL
                        }
                        "Logged" -> logged = parser.nextText().toBoolean()
                        "ClientNotes" -> box!!.clientNotes = parser.nextText()
                    }
                    // Only boxes whose ID was parsed are kept; an IBoxView without an ID element
                    // is dropped here.
                    XmlPullParser.END_TAG -> when (name) {
                        "IBoxView" -> if (box!!.id != null) boxes!!.add(box)
                    }
                }

                // nextText leaves the parser on the field's END_TAG, so this next() steps past it
                // and those END_TAGs never reach the when.
                eventType = parser.next()
            }

            // logged stays null if the reply had no Logged element, and only the text "true", in
            // any letter case, yields true.
            return IBoxViewGetListResult(logged, boxes, totalRows)
        }
        // </editor-fold>
    }
}
