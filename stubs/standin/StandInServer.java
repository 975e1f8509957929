// Stand-in for checker1's server (the real one can't be had here): a small working
// server on 127.0.0.1 that answers the app's calls from the accounts a test adds and
// from stubs/standin-data.json (services, devices, announcements, update info).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

public final class StandInServer {

    /** One subscriber as the server keeps it. */
    public static final class Account {
        final String username, password, name, email, role;
        public LocalDate expire;
        public int silver, gold;
        public String device;

        Account(String username, String password, String name, String email,
                LocalDate expire, int silver, int gold, String role) {
            this.username = username; this.password = password; this.name = name;
            this.email = email; this.expire = expire; this.silver = silver;
            this.gold = gold; this.role = role;
        }

        int daysLeft() { return (int) ChronoUnit.DAYS.between(LocalDate.now(), expire); }
    }

    private static final byte[] KEY = "Checker1-Alnoren-AppKey-2026-GCM".getBytes(StandardCharsets.UTF_8);
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Map<String, Account> accounts = new ConcurrentHashMap<>();
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final JSONObject data;
    private final HttpServer http;

    private StandInServer(int port, JSONObject data) throws Exception {
        this.data = data;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/api/", this::handle);
        http.start();
    }

    /** Starts on the port of the given http://127.0.0.1:PORT address, with the data file in stubs/. */
    public static StandInServer start(String url) throws Exception {
        String text = new String(Files.readAllBytes(Paths.get("stubs", "standin-data.json")), StandardCharsets.UTF_8);
        return new StandInServer(URI.create(url).getPort(), new JSONObject(text));
    }

    public void stop() { http.stop(0); }

    public void addAccount(String username, String password, String name, String email,
                           LocalDate expire, int silver, int gold, String role) {
        accounts.put(username, new Account(username, password, name, email, expire, silver, gold, role));
    }

    /** Whether any token of this account is still valid. */
    public boolean signedIn(String username) { return tokens.containsValue(username); }

    /** The account as the server holds it now. */
    public Account account(String username) { return accounts.get(username); }

    // ── HTTP ────────────────────────────────────────────────────────────

    private void handle(HttpExchange ex) {
        try {
            InputStream in = ex.getRequestBody();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            for (int n; (n = in.read(chunk)) > 0; ) buf.write(chunk, 0, n);
            String body = buf.toString("UTF-8");
            boolean enc = "1".equals(ex.getRequestHeaders().getFirst("x-enc"));
            if (enc) body = decrypt(body);

            String answer = route(ex.getRequestURI().getPath(), new JSONObject(body)).toString();
            if (enc) {
                answer = encrypt(answer);
                ex.getResponseHeaders().set("x-enc", "1");
            }
            byte[] out = answer.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", enc ? "text/plain" : "application/json");
            ex.sendResponseHeaders(200, out.length);
            try (OutputStream os = ex.getResponseBody()) { os.write(out); }
        } catch (Exception e) {
            try { ex.sendResponseHeaders(500, -1); } catch (Exception ignored) {}
        } finally {
            ex.close();
        }
    }

    private JSONObject route(String path, JSONObject req) throws Exception {
        if ("/api/login".equals(path)) return login(req);
        Account acc = accountOf(req.optString("token"));
        if (acc == null) return fail("Invalid or expired token");
        switch (path) {
            case "/api/verify":
                return ok().put("user", user(acc).put("days_left", acc.daysLeft()))
                           .put("log_messages", data.getJSONArray("announcements"));
            case "/api/logout":
                tokens.remove(req.optString("token"));
                return ok();
            case "/api/dynamic/services":
                return ok().put("services", data.getJSONArray("services"));
            case "/api/dynamic/run":   return run(acc, req);
            case "/api/renew":         return renew(acc, req.optString("plan"));
            case "/api/swap_days":     return swap(acc, req.optInt("days", 0), req.optBoolean("confirm", false));
            default:                   return fail("Unknown endpoint");
        }
    }

    // ── Calls ───────────────────────────────────────────────────────────

    private JSONObject login(JSONObject req) throws Exception {
        Account acc = accounts.get(req.optString("Y2lk"));
        if (acc == null || !acc.password.equals(req.optString("dGtu")))
            return fail("Wrong username or password");
        String device = req.optString("c2ln");
        synchronized (acc) {
            if (acc.device == null) acc.device = device;
            else if (!acc.device.equals(device)) return fail("This account is bound to another device");
        }
        byte[] raw = new byte[24];
        RANDOM.nextBytes(raw);
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(raw);
        tokens.put(token, acc.username);

        JSONObject update = data.getJSONObject("update");
        String current = req.optString("current_version");
        String latest = update.getString("latest_version");
        String type = current.equals(latest) ? "none"
                : compareVersions(current, update.getString("min_version")) < 0 ? "forced" : "optional";
        return ok().put("token", token).put("days_left", acc.daysLeft()).put("user", user(acc))
                   .put("log_messages", data.getJSONArray("announcements"))
                   .put("update_type", type).put("latest_version", latest)
                   .put("download_url", update.getString("download_url"))
                   .put("notes", update.getString("notes"));
    }

    private JSONObject run(Account acc, JSONObject req) throws Exception {
        JSONObject service = null;
        JSONArray services = data.getJSONArray("services");
        for (int i = 0; i < services.length(); i++)
            if (services.getJSONObject(i).getString("service_id").equals(req.optString("service_id")))
                service = services.getJSONObject(i);
        if (service == null) return fail("Unknown service");

        String imei = "";
        JSONArray fields = service.getJSONArray("fields");
        for (int i = 0; i < fields.length(); i++)
            if ("imei".equals(fields.getJSONObject(i).optString("validation")))
                imei = req.optString(fields.getJSONObject(i).getString("name"));

        synchronized (acc) {
            if (acc.daysLeft() < 0) return fail("Your subscription has ended");
            if (acc.silver < 1) return fail("Not enough silver credit");
            acc.silver--;
        }
        JSONObject device = data.getJSONObject("devices").optJSONObject(imei);
        String status = device == null ? "" : device.getString("status");
        String color = "unlocked".equals(status) ? "green" : "locked".equals(status) ? "red" : "orange";
        String label = "green".equals(color) ? "Unlocked" : "red".equals(color) ? "Locked" : "Unknown";
        String result = device == null ? "IMEI " + imei + " is not on record"
                : "IMEI " + imei + "\nModel: " + device.getString("model");
        return ok().put("result", result).put("label", label).put("color", color)
                   .put("remaining_credit", acc.silver);
    }

    private JSONObject renew(Account acc, String plan) throws Exception {
        int days, cost;
        switch (plan) {
            case "3m": days = 90;  cost = 3;  break;
            case "6m": days = 180; cost = 6;  break;
            case "1y": days = 365; cost = 12; break;
            default:   return fail("Unknown plan");
        }
        synchronized (acc) {
            if (acc.gold < cost) return fail("Not enough gold credit: " + cost + " needed");
            acc.gold -= cost;
            LocalDate today = LocalDate.now();
            acc.expire = (acc.expire.isAfter(today) ? acc.expire : today).plusDays(days);
            return ok().put("new_expire", acc.expire.toString())
                       .put("remaining_credit", acc.silver).put("gold_remaining", acc.gold);
        }
    }

    private JSONObject swap(Account acc, int days, boolean confirm) throws Exception {
        synchronized (acc) {
            if (days < 1 || days >= acc.daysLeft())
                return fail("Days must be from 1 to " + (acc.daysLeft() - 1));
            int credit = days * 10;
            LocalDate newExpire = acc.expire.minusDays(days);
            if (!confirm) {
                return new JSONObject().put("needs_confirm", true)
                        .put("confirm_message", "Swap " + days + " days for " + credit
                                + " silver? The subscription will end on " + newExpire + ".")
                        .put("credit_to_add", credit).put("new_expire", newExpire.toString());
            }
            acc.silver += credit;
            acc.expire = newExpire;
            return ok().put("message", days + " days swapped for " + credit + " silver")
                       .put("remaining_credit", acc.silver);
        }
    }

    // ── Helpers ─────────────────────────────────────────────────────────

    private Account accountOf(String token) {
        String username = token.isEmpty() ? null : tokens.get(token);
        return username == null ? null : accounts.get(username);
    }

    /** The user block; settles grace and expulsion from the days left. */
    private JSONObject user(Account acc) throws Exception {
        synchronized (acc) {
            int left = acc.daysLeft();
            if (left < -7) acc.silver = 0;
            return new JSONObject().put("username", acc.username).put("name", acc.name)
                    .put("email", acc.email).put("expire", acc.expire.toString())
                    .put("credit", acc.silver).put("gold_credit", acc.gold).put("role", acc.role)
                    .put("is_expelled", left < -7)
                    .put("grace_start", left < 0 && left >= -7 ? acc.expire.toString() : "");
        }
    }

    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? parse(x[i]) : 0, q = i < y.length ? parse(y[i]) : 0;
            if (p != q) return Integer.compare(p, q);
        }
        return 0;
    }

    private static int parse(String s) {
        try { return Integer.parseInt(s.trim()); } catch (NumberFormatException e) { return 0; }
    }

    private static JSONObject ok() throws Exception { return new JSONObject().put("success", true); }

    private static JSONObject fail(String message) throws Exception {
        return new JSONObject().put("success", false).put("message", message);
    }

    private static String encrypt(String plain) throws Exception {
        byte[] iv = new byte[12];
        RANDOM.nextBytes(iv);
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new GCMParameterSpec(128, iv));
        byte[] sealed = c.doFinal(plain.getBytes(StandardCharsets.UTF_8));
        byte[] all = new byte[iv.length + sealed.length];
        System.arraycopy(iv, 0, all, 0, iv.length);
        System.arraycopy(sealed, 0, all, iv.length, sealed.length);
        return Base64.getEncoder().encodeToString(all);
    }

    private static String decrypt(String text) throws Exception {
        byte[] all = Base64.getDecoder().decode(text.trim());
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"), new GCMParameterSpec(128, all, 0, 12));
        return new String(c.doFinal(all, 12, all.length - 12), StandardCharsets.UTF_8);
    }
}
