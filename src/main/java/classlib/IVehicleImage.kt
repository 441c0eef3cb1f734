/*
 * Sends vehicle image requests to a SOAP web service as HTTPS POSTs and turns the XML replies into
 * result objects. Each suspend method builds its envelope by string templating and runs on the IO
 * dispatcher. It posts the body and hands the reply stream to a pull-parser helper, or to
 * IUser.xmlParseLogged for deletes. When upload or change throws, the body is written as a .img
 * file in the app's files directory, and uploadFromDisk later posts those files again. Those files
 * are the only state shared between calls.
 */
package classlib

import android.content.Context
import android.text.TextUtils
import android.util.Base64

import java.io.File
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

/**
 * Has no instance state, so all calls go through the companion object.
 */
class IVehicleImage {

    companion object {

        /**
         * Returns the parsed reply, or null if any step throws; in that case the full request body
         * is saved to disk for uploadFromDisk.
         */
        suspend fun upload(unitID: Int, filename: String, content: ByteArray, userRole: String,
                           cookie: String?, context: Context,
                           imageType2: String = "", imageType3: String = "" ): IImageUploadResult? =
                withContext(Dispatchers.IO) {
            // Only the exact string "Transporter" selects the transporter operation; any other
            // role, including an empty one, uses Upload.
            val method = if (userRole == "Transporter") "UploadByTransporter" else "Upload"
            val contentString = Base64.encodeToString(content, Base64.DEFAULT)

            // The filename is HTML-encoded so characters like < or & can't break the XML, while
            // the numeric ID and Base64 text go in unescaped; the element opened here is closed
            // under the same $method name further down.
            var requestData = """<?xml version="1.0" encoding="utf-8"?><soap:Envelope xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance" xmlns:xsd="http://www.w3.org/2001/XMLSchema" xmlns:soap="http://schemas.xmlsoap.org/soap/envelope/"><soap:Body><$method xmlns="http://www.freight-service.example/"><VehicleID>$unitID</VehicleID><Name>${TextUtils.htmlEncode(filename)}</Name><Content>$contentString</Content>"""
            // An empty imageType2, the default, leaves the element out for both roles.
            if (imageType2 != "")      requestData +=
                    "<ImageType2>${TextUtils.htmlEncode(imageType2)}</ImageType2>"
            // For the plain Upload operation imageType3 is dropped even when it is given.
            if (method == "UploadByTransporter" && imageType3 != "")
                requestData += "<ImageType3>${TextUtils.htmlEncode(imageType3)}</ImageType3>"
            requestData += "</$method></soap:Body></soap:Envelope>"

            // Kotlin encodes as UTF-8 by default, and the Content-Length header below uses this
            // byte count rather than the character count; for example, a filename "é" is 1
            // character but 2 bytes.
            val postData = requestData.toByteArray()
            val client = URL("https://www.freight-service.example:44381/SVehicleImage.asmx").openConnection() as HttpURLConnection

            // Stays null unless the reply is read and parsed without an exception.
            var result: IImageUploadResult? = null
            client.run {
                requestMethod = "POST"
                setRequestProperty("Content-Type", "text/xml; charset=utf-8")
                setRequestProperty("Content-Length", postData.size.toString())
                // With a null cookie no Cookie header is sent.
                if (cookie != null) setRequestProperty("Cookie", cookie)
                try {
                    outputStream.write(postData)
                    connect()
                    // HttpURLConnection's inputStream throws for HTTP error statuses, so a
                    // rejected request also ends in the catch and is saved to disk.
                    inputStream.let {
                        result = xmlParseUpload(it)
                        it.close()
                    }
                } catch (e: Exception) { saveToDisk(context, requestData) }
                finally { disconnect() }
            }
            result
        }

        /**
         * Scans every start tag in the reply regardless of nesting, so the last Logged, ID or
         * ThumbnailURL element seen wins. A field stays null when its element is absent or, for ID
         * and ThumbnailURL, empty. Logged becomes true only for "true" in any letter case. A
         * non-numeric ID throws NumberFormatException, which the calling method's catch handles.
         */
        private fun xmlParseUpload(xml: InputStream): IImageUploadResult {
            var logged: Boolean? = null
            var id: Int? = null
            var thumbnailUrl: String? = null
            XmlPullParserFactory.newInstance().newPullParser().run {
                // With namespace processing off, tag names keep any prefix, so only unprefixed
                // elements match the names below.
                setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
                setInput(xml, null)
                // The local variable takes over from the parser property here, starting at
                // START_DOCUMENT.
                var eventType = eventType
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    // name is null for text and end-of-document events, which the when ignores.
                    val name: String? = name
                    when (eventType) {
                        XmlPullParser.START_TAG -> when (name) {
                            "Logged" -> logged = nextText().toBoolean()
                            "ID" -> { val idText = nextText(); if (idText.isNotEmpty()) id = idText.toInt() }
                            "ThumbnailURL" -> { val url = nextText(); if (url.isNotEmpty()) thumbnailUrl = url }
                        }
                    }
                    // After nextText the parser sits on the matching END_TAG, so next() moves past
                    // the element just read.
                    eventType = next()
                }
            }
            return IImageUploadResult(logged, id, thumbnailUrl)
        }


        /**
         * Follows upload's request flow, with OldImageID added and no image-type elements; the
         * reply is read by xmlParseUpload, and a failed attempt is saved to disk the same way.
         */
        suspend fun change(unitID: Int, filename: String, content: ByteArray, oldImageID: Int,
                           userRole: String, cookie: String?, context: Context): IImageUploadResult? =
                withContext(Dispatchers.IO) {
                    // The role check matches upload's: only "Transporter" picks
                    // ChangeByTransporter.
                    val method = if (userRole == "Transporter") "ChangeByTransporter" else "Change"
                    val contentString = Base64.encodeToString(content, Base64.DEFAULT)
                    val requestData = """<?xml version="1.0" encoding="utf-8"?><soap:Envelope xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance" xmlns:xsd="http://www.w3.org/2001/XMLSchema" xmlns:soap="http://schemas.xmlsoap.org/soap/envelope/"><soap:Body><$method xmlns="http://www.freight-service.example/"><VehicleID>$unitID</VehicleID><Name>${TextUtils.htmlEncode(filename)}</Name><Content>$contentString</Content><OldImageID>$oldImageID</OldImageID></$method></soap:Body></soap:Envelope>"""
                    val postData = requestData.toByteArray()
                    val client = URL("https://www.freight-service.example:44381/SVehicleImage.asmx").openConnection() as HttpURLConnection

                    var result: IImageUploadResult? = null
                    client.run {
                        requestMethod = "POST"
                        setRequestProperty("Content-Type", "text/xml; charset=utf-8")
                        setRequestProperty("Content-Length", postData.size.toString())
                        if (cookie != null) setRequestProperty("Cookie", cookie)
                        try {
                            outputStream.write(postData)
                            connect()
                            inputStream.let {
                                result = xmlParseUpload(it)
                                it.close()
                            }
                        } catch (e: Exception) { saveToDisk(context, requestData) }
                        finally { disconnect() }
                    }
                    result
                }


        /**
         * Unlike upload and change, failures here are not saved to disk; any exception just leaves
         * the result null.
         */
        suspend fun delete(id: Int, cookie: String?): ILoggedResult? =
                withContext(Dispatchers.IO) {
                    val requestData = """<?xml version="1.0" encoding="utf-8"?><soap:Envelope xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance" xmlns:xsd="http://www.w3.org/2001/XMLSchema" xmlns:soap="http://schemas.xmlsoap.org/soap/envelope/"><soap:Body><Delete xmlns="http://www.freight-service.example/"><ID>$id</ID></Delete></soap:Body></soap:Envelope>"""
                    val postData = requestData.toByteArray()
                    val client = URL("https://www.freight-service.example:44381/SVehicleImage.asmx").openConnection() as HttpURLConnection

                    var result: ILoggedResult? = null
                    client.run {
                        requestMethod = "POST"
                        setRequestProperty("Content-Type", "text/xml; charset=utf-8")
                        setRequestProperty("Content-Length", postData.size.toString())
                        if (cookie != null) setRequestProperty("Cookie", cookie)
                        try {
                            outputStream.write(postData)
                            connect()
                            inputStream.let {
                                // The reply is parsed by IUser.xmlParseLogged.
                                result = IUser.xmlParseLogged(it)
                                it.close()
                            }
                        } catch (e: Exception) {}
                        finally { disconnect() }
                    }
                    result
                }


        /**
         * The ids string is sent as a single HTML-encoded IDs element, so its list format is
         * whatever the caller passes.
         */
        suspend fun delete(ids: String, cookie: String?): ILoggedResult? =
                withContext(Dispatchers.IO) {
                    val requestData = """<?xml version="1.0" encoding="utf-8"?><soap:Envelope xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance" xmlns:xsd="http://www.w3.org/2001/XMLSchema" xmlns:soap="http://schemas.xmlsoap.org/soap/envelope/"><soap:Body><DeleteByIDs xmlns="http://www.freight-service.example/"><IDs>${TextUtils.htmlEncode(ids)}</IDs></DeleteByIDs></soap:Body></soap:Envelope>"""
                    val postData = requestData.toByteArray()
                    val client = URL("https://www.freight-service.example:44381/SVehicleImage.asmx").openConnection() as HttpURLConnection

                    var result: ILoggedResult? = null
                    client.run {
                        requestMethod = "POST"
                        setRequestProperty("Content-Type", "text/xml; charset=utf-8")
                        setRequestProperty("Content-Length", postData.size.toString())
                        if (cookie != null) setRequestProperty("Cookie", cookie)
                        try {
                            outputStream.write(postData)
                            connect()
                            inputStream.let {
                                result = IUser.xmlParseLogged(it)
                                it.close()
                            }
                        } catch (e: Exception) {}
                        finally { disconnect() }
                    }
                    result
                }


        /**
         * Asks for a vehicle's thumbnail URL; like delete, a failure returns null and nothing is
         * saved for retry.
         */
        suspend fun getGeneralThumbnailURL(unitID: Int, cookie: String?): IImageUploadResult? =
                withContext(Dispatchers.IO) {
                    val requestData = """<?xml version="1.0" encoding="utf-8"?><soap:Envelope xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance" xmlns:xsd="http://www.w3.org/2001/XMLSchema" xmlns:soap="http://schemas.xmlsoap.org/soap/envelope/"><soap:Body><GetGeneralThumbnailURL xmlns="http://www.freight-service.example/"><VehicleID>$unitID</VehicleID></GetGeneralThumbnailURL></soap:Body></soap:Envelope>"""
                    val postData = requestData.toByteArray()
                    val client = URL("https://www.freight-service.example:44381/SVehicleImage.asmx").openConnection() as HttpURLConnection

                    var result: IImageUploadResult? = null
                    client.run {
                        requestMethod = "POST"
                        setRequestProperty("Content-Type", "text/xml; charset=utf-8")
                        setRequestProperty("Content-Length", postData.size.toString())
                        if (cookie != null) setRequestProperty("Cookie", cookie)
                        try {
                            outputStream.write(postData)
                            connect()
                            inputStream.let {
                                result = xmlParseGetGeneralThumbnailURL(it)
                                it.close()
                            }
                        } catch (e: Exception) {}
                        finally { disconnect() }
                    }
                    result
                }

        /**
         * Takes the URL from the GetGeneralThumbnailURLResult element instead of ThumbnailURL, and
         * always leaves the ID null.
         */
        private fun xmlParseGetGeneralThumbnailURL(xml: InputStream): IImageUploadResult {
            var logged: Boolean? = null
            var thumbnailUrl: String? = null
            XmlPullParserFactory.newInstance().newPullParser().run {
                setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
                setInput(xml, null)
                var eventType = eventType
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    val name: String? = name
                    when (eventType) {
                        XmlPullParser.START_TAG -> when (name) {
                            "Logged" -> logged = nextText().toBoolean()
                            "GetGeneralThumbnailURLResult" -> { val url = nextText(); if (url.isNotEmpty()) thumbnailUrl = url }
                        }
                    }
                    eventType = next()
                }
            }
            return IImageUploadResult(logged, null, thumbnailUrl)
        }


        // Keeps a failed request as a .img file so uploadFromDisk can send it again later
        fun saveToDisk(context: Context, requestData: String) {
            // Four S letters pad the milliseconds to four digits, so 45 ms prints as "0045". Two
            // saves in the same millisecond get the same name, and the later write replaces the
            // earlier one.
            val timeStamp: String = SimpleDateFormat("yyyyMMddHHmmssSSSS", Locale.US).format(Date())
            val filename = "$timeStamp.img"
            try {
                val directory = context.filesDir
                directory.mkdirs()
                // Write errors are swallowed, so the caller is not told when a body could not be
                // kept.
                File(directory, filename).writeText(requestData)
            } catch (e: Exception) {}
        }

        /**
         * Sends each saved .img body again with the given cookie and only checks that the reply
         * can be opened, without parsing it. An exception outside the inner request, for example
         * while reading a file, ends the whole pass through the outer catch.
         */
        suspend fun uploadFromDisk(context: Context, cookie: String?) {
            withContext(Dispatchers.IO) {
                try {
                    val directory = context.filesDir
                    // The extension check is case-sensitive, so a file ending in .IMG is not
                    // picked up.
                    val files = directory.listFiles { file -> file.extension == "img" }
                    // The file list is taken once, up front, so a body saved again during this
                    // pass is only retried on the next call.
                    files?.forEach { file ->
                        val fileContent = file.readText()
                        // Deleting before sending avoids duplicates; a failed send writes the body
                        // again under a new timestamp name. A body that matches neither service
                        // below is deleted and not kept.
                        file.delete()
                        // The saved request body tells which service it belongs to
                        val path = when {
                            // VehicleID is tested first, so a body containing both markers goes to
                            // the vehicle service.
                            fileContent.contains("VehicleID") -> "/SVehicleImage.asmx"
                            fileContent.contains("ContainerID") -> "/SShipmentImage.asmx"
                            else -> null
                        }
                        if (path != null) {
                            val postData = fileContent.toByteArray()
                            // The chosen path is added after the host and port to form the URL.
                            val client = URL("https://www.freight-service.example:44381$path").openConnection() as HttpURLConnection

                            client.run {
                                requestMethod = "POST"
                                setRequestProperty("Content-Type", "text/xml; charset=utf-8")
                                setRequestProperty("Content-Length", postData.size.toString())
                                if (cookie != null) setRequestProperty("Cookie", cookie)
                                try {
                                    outputStream.write(postData)
                                    connect()
                                    // Reaching the reply stream without an exception counts as
                                    // success; the reply itself is closed unread.
                                    inputStream.close()
                                } catch (e: Exception) { saveToDisk(context, fileContent) }
                                finally { disconnect() }
                            }
                        }
                    }
                } catch (e: Exception) {}
            }

        }
    }
}
