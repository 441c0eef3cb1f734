// Stand-in for the app's SOAP backend: /SShipment.asmx (IShipment, IShipmentView, IShipmentDocument, IShipmentEmail).
package backend;

class SShipment {
    static void register(Backend b) {
    }
}
