// Stand-in for the app's SOAP backend: /SVideo.asmx (IVideo).
package backend;

class SVideo {
    static void register(Backend b) {
    }
}
