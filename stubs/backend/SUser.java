// Stand-in for the app's SOAP backend: /SUser.asmx (IUser: TryLogin, GetLogin, SaveDeviceToken, Logout),
// checking and updating the "users" table and opening/ending cookie sessions.
package backend;

import java.util.Map;

class SUser {
    static void register(Backend b) {
        b.on("/SUser.asmx", "TryLogin", r -> {
            Map<String, String> u = Backend.row("users", "UserName", r.text("Username"));
            String result = "Invalid user name or password.";
            if (u != null && u.get("Password").equals(r.text("Password"))) {
                r.login(u);
                String token = r.text("DeviceTokenAnd");
                if (token != null && !token.isEmpty()) u.put("DeviceTokenAnd", token);
                result = "OK";
            }
            return "<TryLoginResponse>" + Backend.el("TryLoginResult", result) + "</TryLoginResponse>";
        });
        // GetLoginResult opens the user in the app's parser, so it is left out entirely without a session.
        b.on("/SUser.asmx", "GetLogin", r -> {
            Map<String, String> u = r.user();
            return "<GetLoginResponse>" + (u == null ? "" : "<GetLoginResult>" + Backend.els(u, "ID", "ContactName", "Role",
                    "CompanyID", "IsEmployee", "TerminalID", "VehicleStatus", "ShipmentStatus", "UseNewPhotoInterface",
                    "HasAccessToAppointmentsFilter", "PrefPort", "BookingDefaultTerminalFilter", "HasAccessToHelpDesk",
                    "DisplayHelpDeskMessage", "DeviceTokenAnd") + "</GetLoginResult>") + r.logged() + "</GetLoginResponse>";
        });
        b.on("/SUser.asmx", "SaveDeviceToken", r -> {
            String token = r.text("DeviceTokenAnd");
            if (r.user() != null) r.user().put("DeviceTokenAnd", token == null ? "" : token);
            return "<SaveDeviceTokenResponse>" + r.logged() + "</SaveDeviceTokenResponse>";
        });
        b.on("/SUser.asmx", "Logout", r -> { r.logout(); return "<LogoutResponse />"; });
    }
}
