// Stand-in for the app's SOAP backend: /SHelpDesk.asmx (ITicketView, ITicketMessageView, ITicketImage, IHelpDeskConnection
// and the help desk lists), over the tables tickets, messages, helpdesk_types, helpdesk_statuses, helpdesk_companies and
// helpdesk_users. Connected units are read from vehicles, boxes and shipments when those rows exist.
package backend;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Answers the help desk SOAP calls from in-memory tables, with register binding each operation
 * name to a handler that builds its XML reply by hand. Most handlers that need the caller return
 * only the logged element when there is no session user. The helpers below are shared by several
 * handlers: visible decides which tickets a caller may see, and unread and read use a message's
 * comma-separated ReadBy list of user IDs to count and mark messages per caller.
 */
class SHelpDesk {
    static final String P = "/SHelpDesk.asmx";

    static void register(Backend b) {
        b.on(P, "GetStatusList", r -> list("GetStatusList", "Status", "helpdesk_statuses", "Code", "Name"));
        b.on(P, "GetTicketTypeList", r -> list("GetTicketTypeList", "TicketType", "helpdesk_types", "Code", "Name"));
        b.on(P, "GetRequestedForList", r -> list("GetRequestedForList", "CIDName", "helpdesk_companies", "ID", "Name"));
        b.on(P, "GetRequesterListForView", r -> list("GetRequesterListForView", "CIDName", "helpdesk_companies", "ID", "Name"));
        // The filter list: "My Tickets" (ID 0, the caller) and then every employee who can be responsible.
        b.on(P, "GetResponsibilityList", r -> {
            StringBuilder sb = new StringBuilder("<GetResponsibilityListResponse><GetResponsibilityListResult><CIDName><ID>0</ID><Name>My Tickets</Name></CIDName>");
            for (Map<String, String> u : Backend.table("helpdesk_users"))
                sb.append("<CIDName>").append(Backend.el("ID", u.get("ID"))).append(Backend.el("Name", u.get("ContactName"))).append("</CIDName>");
            return sb + "</GetResponsibilityListResult></GetResponsibilityListResponse>";
        });
        // ByGroups: each group is a header with a negative ID, followed by its people.
        b.on(P, "GetResponsibilities", r -> {
            StringBuilder sb = new StringBuilder("<GetResponsibilitiesResponse><GetResponsibilitiesResult>");
            List<String> groups = new ArrayList<>();
            for (Map<String, String> u : Backend.table("helpdesk_users")) if (!groups.contains(u.get("GroupName"))) groups.add(u.get("GroupName"));
            for (String g : groups) {
                sb.append("<CIDName><ID>-1</ID>").append(Backend.el("Name", g)).append("</CIDName>");
                for (Map<String, String> u : Backend.table("helpdesk_users"))
                    if (g.equals(u.get("GroupName"))) sb.append("<CIDName>").append(Backend.el("ID", u.get("ID"))).append(Backend.el("Name", u.get("ContactName"))).append("</CIDName>");
            }
            return sb + "</GetResponsibilitiesResult>" + r.logged() + "</GetResponsibilitiesResponse>";
        });
        // FilterStatus is the tab: A all, U with unread messages, F followed by the caller. The other filters are
        // comma lists of codes (empty = any); RequesterID is the requested-for company, ResponsibilityID 0 the caller.
        b.on(P, "GetView", r -> {
            Map<String, String> user = r.user();
            if (user == null) return "<GetViewResponse>" + r.logged() + "</GetViewResponse>";
            String tab = r.text("FilterStatus"), keyword = r.text("Keyword") == null ? "" : r.text("Keyword").trim().toLowerCase();
            Integer requester = r.integer("RequesterID"), responsibility = r.integer("ResponsibilityID");
            int page = r.integer("PageIndex"), size = r.integer("PageSize");
            List<Map<String, String>> rows = new ArrayList<>();
            for (Map<String, String> t : Backend.table("tickets"))
                if (visible(t, user) && in(r.text("Types"), t.get("TicketTypeCode")) && in(r.text("Statuses"), t.get("Status"))
                        && in(r.text("Priorities"), t.get("Priority")) && in(r.text("Ratings"), t.get("Rating"))
                        && (requester == null || requester.toString().equals(t.get("RequestedForID")))
                        && (responsibility == null || ids(t.get("Responsibilities")).contains(responsibility == 0 ? user.get("ID") : responsibility.toString()))
                        && (keyword.isEmpty() || (t.get("Number") + " " + t.get("Subject")).toLowerCase().contains(keyword))
                        && (!"U".equals(tab) || unread(t, user, false) + unread(t, user, true) > 0)
                        && (!"F".equals(tab) || ids(t.get("Followers")).contains(user.get("ID"))))
                    rows.add(0, t);
            StringBuilder sb = new StringBuilder("<GetViewResponse><GetViewResult>");
            for (Map<String, String> t : rows.subList(Math.min(rows.size(), page * size), Math.min(rows.size(), page * size + size))) sb.append(view(t, user));
            return sb + "</GetViewResult>" + Backend.el("TotalRows", rows.size()) + r.logged() + "</GetViewResponse>";
        });
        b.on(P, "GetViewByUnit", r -> {
            Map<String, String> user = r.user();
            if (user == null) return "<GetViewByUnitResponse>" + r.logged() + "</GetViewByUnitResponse>";
            StringBuilder sb = new StringBuilder("<GetViewByUnitResponse><GetViewByUnitResult>");
            int n = 0;
            for (Map<String, String> t : Backend.table("tickets"))
                if (visible(t, user) && r.text("UnitType").equals(t.get("ConnectedObjectType")) && r.text("UnitID").equals(t.get("ConnectedObjectID"))) {
                    sb.append(view(t, user));
                    n++;
                }
            return sb + "</GetViewByUnitResult>" + Backend.el("TotalRows", n) + r.logged() + "</GetViewByUnitResponse>";
        });
        // ReadMessages=true marks the public messages read for the caller before the counts are taken.
        b.on(P, "Load", r -> {
            Map<String, String> user = r.user(), t = Backend.row("tickets", "ID", r.integer("ID"));
            if (user == null || t == null || !visible(t, user)) return "<LoadResponse>" + r.logged() + "</LoadResponse>";
            if ("true".equals(r.text("ReadMessages"))) read(t, user, false);
            Map<String, String> by = person(t.get("RequestedBy")), company = Backend.row("helpdesk_companies", "ID", t.get("RequestedForID"));
            Map<String, String> type = Backend.row("helpdesk_types", "Code", t.get("TicketTypeCode"));
            String[] cols = unit(t.get("ConnectedObjectType"), t.get("ConnectedObjectID"));
            StringBuilder sb = new StringBuilder("<LoadResponse><LoadResult>").append(Backend.els(t, "ID", "Number", "Subject", "Status", "Priority", "RequestedBy"))
                    .append(Backend.el("RequestedByName", by.get("ContactName"))).append(Backend.el("RequestedByRole", by.get("Role")))
                    .append(Backend.el("LastMessageDate", last(t))).append(Backend.els(t, "CreatedDate"))
                    .append(Backend.el("UnreadMessageCount", unread(t, user, false))).append(Backend.el("UnreadPrivateMessageCount", unread(t, user, true)))
                    .append(Backend.el("FileCount", files(t))).append(Backend.el("IsResponsibility", responsible(t, user))).append(Backend.els(t, "Rating"));
            if (!t.get("ConnectedObjectType").isEmpty()) {
                sb.append(Backend.els(t, "ConnectedObjectType", "ConnectedObjectID"));
                for (int i = 0; i < 5; i++) sb.append(Backend.el("ConnectedObjectCol" + (i + 1), cols[i]));
            }
            sb.append(Backend.els(t, "RequestedForID")).append("<RequestedForName>").append(Backend.esc(company == null ? "" : company.get("Name"))).append("</RequestedForName>")
                    .append(Backend.els(t, "TicketTypeCode")).append(Backend.el("TicketTypeName", type == null ? t.get("TicketTypeCode") : type.get("Name")));
            for (String list : new String[]{"Responsibilities", "Followers"}) {
                List<String> names = new ArrayList<>(), roles = new ArrayList<>();
                for (String id : ids(t.get(list))) { names.add(person(id).get("ContactName")); roles.add(person(id).get("Role")); }
                sb.append(Backend.el(list + "IDs", t.get(list))).append(Backend.el(list + "Names", String.join(",", names))).append(Backend.el(list + "Roles", String.join(",", roles)));
            }
            return sb + "</LoadResult>" + r.logged() + "</LoadResponse>";
        });
        // Without TicketID a new ticket is created, requested by the caller.
        b.on(P, "Save", r -> {
            Map<String, String> user = r.user();
            if (user == null) return "<SaveResponse>" + r.logged() + "</SaveResponse>";
            Map<String, String> t = Backend.row("tickets", "ID", r.integer("TicketID"));
            if (t == null) {
                t = new LinkedHashMap<>();
                String id = String.valueOf(Backend.nextId("tickets"));
                t.putAll(Map.of("ID", id, "Number", "HD-" + (1000 + Integer.parseInt(id)), "Subject", r.text("Subject"), "RequestedBy", user.get("ID"), "CreatedDate", now()));
                Backend.table("tickets").add(t);
            }
            String[] connected = (r.text("ConnectedTo") + ",").split(",", -1);
            t.putAll(Map.of("Status", r.text("Status"), "RequestedForID", r.text("RequestedFor"), "TicketTypeCode", r.text("TicketType"),
                    "Priority", r.text("Priority"), "Rating", r.text("Rating"), "Responsibilities", r.text("Responsibilities"),
                    "Followers", r.text("Followers"), "ConnectedObjectType", connected[0], "ConnectedObjectID", connected[1]));
            return "<SaveResponse>" + Backend.el("SaveResult", t.get("ID")) + r.logged() + "</SaveResponse>";
        });
        // Private messages are shown to employees only.
        b.on(P, "GetMessageList", r -> {
            Map<String, String> user = r.user();
            if (user == null) return "<GetMessageListResponse>" + r.logged() + "</GetMessageListResponse>";
            StringBuilder sb = new StringBuilder("<GetMessageListResponse><GetMessageListResult>");
            int n = 0;
            for (Map<String, String> m : Backend.table("messages"))
                if (m.get("TicketID").equals(r.text("TicketID")) && (employee(user) || !"true".equals(m.get("IsPrivate")))) {
                    Map<String, String> by = person(m.get("UserID")), company = Backend.row("helpdesk_companies", "ID", by.get("CompanyID"));
                    sb.append("<CHelpDeskTicketMessengerMessage>").append(Backend.els(m, "ID", "UserID")).append(Backend.el("UserName", by.get("ContactName")))
                            .append(Backend.el("UserRole", by.get("Role"))).append(Backend.el("UserCompanyName", company == null ? null : company.get("Name")))
                            .append(Backend.els(m, "LocalDate", "Message", "IsPrivate")).append("<UserConnected>false</UserConnected><UserLogged>false</UserLogged>")
                            .append(Backend.els(m, "Type", "File", "FileUniq", "FilePath")).append("</CHelpDeskTicketMessengerMessage>");
                    n++;
                }
            return sb + "</GetMessageListResult>" + Backend.el("TotalRows", n) + r.logged() + "</GetMessageListResponse>";
        });
        b.on(P, "CreateMessage", r -> {
            if (r.user() == null) return "<CreateMessageResponse>" + r.logged() + "</CreateMessageResponse>";
            String id = message(r, "M", r.text("Message"), "", "", "");
            return "<CreateMessageResponse>" + Backend.el("CreateMessageResult", id) + r.logged() + "</CreateMessageResponse>";
        });
        b.on(P, "ReadMessages", r -> {
            Map<String, String> t = Backend.row("tickets", "ID", r.integer("TicketID"));
            if (r.user() != null && t != null) read(t, r.user(), "true".equals(r.text("IsPrivate")));
            return "<ReadMessagesResponse>" + r.logged() + "</ReadMessagesResponse>";
        });
        // An attachment is a file message (Type F) whose FilePath serves the stored bytes.
        b.on(P, "CreateFile", r -> {
            if (r.user() == null) return "<CreateFileResponse>" + r.logged() + "</CreateFileResponse>";
            String url = Backend.storeFile(Backend.base64(r.text("Content")), "jpg"), name = r.text("Name");
            String id = message(r, "F", name, name, url.substring(url.lastIndexOf('/') + 1), url);
            return "<CreateFileResponse>" + Backend.el("CreateFileResult", id) + r.logged() + "</CreateFileResponse>";
        });
        b.on(P, "DeleteFilesByIDs", r -> {
            if (r.user() != null) Backend.table("messages").removeIf(m -> "F".equals(m.get("Type")) && ids(r.text("IDs")).contains(m.get("ID")));
            return "<DeleteFilesByIDsResponse>" + r.logged() + "</DeleteFilesByIDsResponse>";
        });
        // Units of one type (V, B or C) with the keyword in any column, at most Top of them.
        b.on(P, "GetConnectionList", r -> {
            if (r.user() == null) return "<GetConnectionListResponse>" + r.logged() + "</GetConnectionListResponse>";
            String type = r.text("ObjectType"), keyword = r.text("Keyword").trim().toLowerCase();
            StringBuilder sb = new StringBuilder("<GetConnectionListResponse><GetConnectionListResult>");
            int n = 0;
            for (Map<String, String> u : Backend.table(type.equals("V") ? "vehicles" : type.equals("B") ? "boxes" : "shipments")) {
                String[] cols = unit(type, u.get("ID"));
                if (n < r.integer("Top") && String.join(" ", cols).toLowerCase().contains(keyword)) {
                    sb.append("<Connection>").append(Backend.el("ObjectType", type)).append(Backend.el("ID", u.get("ID")));
                    for (int i = 0; i < 5; i++) sb.append(Backend.el("Col" + (i + 1), cols[i]));
                    sb.append("</Connection>");
                    n++;
                }
            }
            return sb + "</GetConnectionListResult>" + r.logged() + "</GetConnectionListResponse>";
        });
    }

    static String list(String op, String item, String table, String... cols) {
        StringBuilder sb = new StringBuilder("<" + op + "Response><" + op + "Result>");
        for (Map<String, String> row : Backend.table(table)) sb.append("<").append(item).append(">").append(Backend.els(row, cols)).append("</").append(item).append(">");
        return sb + "</" + op + "Result></" + op + "Response>";
    }

    /** One ticket row of GetView / GetViewByUnit, with the caller's unread counts. */
    static String view(Map<String, String> t, Map<String, String> user) {
        Map<String, String> type = Backend.row("helpdesk_types", "Code", t.get("TicketTypeCode"));
        return "<ITicketView>" + Backend.els(t, "ID", "Number", "Subject", "Status", "Priority") + Backend.el("RequestedByName", person(t.get("RequestedBy")).get("ContactName"))
                + Backend.el("TicketTypeName", type == null ? t.get("TicketTypeCode") : type.get("Name")) + Backend.el("LastMessageDate", last(t))
                + Backend.el("UnreadMessageCount", unread(t, user, false)) + Backend.el("UnreadPrivateMessageCount", unread(t, user, true))
                + Backend.el("FileCount", files(t)) + "</ITicketView>";
    }

    /** Display columns of a connected unit (see backend-protocol.md §10); empty when its row is missing. */
    static String[] unit(String type, String id) {
        Map<String, String> u = Backend.row(type.equals("V") ? "vehicles" : type.equals("B") ? "boxes" : "shipments", "ID", id);
        String[] cols = type.equals("V") ? new String[]{"Description", "LotNumber", "VIN", "Status", "DestinationPort"}
                : type.equals("B") ? new String[]{"Description", "TrackingNumber", "", "DestinationPort", ""}
                : new String[]{"BookingNumber", "ContainerNumber", "Line", "DestinationPort", "ETADate"};
        String[] out = new String[5];
        for (int i = 0; i < 5; i++) out[i] = u == null || u.get(cols[i]) == null ? "" : u.get(cols[i]);
        return out;
    }

    /** A user of table users, or else of helpdesk_users (employees who only work the help desk). */
    static Map<String, String> person(String id) {
        Map<String, String> p = Backend.row("users", "ID", id);
        p = p != null ? p : Backend.row("helpdesk_users", "ID", id);
        return p != null ? p : Map.of("ContactName", "", "Role", "", "CompanyID", "");
    }

    static boolean employee(Map<String, String> user) { return "true".equals(user.get("IsEmployee")); }

    /** Employees see every ticket; others the tickets requested for their company. */
    static boolean visible(Map<String, String> t, Map<String, String> user) {
        return employee(user) || t.get("RequestedForID").equals(user.get("CompanyID"));
    }

    static boolean responsible(Map<String, String> t, Map<String, String> user) {
        return ids(t.get("Responsibilities")).contains(user.get("ID")) || user.get("ID").equals(t.get("RequestedBy"));
    }

    static List<String> ids(String csv) { return csv == null || csv.isEmpty() ? List.of() : Arrays.asList(csv.split(",")); }

    /** Empty codes accept everything. */
    static boolean in(String codes, String value) { return codes == null || codes.isEmpty() || ids(codes).contains(value); }

    static List<Map<String, String>> messages(Map<String, String> t) {
        List<Map<String, String>> out = new ArrayList<>();
        for (Map<String, String> m : Backend.table("messages")) if (m.get("TicketID").equals(t.get("ID"))) out.add(m);
        return out;
    }

    static int unread(Map<String, String> t, Map<String, String> user, boolean priv) {
        int n = 0;
        if (priv && !employee(user)) return 0;
        for (Map<String, String> m : messages(t))
            if (priv == "true".equals(m.get("IsPrivate")) && !m.get("UserID").equals(user.get("ID")) && !ids(m.get("ReadBy")).contains(user.get("ID"))) n++;
        return n;
    }

    static void read(Map<String, String> t, Map<String, String> user, boolean priv) {
        for (Map<String, String> m : messages(t))
            if (priv == "true".equals(m.get("IsPrivate")) && !ids(m.get("ReadBy")).contains(user.get("ID")))
                m.put("ReadBy", m.get("ReadBy").isEmpty() ? user.get("ID") : m.get("ReadBy") + "," + user.get("ID"));
    }

    static String last(Map<String, String> t) { List<Map<String, String>> m = messages(t); return m.isEmpty() ? null : m.get(m.size() - 1).get("LocalDate"); }

    static int files(Map<String, String> t) { int n = 0; for (Map<String, String> m : messages(t)) if ("F".equals(m.get("Type"))) n++; return n; }

    static String now() { return LocalDateTime.now().format(DateTimeFormatter.ofPattern("MM/dd/yyyy HH:mm")); }

    /** Adds a message of the caller to TicketID (read by its author) and returns its ID. */
    static String message(Backend.Request r, String type, String text, String file, String uniq, String path) {
        String id = String.valueOf(Backend.nextId("messages"));
        Map<String, String> m = new LinkedHashMap<>();
        m.putAll(Map.of("ID", id, "TicketID", r.text("TicketID"), "UserID", r.user().get("ID"), "LocalDate", now(), "Message", text,
                "IsPrivate", String.valueOf("true".equals(r.text("IsPrivate"))), "Type", type, "File", file, "FileUniq", uniq, "FilePath", path));
        m.put("ReadBy", r.user().get("ID"));
        Backend.table("messages").add(m);
        return id;
    }
}
