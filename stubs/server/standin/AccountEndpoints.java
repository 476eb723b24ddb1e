/* Stand-in server (see StandInServer): the account endpoints. */
package standin;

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
    }
}
