/*
 * Talks to a SOAP image service for shipments. Each suspend call builds an envelope string and
 * posts it on the IO dispatcher, sending the cookie only when one is given. It then hands the
 * response stream to a pull parser that picks out a few tags. upload sends base64 file content and
 * reads Logged, ID and ThumbnailURL. The two delete overloads reuse IUser.xmlParseLogged, and
 * getGeneralThumbnailURL reads one URL. When writing, reading or parsing throws an Exception
 * inside the try block, each call returns null.
 */
package classlib

import android.content.Context
import android.text.TextUtils
import android.util.Base64
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

class IShipmentImage
{

    companion object
    {
        //public functions
        suspend fun upload (containerID:Int,filename:String,content:ByteArray,cookie:String?,context: Context):IImageUploadResult?
        = withContext( Dispatchers.IO )
        {
            // DEFAULT inserts line breaks into the output, and every 3 input bytes become 4
            // characters, so a 300000-byte image yields 400000 characters plus newlines.
            val base64 : String = Base64.encodeToString( content , android.util.Base64.DEFAULT )
            // The filename is HTML-encoded so characters such as & or < cannot break the envelope.
            // The Int and the base64 alphabet need no escaping.
            val xml : String = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><Upload xmlns=\"http://www.freight-portal.example/\"><ContainerID>$containerID</ContainerID><Name>${TextUtils.htmlEncode( filename )}</Name><Content>$base64</Content></Upload></soap:Body></soap:Envelope>"
            var result : IImageUploadResult? = null
            // Kotlin encodes as UTF-8, matching the declared charset. Content-Length must be this
            // byte count, not the character count: a filename containing é adds two bytes for it.
            val buffer : ByteArray = xml.toByteArray()
            var connection = URL( "https://www.freight-portal.example:44381/SShipmentImage.asmx" ).openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.setRequestProperty( "Content-Type" , "text/xml; charset=utf-8" )
            connection.setRequestProperty( "Content-Length" , buffer.size.toString() )
            if ( cookie != null ) connection.setRequestProperty( "Cookie" , cookie )
            try
            {
                connection.outputStream.write( buffer )
                connection.connect()
                // Reading the response of an HTTP error status throws an IOException, which lands
                // in the catch and leaves result null.
                val xmlStream : InputStream = connection.inputStream
                result = xmlParseUpload( xmlStream )
                xmlStream.close()
            }
            catch ( e:Exception )
            {
                // On any failure the whole envelope, including the base64 content, is passed to
                // IVehicleImage.saveToDisk, and null is still returned.
                IVehicleImage.saveToDisk( context , xml )
            }
            finally { connection.disconnect() }
            // Returns the parsed result, or null if anything in the try block threw.
            return@withContext result
        }

        //internal functions
        internal fun xmlParseUpload (xml:InputStream):IImageUploadResult
        {
            // These start as null, so a tag absent from the response yields null in the result
            // rather than a default.
            var logged : Boolean? = null
            var id : Int? = null
            var url : String? = null
            val xpp : XmlPullParser = XmlPullParserFactory.newInstance().newPullParser()
            // With namespaces off, getName returns raw qualified names such as soap:Body, while
            // unprefixed tags like ID match the literals below directly.
            xpp.setFeature( XmlPullParser.FEATURE_PROCESS_NAMESPACES , false )
            // A null encoding lets the parser take the charset from the XML declaration.
            xpp.setInput( xml , null )
            var event : Int = xpp.eventType
            var name : String?
            var value : String
            while ( event != XmlPullParser.END_DOCUMENT )
            {
                // name is null for text and document events, hence the null check below.
                name = xpp.name
                if ( event == XmlPullParser.START_TAG && name != null )
                {
                    when ( name )
                    {
                        "Logged" -> logged = xpp.nextText().toBoolean()
                        "ID" ->
                        {
                            value = xpp.nextText()
                            // An empty ID leaves id null. Non-numeric text throws
                            // NumberFormatException, which reaches upload's catch.
                            if ( value.isNotEmpty() ) id = Integer.parseInt( value )
                        }
                        "ThumbnailURL" ->
                        {
                            value = xpp.nextText()
                            if ( value.isNotEmpty() ) url = value
                        }
                    }
                }
                // nextText leaves the parser on the END_TAG, so next() moves on to the following
                // sibling without skipping a tag.
                event = xpp.next()
            }
            return IImageUploadResult( logged , id , url )
        }

        //general calls
        suspend fun delete (id:Int,cookie:String?):ILoggedResult?
        = withContext( Dispatchers.IO )
        {
            // Failures in this call are swallowed without saving anything, unlike upload.
            val xml : String = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><Delete xmlns=\"http://www.freight-portal.example/\"><ID>$id</ID></Delete></soap:Body></soap:Envelope>"
            var result : ILoggedResult? = null
            val buffer : ByteArray = xml.toByteArray()
            var connection : HttpURLConnection = URL( "https://www.freight-portal.example:44381/SShipmentImage.asmx" ).openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.setRequestProperty( "Content-Type" , "text/xml; charset=utf-8" )
            connection.setRequestProperty( "Content-Length" , buffer.size.toString() )
            if ( cookie != null ) connection.setRequestProperty( "Cookie" , cookie )
            try
            {
                connection.outputStream.write( buffer )
                connection.connect()
                val xmlStream : InputStream = connection.inputStream
                // The response is read by the shared Logged parser in IUser.
                result = IUser.xmlParseLogged( xmlStream )
                xmlStream.close()
            }
            catch ( e:Exception ) {}
            finally { connection.disconnect() }
            return@withContext result
        }
        suspend fun delete (ids:String,cookie:String?):ILoggedResult?
        = withContext( Dispatchers.IO )
        {
            // The IDs string is sent HTML-encoded but otherwise as given; no format is checked
            // here.
            val xml : String = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><DeleteByIDs xmlns=\"http://www.freight-portal.example/\"><IDs>${TextUtils.htmlEncode( ids )}</IDs></DeleteByIDs></soap:Body></soap:Envelope>"
            var result : ILoggedResult? = null
            val buffer : ByteArray = xml.toByteArray()
            var connection : HttpURLConnection = URL( "https://www.freight-portal.example:44381/SShipmentImage.asmx" ).openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.setRequestProperty( "Content-Type" , "text/xml; charset=utf-8" )
            connection.setRequestProperty( "Content-Length" , buffer.size.toString() )
            if ( cookie != null ) connection.setRequestProperty( "Cookie" , cookie )
            try
            {
                connection.outputStream.write( buffer )
                connection.connect()
                val xmlStream : InputStream = connection.inputStream
                result = IUser.xmlParseLogged( xmlStream )
                xmlStream.close()
            }
            catch ( e:Exception ) {}
            finally { connection.disconnect() }
            return@withContext result
        }
        suspend fun getGeneralThumbnailURL (shipmentID:Int,cookie:String?):IImageUploadResult?
        = withContext( Dispatchers.IO )
        {
            val xml : String = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><GetGeneralThumbnailURL xmlns=\"http://www.freight-portal.example/\"><ShipmentID>$shipmentID</ShipmentID></GetGeneralThumbnailURL></soap:Body></soap:Envelope>"
            var connection : HttpURLConnection
            var xmlStream : InputStream
            var result : IImageUploadResult? = null
            val buffer : ByteArray = xml.toByteArray()
            connection = URL( "https://www.freight-portal.example:44381/SShipmentImage.asmx" ).openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.setRequestProperty( "Content-Type" , "text/xml; charset=utf-8" )
            connection.setRequestProperty( "Content-Length" , buffer.size.toString() )
            if ( cookie != null ) connection.setRequestProperty( "Cookie" , cookie )
            try
            {
                connection.outputStream.write( buffer )
                connection.connect()
                xmlStream = connection.inputStream
                // Thumbnail lookup reuses IImageUploadResult, with only logged and url filled.
                result = xmlParseGetGeneralThumbnailURL( xmlStream )
                xmlStream.close()
            }
            catch ( e:Exception ) {}
            finally { connection.disconnect() }
            return@withContext result
        }

        //internal functions
        internal fun xmlParseGetGeneralThumbnailURL (xml:InputStream):IImageUploadResult
        {
            // Like the upload parser, missing tags stay null; toBoolean gives true only for "true"
            // in any letter case.
            var logged : Boolean? = null
            var url : String? = null
            val xpp : XmlPullParser = XmlPullParserFactory.newInstance().newPullParser()
            xpp.setFeature( XmlPullParser.FEATURE_PROCESS_NAMESPACES , false )
            xpp.setInput( xml , null )
            var event : Int = xpp.eventType
            var name : String?
            var value : String
            while ( event != XmlPullParser.END_DOCUMENT )
            {
                name = xpp.name
                // There is no null check on name here, but a null name matches no branch of the
                // when, so non-tag events are skipped the same way.
                if ( event == XmlPullParser.START_TAG )
                {
                    when ( name )
                    {
                        "Logged" -> logged = xpp.nextText().toBoolean()
                        "GetGeneralThumbnailURLResult" ->
                        {
                            value = xpp.nextText()
                            // An empty result element leaves url null instead of an empty string.
                            if ( value.isNotEmpty() ) url = value
                        }

                    }
                }
                event = xpp.next()
            }
            // The id is always null because this response carries no ID.
            return IImageUploadResult( logged , null , url )
        }
    }
}
