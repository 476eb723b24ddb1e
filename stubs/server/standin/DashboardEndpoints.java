/* Stand-in server (see StandInServer): the dashboard endpoints. */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

class DashboardEndpoints {

    static void register(final StandInServer server) {
        // The dashboard header, the notice and the days left before the PIN and the password expire.
        server.on("/deshboard", call -> {
            JSONObject user = call.user();
            return new JSONObject().put("success", 1)
                    .put("balance", StandInServer.money(user.getDouble("balance")))
                    .put("fullname", user.getString("fullname"))
                    .put("email", user.getString("email"))
                    .put("mobile", user.getString("mobile"))
                    .put("notice", server.state.optString("notice", ""))
                    .put("pinDate", user.getInt("pinDate"))
                    .put("passDate", user.getInt("passDate"));
        });

        // Locks the account to the device it logged in from (LOCK 1) or unlocks it (LOCK 0), given the PIN.
        server.on("/rsLock", call -> {
            JSONObject user = call.user();
            if (!user.getString("pin").equals(call.text("KEY_USERPIN"))) {
                return StandInServer.fail("Wrong PIN.");
            }
            int lock = "1".equals(call.text("LOCK")) ? 1 : 0;
            user.put("lock", lock);
            return StandInServer.ok(lock == 1 ? "Device locked." : "Device unlocked.");
        }, "KEY_USERNAME", "KEY_USERLEVEL", "LOCK", "KEY_USERPIN");

        // Ends the session: the user key no longer answers.
        server.on("/logout", call -> {
            JSONObject user = call.user();
            user.remove("key");
            return StandInServer.ok("Logged out.");
        });

        // The caller's direct resellers, for the reseller report.
        server.on("/rsListReport", call -> {
            JSONObject user = call.user();
            JSONArray users = server.list("users");
            JSONArray list = new JSONArray();
            for (int i = 0; i < users.length(); i++) {
                JSONObject sub = users.getJSONObject(i);
                if (user.getString("username").equals(sub.optString("parent"))) {
                    list.put(new JSONObject().put("id", String.valueOf(sub.getInt("id"))).put("username", sub.getString("username")));
                }
            }
            if (list.length() == 0) {
                return StandInServer.fail("No Reseller.");
            }
            return new JSONObject().put("success", 1).put("list", list);
        }, "KEY_USERNAME", "KEY_USERLEVEL");
    }
}
