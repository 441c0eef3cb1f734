// Stand-in for the app's SOAP backend: /SAppointment.asmx (IAppointment, IAppointmentView).
package backend;

class SAppointment {
    static void register(Backend b) {
    }
}
