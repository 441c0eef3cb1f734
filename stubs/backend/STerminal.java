// Stand-in for the app's SOAP backend: /STerminal.asmx (ITerminal.getList), answering the "terminals" table.
package backend;

import java.util.Map;

class STerminal {
    static void register(Backend b) {
        b.on("/STerminal.asmx", "GetList", r -> {
            StringBuilder sb = new StringBuilder("<GetListResponse><GetListResult>");
            for (Map<String, String> t : Backend.table("terminals")) sb.append("<Terminal>").append(Backend.els(t, "ID", "Name", "ShortName")).append("</Terminal>");
            return sb + "</GetListResult></GetListResponse>";
        });
    }
}
