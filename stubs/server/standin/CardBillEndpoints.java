/* Stand-in server (see StandInServer): the prepaid card and bill payment endpoints. */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

class CardBillEndpoints {

    /** Request status the histories show as Complete: a card is handed out at once. */
    private static final int COMPLETE = 4;

    static void register(final StandInServer server) {
        server.on("/billTitel", call -> {
            call.user();
            return new JSONObject().put("success", 1).put("billPay", server.list("billProviders"));
        }, "KEY_USERID", "KEY_USERNAME", "KEY_USERLEVEL");

        // The card operators, for the operator spinner
        server.on("/getCardOpt", call -> {
            call.user();
            return new JSONObject().put("success", 1).put("opList", server.list("cardOperators"));
        });

        // The face amounts of one operator's cards (KEY_OPERATOR is a plain param)
        server.on("/getcardAmount", call -> {
            call.user();
            String operator = call.param("KEY_OPERATOR");
            JSONArray amounts = new JSONArray();
            JSONArray all = server.list("cardAmounts");
            for (int i = 0; i < all.length(); i++) {
                JSONObject row = all.getJSONObject(i);
                if (row.getString("operator").equals(operator)) {
                    amounts.put(new JSONObject().put("id", row.getString("id")).put("amount", row.getString("amount")));
                }
            }
            if (amounts.length() == 0) {
                return StandInServer.fail("No card for this operator.");
            }
            return new JSONObject().put("success", 1).put("amount", amounts);
        });

        // Sells one unsold card of the operator and amount id, priced from the service-2 rate of the operator
        server.on("/buyCard", call -> {
            JSONObject user = call.user();
            if (!user.getString("pin").equals(call.data("KEY_PIN"))) {
                return StandInServer.fail("Wrong PIN.");
            }
            String operatorId = call.text("KEY_OPERATOR");
            String amountId = call.text("KEY_AMOUNT");
            JSONObject operator = server.find("cardOperators", "id", operatorId);
            JSONObject amount = server.find("cardAmounts", "id", amountId);
            if (operator == null || amount == null || !amount.getString("operator").equals(operatorId)) {
                return StandInServer.fail("Select an operator and an amount.");
            }
            JSONObject card = null;
            JSONArray cards = server.list("cards");
            for (int i = 0; i < cards.length() && card == null; i++) {
                JSONObject row = cards.getJSONObject(i);
                if (row.getString("operator").equals(operatorId) && row.getString("amount").equals(amountId)
                        && !row.optBoolean("sold")) {
                    card = row;
                }
            }
            if (card == null) {
                return StandInServer.fail("Card not available.");
            }
            JSONObject rate = server.rateFor(user, 2, "1", operatorId);
            if (rate == null || !rate.optString("enable", "1").equals("1")) {
                return StandInServer.fail("Rate Not Available.");
            }
            String face = amount.getString("amount");
            double cost = StandInServer.cost(rate, Double.parseDouble(face));
            if (!server.charge(user, cost)) {
                return StandInServer.fail("Insufficient balance.");
            }
            card.put("sold", true);
            server.record(user, 2, "", face, cost, "1")
                    .put("status", COMPLETE)
                    .put("title", operator.getString("title"))
                    .put("serial", card.getString("serial"))
                    .put("pin", card.getString("pin"))
                    .put("exp_date", card.getString("exp_date"));
            JSONObject sold = new JSONObject()
                    .put("operator", operator.getString("title"))
                    .put("type", card.getString("type"))
                    .put("amount", face)
                    .put("serial", card.getString("serial"))
                    .put("pin", card.getString("pin"));
            return StandInServer.ok("Card sold. Cost " + StandInServer.money(cost) + ".").put("card", sold);
        }, "KEY_USERNAME", "KEY_USERLEVEL", "KEY_SERVICE", "KEY_OPERATOR", "KEY_AMOUNT", "KEY_PIN");

        // One bill, priced from the service-4 rate of the provider
        server.on("/billPayReq", call -> {
            JSONObject user = call.user();
            JSONObject service = server.find("services", "type", "4");
            if (service == null) {
                return StandInServer.fail("Service Not Available.");
            }
            if (service.optString("require_pin").equals("1") && !user.getString("pin").equals(call.data("KEY_PIN"))) {
                return StandInServer.fail("Wrong PIN.");
            }
            String providerId = call.text("KEY_PROVIDER");
            JSONObject provider = server.find("billProviders", "id", providerId);
            if (provider == null) {
                return StandInServer.fail("Select a provider.");
            }
            String account = call.text("KEY_RECEIVER");
            String title = call.text("KEY_AC_TITLE");
            String area = call.text("KEY_AC_AREA");
            if (account.isEmpty() || title.isEmpty() || area.isEmpty()) {
                return StandInServer.fail("Account number, name and area are required.");
            }
            String amount = call.text("KEY_AMOUNT");
            double value = StandInServer.amount(service, amount);
            JSONObject rate = server.rateFor(user, 4, "1", providerId);
            if (rate == null || !rate.optString("enable", "1").equals("1")) {
                return StandInServer.fail("Rate Not Available.");
            }
            double cost = StandInServer.cost(rate, value);
            if (!server.charge(user, cost)) {
                return StandInServer.fail("Insufficient balance.");
            }
            server.record(user, 4, account, amount, cost, "1")
                    .put("provider", providerId)
                    .put("ac_title", title)
                    .put("ac_area", area)
                    .put("note", call.text("KEY_NOTE"));
            return StandInServer.ok(provider.getString("title") + " bill of " + amount + " for " + account
                    + " is pending. Cost " + StandInServer.money(cost) + ".");
        }, "KEY_USERNAME", "KEY_USERLEVEL", "KEY_SERVICE", "KEY_PROVIDER", "KEY_AC_TITLE", "KEY_AC_AREA",
                "KEY_RECEIVER", "KEY_AMOUNT", "KEY_NOTE", "KEY_PIN", "KEY_NID", "KEY_SENDER");
    }


}
