/* Stand-in server (see StandInServer): the eCard (ePIN) endpoints, called before login with plain replies. */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

class EPinEndpoints {

    static void register(final StandInServer server) {
        server.onPlain("/ePin", call -> {
            JSONArray services = server.list("epinServices");
            if (services.length() == 0) {
                return StandInServer.fail("No card available.");
            }
            return new JSONObject().put("success", 1).put("error", services);
        });
    }
}
