// Stand-in for the app's SOAP backend: the transporter operations of /SVehicle.asmx (IVehicle, IVehicleView):
// GetListByTransporter, GetByTransporter, SaveDispatcherNotes, SaveKeysByTransporter, SaveTitleByTransporter, over the
// rows of table "vehicles" whose TransporterID is the logged-in user's ID (reading "terminals" and "images"). The
// transporter sees a vehicle still Dispatched as "Dispatched" and one in any later status as "Delivered".
package backend;

import java.util.*;

class SVehicleTransporter {
    static final String S = "/SVehicle.asmx";

    static void register(Backend b) {
        // Status DSP or DLV (ALL or anything else: any); Keyword over lot and VIN; paging as backend-protocol.md §15.2.
        b.on(S, "GetListByTransporter", r -> {
            if (r.user() == null) return "<GetListByTransporterResponse>" + r.logged() + "</GetListByTransporterResponse>";
            String status = Map.of("DSP", "Dispatched", "DLV", "Delivered").get(r.text("Status")), k = r.text("Keyword");
            String key = k == null || k.equals("null") ? "" : k.trim().toLowerCase(Locale.US);
            List<Map<String, String>> rows = new ArrayList<>();
            for (Map<String, String> v : Backend.table("vehicles"))
                if (mine(r, v) && (status == null || status.equals(status(v)))
                        && (v.get("LotNumber") + "\n" + v.get("VIN")).toLowerCase(Locale.US).contains(key)) rows.add(v);
            int from = r.integer("FromIndex"), to = r.integer("ToIndex"), offset = from <= 1 ? 0 : from;
            StringBuilder sb = new StringBuilder("<GetListByTransporterResponse><GetListByTransporterResult>");
            for (Map<String, String> v : rows.subList(Math.min(offset, rows.size()), Math.min(offset + to - from + 1, rows.size()))) {
                Map<String, String> t = Backend.row("terminals", "ID", v.get("TerminalID"));
                String thumbnail = images(v).stream().filter(i -> Objects.toString(i.get("ImageType3"), "").isEmpty()).map(i -> i.get("ThumbnailURL")).findFirst().orElse(null);
                sb.append("<IVehicleView>").append(Backend.els(v, "ID", "LotNumber", "Description")).append(Backend.el("Status", status(v)))
                        .append(Backend.el("StatusDate", v.get("StatusDate"))).append(Backend.el("Terminal", t == null ? null : t.get("Name")))
                        .append(Backend.el("ThumbnailURL", thumbnail)).append(Backend.els(v, "ClientNotes", "Hazardous", "Hybrid", "HybridHydrogen"))
                        .append("</IVehicleView>");
            }
            return sb + "</GetListByTransporterResult>" + Backend.el("TotalRows", rows.size()) + r.logged() + "</GetListByTransporterResponse>";
        });
        // Another transporter's vehicle comes back without an ID (the app shows it as not accessible).
        b.on(S, "GetByTransporter", r -> {
            Map<String, String> v = vehicle(r);
            if (v == null) return "<GetByTransporterResponse>" + r.logged() + "</GetByTransporterResponse>";
            StringBuilder urls = new StringBuilder(), ids = new StringBuilder(), types = new StringBuilder();
            for (Map<String, String> i : images(v)) {
                urls.append(Backend.el("string", i.get("URL")));
                ids.append(Backend.el("int", i.get("ID")));
                types.append("<string>").append(Backend.esc(i.get("ImageType3"))).append("</string>");
            }
            return "<GetByTransporterResponse><GetByTransporterResult>" + Backend.els(v, "ID", "LotNumber", "Description", "VIN", "Auction",
                    "AuctionLocation", "Buyer", "PurchaseDate", "DispatcherNotes", "DispatcherNotesNew", "DispatchedDate", "DeliveryDate",
                    "TitleByTransporter", "KeysByTransporter", "Hazardous", "Hybrid", "HybridHydrogen") + Backend.el("Status", status(v))
                    + "<Images>" + urls + "</Images><ImagesIDs>" + ids + "</ImagesIDs><ImagesImageTypes3>" + types + "</ImagesImageTypes3>"
                    + Backend.el("TitlePhotosByTransporter", types.indexOf(">T<") >= 0) + Backend.el("KeysPhotoByTransporter", types.indexOf(">K<") >= 0)
                    + "</GetByTransporterResult>" + r.logged() + "</GetByTransporterResponse>";
        });
        save(b, "SaveDispatcherNotes", "DispatcherNotesNew", "DispatcherNotesNew");
        save(b, "SaveKeysByTransporter", "Keys", "KeysByTransporter");
        save(b, "SaveTitleByTransporter", "Title", "TitleByTransporter");
    }

    /** Stores element into column of the transporter's vehicle ID; another's vehicle answers no Logged (not accessible). */
    static void save(Backend b, String op, String element, String column) {
        b.on(S, op, r -> {
            Map<String, String> v = vehicle(r);
            if (v != null) v.put(column, r.text(element).trim());
            return "<" + op + "Response>" + (r.user() != null && v == null ? "" : r.logged()) + "</" + op + "Response>";
        });
    }

    static boolean mine(Backend.Request r, Map<String, String> v) { return r.user().get("ID").equals(v.get("TransporterID")); }

    /** The request's vehicle ID when it is the logged-in transporter's, else null. */
    static Map<String, String> vehicle(Backend.Request r) {
        Map<String, String> v = r.user() == null ? null : Backend.row("vehicles", "ID", r.integer("ID"));
        return v != null && mine(r, v) ? v : null;
    }

    static String status(Map<String, String> v) { return "Dispatched".equals(v.get("Status")) ? "Dispatched" : "Delivered"; }

    static List<Map<String, String>> images(Map<String, String> v) {
        List<Map<String, String>> out = new ArrayList<>();
        for (Map<String, String> i : Backend.table("images")) if (v.get("ID").equals(i.get("UnitID"))) out.add(i);
        return out;
    }
}
