/*
 * Sends an empty JSON object to the services endpoint and stores the returned services array as
 * one JSON string in private preferences. getSavedServices parses that string back, never throws,
 * and gives an empty array when nothing valid is stored.
 */
package com.alnoren.checker1;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * مزامنة تعريفات الخدمات من السرفر (/api/dynamic/services) وحفظها محلياً.
 * عند الفشل تبقى القائمة المحفوظة كما هي.
 */
public final class DynamicServicesSync {

    private static final String PREFS_NAME = "dynamic_services";
    private static final String KEY_LIST   = "services";

    private DynamicServicesSync() {}

    /** تُستدعى خارج الخيط الرئيسي */
    public static void syncAfterLogin(Context ctx) {
        try {
            JSONObject json = new JSONObject(ApiClient.post(ctx, "/api/dynamic/services", "{}"));
            JSONArray services = json.optJSONArray("services");
            // The cache is replaced only when success is true and services is an array. A reply
            // without success counts as failure.
            if (!json.optBoolean("success", false) || services == null) return;
            // apply updates the in-memory preferences at once, so a getSavedServices call straight
            // after the sync already sees the new list.
            ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
               .edit().putString(KEY_LIST, services.toString()).apply();
        } catch (Exception ignored) {}
    }

    public static JSONArray getSavedServices(Context ctx) {
        try {
            return new JSONArray(ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                                    .getString(KEY_LIST, "[]"));
        } catch (Exception e) {
            return new JSONArray();
        }
    }
}
