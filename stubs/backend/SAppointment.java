// Stand-in for the app's SOAP backend: /SAppointment.asmx (IAppointment, IAppointmentView): delivery appointments in
// the "appointments" table, stored against the device's FCM token and booked on fixed hourly slots per terminal and
// day (a slot is free unless another appointment of that terminal and day starts on it); a lot number must match a
// vehicle (table "vehicles", column LotNumber), whose TerminalID becomes the appointment's terminal.
package backend;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.*;

class SAppointment {
    static final String PATH = "/SAppointment.asmx";
    static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("MM/dd/yyyy");
    static final List<String> SLOTS = List.of("08:00", "09:00", "10:00", "11:00", "12:00", "13:00", "14:00", "15:00", "16:00");

    static void register(Backend b) {
        b.on(PATH, "GetCountList", r -> {
            LocalDate from = LocalDate.parse(r.text("DateFrom"), DAY), to = LocalDate.parse(r.text("DateTo"), DAY);
            Set<String> days = new LinkedHashSet<>();
            for (Map<String, String> a : visible(r)) {
                LocalDate d = LocalDate.parse(a.get("DeliveryDate"), DAY);
                if (!d.isBefore(from) && !d.isAfter(to)) days.add(a.get("DeliveryDate"));
            }
            StringBuilder sb = new StringBuilder("<GetCountListResponse><GetCountListResult>");
            for (String d : days) sb.append(Backend.el("string", d));
            return sb + "</GetCountListResult></GetCountListResponse>";
        });
        b.on(PATH, "GetList", r -> {
            StringBuilder sb = new StringBuilder("<GetListResponse><GetListResult>");
            for (Map<String, String> a : visible(r))
                if (a.get("DeliveryDate").equals(r.text("DeliveryDate")))
                    sb.append("<IAppointmentView>").append(Backend.els(a, "ID", "DeliveryTime", "DeliveryEndTime", "UnitsCount"))
                            .append(Backend.el("TerminalName", terminalName(a))).append(Backend.els(a, "DriverName")).append("</IAppointmentView>");
            return sb + "</GetListResult></GetListResponse>";
        });
        b.on(PATH, "Get", r -> {
            Map<String, String> a = Backend.row("appointments", "ID", r.integer("ID"));
            if (a == null) return "<GetResponse />";
            String at = LocalDate.parse(a.get("DeliveryDate"), DAY) + "T" + a.get("DeliveryTime") + ":00";
            return "<GetResponse><GetResult>" + Backend.els(a, "ID", "Phone", "DriverContactName", "DriverPhone", "DriverName",
                    "UnitsCount", "LotNumber", "LotNumbers") + Backend.el("DeliveryDate", at) + Backend.els(a, "Notes",
                    "NotesEnteredAt", "NotesEnteredBy") + Backend.el("TerminalName", terminalName(a)) + "</GetResult></GetResponse>";
        });
        // The app shows its own text for exactly "vehicle not found".
        b.on(PATH, "GetDeliveryTimeList2", r -> {
            Map<String, String> v = Backend.row("vehicles", "LotNumber", r.text("LotNumber"));
            StringBuilder sb = new StringBuilder("<GetDeliveryTimeList2Response><GetDeliveryTimeList2Result>");
            if (v != null) for (String s : free(r.text("DeliveryDate"), v.get("TerminalID"), r.text("AppointmentID"))) sb.append(Backend.el("string", s));
            return sb + "</GetDeliveryTimeList2Result>" + (v == null ? Backend.el("Message", "vehicle not found") : "") + "</GetDeliveryTimeList2Response>";
        });
        b.on(PATH, "Create3", r -> save(r, "Create3"));
        b.on(PATH, "Update3", r -> save(r, "Update3"));
        b.on(PATH, "Delete", r -> {
            Map<String, String> a = Backend.row("appointments", "ID", r.integer("ID"));
            if (a != null) Backend.table("appointments").remove(a);
            return "<DeleteResponse>" + Backend.el("DeleteResult", a == null ? "Appointment not found" : "OK") + "</DeleteResponse>";
        });
    }

    /** Every appointment (of the TerminalID sent) for a user with the appointments filter, else the device's own. */
    static List<Map<String, String>> visible(Backend.Request r) {
        Map<String, String> u = r.user();
        boolean all = u != null && "true".equals(u.get("HasAccessToAppointmentsFilter"));
        String terminal = r.text("TerminalID"), token = r.text("DeviceToken");
        List<Map<String, String>> out = new ArrayList<>();
        for (Map<String, String> a : Backend.table("appointments"))
            if (all ? terminal == null || terminal.equals(a.get("TerminalID")) : a.get("DeviceToken").equals(token)) out.add(a);
        out.sort(Comparator.comparing(a -> a.get("DeliveryTime")));
        return out;
    }

    static String terminalName(Map<String, String> a) {
        Map<String, String> t = Backend.row("terminals", "ID", a.get("TerminalID"));
        return t == null ? null : t.get("Name");
    }

    /** The slots of a terminal on a day (MM/dd/yyyy) that no other appointment takes; none before today. */
    static List<String> free(String day, String terminal, String exceptID) {
        List<String> out = new ArrayList<>();
        if (LocalDate.parse(day, DAY).isBefore(LocalDate.now())) return out;
        out.addAll(SLOTS);
        for (Map<String, String> a : Backend.table("appointments"))
            if (day.equals(a.get("DeliveryDate")) && Objects.equals(terminal, a.get("TerminalID")) && !a.get("ID").equals(exceptID))
                out.remove(a.get("DeliveryTime"));
        return out;
    }

    /** Create3 / Update3: LotNumbers holds every lot number (the first one is the appointment's LotNumber), DeliveryDate "MM/dd/yyyy HH:mm". */
    static String save(Backend.Request r, String op) {
        String id = r.text("AppointmentID"), message = null;
        Map<String, String> a = id == null ? new LinkedHashMap<>() : Backend.row("appointments", "ID", id);
        List<String> lots = Arrays.asList(r.text("LotNumbers").split(",", -1));
        String[] when = r.text("DeliveryDate").split(" ");
        Map<String, String> v = Backend.row("vehicles", "LotNumber", lots.get(0));
        for (String lot : lots) if (message == null && Backend.row("vehicles", "LotNumber", lot) == null) message = "vehicle not found: " + lot;
        if (a == null) message = "Appointment not found";
        else if (message == null && (when.length != 2 || !free(when[0], v.get("TerminalID"), id).contains(when[1])))
            message = "The delivery time is not available";
        if (message != null)
            return "<" + op + "Response>" + Backend.el(op + "Result", "Error") + Backend.el("Message", message) + "</" + op + "Response>";
        if (id == null) {
            a.put("ID", String.valueOf(Backend.nextId("appointments")));
            a.put("DeviceToken", "null".equals(r.text("DeviceTokenAnd")) ? "" : r.text("DeviceTokenAnd"));
            Backend.table("appointments").add(a);
        }
        for (String c : List.of("Phone", "DriverContactName", "DriverPhone", "DriverName", "UnitsCount")) a.put(c, r.text(c));
        a.put("TerminalID", v.get("TerminalID"));
        a.put("LotNumber", lots.get(0));
        a.put("LotNumbers", String.join(",", lots.subList(1, lots.size())));
        a.put("DeliveryDate", when[0]);
        a.put("DeliveryTime", when[1]);
        a.put("DeliveryEndTime", LocalTime.parse(when[1]).plusHours(1).toString());
        return "<" + op + "Response>" + Backend.el(op + "Result", "OK") + "</" + op + "Response>";
    }
}
