/* Stand-in server (see StandInServer): the report endpoints. */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class ReportEndpoints {

    static void register(final StandInServer server) {
        // The caller's requests (or those of RSUSERNAME, a reseller under the caller) from KEY_DATE to
        // KEY_TO inclusive ("yyyy-MM-dd"; no KEY_TO: that one day; "0": no bound), summed by service and sender.
        server.on("/dayReport", call -> {
            JSONObject user = call.user();
            String name = user.getString("username");
            String reseller = call.data("RSUSERNAME");
            if (reseller != null) {
                JSONObject sub = server.user(reseller);
                if (sub == null || !name.equals(sub.optString("parent"))) {
                    return StandInServer.fail("No Reseller.");
                }
                name = reseller;
            }
            String from = call.data("KEY_DATE");
            String to = call.data("KEY_TO") == null ? from : call.data("KEY_TO");
            Map<Integer, Map<String, double[]>> sums = new LinkedHashMap<>();
            JSONArray requests = server.list("requests");
            for (int i = 0; i < requests.length(); i++) {
                JSONObject row = requests.getJSONObject(i);
                String day = row.optString("time").length() < 10 ? "" : row.getString("time").substring(0, 10);
                if (!row.getString("sender").equals(name)
                        || (!"0".equals(from) && day.compareTo(from) < 0)
                        || (!"0".equals(to) && day.compareTo(to) > 0)) {
                    continue;
                }
                Map<String, double[]> service = sums.get(row.getInt("service_id"));
                if (service == null) {
                    service = new LinkedHashMap<>();
                    sums.put(row.getInt("service_id"), service);
                }
                double[] sum = service.get(row.getString("sender"));
                if (sum == null) {
                    sum = new double[2];
                    service.put(row.getString("sender"), sum);
                }
                sum[0] += row.getDouble("amount");
                sum[1] += row.getDouble("cost");
            }
            JSONArray report = new JSONArray();
            for (Map.Entry<Integer, Map<String, double[]>> service : sums.entrySet()) {
                JSONArray data = new JSONArray();
                for (Map.Entry<String, double[]> sender : service.getValue().entrySet()) {
                    data.put(new JSONObject().put("sendName", sender.getKey())
                            .put("amount", StandInServer.paisa(sender.getValue()[0]))
                            .put("cost", StandInServer.paisa(sender.getValue()[1])));
                }
                report.put(new JSONObject().put("service", service.getKey()).put("data", data));
            }
            return new JSONObject().put("success", 1).put("report", report);
        }, "KEY_USERNAME", "KEY_USERLEVEL", "KEY_DATE", "KEY_TO", "RSUSERNAME");

        // The caller's bank payment requests, newest first, with the account's short name.
        server.on("/payReport", call -> {
            String name = call.user().getString("username");
            List<JSONObject> rows = new ArrayList<>();
            for (int i = 0; i < server.list("payRequests").length(); i++) {
                if (server.list("payRequests").getJSONObject(i).getString("user").equals(name)) {
                    rows.add(server.list("payRequests").getJSONObject(i));
                }
            }
            rows.sort((a, b) -> b.optString("time").compareTo(a.optString("time")));
            JSONArray report = new JSONArray();
            for (JSONObject row : rows) {
                String shortName = "";
                JSONArray accounts = server.list("accounts");
                for (int a = 0; a < accounts.length(); a++) {
                    if (accounts.getJSONObject(a).getString("id").equals(row.getString("account"))) {
                        shortName = accounts.getJSONObject(a).getString("short_name");
                    }
                }
                report.put(new JSONObject()
                        .put("amount", row.getString("amount"))
                        .put("charge", row.getString("charge"))
                        .put("details", row.optString("details"))
                        .put("note", row.optString("note"))
                        .put("updated", row.optString("updated", row.getString("time")))
                        .put("created", row.getString("time"))
                        .put("short_name", shortName)
                        .put("status", row.getInt("status")));
            }
            if (report.length() == 0) {
                return StandInServer.fail("No Bank Payment Request.");
            }
            return new JSONObject().put("success", 1).put("report", report);
        });
    }
}
