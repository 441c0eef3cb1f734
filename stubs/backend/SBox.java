// Stand-in for the app's SOAP backend: /SBox.asmx (IBox, IBoxView): the box list (GetList2), one box (Get) and
// new TBD boxes (SaveTBD2), over the "boxes" table. Box photos live in the "images" table (unit id = box id).
package backend;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class SBox {
    /** The table keeps status codes (the filter values); the app shows the names. */
    static final Map<String, String> STATUS = Map.of("PND", "Pending", "NEW", "New", "DSP", "Dispatched",
            "TRM", "At Terminal", "BKD", "Booked", "LDD", "Loaded", "DLV", "Delivered");

    static void register(Backend b) {
        // Rows matching Status (a code; ALL or empty = any), TerminalID (missing = any) and Keyword (part of the
        // tracking #), newest first; FromIndex/ToIndex as in backend-protocol.md §15.2.
        b.on("/SBox.asmx", "GetList2", r -> {
            if (r.user() == null) return "<GetList2Response>" + r.logged() + "</GetList2Response>";
            String status = r.text("Status"), keyword = r.text("Keyword");
            Integer terminal = r.integer("TerminalID"), from = r.integer("FromIndex"), to = r.integer("ToIndex");
            List<Map<String, String>> rows = new ArrayList<>();
            for (Map<String, String> box : Backend.table("boxes"))
                if ((status == null || status.isEmpty() || status.equals("ALL") || status.equals("null") || status.equals(box.get("Status")))
                        && (terminal == null || terminal.toString().equals(box.get("TerminalID")))
                        && (keyword == null || keyword.equals("null") || box.get("TrackingNumber").toLowerCase().contains(keyword.trim().toLowerCase())))
                    rows.add(0, box);
            int offset = from == null || from <= 1 ? 0 : from, end = Math.min(rows.size(), offset + (to == null || from == null ? 200 : to - from + 1));
            StringBuilder sb = new StringBuilder("<GetList2Response><GetList2Result>");
            for (Map<String, String> box : rows.subList(Math.min(offset, end), end)) {
                Map<String, String> t = Backend.row("terminals", "ID", box.get("TerminalID")), image = Backend.row("images", "UnitID", box.get("ID"));
                sb.append("<IBoxView>").append(Backend.els(box, "ID", "TrackingNumber", "Description"))
                        .append(Backend.el("Status", STATUS.get(box.get("Status")))).append(Backend.els(box, "StatusDate"))
                        .append(Backend.el("Terminal", t == null ? null : t.get("Name")))
                        .append(Backend.el("ThumbnailURL", image == null ? null : image.get("ThumbnailURL")))
                        .append(Backend.els(box, "ClientNotes")).append("</IBoxView>");
            }
            return sb + "</GetList2Result>" + Backend.el("TotalRows", rows.size()) + r.logged() + "</GetList2Response>";
        });
        // An unknown ID answers without a box (the app then reports "not accessible").
        b.on("/SBox.asmx", "Get", r -> {
            Map<String, String> box = Backend.row("boxes", "ID", r.integer("ID"));
            if (r.user() == null || box == null) return "<GetResponse>" + r.logged() + "</GetResponse>";
            StringBuilder urls = new StringBuilder(), ids = new StringBuilder();
            for (Map<String, String> image : Backend.table("images"))
                if (box.get("ID").equals(image.get("UnitID"))) {
                    urls.append(Backend.el("string", image.get("URL")));
                    ids.append(Backend.el("int", image.get("ID")));
                }
            return "<GetResponse><GetResult>" + Backend.els(box, "ID", "TrackingNumber", "Description", "Buyer", "PurchaseDate",
                    "PurchasePrice") + Backend.el("Status", STATUS.get(box.get("Status"))) + Backend.els(box, "EnteredDate", "EnteredBy",
                    "BookingNumber", "ShippingService", "ContainerNumber", "Line", "ETADate", "ETSDate", "AccountManager",
                    "DeliveryDate", "ClientEmail", "ClientNotes", "DestinationPort")
                    + "<Images>" + urls + "</Images><ImagesIDs>" + ids + "</ImagesIDs></GetResult>" + r.logged() + "</GetResponse>";
        });
        // A new box is Pending, with "TBD" as the client email; a tracking # already used answers AlreadyExists.
        b.on("/SBox.asmx", "SaveTBD2", r -> {
            Map<String, String> user = r.user();
            if (user == null) return "<SaveTBD2Response>" + r.logged() + "</SaveTBD2Response>";
            String tracking = r.text("TrackingNumber").trim();
            for (Map<String, String> box : Backend.table("boxes"))
                if (box.get("TrackingNumber").equalsIgnoreCase(tracking))
                    return "<SaveTBD2Response><AlreadyExists>true</AlreadyExists>" + r.logged() + "</SaveTBD2Response>";
            String id = String.valueOf(Backend.nextId("boxes")), today = LocalDate.now().format(DateTimeFormatter.ofPattern("MM/dd/yyyy"));
            Map<String, String> box = new java.util.LinkedHashMap<>();
            for (String column : Backend.table("boxes").get(0).keySet()) box.put(column, "");
            box.putAll(Map.of("ID", id, "TrackingNumber", tracking, "Status", "PND", "StatusDate", today, "TerminalID",
                    String.valueOf(r.integer("TerminalID")), "EnteredDate", today, "EnteredBy", user.get("ContactName"), "ClientEmail", "TBD"));
            Backend.table("boxes").add(box);
            return "<SaveTBD2Response>" + Backend.el("SaveTBD2Result", id) + "<AlreadyExists>false</AlreadyExists>" + r.logged() + "</SaveTBD2Response>";
        });
    }
}
