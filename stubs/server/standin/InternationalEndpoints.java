/* Stand-in server (see StandInServer): the package and international endpoints. */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

class InternationalEndpoints {

    /** The service that sells to any country, priced by the number's prefix; others are one country's. */
    private static final int GLOBAL = 8;

    static void register(final StandInServer server) {
        // The operators that sell packages
        server.on("/pkgOptList", call -> {
            call.user();
            JSONArray operators = server.list("packageOperators");
            if (operators.length() == 0) {
                return StandInServer.fail("No Operator");
            }
            return new JSONObject().put("success", 1).put("oparator", operators);
        }, "KEY_USERNAME", "KEY_USERLEVEL");

        // One operator's packages
        server.on("/pkgAmountList", call -> {
            call.user();
            JSONArray amounts = new JSONArray();
            for (JSONObject row : rows(server.list("packages"), "oid", call.text("KEY_OPARATOR"))) {
                amounts.put(new JSONObject().put("id", row.getString("id")).put("amount", row.getString("amount"))
                        .put("description", row.getString("description")));
            }
            if (amounts.length() == 0) {
                return StandInServer.fail("No Amount");
            }
            return new JSONObject().put("success", 1).put("amount", amounts);
        }, "KEY_USERNAME", "KEY_USERLEVEL", "KEY_OPARATOR");

        // The countries of the global service
        server.on("/intCountryList", call -> {
            call.user();
            JSONArray countries = server.list("countries");
            if (countries.length() == 0) {
                return StandInServer.fail("No Country");
            }
            return new JSONObject().put("success", 1).put("country", countries);
        }, "KEY_USERNAME", "KEY_USERLEVEL");

        // One country's operators
        server.on("/intOptList", call -> {
            call.user();
            JSONArray operators = new JSONArray();
            for (JSONObject row : rows(server.list("intOperators"), "country", call.text("KEY_COUNTRY"))) {
                operators.put(new JSONObject().put("oid", row.getString("oid")).put("name", row.getString("name"))
                        .put("pid", row.getString("pid")));
            }
            if (operators.length() == 0) {
                return StandInServer.fail("No Operator");
            }
            return new JSONObject().put("success", 1).put("oparator", operators);
        }, "KEY_USERNAME", "KEY_USERLEVEL", "KEY_COUNTRY");

        // One operator's fixed amounts; none (success 0) lets the app ask for a custom amount
        server.on("/intAmountList", call -> {
            call.user();
            JSONArray amounts = new JSONArray();
            for (JSONObject row : rows(server.list("intAmounts"), "oid", call.text("KEY_OPARATOR"))) {
                amounts.put(new JSONObject().put("id", row.getString("id")).put("amount", row.getString("amount")));
            }
            if (amounts.length() == 0) {
                return StandInServer.fail("No Amount");
            }
            return new JSONObject().put("success", 1).put("amount", amounts);
        }, "KEY_USERNAME", "KEY_USERLEVEL", "KEY_COUNTRY", "KEY_OPARATOR");

        // One international top-up
        server.on("/intRequest", call -> {
            JSONObject user = call.user();
            int service = Integer.parseInt(call.text("KEY_SERVICE"));
            String country = call.text("KEY_COUNTRY");
            JSONObject row = service(server, service, country);
            if (row == null) {
                return StandInServer.fail("Service Not Available.");
            }
            if (row.optString("require_pin").equals("1") && !user.getString("pin").equals(call.data("KEY_PIN"))) {
                return StandInServer.fail("Wrong PIN.");
            }
            String operatorId = call.text("KEY_OPERATOR");
            JSONObject operator = server.find("intOperators", "oid", operatorId);
            if (operator == null || !operator.getString("country").equals(country)) {
                return StandInServer.fail("Select a country and an operator.");
            }
            String number = call.text("KEY_NUMBER");
            String amount = call.text("KEY_AMOUNT");
            double value = StandInServer.amount(row, amount);
            String type = call.text("KEY_TYPE").isEmpty() ? "1" : call.text("KEY_TYPE");
            JSONObject rate = service == GLOBAL ? server.rateFor(user, service, type, number)
                    : operatorRate(user, service, type, operatorId, operator.getString("pid"));
            if (rate == null || !rate.optString("enable", "1").equals("1")) {
                return StandInServer.fail("Rate Not Available.");
            }
            double cost = StandInServer.cost(rate, value);
            if (!server.charge(user, cost)) {
                return StandInServer.fail("Insufficient balance.");
            }
            server.record(user, service, number, amount, cost, type)
                    .put("country", country)
                    .put("operator", operatorId);
            return StandInServer.ok(operator.getString("name") + " top-up of " + amount + " to " + number
                    + " is pending. Cost " + StandInServer.money(cost) + ", balance "
                    + StandInServer.money(user.getDouble("balance")) + ".");
        }, "KEY_USERID", "KEY_USERNAME", "KEY_USERLEVEL", "KEY_SERVICE", "KEY_NUMBER", "KEY_AMOUNT", "KEY_TYPE",
                "KEY_COUNTRY", "KEY_OPERATOR", "KEY_PIN", "KEY_NID", "KEY_SENDER");
    }

    /**
     * The enabled service of this type for the country: the one whose cnt_code is the country, else the
     * one for any country (cnt_code 0), as the dashboard opens them.
     */
    private static JSONObject service(StandInServer server, int type, String country) throws Exception {
        JSONObject any = null;
        JSONArray services = server.list("services");
        for (int i = 0; i < services.length(); i++) {
            JSONObject row = services.getJSONObject(i);
            if (row.getInt("type") != type || !row.optString("enable").equals("1")) {
                continue;
            }
            if (row.optString("cnt_code").equals(country)) {
                return row;
            }
            if (any == null && row.optString("cnt_code").equals("0")) {
                any = row;
            }
        }
        return any;
    }

    /** As the app's queryRateByPrefixes: the first rate of the service and type whose prefix is the oid or the pid. */
    private static JSONObject operatorRate(JSONObject user, int service, String type, String oid, String pid) throws Exception {
        JSONArray rates = user.getJSONArray("rates");
        for (int i = 0; i < rates.length(); i++) {
            JSONObject rate = rates.getJSONObject(i);
            String prefix = rate.getString("prefix");
            String rateType = rate.getString("type");
            if (rate.getInt("service_id") == service && (rateType.equals(type) || rateType.equals("-1"))
                    && (prefix.equals(oid) || prefix.equals(pid))) {
                return rate;
            }
        }
        return null;
    }

    /** The rows of the list whose field equals value. */
    private static List<JSONObject> rows(JSONArray all, String field, String value) throws Exception {
        List<JSONObject> rows = new ArrayList<>();
        for (int i = 0; i < all.length(); i++) {
            JSONObject row = all.getJSONObject(i);
            if (row.optString(field).equals(value)) {
                rows.add(row);
            }
        }
        return rows;
    }

}
