/* Stand-in server (see StandInServer): the prepaid card and bill payment endpoints. */
package standin;

import org.json.JSONObject;

class CardBillEndpoints {

    static void register(final StandInServer server) {
        server.on("/billTitel", call -> {
            call.user();
            return new JSONObject().put("success", 1).put("billPay", server.list("billProviders"));
        }, "KEY_USERID", "KEY_USERNAME", "KEY_USERLEVEL");
    }
}
