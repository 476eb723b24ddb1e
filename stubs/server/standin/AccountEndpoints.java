/* Stand-in server (see StandInServer): the account endpoints. */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

class AccountEndpoints {

    static void register(final StandInServer server) {
        server.on("/options", call -> {
            call.user();
            JSONObject options = server.state.getJSONObject("options");
            if (!options.has(call.param("KEY_OPTION"))) {
                return StandInServer.fail("Unknown option.");
            }
            return new JSONObject().put("success", 1).put("options", options.getInt(call.param("KEY_OPTION")));
        });

        server.on("/pinChange", call -> change(server, call.user(), "pin", "pin_len", "PIN",
                call.data("KEY_PIN"), call.data("KEY_NEWPIN"), call.data("KEY_CONPIN")),
                "KEY_USERNAME", "KEY_USERLEVEL", "KEY_PIN", "KEY_NEWPIN", "KEY_CONPIN");

        server.on("/passChange", call -> change(server, call.user(), "password", "pass_len", "Password",
                call.data("KEY_PASS"), call.data("KEY_NEWPASS"), call.data("KEY_CONPASS")),
                "KEY_USERNAME", "KEY_USERLEVEL", "KEY_PASS", "KEY_NEWPASS", "KEY_CONPASS");

        server.on("/getCode", call -> new JSONObject().put("success", 1).put("code", call.user().getString("code")),
                "KEY_USERNAME", "KEY_USERLEVEL");

        // The caller's logins, newest first (/login appends one row each).
        server.on("/accessLogs", call -> {
            String name = call.user().getString("username");
            JSONArray logs = server.list("accessLogs");
            JSONArray access = new JSONArray();
            for (int i = logs.length() - 1; i >= 0; i--) {
                JSONObject log = logs.getJSONObject(i);
                if (log.getString("user").equals(name)) {
                    access.put(new JSONObject().put("date", log.getString("date")).put("ip", log.getString("ip"))
                            .put("event", log.getString("event")).put("log", log.getString("log")));
                }
            }
            if (access.length() == 0) {
                return StandInServer.fail("No Access Logs");
            }
            return new JSONObject().put("success", 1).put("access", access);
        }, "KEY_USERNAME", "KEY_USERLEVEL");

        server.on("/getAccounts", call -> {
            call.user();
            return new JSONObject().put("success", 1).put("account", server.list("accounts"));
        });

        // A payment request waits (status 0) in "payRequests", which the bank payment report lists.
        server.on("/payReq", call -> {
            JSONObject user = call.user();
            if (account(server, call.data("KEY_ACCID")) == null) {
                return StandInServer.fail("Unknown account.");
            }
            double amount;
            try {
                amount = Double.parseDouble(call.data("KEY_AMOUNT"));
            } catch (RuntimeException e) {
                return StandInServer.fail("Enter a valid amount.");
            }
            if (amount <= 0) {
                return StandInServer.fail("Enter a valid amount.");
            }
            server.list("payRequests").put(new JSONObject()
                    .put("id", String.valueOf(server.nextId()))
                    .put("user", user.getString("username"))
                    .put("account", call.data("KEY_ACCID"))
                    .put("amount", call.data("KEY_AMOUNT"))
                    .put("charge", "0")
                    .put("details", call.data("KEY_DETAILS"))
                    .put("note", call.data("KEY_NOTE"))
                    .put("status", 0)
                    .put("time", StandInServer.now()));
            return StandInServer.ok("Payment request sent.");
        }, "KEY_USERNAME", "KEY_USERLEVEL", "KEY_ACCID", "KEY_AMOUNT", "KEY_DETAILS", "KEY_NOTE");
    }

    /** Checks the old value and the length option, then stores the new value; the session ends. */
    private static JSONObject change(StandInServer server, JSONObject user, String field, String option, String label,
                                     String old, String fresh, String confirm) throws Exception {
        if (!user.getString(field).equals(old)) {
            return StandInServer.fail("Wrong current " + label + ".");
        }
        if (fresh == null || fresh.length() < server.state.getJSONObject("options").getInt(option)) {
            return StandInServer.fail(label + " too short.");
        }
        if (!fresh.equals(confirm)) {
            return StandInServer.fail(label + " not confirmed.");
        }
        user.put(field, fresh);
        user.remove("key");
        return StandInServer.ok(label + " changed. Log in again.");
    }

    private static JSONObject account(StandInServer server, String id) throws Exception {
        JSONArray accounts = server.list("accounts");
        for (int i = 0; i < accounts.length(); i++) {
            if (accounts.getJSONObject(i).getString("id").equals(id)) {
                return accounts.getJSONObject(i);
            }
        }
        return null;
    }
}
