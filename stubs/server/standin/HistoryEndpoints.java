/* Stand-in server (see StandInServer): the history endpoints. */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

class HistoryEndpoints {

    /** The rows of one page: the app asks for 20 x page and appends, so it gets rows end-20 ... end-1. */
    private static final int PAGE = 20;

    static void register(final StandInServer server) {
        // The caller's requests (all services, or KEY_SERVICE's), by number and date range, newest first.
        server.on("/history", call -> {
            JSONObject user = call.user();
            String service = call.data("KEY_SERVICE");
            String number = call.data("KEY_NUMBER");
            String from = call.data("KEY_FROM");
            String to = call.data("KEY_TO");
            List<JSONObject> rows = new ArrayList<>();
            JSONArray requests = server.list("requests");
            for (int i = 0; i < requests.length(); i++) {
                JSONObject row = requests.getJSONObject(i);
                String day = row.optString("time").length() >= 10 ? row.optString("time").substring(0, 10) : "";
                if (!row.optString("sender").equals(user.getString("username"))
                        || (given(service) && !service.equals(String.valueOf(row.optInt("service_id"))))
                        || (given(number) && !row.optString("receiver").contains(number))
                        || (given(from) && day.compareTo(from) < 0)
                        || (given(to) && day.compareTo(to) > 0)) {
                    continue;
                }
                rows.add(row);
            }
            JSONArray page = new JSONArray();
            for (JSONObject row : page(rows, call.data("KEY_LIMIT"))) {
                page.put(historyRow(row));
            }
            return new JSONObject().put("success", 1).put("data", page.length() > 0 ? 1 : 0).put("history", page);
        }, "KEY_USERNAME", "KEY_USERLEVEL", "KEY_LIMIT", "KEY_NUMBER", "KEY_FROM", "KEY_TO", "KEY_SERVICE");

        // One request of the caller's, with the chain of resellers above its sender.
        server.on("/userAll", call -> {
            JSONObject user = call.user();
            JSONArray requests = server.list("requests");
            for (int i = 0; i < requests.length(); i++) {
                JSONObject row = requests.getJSONObject(i);
                if (row.optString("id").equals(call.data("KEY_ID"))
                        && row.optString("sender").equals(user.getString("username"))) {
                    String line = user.getString("username");
                    for (JSONObject up = server.user(user.optString("parent")); up != null;
                            up = server.user(up.optString("parent"))) {
                        line = up.getString("username") + " > " + line;
                    }
                    return new JSONObject().put("success", 1).put("rsLine", line);
                }
            }
            return StandInServer.fail("No record is found.");
        }, "KEY_ID");

        // Balance moves from the caller (/paymentHistory) and to the caller (/receiveHistory), by P_TYPE.
        server.on("/paymentHistory", call -> payments(server, call, true),
                "KEY_USERNAME", "KEY_USERLEVEL", "OFFSET", "P_TYPE");
        server.on("/receiveHistory", call -> payments(server, call, false),
                "KEY_USERNAME", "KEY_USERLEVEL", "OFFSET", "P_TYPE");
    }

    private static JSONObject payments(StandInServer server, StandInServer.Call call, boolean paid) throws Exception {
        String name = call.user().getString("username");
        String type = call.data("P_TYPE");
        String wanted = "1".equals(type) ? "transfer" : "2".equals(type) ? "return" : "3".equals(type) ? "Canceled" : null;
        List<JSONObject> rows = new ArrayList<>();
        JSONArray payments = server.list("payments");
        for (int i = 0; i < payments.length(); i++) {
            JSONObject row = payments.getJSONObject(i);
            if (row.optString(paid ? "from" : "to").equals(name)
                    && (wanted == null || wanted.equalsIgnoreCase(row.optString("type")))) {
                rows.add(row);
            }
        }
        JSONArray page = new JSONArray();
        for (JSONObject row : page(rows, call.data("OFFSET"))) {
            page.put(new JSONObject()
                    .put(paid ? "bal_to_name" : "bal_from_name", row.optString(paid ? "to" : "from"))
                    .put("amount", row.optString("amount"))
                    .put("actual", row.optString("actual", row.optString("amount")))
                    .put("time", row.optString("time"))
                    .put("note", row.optString("note"))
                    .put("type", row.optString("type")));
        }
        return new JSONObject().put("success", 1).put("data", page.length() > 0 ? 1 : 0).put("history", page);
    }

    /** A filter value the app means: it sends "0" (or nothing) for none. */
    private static boolean given(String value) {
        return value != null && !value.isEmpty() && !value.equals("0") && !value.equals("null");
    }

    /** Newest first (time, then id), then the page whose last row is end - 1. */
    private static List<JSONObject> page(List<JSONObject> rows, String end) {
        rows.sort((a, b) -> {
            int byTime = b.optString("time").compareTo(a.optString("time"));
            return byTime != 0 ? byTime : Long.compare(number(b.optString("id")), number(a.optString("id")));
        });
        int last = PAGE;
        try {
            last = Integer.parseInt(end.trim());
        } catch (Exception ignored) {
        }
        return rows.subList(Math.min(Math.max(last - PAGE, 0), rows.size()), Math.min(Math.max(last, 0), rows.size()));
    }

    private static long number(String id) {
        try {
            return Long.parseLong(id);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** A request row with every field the history screens read: the base ones, then card, SMS and bill ones. */
    private static JSONObject historyRow(JSONObject row) throws Exception {
        JSONObject out = new JSONObject(row.toString());
        out.remove("daysAgo");
        String time = row.optString("time");
        String update = row.optString("last_update", time);
        out.put("req_time", row.optString("req_time", time))
                .put("last_update", update)
                .put("date_update", update)
                .put("type", row.optString("type", "0"));
        for (String key : new String[]{"title", "serial", "pin", "exp_date", "sms_sender", "sms", "provider", "ac_title", "ac_area"}) {
            out.put(key, row.optString(key));
        }
        return out;
    }
}
