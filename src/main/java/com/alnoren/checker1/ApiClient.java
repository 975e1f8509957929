/*
 * Sends JSON POST requests to the server chosen by AppConfig, encrypting the body with
 * CryptoManager when that succeeds and decrypting replies whose x-enc header is "1". post adds the
 * session token to the body and, when the reply reports success, stores any remaining_credit and
 * gold_remaining values in the session before returning the raw reply text. postFast skips the
 * token and the credit handling and lets the caller choose the timeout. Both go through
 * sendRequest.
 */
package com.alnoren.checker1;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;

import org.json.JSONObject;

public final class ApiClient {

    /**
     * Chosen once, when the class loads, from the AppConfig flag.
     */
    public static final String SERVER_URL =
            AppConfig.USE_TEST_SERVER ? AppConfig.TEST_SERVER_URL : "https://203.0.113.10:5001";
    private static final int TIMEOUT_DEFAULT = 20000;
    static final int TIMEOUT_FAST            = 8000;

    private ApiClient() {}

    public static String post(Context ctx, String endpoint, String jsonBody) throws Exception {
        // The stored token replaces any token field the caller already put into the body.
        String token= SessionManager.getToken(ctx);
        String bodyWithTok = injectToken(jsonBody, token);

        String response = sendRequest(SERVER_URL + endpoint, bodyWithTok, TIMEOUT_DEFAULT);

        // Errors while syncing credit are ignored, so the caller always gets the reply text, even
        // when it is not JSON.
        try {
            JSONObject json = new JSONObject(response);
            if (json.optBoolean("success", false)) {
                if (json.has("remaining_credit"))
                    SessionManager.updateCredit(ctx, json.getInt("remaining_credit"));
                if (json.has("gold_remaining"))
                    updateGoldCredit(ctx, json.getInt("gold_remaining"));
            }
        } catch (Exception ignored) {}
        return response;
    }

    private static String injectToken(String jsonBody, String token) {
        // Without a token the body is sent unchanged; a blank body becomes "{}", so the result is
        // just the token object.
        if (token == null || token.isEmpty()) return jsonBody;

        try {
            JSONObject obj = new JSONObject((jsonBody == null || jsonBody.trim().isEmpty()) ? "{}" : jsonBody);
            obj.put("token", token);
            return obj.toString();
        } catch (Exception e) {
            // A body that is not a JSON object is sent as given, without the token.
            return jsonBody;
        }
    }

    public static String postFast(String endpoint, String jsonBody, int timeoutMs) throws Exception {
        return sendRequest(SERVER_URL + endpoint, jsonBody, timeoutMs);
    }

    // ══════════════════════════════════════════════════════
    //  Helpers
    // ══════════════════════════════════════════════════════

    private static void updateGoldCredit(Context ctx, int gold) {
        try {
            SharedPreferences prefs = ctx.getSharedPreferences(SessionManager.PREFS_NAME, Context.MODE_PRIVATE);
            // Gold is saved as text, passed through CryptoManager.encPref, under the gold_crd key
            // in the session preferences file.
            prefs.edit().putString("gold_crd", CryptoManager.encPref(String.valueOf(gold))).apply();
        } catch (Exception ignored) {}
    }

    private static String sendRequest(String fullUrl, String jsonBody, int timeout) throws Exception {
        String sendBody   = jsonBody;
        boolean encrypted = false;

        // If encryption throws, the plain body is sent and encrypted stays false, which
        // applyHeaders receives.
        try { sendBody = CryptoManager.encrypt(jsonBody); encrypted = true; } catch (Exception ignored) {}

        HttpURLConnection conn = TLSConfig.openConnection(fullUrl, timeout);
        TLSConfig.applyHeaders(conn, encrypted);

        OutputStream os = conn.getOutputStream();
        os.write(sendBody.getBytes("UTF-8"));
        os.flush();
        os.close();

        int code = conn.getResponseCode();
        // Codes 200 to 399 are read from the normal stream, all others from the error stream; a
        // missing stream raises an error that includes the code.
        InputStream is = (code >= 200 && code < 400) ? conn.getInputStream() : conn.getErrorStream();
        if (is == null) throw new Exception("استجابة فارغة من السرفر — كود: " + code);

        BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
        StringBuilder sb  = new StringBuilder(); String line;
        while ((line = br.readLine()) != null) sb.append(line);
        br.close(); conn.disconnect();

        String response = sb.toString().trim();
        // An HTML page instead of JSON is treated as a server or access error.
        if (response.startsWith("<") || response.contains("<!DOCTYPE"))
            throw new Exception("خطأ في السرفر أو الوصول محجوب — كود: " + code);

        if ("1".equals(conn.getHeaderField("x-enc"))) response = CryptoManager.tryDecrypt(response);
        return response;
    }
}
