// Stand-in for the app's SOAP backend: /SShipmentImage.asmx (IShipmentImage).
package backend;

class SShipmentImage {
    static void register(Backend b) {
    }
}
