// Stand-in for the app's SOAP backend: the transporter operations of /SVehicle.asmx (IVehicle, IVehicleView).
package backend;

class SVehicleTransporter {
    static void register(Backend b) {
    }
}
