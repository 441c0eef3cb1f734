// Stand-in for the app's SOAP backend: /SVehicle.asmx (IVehicle, IVehicleView, IVehicleEmail) for staff and clients:
// GetList2, Get, SaveLocation, SaveVIN, SaveDeliveryDate, SendEmail, SaveKeys, SaveTitle, SaveTBD4, over the "vehicles"
// table (Status holds the status name), reading "terminals", "images", "documents", "shipments" and "boxes".
package backend;

import java.text.SimpleDateFormat;
import java.util.*;

class SVehicle {
    static final String S = "/SVehicle.asmx";
    static final Map<String, String> STATUS = Map.of("PND", "Pending", "NEW", "New", "DSP", "Dispatched", "TRM", "At Terminal",
            "BKD", "Booked", "LDD", "Loaded", "DLV", "Delivered");

    static void register(Backend b) {
        // Paging as the app's callers ask (backend-protocol.md §15.2): offset = FromIndex <= 1 ? 0 : FromIndex.
        b.on(S, "GetList2", r -> {
            if (r.user() == null) return "<GetList2Response>" + r.logged() + "</GetList2Response>";
            List<Map<String, String>> rows = filter(r, r.user());
            int from = r.integer("FromIndex"), to = r.integer("ToIndex"), offset = from <= 1 ? 0 : from;
            StringBuilder sb = new StringBuilder("<GetList2Response><GetList2Result>");
            for (Map<String, String> v : rows.subList(Math.min(offset, rows.size()), Math.min(offset + to - from + 1, rows.size())))
                sb.append("<IVehicleView>").append(Backend.els(v, "ID", "LotNumber", "Description", "Location", "Status", "StatusDate"))
                        .append(Backend.el("Terminal", terminal(v))).append(Backend.el("ThumbnailURL", thumbnail(v.get("ID"))))
                        .append(Backend.els(v, "ClientNotes", "Hazardous", "Hybrid", "HybridHydrogen")).append("</IVehicleView>");
            return sb + "</GetList2Result>" + Backend.el("TotalRows", rows.size()) + r.logged() + "</GetList2Response>";
        });
        // A vehicle that is not there comes back without an ID (the app shows it as not accessible).
        b.on(S, "Get", r -> {
            Map<String, String> v = r.user() == null ? null : Backend.row("vehicles", "ID", r.integer("ID"));
            return "<GetResponse>" + (v == null ? "" : "<GetResult>" + vehicle(v) + "</GetResult>") + r.logged() + "</GetResponse>";
        });
        save(b, "SaveLocation", "vehicles", "Location", "Location");
        save(b, "SaveVIN", "vehicles", "VIN", "VIN");
        save(b, "SaveKeys", "vehicles", "Keys", "Keys");
        save(b, "SaveTitle", "vehicles", "Title", "Title");
        save(b, "SaveDeliveryDate", "units", "Date", "DeliveryDate");
        // Sent mail is kept in table "unit_emails" (UnitID|Recipient).
        b.on(S, "SendEmail", r -> {
            Map<String, String> u = r.user() == null ? null : unit(r.integer("ID"));
            String to = r.text("Recipient");
            boolean sent = u != null && to != null && !to.isBlank();
            if (sent) Backend.table("unit_emails").add(new LinkedHashMap<>(Map.of("UnitID", u.get("ID"), "Recipient", to.trim())));
            return "<SendEmailResponse>" + (r.user() == null ? "" : Backend.el("SendEmailResult", sent)) + r.logged() + "</SendEmailResponse>";
        });
        // A new TBD vehicle starts Pending, with client email TBD; a lot number already in use answers AlreadyExists.
        b.on(S, "SaveTBD4", r -> {
            if (r.user() == null) return "<SaveTBD4Response>" + r.logged() + "</SaveTBD4Response>";
            String lot = r.text("LotNumber").trim();
            boolean exists = Backend.table("vehicles").stream().anyMatch(v -> v.get("LotNumber").equalsIgnoreCase(lot));
            String id = null;
            if (!exists) {
                Map<String, String> v = new LinkedHashMap<>();
                for (String c : Backend.table("vehicles").get(0).keySet()) v.put(c, "");
                String today = new SimpleDateFormat("MM/dd/yyyy", Locale.US).format(new Date());
                id = String.valueOf(Backend.nextId("vehicles"));
                v.putAll(Map.of("ID", id, "LotNumber", lot, "VIN", r.text("VIN").trim(), "Type", r.text("Type"), "Description", "TBD " + r.text("Type"),
                        "Status", "Pending", "StatusDate", today, "TerminalID", r.text("TerminalID"), "ClientEmail", "TBD", "EnteredDate", today));
                v.put("EnteredBy", r.user().get("ContactName"));
                Backend.table("vehicles").add(v);
            }
            return "<SaveTBD4Response>" + Backend.el("SaveTBD4Result", id) + Backend.el("AlreadyExists", exists) + r.logged() + "</SaveTBD4Response>";
        });
    }

    /** An operation that stores element `element` into column `column` of the unit ID (table "units": vehicles or boxes). */
    static void save(Backend b, String op, String table, String element, String column) {
        b.on(S, op, r -> {
            Map<String, String> v = r.user() == null ? null : table.equals("units") ? unit(r.integer("ID")) : Backend.row(table, "ID", r.integer("ID"));
            if (v != null) v.put(column, r.text(element) == null || r.text(element).equals("null") ? "" : r.text(element).trim());
            return "<" + op + "Response>" + (r.user() != null && v == null ? "" : r.logged()) + "</" + op + "Response>";
        });
    }

    /** Status code (ALL or empty: any), TerminalID (left out: any) and keyword over lot, VIN and description; a client
     * sees only its company's vehicles. */
    static List<Map<String, String>> filter(Backend.Request r, Map<String, String> user) {
        String status = STATUS.get(r.text("Status")), terminal = r.text("TerminalID"), k = r.text("Keyword");
        String key = k == null || k.equals("null") ? "" : k.trim().toLowerCase(Locale.US);
        boolean client = List.of("Client", "Sub-client", "Agent").contains(user.get("Role"));
        List<Map<String, String>> out = new ArrayList<>();
        for (Map<String, String> v : Backend.table("vehicles"))
            if ((status == null || status.equals(v.get("Status"))) && (terminal == null || terminal.equals(v.get("TerminalID")))
                    && (!client || user.get("CompanyID").equals(v.get("CompanyID")))
                    && (v.get("LotNumber") + "\n" + v.get("VIN") + "\n" + v.get("Description")).toLowerCase(Locale.US).contains(key))
                out.add(v);
        return out;
    }

    /** The fields of SVehicle.Get (also for GetByTransporter): the row, its shipment, documents and images. */
    static String vehicle(Map<String, String> v) {
        StringBuilder sb = new StringBuilder(Backend.els(v, "ID", "LotNumber", "Description", "VIN", "Auction", "AuctionLocation", "Buyer",
                "PurchaseDate", "PurchasePrice", "DestinationPort", "ClientNotes", "DispatcherNotes", "DispatcherNotesNew", "DispatchedDate",
                "DeliveryDate", "Operable", "Title", "TitleByTransporter", "Keys", "KeysByTransporter", "AccountManager", "Status",
                "EnteredDate", "EnteredBy", "Location", "ClientEmail", "Hazardous", "Hybrid", "HybridHydrogen"));
        Map<String, String> s = v.get("ContainerID").isEmpty() ? null : Backend.row("shipments", "ID", v.get("ContainerID"));
        if (s != null) sb.append(Backend.els(s, "BookingNumber", "ContainerNumber", "Line", "ETSDate", "ETADate"));
        for (String[] d : new String[][]{{"Titles", "T"}, {"BillSales", "BS"}, {"AuctionDocuments", "A"}, {"TaxForms", "TF"}}) {
            sb.append("<").append(d[0]).append(">");
            for (Map<String, String> doc : Backend.table("documents"))
                if ("V".equals(doc.get("Kind")) && v.get("ID").equals(doc.get("UnitID")) && d[1].equals(doc.get("DocumentType")))
                    sb.append("<IVehicleDocument>").append(Backend.els(doc, "ID", "URL", "File")).append("</IVehicleDocument>");
            sb.append("</").append(d[0]).append(">");
        }
        StringBuilder urls = new StringBuilder(), ids = new StringBuilder(), types = new StringBuilder();
        for (Map<String, String> i : images(v.get("ID"))) {
            urls.append("<string>").append(Backend.esc(i.get("URL"))).append("</string>");
            ids.append("<int>").append(i.get("ID")).append("</int>");
            types.append("<string>").append(Backend.esc(i.get("ImageType3"))).append("</string>");
        }
        boolean title = types.indexOf("<string>T<") >= 0, keys = types.indexOf("<string>K<") >= 0;
        return sb + "<Images>" + urls + "</Images><ImagesIDs>" + ids + "</ImagesIDs><ImagesImageTypes3>" + types + "</ImagesImageTypes3>"
                + Backend.el("TitlePhotosByTransporter", title) + Backend.el("KeysPhotoByTransporter", keys);
    }

    static List<Map<String, String>> images(String unitID) {
        List<Map<String, String>> out = new ArrayList<>();
        for (Map<String, String> i : Backend.table("images")) if (unitID.equals(i.get("UnitID"))) out.add(i);
        return out;
    }

    /** The "general" photo's thumbnail: the unit's first image that is not a title or keys photo. */
    static String thumbnail(String unitID) {
        for (Map<String, String> i : images(unitID)) if (i.get("ImageType3") == null || i.get("ImageType3").isEmpty()) return i.get("ThumbnailURL");
        return null;
    }

    static String terminal(Map<String, String> v) {
        Map<String, String> t = Backend.row("terminals", "ID", v.get("TerminalID"));
        return t == null ? null : t.get("Name");
    }

    /** A vehicle (IDs 1..999) or a box (1001..): they share one ID space. */
    static Map<String, String> unit(Integer id) {
        Map<String, String> v = Backend.row("vehicles", "ID", id);
        return v != null ? v : Backend.row("boxes", "ID", id);
    }
}
