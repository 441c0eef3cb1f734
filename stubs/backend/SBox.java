// Stand-in for the app's SOAP backend: /SBox.asmx (IBox, IBoxView).
package backend;

class SBox {
    static void register(Backend b) {
    }
}
