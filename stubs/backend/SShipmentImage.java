// Stand-in for the app's SOAP backend: /SShipmentImage.asmx (IShipmentImage: container photos in table
// "shipment_images", including the bodies the offline queue replays) and the shipment documents of /SShipment.asmx
// (IShipmentDocument: UploadDocument, DeleteDocumentByIDs, table "documents" with Kind S).
package backend;

import java.util.Map;

class SShipmentImage {
    static void register(Backend b) {
        b.on("/SShipmentImage.asmx", "Upload", r -> {
            if (r.user() == null) return "<UploadResponse>" + r.logged() + "</UploadResponse>";
            String url = Backend.storeFile(Backend.base64(r.text("Content")), "jpg");
            Map<String, String> image = SVehicleImage.add("shipment_images", "ShipmentID", r.text("ContainerID"), "URL", url, "ThumbnailURL", url);
            return "<UploadResponse>" + Backend.els(image, "ID", "ThumbnailURL") + r.logged() + "</UploadResponse>";
        });
        b.on("/SShipmentImage.asmx", "Delete", r -> SVehicleImage.delete(r, "Delete", "shipment_images", r.text("ID")));
        b.on("/SShipmentImage.asmx", "DeleteByIDs", r -> SVehicleImage.delete(r, "DeleteByIDs", "shipment_images", r.text("IDs")));
        b.on("/SShipmentImage.asmx", "GetGeneralThumbnailURL", r -> SVehicleImage.thumbnail(r, "shipment_images", "ShipmentID", r.text("ShipmentID")));
        b.on("/SShipment.asmx", "UploadDocument", r -> SVehicleImage.document(r, "S", r.text("ContainerID")));
        b.on("/SShipment.asmx", "DeleteDocumentByIDs", r -> SVehicleImage.delete(r, "DeleteDocumentByIDs", "documents", r.text("IDs")));
    }
}
