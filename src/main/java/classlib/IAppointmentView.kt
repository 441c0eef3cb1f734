/*
 * Models one appointment row and fetches appointment data from a SOAP web service. Each suspend
 * function builds a SOAP envelope by joining strings and escaping its text parameters. It then
 * POSTs the envelope on the IO dispatcher, adding a cookie if one is given. getList parses the
 * reply with xmlParseAppointmentView, and getCountList passes it to
 * IAppointment.xmlParseDeliveryTime and turns the strings into dates. Exceptions thrown while
 * sending or reading are caught, so the caller gets an empty list. Instances split their time
 * strings into hour and minute parts and derive a duration in minutes.
 */
package classlib

import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

class IAppointmentView
{
	var id: Int = 0
	// Colon-separated text such as "08:30"; the hour and minute getters split it on the colon, and
	// an empty string means unset.
	var startTime: String = ""
	var endTime: String = ""
	var unitsCount: Int = 0
	var terminalName: String = ""
	var driverName: String? = null

	companion object
	{
		/** escapes text for use inside an XML element */
		private fun xmlEscape(value: String?): String? = value
			?.replace("&", "&amp;")
			?.replace("<", "&lt;")
			?.replace(">", "&gt;")
			?.replace("\"", "&quot;")
			?.replace("'", "&apos;")

		// Creates a view at each IAppointmentView start tag, fills it from the child elements, and
		// adds it to the list at the matching end tag. Child elements outside an IAppointmentView
		// element make the !! throw, and ID and UnitsCount must contain integers.
		fun xmlParseAppointmentView(xml: InputStream): ArrayList<IAppointmentView>
		{
			val list = ArrayList<IAppointmentView>()
			val xpp = XmlPullParserFactory.newInstance().newPullParser()
			xpp.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)

			var appointment: IAppointmentView? = null
			xpp.setInput(xml, null)
			var event = xpp.eventType;
			while (event != XmlPullParser.END_DOCUMENT)
			{
				// Name is null for text events, so those match no branch.
				val name = xpp.name
				when (event)
				{
					XmlPullParser.START_TAG ->
						when (name)
						{
							"IAppointmentView" -> appointment = IAppointmentView()
							"ID" -> appointment!!.id = xpp.nextText().toInt()
							"DeliveryTime" -> appointment!!.startTime = xpp.nextText()
							"DeliveryEndTime" -> appointment!!.endTime = xpp.nextText()
							"UnitsCount" -> appointment!!.unitsCount = xpp.nextText().toInt()
							"TerminalName" -> appointment!!.terminalName = xpp.nextText()
							"DriverName" -> appointment!!.driverName = xpp.nextText()
						}
					XmlPullParser.END_TAG ->
						when (name)
						{
							"IAppointmentView" -> list.add(appointment!!)
						}
				}
				// nextText has already moved to the child's end tag, so this steps to the event
				// after it.
				event = xpp.next()
			}
			return list
		}

		// Asks the service for dates in a range, optionally for one terminal, and parses each
		// returned string with the MM/dd/yyyy pattern.
		suspend fun getCountList(
			dateFrom: String?, dateTo: String?, terminalID: Int?, deviceToken: String?, cookie: String?
		): ArrayList<Date> = withContext(Dispatchers.IO)
		{
			val list = ArrayList<Date>()

			var xml =
				"<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><GetCountList xmlns=\"http://www.freight-portal.example/\"><DateFrom>${xmlEscape(dateFrom)}</DateFrom><DateTo>${xmlEscape(dateTo)}</DateTo><DeviceToken>${xmlEscape(deviceToken)}</DeviceToken>"
			// When terminalID is null, the TerminalID element is left out of the request rather
			// than sent empty.
			if (terminalID != null)
				xml += "<TerminalID>$terminalID</TerminalID>"
			xml += "</GetCountList></soap:Body></soap:Envelope>"
			// Kotlin encodes to UTF-8 here, matching the declared charset, and Content-Length uses
			// the byte count, not the character count.
			val xmlData = xml.toByteArray()

			val con = URL("https://www.freight-portal.example:44381/SAppointment.asmx").openConnection() as HttpURLConnection
			con.setRequestMethod("POST")
			con.setRequestProperty("Content-Type", "text/xml; charset=utf-8")
			con.setRequestProperty("Content-Length", Integer.toString(xmlData.size))
			if (cookie != null)
				con.setRequestProperty("Cookie", cookie)

			// Stays null if sending or reading fails, so the loop below is skipped and an empty
			// list is returned.
			var result: IAppointmentGetDateTimeListResult? = null
			try
			{
				// All headers are set above because writing the body commits the request.
				con.getOutputStream().write(xmlData)
				con.connect()
				val data = con.inputStream
				result = IAppointment.xmlParseDeliveryTime(data)
				data.close()
			} catch (e: Exception)
			{
			}
			finally
			{
				con.disconnect()
			}

			if (result != null)
			{
				// parse the returned dates
				val df = SimpleDateFormat("MM/dd/yyyy", Locale.US)
				for (item in result.dateTimeList)
				{
					val date = df.parse(item)
					if (date == null) continue

					list.add(date)
				}
			}

			return@withContext list
		}

		// Returns the appointments for one delivery date, optionally for one terminal.
		suspend fun getList(
			deliveryDate: String?, terminalID: Int?, deviceToken: String?, cookie: String?
		): ArrayList<IAppointmentView> = withContext(Dispatchers.IO)
		{
			var list = ArrayList<IAppointmentView>()
			var xml =
				"<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><GetList xmlns=\"http://www.freight-portal.example/\"><DeliveryDate>${xmlEscape(deliveryDate)}</DeliveryDate><DeviceToken>${xmlEscape(deviceToken)}</DeviceToken>"
			if (terminalID != null)
				xml += "<TerminalID>$terminalID</TerminalID>"
			xml += "</GetList></soap:Body></soap:Envelope>"
			val xmlData = xml.toByteArray()

			val con = URL("https://www.freight-portal.example:44381/SAppointment.asmx").openConnection() as HttpURLConnection
			con.setRequestMethod("POST")
			con.setRequestProperty("Content-Type", "text/xml; charset=utf-8")
			con.setRequestProperty("Content-Length", Integer.toString(xmlData.size))
			if (cookie != null)
				con.setRequestProperty("Cookie", cookie)

			try
			{
				con.getOutputStream().write(xmlData)
				con.connect()
				val data = con.inputStream
				// The list starts empty and is replaced only if the whole response parses.
				list = xmlParseAppointmentView(data)
				data.close()
			} catch (e: Exception)
			{
			}
			finally
			{
				con.disconnect()
			}

			return@withContext list
		}
	}

	// Hour part of startTime, for example "08:30" gives 8; empty text gives 0.
	val startHour: Int
		get() = if (startTime != "")
		{
			startTime.split(":")[0].toInt()
		}
		else
			0

	// Minute part of startTime, for example "08:30" gives 30; empty text gives 0.
	val startMinute: Int
		get() = if (startTime != "")
		{
			startTime.split(":")[1].toInt()
		}
		else
			0

	// Hour part of endTime, parsed the same way as startHour.
	val endHour: Int
		get() = if (endTime != "")
		{
			endTime.split(":")[0].toInt()
		}
		else
			0

	// Used by duration: start "08:30" and end "10:15" give 615 - 510 = 105 minutes, and an end
	// earlier than the start gives a negative value.
	val endMinute: Int
		get() = if (endTime != "")
		{
			endTime.split(":")[1].toInt()
		}
		else
			0

	/** time in minutes */
	val duration: Int
		get() = endHour * 60 + endMinute - (startHour * 60 + startMinute)
}
