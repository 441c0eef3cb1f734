// Stand-in for the app's SOAP backend: /SVehicleImage.asmx (IVehicleImage: vehicle and box photos in table "images",
// including the bodies the offline queue replays) and the vehicle documents of /SVehicle.asmx (IVehicleDocument:
// UploadDocument, DeleteDocumentByIDs, table "documents" with Kind V). Uploaded bytes are stored and served back at
// the URLs answered.
package backend;

import java.util.*;

class SVehicleImage {
    static void register(Backend b) {
        // Change keeps the replaced row (and its type-3 code) and gives it the new picture.
        for (String op : new String[] {"Upload", "UploadByTransporter", "Change", "ChangeByTransporter"})
            b.on("/SVehicleImage.asmx", op, r -> {
                if (r.user() == null) return "<" + op + "Response>" + r.logged() + "</" + op + "Response>";
                Map<String, String> image = r.text("OldImageID") == null ? null : Backend.row("images", "ID", r.text("OldImageID"));
                if (image == null) image = add("images", "UnitID", r.text("VehicleID"), "ImageType2", r.text("ImageType2"), "ImageType3", r.text("ImageType3"));
                image.put("URL", Backend.storeFile(Backend.base64(r.text("Content")), "jpg"));
                image.put("ThumbnailURL", image.get("URL"));
                return "<" + op + "Response>" + Backend.els(image, "ID", "ThumbnailURL") + r.logged() + "</" + op + "Response>";
            });
        b.on("/SVehicleImage.asmx", "Delete", r -> delete(r, "Delete", "images", r.text("ID")));
        b.on("/SVehicleImage.asmx", "DeleteByIDs", r -> delete(r, "DeleteByIDs", "images", r.text("IDs")));
        b.on("/SVehicleImage.asmx", "GetGeneralThumbnailURL", r -> thumbnail(r, "images", "UnitID", r.text("VehicleID")));
        b.on("/SVehicle.asmx", "UploadDocument", r -> document(r, "V", r.text("VehicleID")));
        b.on("/SVehicle.asmx", "DeleteDocumentByIDs", r -> delete(r, "DeleteDocumentByIDs", "documents", r.text("IDs")));
    }

    /** Appends a row with the next ID and the given column/value pairs (null values as ""). */
    static Map<String, String> add(String table, String... columnsAndValues) {
        Map<String, String> row = new LinkedHashMap<>();
        row.put("ID", String.valueOf(Backend.nextId(table)));
        for (int i = 0; i < columnsAndValues.length; i += 2) row.put(columnsAndValues[i], Objects.toString(columnsAndValues[i + 1], ""));
        Backend.table(table).add(row);
        return row;
    }

    /** Deletes the rows whose ID is in the comma list ids (may be empty); answers Logged. */
    static String delete(Backend.Request r, String op, String table, String ids) {
        if (r.user() != null) Backend.table(table).removeIf(row -> Arrays.asList(Objects.toString(ids, "").split(",")).contains(row.get("ID")));
        return "<" + op + "Response>" + r.logged() + "</" + op + "Response>";
    }

    /** The thumbnail of the unit's first general photo (not a title or keys photo), or none. */
    static String thumbnail(Backend.Request r, String table, String column, String unitID) {
        String url = null;
        for (Map<String, String> i : Backend.table(table))
            if (url == null && Objects.equals(unitID, i.get(column)) && Objects.toString(i.get("ImageType3"), "").isEmpty()) url = i.get("ThumbnailURL");
        return "<GetGeneralThumbnailURLResponse>" + (r.user() == null ? "" : Backend.el("GetGeneralThumbnailURLResult", url)) + r.logged()
                + "</GetGeneralThumbnailURLResponse>";
    }

    /** UploadDocument of a vehicle (kind V) or a shipment (kind S): stores the file, answers the new document's ID. */
    static String document(Backend.Request r, String kind, String unitID) {
        String id = "";
        if (r.user() != null) id = add("documents", "UnitID", unitID, "Kind", kind, "DocumentType", r.text("Type"), "File", r.text("Name"),
                "URL", Backend.storeFile(Backend.base64(r.text("Content")), "jpg")).get("ID");
        return "<UploadDocumentResponse>" + Backend.el("ID", id) + r.logged() + "</UploadDocumentResponse>";
    }
}
