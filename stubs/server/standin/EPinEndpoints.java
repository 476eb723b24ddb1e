/* Stand-in server (see StandInServer): the eCard (ePIN) endpoints and registration, called before login with plain replies. */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Locale;
import java.util.UUID;

class EPinEndpoints {

    static void register(final StandInServer server) {
        server.onPlain("/ePin", call -> {
            JSONArray services = server.list("epinServices");
            if (services.length() == 0) {
                return StandInServer.fail("No card available.");
            }
            return new JSONObject().put("success", 1).put("error", services);
        });

        // a sign-up request, kept for the admin; one per mobile number
        server.onPlain("/register", call -> {
            String name = call.param("KEY_NAME");
            String email = call.param("KEY_EMAIL");
            String mobile = call.param("KEY_MOBILE");
            String address = call.param("KEY_ADDRESS");
            if (blank(name) || blank(email) || blank(mobile) || blank(address)) {
                return StandInServer.fail("Fill in every field.");
            }
            JSONArray applicants = server.list("applicants");
            for (int i = 0; i < applicants.length(); i++) {
                if (applicants.getJSONObject(i).getString("mobile").equals(mobile)) {
                    return StandInServer.fail("This phone number has already applied.");
                }
            }
            applicants.put(new JSONObject().put("name", name).put("email", email).put("mobile", mobile)
                    .put("address", address).put("time", StandInServer.now()));
            return StandInServer.ok("Thank you, " + name + ". We will contact you soon.");
        });

        // redeems an unused ePIN of the service for the number, once
        server.onPlain("/ePinReq", call -> {
            String pin = call.param("KEY_PIN");
            String number = call.param("KEY_NUMBER");
            JSONObject epin = server.find("epins", "pin", pin);
            if (epin == null || !epin.getString("service").equals(call.param("KEY_SERVICE"))) {
                return StandInServer.fail("Invalid ePIN.");
            }
            if (epin.getBoolean("used")) {
                return StandInServer.fail("This ePIN is already used.");
            }
            if (blank(number)) {
                return StandInServer.fail("Enter a number.");
            }
            epin.put("used", true);
            server.list("epinRequests").put(new JSONObject()
                    .put("pin", pin)
                    .put("number", number)
                    .put("amount", epin.getString("amount"))
                    .put("status", "0")
                    .put("trxid", "EP" + UUID.randomUUID().toString().substring(0, 8).toUpperCase(Locale.US))
                    .put("req_time", StandInServer.now()));
            return StandInServer.ok("ePIN request of " + epin.getString("amount") + " for " + number + " accepted.");
        });

        // the status of an ePIN request, by ePIN and number
        server.onPlain("/checkEreq", call -> {
            JSONArray requests = server.list("epinRequests");
            for (int i = 0; i < requests.length(); i++) {
                JSONObject request = requests.getJSONObject(i);
                if (request.getString("pin").equals(call.param("KEY_PIN"))
                        && request.getString("number").equals(call.param("KEY_NUMBER"))) {
                    return StandInServer.ok(request.getString("status"))
                            .put("trxid", request.getString("trxid"))
                            .put("amount", request.getString("amount"))
                            .put("req_time", request.getString("req_time"));
                }
            }
            return StandInServer.fail("No request for this ePIN and number.");
        });
    }

    private static boolean blank(String value) {
        return value == null || value.trim().isEmpty();
    }

}
