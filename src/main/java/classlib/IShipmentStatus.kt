/*
 * Pairs a short shipment status code with its display name and offers the fixed set of four known
 * statuses.
 */
package classlib

class IShipmentStatus (code:String, name:String)
{
    val code : String
    val name : String

    init
    {
        this.code = code
        this.name = name
    }

    companion object
    {
        // Builds a fresh list on each read, so callers may change it freely; the order is BKD,
        // LDD, SHP, DLV.
        val list : ArrayList<IShipmentStatus>
            get ()
            {
                val list = ArrayList<IShipmentStatus>()
                list.add( IShipmentStatus( "BKD" , "Booked" ) )
                list.add( IShipmentStatus( "LDD" , "Loaded" ) )
                list.add( IShipmentStatus( "SHP" , "Shipped" ) )
                list.add( IShipmentStatus( "DLV" , "Delivered" ) )
                return list
            }
    }
}
