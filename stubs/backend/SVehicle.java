// Stand-in for the app's SOAP backend: /SVehicle.asmx (IVehicle, IVehicleView, IVehicleDocument, IVehicleEmail).
package backend;

class SVehicle {
    static void register(Backend b) {
    }
}
