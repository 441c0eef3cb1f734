// Stand-in for the app's SOAP backend: /SBooking.asmx (IBooking, IBookingImage).
package backend;

class SBooking {
    static void register(Backend b) {
    }
}
