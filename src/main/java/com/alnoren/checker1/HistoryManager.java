/*
 * Persists each user's check history as one JSON array string in a private SharedPreferences file,
 * keyed by the session username at the time of each call. Every write reads the whole array
 * through loadRaw, builds a new array and writes it back with apply; reads parse it into a list of
 * JSONObject, optionally filtered by service. New entries are prepended and the array is capped at
 * MAX_ENTRIES, so index 0 is always the latest save and deleteAt indexes follow that order.
 */
package com.alnoren.checker1;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * HistoryManager — Stores and retrieves verification history from SharedPreferences.
 *
 * Each entry is a JSON object with the keys:
 *   username, service, imei, time, result, check_url, full_response,
 *   silver_after, gold_after, silver_deducted, gold_deducted
 */
public final class HistoryManager {

    /**
     * One file for all users; each user's history lives under its own key built by userKey.
     */
    private static final String PREFS_NAME   = "history_prefs";
    /**
     * When a save makes 1001 entries, the oldest one, at the end of the array, is dropped.
     */
    private static final int    MAX_ENTRIES  = 1000;

    /**
     * Shared formatter; its locale is the default one at class load time.
     */
    private static final SimpleDateFormat DATE_FORMAT =
        new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

    private HistoryManager() {}

    /**
     * An empty username maps to "entries_unknown" and "user1" to "entries_user1", so history
     * follows whoever is signed in when each call runs.
     */
    private static String userKey(Context ctx) {
        String u = SessionManager.getUsername(ctx);
        return "entries_" + (u.isEmpty() ? "unknown" : u);
    }

    // ─── Save Methods ─────────────────────────────────────────────────────────

    /** Simple save without check URL or full response. */
    public static void saveSimple(Context ctx, String service, String imei,
                                  String result, int silverAfter, int goldAfter) {
        // Empty URL and response make the detail dialog omit the URL line and the
        // external-response section.
        saveDetail(ctx, service, imei, "", "", result, silverAfter, goldAfter);
    }

    /** Detailed save, including check URL and full response. */
    public static void saveDetail(Context ctx, String service, String imei,
                                  String checkUrl, String fullResponse,
                                  String result, int silverAfter, int goldAfter) {
        // Deducted amounts are recorded as 0 for this overload.
        saveDetail(ctx, service, imei, checkUrl, fullResponse, result,
                   silverAfter, goldAfter, 0, 0);
    }

    public static void saveDetail(Context ctx, String service, String imei,
                                  String checkUrl, String fullResponse,
                                  String result, int silverAfter, int goldAfter,
                                  int silverDeducted, int goldDeducted) {
        // Read-modify-write of the whole array; on any exception nothing is written, so this entry
        // is lost and stored history stays unchanged.
        try {
            JSONArray entries = loadRaw(ctx);

            JSONObject entry = new JSONObject();
            entry.put("username",        SessionManager.getUsername(ctx));
            entry.put("service",         service);
            // A null IMEI or result is stored as "—" so readers always find a string.
            entry.put("imei",            imei != null ? imei : "—");
            entry.put("time",            DATE_FORMAT.format(new Date()));
            entry.put("result",          result != null ? result : "—");
            entry.put("check_url",       checkUrl);
            entry.put("full_response",   fullResponse);
            entry.put("silver_after",    silverAfter);
            entry.put("gold_after",      goldAfter);
            entry.put("silver_deducted", silverDeducted);
            entry.put("gold_deducted",   goldDeducted);

            // Add at beginning (newest first)
            JSONArray updated = new JSONArray();
            updated.put(entry);
            for (int i = 0; i < entries.length(); i++) updated.put(entries.get(i));

            // Limit to MAX_ENTRIES
            JSONArray trimmed = new JSONArray();
            // With 1000 stored entries plus the new one, updated has 1001 and limit is 1000.
            int limit = Math.min(updated.length(), MAX_ENTRIES);
            for (int i = 0; i < limit; i++) trimmed.put(updated.get(i));

            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so the next loadRaw already sees this entry.
            prefs(ctx).edit().putString(userKey(ctx), trimmed.toString()).apply();
        } catch (Exception e) {
            // Fail silently
        }
    }

    // ─── Retrieval Methods ────────────────────────────────────────────────────

    /** Returns entire history. */
    public static List<JSONObject> getAll(Context ctx) {
        // Corrupt or missing data gives an empty list, never null.
        return parseEntries(loadRaw(ctx), null);
    }

    /** Returns history filtered by service name (empty = all). */
    public static List<JSONObject> getByService(Context ctx, String serviceType) {
        // A null or empty filter returns everything; otherwise names match ignoring case.
        return parseEntries(loadRaw(ctx), serviceType);
    }

    /** Returns count of entries (before any filter). */
    public static int getCount(Context ctx) {
        // Counts raw array elements, including any that parseEntries would skip as non-objects.
        return loadRaw(ctx).length();
    }

    /** Deletes a single entry at the given index. */
    public static void deleteAt(Context ctx, int index) {
        try {
            JSONArray entries = loadRaw(ctx);
            JSONArray updated = new JSONArray();
            for (int i = 0; i < entries.length(); i++) {
                // A negative or out-of-range index copies every entry, so history is rewritten
                // unchanged.
                if (i != index) updated.put(entries.get(i));
            }
            prefs(ctx).edit().putString(userKey(ctx), updated.toString()).apply();
        } catch (Exception ignored) {}
    }

    /** Deletes all history entries. */
    public static void clearAll(Context ctx) {
        // Removes only the current user's key; other users' histories stay.
        prefs(ctx).edit().remove(userKey(ctx)).apply();
    }

    // ─── Private Helpers ─────────────────────────────────────────────────────

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static JSONArray loadRaw(Context ctx) {
        try {
            // "[]" stands for no saved history; unparseable text also yields an empty array, so
            // callers never get null.
            String raw = prefs(ctx).getString(userKey(ctx), "[]");
            return new JSONArray(raw);
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    private static List<JSONObject> parseEntries(JSONArray entries, String serviceFilter) {
        List<JSONObject> result = new ArrayList<>();
        for (int i = 0; i < entries.length(); i++) {
            try {
                // Elements that are not JSON objects throw here and are skipped silently.
                JSONObject obj = entries.getJSONObject(i);
                if (serviceFilter != null && !serviceFilter.isEmpty()) {
                    String s = obj.optString("service", "");
                    if (!serviceFilter.equalsIgnoreCase(s)) continue;
                }
                result.add(obj);
            } catch (Exception ignored) {}
        }
        return result;
    }
}
