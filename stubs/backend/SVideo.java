// Stand-in for the app's SOAP backend: /SVideo.asmx (IVideo.getList), the training videos of table "videos".
package backend;

import java.util.Map;

class SVideo {
    static void register(Backend b) {
        b.on("/SVideo.asmx", "GetList", r -> {
            StringBuilder sb = new StringBuilder("<GetListResponse><GetListResult>");
            for (Map<String, String> v : Backend.table("videos"))
                sb.append("<IVideo>").append(Backend.els(v, "Title", "Description", "ImageURL", "URL")).append("</IVideo>");
            return sb.append("</GetListResult></GetListResponse>").toString();
        });
    }
}
