// Stand-in for the app's SOAP backend: /SBooking.asmx (IBooking: GetView, GetCounters, Save; IBookingImage: GetImageList,
// UploadImage, DeleteImage, DeleteImages), on the tables "bookings" and "booking_images".
// A bookings row is one leg (pickup or return) of a booking; its Status is one of the six drayage statuses. Seeded Date
// cells may hold a day offset from today (0 today, -1 yesterday, 2 in two days), turned into MM/dd/yyyy on first use.
// Status and Terminal filters are comma-joined codes / terminal IDs ("" = all); IncludeStatus2 is accepted and changes
// nothing here (each row carries one status). A Drayage Transporter sees available bookings and his own (DriverID).
package backend;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.*;

class SBooking {
    static final DateTimeFormatter US = DateTimeFormatter.ofPattern("MM/dd/yyyy");
    static final List<String> PICKUP = List.of("ReadyPickUp", "ReservedPickUp", "PickedUp"),
            RETURN = List.of("ReadyReturn", "ReservedReturn", "Returned"), COMPLETE = List.of("PickedUp", "Returned");

    static void register(Backend b) {
        b.on("/SBooking.asmx", "GetView", r -> {
            if (r.user() == null) return "<GetViewResponse>" + r.logged() + "</GetViewResponse>";
            StringBuilder sb = new StringBuilder("<GetViewResponse><GetViewResult>");
            for (Map<String, String> row : list(r, r.text("Status"), List.of(), r.text("Date"), r.text("DateFrom"), r.text("DateTo"))) {
                String keyword = r.text("Keyword").trim().toLowerCase();
                if (!keyword.isEmpty() && !(row.get("BookingNumber") + " " + row.get("ContainerNumber")).toLowerCase().contains(keyword)) continue;
                sb.append("<IBooking>").append(booking(r, row)).append("</IBooking>");
            }
            return sb + "</GetViewResult>" + r.logged() + "</GetViewResponse>";
        });
        b.on("/SBooking.asmx", "GetCounters", r -> {
            if (r.user() == null) return "<GetCountersResponse>" + r.logged() + "</GetCountersResponse>";
            return "<GetCountersResponse>" + Backend.el("PickUpCount", list(r, r.text("PickUpStatus"), PICKUP, "", "", "").size())
                    + Backend.el("ReturnCount", list(r, r.text("ReturnStatus"), RETURN, "", "", "").size())
                    + Backend.el("CompleteCount", list(r, r.text("CompleteStatus"), COMPLETE, r.text("CompleteDate"),
                    r.text("CompleteDateFrom"), r.text("CompleteDateTo")).size()) + r.logged() + "</GetCountersResponse>";
        });
        b.on("/SBooking.asmx", "Save", r -> {
            Map<String, String> u = r.user(), row = Backend.row("bookings", "ID", r.text("ID"));
            if (u == null || row == null) return "<SaveResponse>" + r.logged() + "</SaveResponse>";
            String message = save(r, u, row);
            return "<SaveResponse><SaveResult>" + booking(r, row) + "</SaveResult>" + Backend.el("Message", message) + r.logged() + "</SaveResponse>";
        });
        b.on("/SBooking.asmx", "GetImageList", r -> {
            StringBuilder sb = new StringBuilder("<GetImageListResponse><GetImageListResult>");
            if (r.user() != null) for (Map<String, String> i : Backend.table("booking_images"))
                if (i.get("BookingID").equals(r.text("BookingID")) && i.get("ImageType").equals(r.text("ImageType")))
                    sb.append("<Image>").append(Backend.els(i, "ID", "URL")).append("</Image>");
            return sb + "</GetImageListResult>" + r.logged() + "</GetImageListResponse>";
        });
        b.on("/SBooking.asmx", "UploadImage", r -> {
            if (r.user() == null || Backend.row("bookings", "ID", r.text("BookingID")) == null)
                return "<UploadImageResponse>" + r.logged() + "</UploadImageResponse>";
            Map<String, String> i = new LinkedHashMap<>();
            i.put("ID", String.valueOf(Backend.nextId("booking_images")));
            i.put("BookingID", r.text("BookingID"));
            i.put("ImageType", r.text("ImageType"));
            i.put("URL", Backend.storeFile(Backend.base64(r.text("Content")), "jpg"));
            Backend.table("booking_images").add(i);
            return "<UploadImageResponse><UploadImageResult>" + Backend.els(i, "ID", "URL") + "</UploadImageResult>" + r.logged() + "</UploadImageResponse>";
        });
        b.on("/SBooking.asmx", "DeleteImage", r -> {
            if (r.user() != null) Backend.table("booking_images").removeIf(i -> i.get("ID").equals(r.text("ID")));
            return "<DeleteImageResponse>" + r.logged() + "</DeleteImageResponse>";
        });
        b.on("/SBooking.asmx", "DeleteImages", r -> {
            if (r.user() != null) Backend.table("booking_images").removeIf(i -> Arrays.asList(r.text("IDs").split(",")).contains(i.get("ID")));
            return "<DeleteImagesResponse>" + r.logged() + "</DeleteImagesResponse>";
        });
    }

    static boolean driver(Map<String, String> u) { return u.get("Role").equals("Drayage Transporter"); }

    /** The rows the user may see whose status is in statuses ("" = all of tabStatuses), terminal and date in range. */
    static List<Map<String, String>> list(Backend.Request r, String statuses, List<String> tabStatuses, String date, String from, String to) {
        List<String> codes = statuses.isEmpty() ? tabStatuses : Arrays.asList(statuses.split(","));
        String terminal = r.text("Terminal");
        LocalDate[] range = range(date, from, to);
        List<Map<String, String>> out = new ArrayList<>();
        for (Map<String, String> row : Backend.table("bookings")) {
            LocalDate d = date(row);
            if (!codes.contains(row.get("Status"))) continue;
            if (!terminal.isEmpty() && !Arrays.asList(terminal.split(",")).contains(row.get("TerminalID"))) continue;
            if (driver(r.user()) && !row.get("Status").startsWith("Ready") && !row.get("DriverID").equals(r.user().get("ID"))) continue;
            if (range != null && (d == null || (range[0] != null && d.isBefore(range[0])) || (range[1] != null && d.isAfter(range[1])))) continue;
            out.add(row);
        }
        out.sort(Comparator.comparing((Map<String, String> row) -> date(row), Comparator.nullsLast(Comparator.naturalOrder())));
        return out;
    }

    /** From/to days of a date filter (either may be null = open), or null for no date filter. */
    static LocalDate[] range(String date, String from, String to) {
        LocalDate t = LocalDate.now(), week = t.with(DayOfWeek.MONDAY), month = t.withDayOfMonth(1);
        switch (date == null ? "" : date) {
            case "Today": return new LocalDate[]{t, t};
            case "Yesterday": return new LocalDate[]{t.minusDays(1), t.minusDays(1)};
            case "ThisWeek": return new LocalDate[]{week, week.plusDays(6)};
            case "LastWeek": return new LocalDate[]{week.minusDays(7), week.minusDays(1)};
            case "ThisMonth": return new LocalDate[]{month, month.plusMonths(1).minusDays(1)};
            case "LastMonth": return new LocalDate[]{month.minusMonths(1), month.minusDays(1)};
            case "Custom": return new LocalDate[]{parse(from), parse(to)};
            default: return null;
        }
    }

    static LocalDate parse(String s) { return s == null || s.isEmpty() ? null : LocalDate.parse(s, US); }

    /** The row's Date as a day; a seeded day offset is written back as MM/dd/yyyy first. */
    static LocalDate date(Map<String, String> row) {
        String d = row.get("Date");
        if (d.matches("[+-]?\\d+")) row.put("Date", d = LocalDate.now().plusDays(Integer.parseInt(d)).format(US));
        return parse(d);
    }

    static String booking(Backend.Request r, Map<String, String> row) {
        date(row);
        boolean images = false;
        for (Map<String, String> i : Backend.table("booking_images")) images |= i.get("BookingID").equals(row.get("ID"));
        return Backend.els(row, "ID", "BookingNumber", "Priority", "Date", "ShortNotes", "NotesToEdit", "Notes", "ContainerNumber",
                "DriverName", "Chassis", "EquipmentSize", "Status") + Backend.el("ImageExist", images)
                + Backend.el("Editable", driver(r.user()) && row.get("DriverID").equals(r.user().get("ID"))) + Backend.els(row, "Location");
    }

    /**
     * Applies one Save to the row; returns the message to show, or null. Reserve moves Ready* to Reserved* (the user
     * becomes the driver) and back; a container number completes the pickup, a return date the return (empty undoes it).
     */
    static String save(Backend.Request r, Map<String, String> u, Map<String, String> row) {
        String status = row.get("Status");
        if (!driver(u)) return "Only drivers can change bookings.";
        if (!status.equals(r.text("Status"))) return "The booking has been changed meanwhile.";
        if (!status.startsWith("Ready") && !row.get("DriverID").equals(u.get("ID"))) return "The booking is reserved by another driver.";
        String reserve = r.text("Reserve"), container = r.text("ContainerNumber"), date = r.text("Date"), chassis = r.text("Chassis"), notes = r.text("Notes");
        if ("true".equals(reserve) && status.startsWith("Ready")) {
            row.put("Status", status.replace("Ready", "Reserved"));
            row.put("DriverID", u.get("ID"));
            row.put("DriverName", u.get("ContactName"));
        } else if ("false".equals(reserve) && status.startsWith("Reserved")) {
            row.put("Status", status.replace("Reserved", "Ready"));
            row.put("DriverID", "");
            row.put("DriverName", "");
        } else if (reserve != null) return "The booking can't be " + ("true".equals(reserve) ? "reserved." : "released.");
        if (container != null) {
            row.put("ContainerNumber", container);
            if (PICKUP.contains(status) && !status.startsWith("Ready")) row.put("Status", container.isEmpty() ? "ReservedPickUp" : "PickedUp");
        }
        if (date != null && RETURN.contains(status) && !status.startsWith("Ready")) {
            row.put("Status", date.isEmpty() ? "ReservedReturn" : "Returned");
            if (!date.isEmpty()) row.put("Date", date);
        }
        if (chassis != null) row.put("Chassis", chassis);
        if (notes != null) {
            row.put("NotesToEdit", notes);
            row.put("ShortNotes", notes);
            if (!notes.isEmpty()) row.put("Notes", (row.get("Notes").isEmpty() ? "" : row.get("Notes") + "<hr />")
                    + "<b>" + u.get("ContactName") + "</b> " + LocalDate.now().format(US) + ": " + notes);
        }
        return null;
    }
}
