// Stand-in for the app's SOAP backend: /SShipment.asmx (IShipment, IShipmentView, IShipmentEmail): GetList2, Get,
// CheckForUnit and SendEmail over table "shipments". A shipment's units are the rows of "vehicles" and "boxes" whose
// ContainerID is its ID; its photos are its "shipment_images" plus the units' loading photos ("images", ImageType2 L);
// its documents are the "documents" rows of Kind S. Sent e-mails are kept in table "shipment_emails".
package backend;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class SShipment {
    static void register(Backend b) {
        b.on("/SShipment.asmx", "GetList2", r -> {
            if (r.user() == null) return "<GetList2Response>" + r.logged() + "</GetList2Response>";
            String status = r.text("Status"), keyword = r.text("Keyword") == null ? "" : r.text("Keyword").trim().toLowerCase();
            Integer terminalID = r.integer("TerminalID");
            List<Map<String, String>> found = new ArrayList<>();
            for (Map<String, String> s : Backend.table("shipments")) {
                if (status != null && !status.isEmpty() && !status.equals("ALL") && !status.equals("null") && !status.equals(s.get("Status"))) continue;
                if (terminalID != null && !terminalID.toString().equals(s.get("TerminalID"))) continue;
                if (!keyword.isEmpty() && !matches(s, keyword)) continue;
                found.add(s);
            }
            // Paging as backend-protocol.md §15.2: FromIndex 0 or 1 is the first row.
            int from = r.integer("FromIndex") == null ? 0 : r.integer("FromIndex"), to = r.integer("ToIndex") == null ? from + 199 : r.integer("ToIndex");
            int offset = from <= 1 ? 0 : from, count = to - from + 1;
            StringBuilder sb = new StringBuilder("<GetList2Response><GetList2Result>");
            for (int i = offset; i < found.size() && i < offset + count; i++) {
                Map<String, String> s = found.get(i);
                sb.append("<IShipmentView>").append(Backend.els(s, "ID", "BookingNumber", "ContainerNumber")).append(Backend.el("Terminal", terminal(s)))
                        .append(Backend.els(s, "DestinationPort", "ETSDate", "ETADate")).append(Backend.el("ThumbnailURL", thumbnail(s.get("ID"))))
                        .append(Backend.els(s, "LoadingInstructions")).append(Backend.el("LoadingImagesExist", loadingImagesExist(s.get("ID"))))
                        .append("</IShipmentView>");
            }
            return sb + "</GetList2Result>" + r.logged() + Backend.el("TotalRows", found.size()) + "</GetList2Response>";
        });

        b.on("/SShipment.asmx", "Get", r -> {
            Map<String, String> s = r.user() == null ? null : Backend.row("shipments", "ID", r.integer("ID"));
            if (s == null) return "<GetResponse>" + r.logged() + "</GetResponse>";
            String id = s.get("ID");
            StringBuilder sb = new StringBuilder("<GetResponse><GetResult>");
            sb.append(Backend.els(s, "ID", "BookingNumber", "Line")).append(Backend.el("Terminal", terminal(s)))
                    .append(Backend.els(s, "ContainerNumber", "SealNumber", "DestinationPort", "ETADate", "ETSDate", "Status", "LoadingInstructions", "ClientEmail"));
            sb.append("<Units>");
            for (Map<String, String> u : units(id)) {
                boolean box = Backend.table("boxes").contains(u);
                sb.append("<IUnit>").append(Backend.el("ID", u.get("ID"))).append(Backend.el("LotNumber", u.get(box ? "TrackingNumber" : "LotNumber")))
                        .append(Backend.els(u, "VIN", "Description")).append(Backend.el("Type", box ? "Part" : "Vehicle")).append(Backend.els(u, "Location")).append(client(u))
                        .append(Backend.el("ThumbnailURL", unitThumbnail(u.get("ID")))).append(Backend.el("LoadingImagesExist", !loadingImages(u.get("ID")).isEmpty()))
                        .append(Backend.els(u, "ContainerID", "Hazardous", "Hybrid", "HybridHydrogen")).append("</IUnit>");
            }
            sb.append("</Units>");
            for (String[] kind : new String[][] {{"LoadingList", "LL"}, {"BillLadings", "BLSL"}, {"ValidatedTitles", "VT"}}) {
                sb.append("<").append(kind[0]).append(">");
                for (Map<String, String> d : Backend.table("documents"))
                    if ("S".equals(d.get("Kind")) && id.equals(d.get("UnitID")) && kind[1].equals(d.get("DocumentType")))
                        sb.append("<IShipmentDocument>").append(Backend.els(d, "ID", "URL", "File")).append("</IShipmentDocument>");
                sb.append("</").append(kind[0]).append(">");
            }
            // The container's own photos, then the loading photos of its units (SVehicleImage IDs).
            StringBuilder urls = new StringBuilder(), ids = new StringBuilder(), isVehicle = new StringBuilder();
            List<Map<String, String>> photos = new ArrayList<>();
            for (Map<String, String> i : Backend.table("shipment_images")) if (id.equals(i.get("ShipmentID"))) photos.add(i);
            int own = photos.size();
            for (Map<String, String> u : units(id)) photos.addAll(loadingImages(u.get("ID")));
            for (int n = 0; n < photos.size(); n++) {
                urls.append(Backend.el("string", photos.get(n).get("URL")));
                ids.append(Backend.el("int", photos.get(n).get("ID")));
                isVehicle.append(Backend.el("boolean", n >= own));
            }
            sb.append("<Images>").append(urls).append("</Images><ImagesIDs>").append(ids).append("</ImagesIDs><ImagesIsVehicle>").append(isVehicle).append("</ImagesIsVehicle>");
            return sb + "</GetResult>" + r.logged() + "</GetResponse>";
        });

        // A VIN or lot number (tracking number for a box) that the app did not find among the units it holds.
        b.on("/SShipment.asmx", "CheckForUnit", r -> {
            String keyword = r.text("Keyword");
            Map<String, String> u = null;
            for (Map<String, String> v : Backend.table("vehicles"))
                if (u == null && keyword != null && (keyword.equalsIgnoreCase(v.get("VIN")) || keyword.equals(v.get("LotNumber")))) u = v;
            if (u == null && keyword != null) u = Backend.row("boxes", "TrackingNumber", keyword);
            String unit = r.user() == null || u == null ? "" : Backend.els(u, "ID", "Description", "ContainerID") + client(u);
            return "<CheckForUnitResponse><CheckForUnitResult>" + unit + "</CheckForUnitResult>" + r.logged() + "</CheckForUnitResponse>";
        });

        b.on("/SShipment.asmx", "SendEmail", r -> {
            Map<String, String> s = r.user() == null ? null : Backend.row("shipments", "ID", r.integer("ID"));
            String recipient = r.text("Recipient");
            boolean sent = s != null && recipient != null && recipient.contains("@");
            if (sent) Backend.table("shipment_emails").add(Map.of("ShipmentID", s.get("ID"), "Recipient", recipient));
            return "<SendEmailResponse>" + Backend.el("SendEmailResult", sent) + r.logged() + "</SendEmailResponse>";
        });
    }

    /** The search text matches the booking or container number, or the VIN or lot number of a unit inside. */
    static boolean matches(Map<String, String> s, String keyword) {
        if (s.get("BookingNumber").toLowerCase().contains(keyword) || s.get("ContainerNumber").toLowerCase().contains(keyword)) return true;
        for (Map<String, String> u : units(s.get("ID")))
            for (String c : new String[] {"VIN", "LotNumber", "TrackingNumber"}) if (u.get(c) != null && u.get(c).toLowerCase().equals(keyword)) return true;
        return false;
    }

    static String terminal(Map<String, String> s) {
        Map<String, String> t = Backend.row("terminals", "ID", s.get("TerminalID"));
        return t == null ? null : t.get("Name");
    }

    /** The vehicles, then the boxes, loaded in this shipment. */
    static List<Map<String, String>> units(String shipmentID) {
        List<Map<String, String>> out = new ArrayList<>();
        for (String t : new String[] {"vehicles", "boxes"}) for (Map<String, String> u : Backend.table(t)) if (shipmentID.equals(u.get("ContainerID"))) out.add(u);
        return out;
    }

    static List<Map<String, String>> loadingImages(String unitID) {
        List<Map<String, String>> out = new ArrayList<>();
        for (Map<String, String> i : Backend.table("images")) if (unitID.equals(i.get("UnitID")) && "L".equals(i.get("ImageType2"))) out.add(i);
        return out;
    }

    /** True when the shipment has units and every one of them has a loading photo. */
    static boolean loadingImagesExist(String shipmentID) {
        List<Map<String, String>> units = units(shipmentID);
        for (Map<String, String> u : units) if (loadingImages(u.get("ID")).isEmpty()) return false;
        return !units.isEmpty();
    }

    /** The first photo of the container (the general thumbnail), or null. */
    static String thumbnail(String shipmentID) {
        Map<String, String> i = Backend.row("shipment_images", "ShipmentID", shipmentID);
        return i == null ? null : i.get("ThumbnailURL") == null || i.get("ThumbnailURL").isEmpty() ? i.get("URL") : i.get("ThumbnailURL");
    }

    /** The unit's client: its Client column, else its buyer. */
    static String client(Map<String, String> u) { return Backend.el("Client", u.containsKey("Client") ? u.get("Client") : u.get("Buyer")); }

    /** The first photo of a unit that is not a transporter's title or keys photo, or null. */
    static String unitThumbnail(String unitID) {
        for (Map<String, String> i : Backend.table("images"))
            if (unitID.equals(i.get("UnitID")) && (i.get("ImageType3") == null || i.get("ImageType3").isEmpty()))
                return i.get("ThumbnailURL") == null || i.get("ThumbnailURL").isEmpty() ? i.get("URL") : i.get("ThumbnailURL");
        return null;
    }
}
