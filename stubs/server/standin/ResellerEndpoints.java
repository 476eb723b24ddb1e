/* Stand-in server (see StandInServer): the reseller endpoints. */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

class ResellerEndpoints {

    static void register(final StandInServer server) {
        // The caller's resellers, 20 a page: KEY_LIMIT=N answers rows N-20..N-1 (the app appends each page).
        server.on("/rsList", call -> {
            String name = call.user().getString("username");
            int limit = Integer.parseInt(call.data("KEY_LIMIT").trim());
            JSONArray users = server.list("users");
            JSONArray list = new JSONArray();
            int n = 0;
            for (int i = 0; i < users.length(); i++) {
                JSONObject user = users.getJSONObject(i);
                if (!name.equals(user.optString("parent"))) {
                    continue;
                }
                if (n++ >= limit - 20 && n <= limit) {
                    list.put(new JSONObject()
                            .put("id", String.valueOf(user.getInt("id")))
                            .put("username", user.getString("username"))
                            .put("balance", StandInServer.money(user.getDouble("balance")))
                            .put("mobile", user.optString("mobile"))
                            .put("email", user.optString("email"))
                            .put("status", user.optInt("status", 1)));
                }
            }
            return new JSONObject().put("success", 1).put("data", list.length() > 0 ? 1 : 0).put("list", list);
        }, "KEY_USERNAME", "KEY_USERLEVEL", "KEY_LIMIT");

        // A new user one level below the caller, with the default rates; the starting balance comes
        // out of the caller's.
        server.on("/resellerAdd", call -> {
            JSONObject parent = call.user();
            String name = call.data("RSUSERNAME").trim();
            String pin = call.data("PIN").trim();
            int pinLength = server.state.getJSONObject("options").getInt("pin_len");
            double balance;
            try {
                balance = Double.parseDouble(call.data("BALANCE").trim());
            } catch (NumberFormatException e) {
                return StandInServer.fail("Invalid starting balance.");
            }
            if (parent.getInt("level") < 2) {
                return StandInServer.fail("You can't add a reseller.");
            }
            if (name.length() < 5 || call.data("PASSWORD").trim().length() < 5) {
                return StandInServer.fail("User name and password need at least 5 characters.");
            }
            if (server.user(name) != null) {
                return StandInServer.fail("User name " + name + " already exists.");
            }
            if (pin.length() < pinLength || !pin.matches("[0-9]+")) {
                return StandInServer.fail("PIN must be at least " + pinLength + " digits.");
            }
            if (Integer.parseInt(call.data("PER").trim()) <= 0) {
                return StandInServer.fail("Please Select Permission.");
            }
            if (balance < 0 || !server.charge(parent, balance)) {
                return StandInServer.fail("Insufficient balance.");
            }
            JSONArray users = server.list("users");
            int id = 0;
            for (int i = 0; i < users.length(); i++) {
                id = Math.max(id, users.getJSONObject(i).getInt("id"));
            }
            users.put(new JSONObject()
                    .put("id", id + 1)
                    .put("username", name)
                    .put("password", call.data("PASSWORD").trim())
                    .put("pin", pin)
                    .put("level", parent.getInt("level") - 1)
                    .put("parent", parent.getString("username"))
                    .put("fullname", call.data("FULLNAME"))
                    .put("email", call.data("EMAIL"))
                    .put("mobile", call.data("MOBILE"))
                    .put("note", call.data("NOTE"))
                    .put("balance", balance)
                    .put("lock", 0)
                    .put("status", Integer.parseInt(call.data("STATUS").trim()))
                    .put("permission", Integer.parseInt(call.data("PER").trim()))
                    .put("code", "RS-" + (1000 + id + 1))
                    .put("pinDate", 30)
                    .put("passDate", 30)
                    .put("rates", new JSONArray(server.list("rates").toString())));
            if (balance > 0) {
                server.list("payments").put(new JSONObject()
                        .put("id", String.valueOf(server.nextId()))
                        .put("from", parent.getString("username"))
                        .put("to", name)
                        .put("amount", StandInServer.money(balance))
                        .put("type", "transfer")
                        .put("note", "Opening balance")
                        .put("time", StandInServer.now()));
            }
            return StandInServer.ok("Reseller " + name + " added.");
        }, "KEY_USERNAME", "KEY_USERLEVEL", "RSUSERNAME", "PASSWORD", "FULLNAME", "MOBILE", "EMAIL", "NOTE",
                "BALANCE", "PIN", "STATUS", "PER");

        // One reseller's tariff, titled by service.
        server.on("/rsTariff", call -> {
            JSONObject reseller = reseller(server, call);
            if (reseller == null || reseller.getJSONArray("rates").length() == 0) {
                return StandInServer.fail("You Have No Rate");
            }
            JSONArray rates = reseller.getJSONArray("rates");
            JSONArray tariffs = new JSONArray();
            for (int i = 0; i < rates.length(); i++) {
                JSONObject rate = rates.getJSONObject(i);
                tariffs.put(new JSONObject()
                        .put("service_id", rate.getInt("service_id"))
                        .put("type", rate.getInt("type"))
                        .put("enable", rate.getInt("enable"))
                        .put("id", rate.getString("id"))
                        .put("title", serviceTitle(server, rate.getString("service_id")))
                        .put("prefix", rate.getString("prefix"))
                        .put("rate", rate.getString("rate"))
                        .put("commision", rate.getString("commision"))
                        .put("charge", rate.getString("charge")));
            }
            return new JSONObject().put("success", 1).put("tariffs", tariffs);
        }, "KEY_USERNAME", "KEY_USERLEVEL", "RSID", "RSUSERNAME");

        // Sets one rate row of a reseller's tariff.
        server.on("/rsRateUpd", call -> {
            JSONObject reseller = reseller(server, call);
            if (reseller == null) {
                return StandInServer.fail("No Reseller.");
            }
            String rate = call.data("TRRATE").trim();
            String commission = call.data("TRRATECOMMITION").trim();
            String charge = call.data("TRRATECHARGE").trim();
            try {
                if (Double.parseDouble(rate) <= 0 || Double.parseDouble(commission) < 0
                        || Double.parseDouble(charge) < 0) {
                    return StandInServer.fail("Invalid rate.");
                }
            } catch (NumberFormatException e) {
                return StandInServer.fail("Invalid rate.");
            }
            JSONArray rates = reseller.getJSONArray("rates");
            for (int i = 0; i < rates.length(); i++) {
                JSONObject row = rates.getJSONObject(i);
                if (row.getString("id").equals(call.data("TRRATEID"))) {
                    row.put("rate", rate).put("commision", commission).put("charge", charge)
                            .put("enable", "1".equals(call.data("TRRATEENABLE").trim()) ? "1" : "0");
                    return StandInServer.ok("Rate Updated.");
                }
            }
            return StandInServer.fail("No such rate.");
        }, "KEY_USERNAME", "KEY_USERLEVEL", "RSID", "RSUSERNAME", "TRRATEID", "TRRATE", "TRRATECOMMITION",
                "TRRATECHARGE", "TRRATEENABLE");

        // KEY_RSNAME (the caller or a reseller under the caller) takes its upline's current rates, or
        // the default rates at the top. KEY_USERLEVEL is the caller's level less one from the rate edit
        // screen and the caller's own from the rate screen: not checked.
        server.on("/rateSync", call -> {
            JSONObject caller = call.user();
            String name = call.data("KEY_RSNAME").trim();
            JSONObject user = name.equals(caller.getString("username")) ? caller : server.user(name);
            if (user == null || (user != caller && !caller.getString("username").equals(user.optString("parent")))) {
                return StandInServer.fail("No Reseller.");
            }
            JSONObject upline = server.user(user.optString("parent"));
            JSONArray rates = upline == null ? server.list("rates") : upline.getJSONArray("rates");
            user.put("rates", new JSONArray(rates.toString()));
            return StandInServer.ok("Rates synced.");
        }, "KEY_USERNAME", "KEY_USERLEVEL", "KEY_RSNAME");
    }

    /** The reseller RSUSERNAME (id RSID) when it stands under the caller, else null. */
    private static JSONObject reseller(StandInServer server, StandInServer.Call call) throws Exception {
        String caller = call.user().getString("username");
        JSONObject user = server.user(call.data("RSUSERNAME").trim());
        if (user == null || !caller.equals(user.optString("parent"))
                || !String.valueOf(user.getInt("id")).equals(call.data("RSID").trim())) {
            return null;
        }
        return user;
    }

    private static String serviceTitle(StandInServer server, String type) throws Exception {
        JSONArray services = server.list("services");
        for (int i = 0; i < services.length(); i++) {
            if (services.getJSONObject(i).getString("type").equals(type)) {
                return services.getJSONObject(i).getString("title");
            }
        }
        return "";
    }
}
