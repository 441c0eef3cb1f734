/*
 * Fetches a page of shipment summaries from a SOAP service and turns the XML reply into
 * IShipmentView objects. getList builds a GetList2 envelope from the filters and row range. It
 * posts the envelope with an optional cookie on the IO dispatcher. It then hands the response
 * stream to xmlParseGetList, which walks it with a pull parser and fills one IShipmentView per
 * element. The login flag, list and total row count come back together in an
 * IShipmentViewGetListResult, or null if any step throws.
 */
package classlib

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

/**
 * Holds one row filled by the parser. bookingNumber and destinationPort stay "" when their
 * elements are absent, and the other fields stay null.
 */
class IShipmentView {
  var id: Int? = null
  var bookingNumber = ""
  var containerNumber: String? = null
  var terminal: String? = null
  var destinationPort = ""
  var etsDate: String? = null
  var etaDate: String? = null
  var thumbnailURL: String? = null
  var loadingInstructions: String? = null
  var loadingImagesExist: Boolean? = null

  companion object {
    /**
     * Returns null when writing, reading or parsing throws. This includes an HTTP error status,
     * where reading inputStream throws. fromIndex and toIndex are sent exactly as given.
     */
    suspend fun getList(status: String?, terminalID: Int?, keyword: String?, fromIndex: Int, toIndex: Int, cookie: String?) = withContext(Dispatchers.IO) {
      var postData = """<?xml version="1.0" encoding="utf-8"?><soap:Envelope xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance" xmlns:xsd="http://www.w3.org/2001/XMLSchema" xmlns:soap="http://schemas.xmlsoap.org/soap/envelope/"><soap:Body><GetList2 xmlns="http://www.shipment-portal.example/"><Status>${escapeXml(status) ?: ""}</Status>"""
      // TerminalID is left out entirely when null, whereas a null status or keyword still produces
      // an empty element through the ?: "" fallback.
      if (terminalID != null) postData += """<TerminalID>$terminalID</TerminalID>"""
      postData += """<Keyword>${escapeXml(keyword) ?: ""}</Keyword><FromIndex>$fromIndex</FromIndex><ToIndex>$toIndex</ToIndex></GetList2></soap:Body></soap:Envelope>"""
      // Kotlin encodes as UTF-8 by default, so Content-Length counts bytes to match the charset in
      // Content-Type; for example, "é" counts as 2.
      val postDataBytes = postData.toByteArray()
      val link = URL("https://www.shipment-portal.example:44381/SShipment.asmx")
      var iShipmentViewGetListResult: IShipmentViewGetListResult? = null
      with(link.openConnection() as HttpURLConnection) {
        requestMethod = "POST"
        setRequestProperty("Content-Type", "text/xml; charset=utf-8")
        setRequestProperty("Content-Length", postDataBytes.size.toString())
        if (cookie != null) setRequestProperty("Cookie", cookie)
        try {
          // Writing the body opens the connection implicitly, so the following connect() adds
          // nothing. Reading inputStream sends the request and waits for the reply.
          outputStream.write(postDataBytes)
          connect()
          val iShipmentViewListStream = inputStream
          iShipmentViewGetListResult = xmlParseGetList(iShipmentViewListStream)
          iShipmentViewListStream.close()
        }
        catch (e: Exception) {
        }
        finally {
          disconnect()
        }
      }
      // Callers never receive an empty list. For example, if every IShipmentView element lacks an
      // ID, shipments becomes null and totalRows becomes 0, even when TotalRows said 5.
      if (iShipmentViewGetListResult != null && iShipmentViewGetListResult.shipments != null && iShipmentViewGetListResult.shipments!!.size == 0) {
        iShipmentViewGetListResult.shipments = null
        iShipmentViewGetListResult.totalRows = 0
      }
      return@withContext iShipmentViewGetListResult
    }

    // escapes text placed inside a SOAP element
    private fun escapeXml(s: String?): String? = s?.replace("&", "&amp;")?.replace("<", "&lt;")?.replace(">", "&gt;")

    // return on success : logged, IShipmentViews and TotalRows
    private fun xmlParseGetList(xml: InputStream): IShipmentViewGetListResult {
      // With namespace processing off, names keep any prefix, so the branches below match only
      // unprefixed elements. A null encoding lets the parser detect it from the stream.
      val pull = XmlPullParserFactory.newInstance().newPullParser()
        .apply { setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false) }
        .apply { setInput(xml, null) }
      var eventType = pull.eventType
      var currentIShipmentView: IShipmentView? = null
      var logged: Boolean? = null
      var iShipmentViews: ArrayList<IShipmentView>? = null
      var totalRows = 0

      while (eventType != XmlPullParser.END_DOCUMENT) {
        // Read before advancing. It is null for text and document events, which no branch matches.
        val name = pull.name
        when (eventType) {
          // Each nextText() also consumes the element's end tag, so END_TAG below only sees
          // elements read without it, such as IShipmentView. ThumbnailURL stays null when its text
          // is empty, and toBoolean() is true only for "true" in any case.
          XmlPullParser.START_TAG -> when (name) {
            "Logged" -> logged = pull.nextText().toBoolean()
            "IShipmentView" -> { if (iShipmentViews == null) iShipmentViews = ArrayList<IShipmentView>(); currentIShipmentView = IShipmentView() }
            "ID" -> currentIShipmentView!!.id = pull.nextText().toInt()
            "BookingNumber" -> currentIShipmentView!!.bookingNumber = pull.nextText()
            "ContainerNumber" -> currentIShipmentView!!.containerNumber = pull.nextText()
            "Terminal" -> currentIShipmentView!!.terminal = pull.nextText()
            "DestinationPort" -> currentIShipmentView!!.destinationPort = pull.nextText()
            "ETSDate" -> currentIShipmentView!!.etsDate = pull.nextText()
            "ETADate" -> currentIShipmentView!!.etaDate = pull.nextText()
            "ThumbnailURL" -> { val thumbnailURL = pull.nextText(); if (thumbnailURL.isNotEmpty()) currentIShipmentView!!.thumbnailURL = thumbnailURL }
            "LoadingInstructions" -> currentIShipmentView!!.loadingInstructions = pull.nextText()
            "LoadingImagesExist" -> currentIShipmentView!!.loadingImagesExist = pull.nextText().toBoolean()
            "TotalRows" -> totalRows = pull.nextText().toInt()
          }
          // Only views that carried an ID are kept.
          XmlPullParser.END_TAG -> if (name == "IShipmentView" && currentIShipmentView!!.id != null) iShipmentViews!!.add(currentIShipmentView)
          else -> {}
        }
        eventType = pull.next()
      }
      // logged is null when no Logged element appeared, and totalRows is 0 when no TotalRows
      // element appeared.
      return IShipmentViewGetListResult(logged, iShipmentViews, totalRows)
    }
  }
}
