// Stand-in for the app's SOAP backend: /SHelpDesk.asmx (ITicketView, ITicketMessageView, ITicketImage and the help desk lists).
package backend;

class SHelpDesk {
    static void register(Backend b) {
    }
}
