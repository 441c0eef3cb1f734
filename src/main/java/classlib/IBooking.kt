/*
 * IBooking holds one booking record, and its companion talks to a SOAP booking service for three
 * operations: listing bookings, counting them and saving one. Each call builds an XML envelope by
 * string concatenation and POSTs it over HTTPS on the IO dispatcher, with an optional session
 * cookie. It then hands the response stream to a matching pull parser, which copies element texts
 * into IBooking fields and a Logged flag. An exception during the exchange yields null unless
 * parsing had already finished. The filter lists pair the codes sent to the service with the
 * labels shown for them.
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
 * Mutable record whose fields start as null, false or empty, so a parser can fill only the
 * elements the response contains.
 */
class IBooking {

	var id: Int? = null
	var date: String? = null
	var location: String? = null
	var shortNotes: String? = null
	var notes: String? = null
	/**
	 * Filled from the NotesToEdit element, separately from notes, which comes from Notes.
	 */
	var notesToEdit: String? = null
	var priority: String? = null
	var bookingNumber: String? = null
	var containerNumber: String? = null
	var driverName: String? = null
	var chassis: String? = null
	/**
	 * The only text field with a non-null default, so a booking without an EquipmentSize element
	 * reads as an empty string.
	 */
	var equipmentSize: String = ""
	var status: String? = null
	/**
	 * Parsed with toBoolean, so any text other than "true" in any letter case gives false.
	 */
	var editable: Boolean = false
	var imageExist: Boolean = false

	companion object {

		/**
		 * Holds the pickup and return codes together. The labels "Available" and "Reserved" each
		 * appear for two codes, so a lookup must go from code to label, never back.
		 */
		private val drayageStatuses = arrayListOf(
				IBookingFilter("ReadyPickUp", "Available"),
				IBookingFilter("ReservedPickUp", "Reserved"),
				IBookingFilter("PickedUp", "Picked Up"),
				IBookingFilter("ReadyReturn", "Available"),
				IBookingFilter("ReservedReturn", "Reserved"),
				IBookingFilter("Returned", "Returned"))

		/**
		 * The first entry's empty code reaches getView or getCounters as an empty element, which
		 * the label presents as all statuses.
		 */
		val pickupStatusesFilter = arrayListOf(
				IBookingFilter("", "All Statuses"),
				IBookingFilter("ReadyPickUp", "Available"),
				IBookingFilter("ReservedPickUp", "Reserved"),
				IBookingFilter("PickedUp", "Picked Up"))

		val returnStatusesFilter = arrayListOf(
				IBookingFilter("", "All Statuses"),
				IBookingFilter("ReadyReturn", "Available"),
				IBookingFilter("ReservedReturn", "Reserved"),
				IBookingFilter("Returned", "Returned"))

		val completeStatusesFilter = arrayListOf(
				IBookingFilter("", "All Statuses"),
				IBookingFilter("PickedUp", "Picked Up"),
				IBookingFilter("Returned", "Returned"))

		val datesFilter = arrayListOf(
				IBookingFilter("", "All Dates"),
				IBookingFilter("Today", "Today"),
				IBookingFilter("Yesterday", "Yesterday"),
				IBookingFilter("ThisWeek", "This Week"),
				IBookingFilter("LastWeek", "Last Week"),
				IBookingFilter("ThisMonth", "This Month"),
				IBookingFilter("LastMonth", "Last Month"),
				IBookingFilter("Custom", "Custom"))

		/**
		 * Returns the first label whose code matches. For "ReadyReturn" it returns "Available",
		 * and it returns null for null, unknown codes and "", since no private entry has an empty
		 * code.
		 */
		fun getStatusName(code: String?): String? {
			return drayageStatuses.find { it.code == code }?.name
		}

		// Escapes text placed inside the SOAP request body
		private fun escapeXml(value: Any?): String {
			// The ampersand must be replaced first; otherwise the "&" in each new entity would be
			// escaped again ("<" would become "&amp;lt;"). A null value becomes the text "null",
			// since toString is called on it.
			return value.toString()
					.replace("&", "&amp;")
					.replace("<", "&lt;")
					.replace(">", "&gt;")
					.replace("\"", "&quot;")
					.replace("'", "&apos;")
		}

		/**
		 * Runs on Dispatchers.IO, so the blocking connection stays off the caller's thread. A null
		 * argument is sent as an empty element, and includeStatus2 is written as "true" or
		 * "false".
		 */
		suspend fun getView(
				keyword: String?,
				status: String?,
				date: String?,
				dateFrom: String?,
				dateTo: String?,
				includeStatus2: Boolean,
				terminal: String?,
				cookie: String?): IBookingGetViewResult? {
			return withContext(Dispatchers.IO) {
				var result: IBookingGetViewResult? = null

				// Every text argument goes through escapeXml, so a keyword like "A&B" travels as
				// "A&amp;B" and cannot break the envelope.
				var xml: String =
						"<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:" +
								"Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"" +
								" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><GetView xmlns=\"http://www.bookings-host.example/\"><Keyword>" +
								escapeXml(keyword ?: "") + "</Keyword><Status>" +
								escapeXml(status ?: "") + "</Status><Date>" +
								escapeXml(date ?: "") + "</Date><DateFrom>" +
								escapeXml(dateFrom ?: "") + "</DateFrom><DateTo>" +
								escapeXml(dateTo ?: "") + "</DateTo><IncludeStatus2>" +
								includeStatus2 + "</IncludeStatus2><Terminal>" +
								escapeXml(terminal ?: "") + "</Terminal></GetView></soap:Body></soap:Envelope>"

				// Kotlin's toByteArray encodes UTF-8, matching the Content-Type charset.
				// Content-Length must be the byte count, so "é" counts as 2, not 1.
				val data = xml.toByteArray()

				val url = URL("https://www.bookings-host.example:44381/SBooking.asmx")
				val client = url.openConnection() as HttpURLConnection
				client.requestMethod = "POST"
				client.setRequestProperty("Content-Type", "text/xml; charset=utf-8")
				client.setRequestProperty("Content-Length", data.size.toString())

				// Without a cookie the request goes out with no Cookie header.
				if (cookie != null) {
					client.setRequestProperty("Cookie", cookie)
				}

				try {
					// Getting the output stream already opens the connection, so the later
					// connect() call has no further effect. Reading inputStream throws for an HTTP
					// error status, which lands in the catch.
					client.outputStream.write(data)
					client.connect()

					val inputStream = client.inputStream

					result = xmlParseGetView(inputStream)

					inputStream.close()
				} catch (e: Exception) {
					// failures return whatever was parsed so far, usually null
				} finally {
					// Runs after both success and failure, so the connection is released either
					// way.
					client.disconnect()
				}

				result
			}
		}

		/**
		 * Follows getView step for step, but every argument here is text, each sent as an escaped
		 * element that is empty when null.
		 */
		suspend fun getCounters(
				pickupStatus: String?,
				returnStatus: String?,
				completeStatus: String?,
				completeDate: String?,
				completeDateFrom: String?,
				completeDateTo: String?,
				terminal: String?,
				cookie: String?): IBookingGetCountersResult? {
			return withContext(Dispatchers.IO) {
				var result: IBookingGetCountersResult? = null

				var xml: String =
						"<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:" +
								"Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"" +
								" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><GetCounters xmlns=\"http://www.bookings-host.example/\"><PickUpStatus>" +
								escapeXml(pickupStatus ?: "") + "</PickUpStatus><ReturnStatus>" +
								escapeXml(returnStatus ?: "") + "</ReturnStatus><CompleteStatus>" +
								escapeXml(completeStatus ?: "") + "</CompleteStatus><CompleteDate>" +
								escapeXml(completeDate ?: "") + "</CompleteDate><CompleteDateFrom>" +
								escapeXml(completeDateFrom ?: "") + "</CompleteDateFrom><CompleteDateTo>" +
								escapeXml(completeDateTo ?: "") + "</CompleteDateTo><Terminal>" +
								escapeXml(terminal ?: "") + "</Terminal></GetCounters></soap:Body></soap:Envelope>"

				val data = xml.toByteArray()

				val url = URL("https://www.bookings-host.example:44381/SBooking.asmx")
				val client = url.openConnection() as HttpURLConnection
				client.requestMethod = "POST"
				client.setRequestProperty("Content-Type", "text/xml; charset=utf-8")
				client.setRequestProperty("Content-Length", data.size.toString())

				if (cookie != null) {
					client.setRequestProperty("Cookie", cookie)
				}

				try {
					client.outputStream.write(data)
					client.connect()

					val inputStream = client.inputStream

					result = xmlParseGetCounters(inputStream)

					inputStream.close()
				} catch (e: Exception) {
					// failures return whatever was parsed so far, usually null
				} finally {
					client.disconnect()
				}

				result
			}
		}

		/**
		 * Unlike getView, a null argument omits its element entirely while an empty string sends
		 * an empty element, so the two reach the service differently. The id is always sent as a
		 * decimal number.
		 */
		suspend fun save(
				id: Int,
				status: String?,
				reserve: Boolean?,
				containerNumber: String?,
				date: String?,
				chassis: String?,
				notes: String?,
				cookie: String?): IBookingSaveResult? {
			return withContext(Dispatchers.IO) {
				var result: IBookingSaveResult? = null

				var xml: String =
						"<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:" +
								"Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"" +
								" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><Save xmlns=\"http://www.bookings-host.example/\"><ID>" +
								id + "</ID>"

				// Optional elements are appended in a fixed order: Status, Reserve,
				// ContainerNumber, Date, Chassis, Notes.
				if (status != null) {
					xml = xml + "<Status>" + escapeXml(status) + "</Status>"
				}
				if (reserve != null) {
					// A Boolean prints only "true" or "false", so it needs no escaping.
					xml = xml + "<Reserve>" + reserve.toString() + "</Reserve>"
				}
				if (containerNumber != null) {
					xml = xml + "<ContainerNumber>" + escapeXml(containerNumber) + "</ContainerNumber>"
				}
				if (date != null) {
					xml = xml + "<Date>" + escapeXml(date) + "</Date>"
				}
				if (chassis != null) {
					xml = xml + "<Chassis>" + escapeXml(chassis) + "</Chassis>"
				}
				if (notes != null) {
					xml = xml + "<Notes>" + escapeXml(notes) + "</Notes>"
				}

				xml = xml + "</Save></soap:Body></soap:Envelope>"

				val data = xml.toByteArray()

				val url = URL("https://www.bookings-host.example:44381/SBooking.asmx")
				val client = url.openConnection() as HttpURLConnection
				client.requestMethod = "POST"
				client.setRequestProperty("Content-Type", "text/xml; charset=utf-8")
				client.setRequestProperty("Content-Length", data.size.toString())

				if (cookie != null) {
					client.setRequestProperty("Cookie", cookie)
				}

				try {
					client.outputStream.write(data)
					client.connect()

					val inputStream = client.inputStream

					result = xmlParseSave(inputStream)

					inputStream.close()
				} catch (e: Exception) {
					// failures return whatever was parsed so far, usually null
				} finally {
					client.disconnect()
				}

				result
			}
		}

		/**
		 * A start tag named IBooking begins a new booking, the field elements that follow fill it,
		 * and its end tag appends it to the list. A field element must come after an IBooking
		 * start tag, since booking is lateinit. A non-numeric ID throws NumberFormatException,
		 * which getView's catch turns into a null result.
		 */
		internal fun xmlParseGetView(xml: InputStream): IBookingGetViewResult {
			val list = ArrayList<IBooking>()
			var logged: Boolean = false
			lateinit var booking: IBooking

			val factory = XmlPullParserFactory.newInstance()
			val parser = factory.newPullParser()

			// With namespace processing off, names are matched as written. The service's elements
			// carry no prefix, so "ID" matches as is.
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
			// A null encoding lets the parser take it from the XML declaration or detect it.
			parser.setInput(xml, null)

			var eventType = parser.eventType

			while (eventType != XmlPullParser.END_DOCUMENT) {

				// Name is null for text and document events, which is why the start-tag branch
				// checks for null.
				val tag = parser.name

				when (eventType) {
					XmlPullParser.START_TAG ->
						if (tag != null) {
							// nextText consumes the element's text and stops on its end tag, which
							// the next() below then skips. So the END_TAG branch only ever sees
							// the end tags of elements not read this way, such as IBooking.
							when (tag) {
								"ID" -> booking.id = parser.nextText().toInt()
								"BookingNumber" -> booking.bookingNumber = parser.nextText()
								"Priority" -> booking.priority = parser.nextText()
								"Date" -> booking.date = parser.nextText()
								"ShortNotes" -> booking.shortNotes = parser.nextText()
								"NotesToEdit" -> booking.notesToEdit = parser.nextText()
								"Notes" -> booking.notes = parser.nextText()
								"ContainerNumber" -> booking.containerNumber = parser.nextText()
								"DriverName" -> booking.driverName = parser.nextText()
								"Chassis" -> booking.chassis = parser.nextText()
								"EquipmentSize" -> booking.equipmentSize = parser.nextText()
								"Status" -> booking.status = parser.nextText()
								"ImageExist" -> booking.imageExist = parser.nextText().toBoolean()
								"Editable" -> booking.editable = parser.nextText().toBoolean()
								"Location" -> booking.location = parser.nextText()
								"Logged" -> logged = parser.nextText().toBoolean()
								"IBooking" -> booking = IBooking()
							}
						}
					// A booking joins the list only when its closing tag is reached.
					XmlPullParser.END_TAG -> {
						when (tag) {
							"IBooking" -> list.add(booking)
						}
					}
				}

				eventType = parser.next()
			}

			// Logged stays false if the response has no Logged element.
			return IBookingGetViewResult(logged, list)
		}

		/**
		 * Each counter stays 0 when its element is absent. A non-numeric value throws, and
		 * getCounters then returns null.
		 */
		internal fun xmlParseGetCounters(xml: InputStream): IBookingGetCountersResult {
			var pickupCount: Int = 0
			var returnCount: Int = 0
			var completeCount: Int = 0
			var logged: Boolean = false

			val factory = XmlPullParserFactory.newInstance()
			val parser = factory.newPullParser()

			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
			parser.setInput(xml, null)

			var eventType = parser.eventType

			while (eventType != XmlPullParser.END_DOCUMENT) {

				val tag = parser.name

				when (eventType) {
					XmlPullParser.START_TAG ->
						if (tag != null) {
							when (tag) {
								"PickUpCount" -> pickupCount = parser.nextText().toInt()
								"ReturnCount" -> returnCount = parser.nextText().toInt()
								"CompleteCount" -> completeCount = parser.nextText().toInt()
								"Logged" -> logged = parser.nextText().toBoolean()
							}
						}
					// No end tag needs handling, because every value is taken at its start tag.
					XmlPullParser.END_TAG -> {
					}
				}

				eventType = parser.next()
			}

			return IBookingGetCountersResult(logged, pickupCount, returnCount, completeCount)
		}

		/**
		 * A single booking is created up front, so field elements anywhere in the response fill
		 * the same object. A response with no such elements returns a booking holding only
		 * defaults. message stays null without a Message element.
		 */
		internal fun xmlParseSave(xml: InputStream): IBookingSaveResult {
			var booking: IBooking = IBooking()
			var message: String? = null
			var logged: Boolean = false

			val factory = XmlPullParserFactory.newInstance()
			val parser = factory.newPullParser()

			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
			parser.setInput(xml, null)

			var eventType = parser.eventType

			while (eventType != XmlPullParser.END_DOCUMENT) {

				val tag = parser.name

				when (eventType) {
					XmlPullParser.START_TAG ->
						if (tag != null) {
							when (tag) {
								"ID" -> booking.id = parser.nextText().toInt()
								"BookingNumber" -> booking.bookingNumber = parser.nextText()
								"Priority" -> booking.priority = parser.nextText()
								"Date" -> booking.date = parser.nextText()
								"ShortNotes" -> booking.shortNotes = parser.nextText()
								"NotesToEdit" -> booking.notesToEdit = parser.nextText()
								"Notes" -> booking.notes = parser.nextText()
								"ContainerNumber" -> booking.containerNumber = parser.nextText()
								"DriverName" -> booking.driverName = parser.nextText()
								"Chassis" -> booking.chassis = parser.nextText()
								"EquipmentSize" -> booking.equipmentSize = parser.nextText()
								"Status" -> booking.status = parser.nextText()
								"ImageExist" -> booking.imageExist = parser.nextText().toBoolean()
								"Editable" -> booking.editable = parser.nextText().toBoolean()
								"Location" -> booking.location = parser.nextText()
								"Message" -> message = parser.nextText()
								"Logged" -> logged = parser.nextText().toBoolean()
							}
						}
					XmlPullParser.END_TAG -> {
					}
				}

				eventType = parser.next()
			}

			// The booking is returned even when empty, so callers must rely on logged and message
			// rather than a null check.
			return IBookingSaveResult(logged, message, booking)
		}
	}
}
