/*
 * Stand-in for the app's own server, which can't be had: a small working replacement on the JDK's
 * HTTP server. It speaks the app's wire format (form posts; KEY_DATA and most replies are hex of
 * AES/CBC/NoPadding with the IV and key from FakeActivity.encKey, space padded), keeps its state in
 * memory, seeded from seed.json beside it, and does the real work: logins with a user key per
 * session, pricing from the rates, balances, records, histories and reports. Each *Endpoints class
 * beside it registers one group of paths.
 *
 * Alone: mvn -q test-compile exec:java -Dexec.mainClass=standin.StandInServer -Dexec.classpathScope=test
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import plus.sbs.MK.FakeActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class StandInServer {

    public static final File SEED = new File("stubs/server/seed.json");
    private static final String KEY = FakeActivity.encKey;
    private static final long DAY = 24L * 60 * 60 * 1000;

    public interface Endpoint {
        JSONObject handle(Call call) throws Exception;
    }

    /** Thrown to answer a call at once: a bare success code (2 time out) or a refusal with its message. */
    public static class Refusal extends RuntimeException {
        final JSONObject reply;

        Refusal(JSONObject reply) {
            super(reply.toString());
            this.reply = reply;
        }
    }

    private final Map<String, Endpoint> endpoints = new HashMap<>();
    private final Set<String> plainPaths = new HashSet<>();
    /** The keys that KEY_DATA may hold: a value runs on until the next ", KEY=" of these. */
    private final Set<String> dataKeys = new HashSet<>();
    /** The state: every list of the seed, changed in place as calls come in. */
    public final JSONObject state;
    private HttpServer http;
    private int nextId = 1000;

    public StandInServer(File seed) throws Exception {
        state = new JSONObject(new String(Files.readAllBytes(seed.toPath()), StandardCharsets.UTF_8));
        long now = System.currentTimeMillis();
        for (Iterator<String> names = state.keys(); names.hasNext(); ) {
            JSONArray rows = state.optJSONArray(names.next());
            for (int i = 0; rows != null && i < rows.length(); i++) {
                JSONObject row = rows.optJSONObject(i);
                if (row != null && row.has("daysAgo")) {
                    row.put("time", format(new Date(now - row.getInt("daysAgo") * DAY)));
                }
            }
        }
        JSONArray users = list("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i);
            if (!user.has("rates")) {
                user.put("rates", new JSONArray(list("rates").toString()));
            }
        }
        LoginEndpoints.register(this);
        DashboardEndpoints.register(this);
        EPinEndpoints.register(this);
        RequestEndpoints.register(this);
        CardBillEndpoints.register(this);
        InternationalEndpoints.register(this);
        HistoryEndpoints.register(this);
        ReportEndpoints.register(this);
        ResellerEndpoints.register(this);
        AccountEndpoints.register(this);
        ComplainEndpoints.register(this);
    }

    public static StandInServer start(int port) throws Exception {
        StandInServer server = new StandInServer(SEED);
        server.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.http.createContext("/", server::serve);
        server.http.start();
        return server;
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        start(port);
        System.out.println("stand-in server on http://127.0.0.1:" + port);
    }

    /** Registers an encrypted endpoint and the KEY_DATA keys it reads. */
    public void on(String path, Endpoint endpoint, String... keys) {
        endpoints.put(path, endpoint);
        for (String key : keys) {
            dataKeys.add(key);
        }
    }

    /** Registers an endpoint whose reply the app reads as plain JSON. */
    public void onPlain(String path, Endpoint endpoint) {
        endpoints.put(path, endpoint);
        plainPaths.add(path);
    }

    private synchronized void serve(HttpExchange exchange) {
        String path = exchange.getRequestURI().getPath();
        String reply;
        try {
            Endpoint endpoint = endpoints.get(path);
            if (endpoint == null) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            JSONObject json;
            try {
                json = endpoint.handle(new Call(form(read(exchange.getRequestBody()))));
            } catch (Refusal refusal) {
                json = refusal.reply;
            }
            reply = plainPaths.contains(path) ? json.toString() : encrypt(json.toString());
            byte[] body = reply.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                exchange.sendResponseHeaders(500, -1);
            } catch (Exception ignored) {
            }
            exchange.close();
        }
    }

    // ---- one call ----

    public class Call {
        public final Map<String, String> params;
        public final Map<String, String> data;

        Call(Map<String, String> params) throws Exception {
            this.params = params;
            String hex = params.get("KEY_DATA");
            data = hex == null ? new HashMap<String, String>() : parseMap(decrypt(hex));
        }

        public String param(String key) {
            return params.get(key);
        }

        public String data(String key) {
            return data.get(key);
        }

        /** A KEY_DATA value, trimmed; "" when absent. */
        public String text(String key) {
            String value = data.get(key);
            return value == null ? "" : value.trim();
        }

        /** The user whose session this is: KEY_USERKEY and KEY_DEVICE must match a login's. */
        public JSONObject user() throws Exception {
            String key = params.get("KEY_USERKEY");
            JSONArray users = list("users");
            for (int i = 0; key != null && i < users.length(); i++) {
                JSONObject user = users.getJSONObject(i);
                if (key.equals(user.optString("key", null))
                        && user.optString("device").equals(params.get("KEY_DEVICE"))) {
                    return user;
                }
            }
            throw new Refusal(new JSONObject().put("success", 2));
        }
    }

    /** Splits "{K1=v1, K2=v2}" on the registered keys, so that values may hold ", " or "=". */
    Map<String, String> parseMap(String text) {
        Map<String, String> map = new HashMap<>();
        String body = text.trim();
        if (body.startsWith("{") && body.endsWith("}")) {
            body = body.substring(1, body.length() - 1);
        }
        Matcher m = Pattern.compile("(?:^|, )([A-Za-z_0-9]+)=").matcher(body);
        String key = null;
        int valueStart = 0;
        while (m.find()) {
            if (m.start() > 0 && !dataKeys.contains(m.group(1))) {
                continue;
            }
            if (key != null) {
                map.put(key, body.substring(valueStart, m.start()));
            }
            key = m.group(1);
            valueStart = m.end();
        }
        if (key != null) {
            map.put(key, body.substring(valueStart));
        }
        return map;
    }

    // ---- state helpers ----

    public JSONArray list(String name) throws Exception {
        if (!state.has(name)) {
            state.put(name, new JSONArray());
        }
        return state.getJSONArray(name);
    }

    public JSONObject user(String username) throws Exception {
        JSONArray users = list("users");
        for (int i = 0; i < users.length(); i++) {
            if (users.getJSONObject(i).getString("username").equals(username)) {
                return users.getJSONObject(i);
            }
        }
        return null;
    }

    /** The first row of the list whose field (string or number) equals value, or null. */
    public JSONObject find(String list, String field, String value) throws Exception {
        JSONArray rows = list(list);
        for (int i = 0; i < rows.length(); i++) {
            if (rows.getJSONObject(i).optString(field).equals(value)) {
                return rows.getJSONObject(i);
            }
        }
        return null;
    }

    public synchronized int nextId() {
        return ++nextId;
    }

    public static JSONObject ok(String message) throws Exception {
        return new JSONObject().put("success", 1).put("error", message);
    }

    public static JSONObject fail(String message) throws Exception {
        return new JSONObject().put("success", 0).put("error", message);
    }

    public static String format(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(date);
    }

    public static String now() {
        return format(new Date());
    }

    public static String money(double value) {
        return String.format(Locale.US, "%.2f", value);
    }

    /** The value rounded to two decimals (the paisa). */
    public static double paisa(double value) {
        return Math.round(value * 100) / 100.0;
    }

    /** The user's rate row for the service and type whose prefix is the longest one the number starts with. */
    public JSONObject rateFor(JSONObject user, int service, String type, String number) throws Exception {
        JSONArray rates = user.getJSONArray("rates");
        JSONObject best = null;
        for (int i = 0; i < rates.length(); i++) {
            JSONObject rate = rates.getJSONObject(i);
            String prefix = rate.getString("prefix");
            String rateType = rate.getString("type");
            if (rate.getInt("service_id") == service && (rateType.equals(type) || rateType.equals("-1"))
                    && number.startsWith(prefix)
                    && (best == null || prefix.length() > best.getString("prefix").length())) {
                best = rate;
            }
        }
        return best;
    }

    /** The amount as a number; refuses one that isn't, or that lies outside the service's minimum and maximum. */
    public static double amount(JSONObject service, String amount) throws Exception {
        double value;
        try {
            value = Double.parseDouble(amount);
        } catch (NumberFormatException e) {
            throw new Refusal(fail("Invalid amount."));
        }
        if (value < service.getDouble("min_amnt") || value > service.getDouble("max_amnt")) {
            throw new Refusal(fail("Amount must be from " + service.getString("min_amnt") + " to "
                    + service.getString("max_amnt") + "."));
        }
        return value;
    }

    /** The app's own formula: amount x rate, less the commission, plus the charge (both in %), rounded to the paisa. */
    public static double cost(JSONObject rate, double amount) throws Exception {
        double base = amount * rate.getDouble("rate");
        return paisa(base - base * rate.getDouble("commision") / 100 + base * rate.getDouble("charge") / 100);
    }

    /** Takes cost off the user's balance; false when the balance is short. */
    public boolean charge(JSONObject user, double cost) throws Exception {
        double balance = user.getDouble("balance");
        if (cost > balance) {
            return false;
        }
        user.put("balance", paisa(balance - cost));
        return true;
    }

    /** Records a request as the histories and reports read it; status 0 is pending. */
    public JSONObject record(JSONObject user, int service, String number, String amount, double cost, String type) throws Exception {
        String time = now();
        JSONObject row = new JSONObject()
                .put("id", String.valueOf(nextId()))
                .put("sender", user.getString("username"))
                .put("receiver", number)
                .put("amount", amount)
                .put("cost", money(cost))
                .put("bal", money(user.getDouble("balance")))
                .put("type", type)
                .put("service_id", service)
                .put("status", 0)
                .put("transactionid", "TX" + UUID.randomUUID().toString().substring(0, 8).toUpperCase(Locale.US))
                .put("ip", "127.0.0.1")
                .put("time", time)
                .put("req_time", time)
                .put("last_update", time);
        list("requests").put(row);
        return row;
    }

    // ---- wire format ----

    private static Cipher cipher(int mode) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(mode, new SecretKeySpec(KEY.substring(21, 37).getBytes(StandardCharsets.US_ASCII), "AES"),
                new IvParameterSpec(KEY.substring(5, 21).getBytes(StandardCharsets.US_ASCII)));
        return cipher;
    }

    public static String encrypt(String text) throws Exception {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        byte[] padded = new byte[(bytes.length / 16 + 1) * 16];
        Arrays.fill(padded, (byte) ' ');
        System.arraycopy(bytes, 0, padded, 0, bytes.length);
        StringBuilder hex = new StringBuilder();
        for (byte b : cipher(Cipher.ENCRYPT_MODE).doFinal(padded)) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    public static String decrypt(String hex) throws Exception {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return new String(cipher(Cipher.DECRYPT_MODE).doFinal(bytes), StandardCharsets.UTF_8).trim();
    }

    private static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static Map<String, String> form(byte[] body) throws Exception {
        Map<String, String> map = new HashMap<>();
        for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return map;
    }
}
