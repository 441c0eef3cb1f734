/*
 * Loads the list of terminals from a SOAP service as ITerminal objects. getList posts a fixed
 * GetList envelope with no parameters on the IO dispatcher. It passes the reply stream to
 * xmlParseGetList, which walks it with a pull parser and builds one ITerminal per Terminal
 * element. If any step throws, the caller gets null.
 */
package classlib

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

class ITerminal(var id: Int? = null, var name: String = "", var shortName: String = "") {
  companion object {
    /**
     * Returns null when writing, reading or parsing throws, including an HTTP error status that
     * makes reading inputStream throw. No cookie is sent.
     */
    suspend fun getList() = withContext(Dispatchers.IO) {
      val postDataBytes = """<?xml version="1.0" encoding="utf-8"?><soap:Envelope xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance" xmlns:xsd="http://www.w3.org/2001/XMLSchema" xmlns:soap="http://schemas.xmlsoap.org/soap/envelope/"><soap:Body><GetList xmlns="http://www.shipment-portal.example/" /></soap:Body></soap:Envelope>""".toByteArray()
      val link = URL("https://www.shipment-portal.example:44381/STerminal.asmx")
      var terminals: ArrayList<ITerminal>? = null
      with(link.openConnection() as HttpURLConnection) {
        requestMethod = "POST"
        setRequestProperty("Content-Type", "text/xml; charset=utf-8")
        setRequestProperty("Content-Length", postDataBytes.size.toString())
        try {
          outputStream.write(postDataBytes)
          connect()
          val terminalListStream = inputStream
          terminals = xmlParseGetList(terminalListStream)
          terminalListStream.close()
        }
        catch (e: Exception) {
        }
        finally {
          disconnect()
        }
      }
      return@withContext terminals
    }

    /**
     * Returns null, not an empty list, when the reply holds no Terminal element. Because namespace
     * processing is off, only unprefixed tags match.
     */
    private fun xmlParseGetList(xml: InputStream): ArrayList<ITerminal>? {
      val pull = XmlPullParserFactory.newInstance().newPullParser()
        .apply { setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false) }
        .apply { setInput(xml, null) }
      var eventType = pull.eventType
      var terminals: ArrayList<ITerminal>? = null
      var currentTerminal: ITerminal? = null
      while (eventType != XmlPullParser.END_DOCUMENT) {
        val name = pull.name
        when (eventType) {
          XmlPullParser.START_TAG -> when (name) {
            "Terminal" -> { if (terminals == null) terminals = ArrayList(); currentTerminal = ITerminal() }
            "ID" -> currentTerminal!!.id = pull.nextText().toInt()
            "Name" -> currentTerminal!!.name = pull.nextText()
            "ShortName" -> currentTerminal!!.shortName = pull.nextText()
          }
          // Every Terminal is added at its end tag, even without an ID, unlike the shipment
          // parser, which keeps only rows that have one.
          XmlPullParser.END_TAG -> if (name == "Terminal") terminals!!.add(currentTerminal!!)
          else -> {}
        }
        eventType = pull.next()
      }
      return terminals
    }
  }
}
