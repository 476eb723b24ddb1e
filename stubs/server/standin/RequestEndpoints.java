/* Stand-in server (see StandInServer): the flexiload and SMS request endpoints. */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

class RequestEndpoints {

    /** Characters one SMS holds; a longer message is priced as several. */
    private static final int SMS_LENGTH = 160;

    static void register(final StandInServer server) {
        // Top-ups and the other services that post /request (flexiload, mobile banking, packages...)
        server.on("/request", call -> {
            JSONObject user = call.user();
            int service = Integer.parseInt(call.text("KEY_SERVICE"));
            JSONObject row = service(server, service);
            if (row == null) {
                return StandInServer.fail("Service Not Available.");
            }
            if (row.optString("require_pin").equals("1") && !user.getString("pin").equals(call.data("KEY_PIN"))) {
                return StandInServer.fail("Wrong PIN.");
            }
            String number = call.text("KEY_NUMBER");
            String amount = call.text("KEY_AMOUNT");
            double value = StandInServer.amount(row, amount);
            String type = call.text("KEY_TYPE").isEmpty() ? "1" : call.text("KEY_TYPE");
            JSONObject rate = server.rateFor(user, service, type, number);
            if (rate == null || !rate.optString("enable", "1").equals("1")) {
                return StandInServer.fail("Rate Not Available.");
            }
            double cost = StandInServer.cost(rate, value);
            if (!server.charge(user, cost)) {
                return StandInServer.fail("Insufficient balance.");
            }
            JSONObject request = server.record(user, service, number, amount, cost, type);
            if (!call.text("KEY_NID").isEmpty()) {
                request.put("nid", call.text("KEY_NID")).put("nid_name", call.text("KEY_SENDER"));
            }
            return StandInServer.ok("Request of " + amount + " to " + number + " is pending. Cost "
                    + StandInServer.money(cost) + ", balance " + StandInServer.money(user.getDouble("balance")) + ".");
        }, "KEY_USERID", "KEY_USERNAME", "KEY_USERLEVEL", "KEY_SERVICE", "KEY_NUMBER", "KEY_AMOUNT", "KEY_TYPE",
                "KEY_PIN", "KEY_NID", "KEY_SENDER");

        // One SMS, priced from the service-1 rate per message
        server.on("/sendmessege", call -> {
            JSONObject user = call.user();
            int service = 1;
            if (service(server, service) == null) {
                return StandInServer.fail("Service Not Available.");
            }
            String number = call.text("KEY_NUMBER");
            String sender = call.text("KEY_SENDER");
            String sms = call.text("KEY_SMS");
            if (sender.isEmpty() || sms.isEmpty()) {
                return StandInServer.fail("Sender and message are required.");
            }
            JSONObject rate = server.rateFor(user, service, "1", number);
            if (rate == null || !rate.optString("enable", "1").equals("1")) {
                return StandInServer.fail("Rate Not Available.");
            }
            int messages = (sms.length() + SMS_LENGTH - 1) / SMS_LENGTH;
            double cost = StandInServer.cost(rate, messages);
            if (!server.charge(user, cost)) {
                return StandInServer.fail("Insufficient balance.");
            }
            server.record(user, service, number, String.valueOf(messages), cost, "1")
                    .put("sms_sender", sender)
                    .put("sms", sms);
            return StandInServer.ok("SMS to " + number + " is pending. Cost " + StandInServer.money(cost) + ".");
        }, "KEY_USERNAME", "KEY_USERLEVEL", "KEY_SERVICE", "KEY_NUMBER", "KEY_SENDER", "KEY_SMS");
    }

    /** The first enabled service of this type, or null. */
    private static JSONObject service(StandInServer server, int type) throws Exception {
        JSONArray services = server.list("services");
        for (int i = 0; i < services.length(); i++) {
            JSONObject row = services.getJSONObject(i);
            if (row.getInt("type") == type && row.optString("enable").equals("1")) {
                return row;
            }
        }
        return null;
    }

}
