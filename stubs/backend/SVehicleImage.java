// Stand-in for the app's SOAP backend: /SVehicleImage.asmx (IVehicleImage: vehicle and box photos).
package backend;

class SVehicleImage {
    static void register(Backend b) {
    }
}
