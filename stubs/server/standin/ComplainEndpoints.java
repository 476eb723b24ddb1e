/* Stand-in server (see StandInServer): the complain endpoints. */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

class ComplainEndpoints {

    static void register(final StandInServer server) {
        // The caller's complaints, newest first, up to OFFSET of them; data 0 when there are none.
        server.on("/complainList", call -> {
            String name = call.user().getString("username");
            int limit = Integer.parseInt(call.data("OFFSET"));
            JSONArray complaints = server.list("complaints");
            JSONArray list = new JSONArray();
            for (int i = complaints.length() - 1; i >= 0 && list.length() < limit; i--) {
                JSONObject complaint = complaints.getJSONObject(i);
                if (complaint.getString("user").equals(name)) {
                    JSONArray messages = complaint.getJSONArray("messages");
                    list.put(new JSONObject()
                            .put("id", complaint.getString("id"))
                            .put("title", complaint.getString("title"))
                            .put("message", messages.length() > 0 ? messages.getJSONObject(0).getString("msg") : "")
                            .put("showDate", complaint.getString("time"))
                            .put("sender", name)
                            .put("status", complaint.getInt("status")));
                }
            }
            JSONObject reply = new JSONObject().put("success", 1).put("data", list.length() > 0 ? 1 : 0);
            return list.length() > 0 ? reply.put("complain", list) : reply;
        }, "KEY_USERNAME", "KEY_USERLEVEL", "OFFSET");

        server.on("/complainView", call -> {
            JSONObject complaint = complaint(server, call.user(), call.data("COMPLAINID"));
            if (complaint == null) {
                return StandInServer.fail("No such complain.");
            }
            JSONArray messages = complaint.getJSONArray("messages");
            JSONArray data = new JSONArray();
            for (int i = 0; i < messages.length(); i++) {
                JSONObject message = messages.getJSONObject(i);
                data.put(new JSONObject()
                        .put("sender", message.getString("sender"))
                        .put("time", message.optString("time", complaint.getString("time")))
                        .put("msg", message.getString("msg"))
                        .put("position", message.getString("position")));
            }
            return new JSONObject().put("success", 1)
                    .put("complain", new JSONObject().put("title", complaint.getString("title")).put("data", data));
        }, "KEY_USERNAME", "KEY_USERLEVEL", "COMPLAINID");

        server.on("/complainReplay", call -> {
            JSONObject user = call.user();
            JSONObject complaint = complaint(server, user, call.data("COMPLAINID"));
            if (complaint == null) {
                return StandInServer.fail("No such complain.");
            }
            String message = call.data("MESSAGE");
            if (message == null || message.trim().isEmpty()) {
                return StandInServer.fail("Write a message.");
            }
            complaint.getJSONArray("messages").put(message(user, message));
            return StandInServer.ok("Reply sent.");
        }, "KEY_USERNAME", "KEY_USERLEVEL", "COMPLAINID", "MESSAGE");

        // A new complaint is open (status 1), its first message the user's own.
        server.on("/complainNew", call -> {
            JSONObject user = call.user();
            String title = call.data("TITLE");
            String message = call.data("MESSAGE");
            if (title == null || title.trim().isEmpty() || message == null || message.trim().isEmpty()) {
                return StandInServer.fail("Write a subject and a message.");
            }
            server.list("complaints").put(new JSONObject()
                    .put("id", String.valueOf(server.nextId()))
                    .put("user", user.getString("username"))
                    .put("title", title)
                    .put("status", 1)
                    .put("time", StandInServer.now())
                    .put("messages", new JSONArray().put(message(user, message))));
            return StandInServer.ok("Complain submitted.");
        }, "KEY_USERNAME", "KEY_USERLEVEL", "TITLE", "MESSAGE");
    }

    private static JSONObject message(JSONObject user, String text) throws Exception {
        return new JSONObject().put("sender", user.getString("username")).put("msg", text)
                .put("position", "right").put("time", StandInServer.now());
    }

    /** The user's complaint with that id, or null. */
    private static JSONObject complaint(StandInServer server, JSONObject user, String id) throws Exception {
        JSONArray complaints = server.list("complaints");
        for (int i = 0; i < complaints.length(); i++) {
            JSONObject complaint = complaints.getJSONObject(i);
            if (complaint.getString("id").equals(id) && complaint.getString("user").equals(user.getString("username"))) {
                return complaint;
            }
        }
        return null;
    }
}
