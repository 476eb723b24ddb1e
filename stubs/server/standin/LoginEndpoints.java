/* Stand-in server (see StandInServer): logging in. */
package standin;

import org.json.JSONObject;

import java.util.UUID;

class LoginEndpoints {

    static void register(final StandInServer server) {
        server.on("/login", call -> {
            JSONObject user = server.user(call.data("KEY_USERNAME"));
            if (user == null || !user.getString("password").equals(call.data("KEY_PASSWORD"))) {
                return StandInServer.fail("Wrong user name or password.");
            }
            if (!user.getString("pin").equals(call.data("KEY_USERPIN"))) {
                return StandInServer.fail("Wrong PIN.");
            }
            if (user.getInt("lock") == 1 && !user.optString("device").equals(call.param("KEY_DEVICE"))) {
                return StandInServer.fail("This account is locked to another device.");
            }
            user.put("key", UUID.randomUUID().toString().replace("-", ""));
            user.put("device", call.param("KEY_DEVICE"));
            server.list("accessLogs").put(new JSONObject()
                    .put("user", user.getString("username"))
                    .put("date", StandInServer.now())
                    .put("ip", "127.0.0.1")
                    .put("event", "Login")
                    .put("log", "Logged in from device " + call.param("KEY_DEVICE")));
            JSONObject login = new JSONObject()
                    .put("balance", StandInServer.money(user.getDouble("balance")))
                    .put("username", user.getString("username"))
                    .put("fullname", user.getString("fullname"))
                    .put("email", user.getString("email"))
                    .put("mobile", user.getString("mobile"))
                    .put("key", user.getString("key"))
                    .put("id", user.getInt("id"))
                    .put("type", user.getInt("level"))
                    .put("lock", user.getInt("lock"));
            return new JSONObject().put("success", 1).put("login", login)
                    .put("services", server.list("services"))
                    .put("rates", user.getJSONArray("rates"));
        }, "KEY_USERNAME", "KEY_PASSWORD", "KEY_USERPIN");
    }
}
