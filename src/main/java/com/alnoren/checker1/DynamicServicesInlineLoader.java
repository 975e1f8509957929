/*
 * Each card keeps its parsed definition paired with its source JSON. The tap handler can then hand
 * the raw fields, output_map and actions arrays to a new DynamicServiceFragment as strings. When
 * the cache is empty, load runs the network sync on a background thread and posts rendering back
 * to the main looper, because views may only be changed there. The cards are sorted by their order
 * value before they are added.
 */
package com.alnoren.checker1;

import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * يعرض الخدمات المحفوظة كبطاقات داخل dynamicServicesContainer بالشاشة الرئيسية.
 * إن لم تكن هناك خدمات محفوظة يجلبها أولاً عبر DynamicServicesSync.
 */
public class DynamicServicesInlineLoader {

    private final MainActivity activity;
    private final LinearLayout container;

    /**
     * A single thread means repeated load calls queue their syncs one after another instead of
     * running them at the same time.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Bound to the main looper so render, which changes views, runs on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public DynamicServicesInlineLoader(MainActivity activity, LinearLayout container) {
        this.activity = activity;
        this.container = container;
    }

    public void load() {
        JSONArray saved = DynamicServicesSync.getSavedServices(activity);
        // A non-empty cache is drawn at once and no sync runs. Only an empty or unreadable cache
        // triggers the fetch.
        if (saved.length() > 0) {
            render(saved);
            return;
        }
        executor.execute(new Runnable() {
            public void run() {
                DynamicServicesSync.syncAfterLogin(activity);
                handler.post(new Runnable() {
                    // The cache is read again after the sync. If the sync failed it is still
                    // empty, and render just clears the container.
                    public void run() { render(DynamicServicesSync.getSavedServices(activity)); }
                });
            }
        });
    }

    private void render(JSONArray services) {
        // The definition objects are the keys, so each card can look up its own source JSON at
        // click time.
        final Map<ServiceDefinition, JSONObject> raw = new HashMap<>();
        List<ServiceDefinition> defs = new ArrayList<>();
        for (int i = 0; i < services.length(); i++) {
            JSONObject o = services.optJSONObject(i);
            // Entries that are not JSON objects, and entries for which fromJson returns null, get
            // no card.
            ServiceDefinition def = o != null ? ServiceDefinition.fromJson(o) : null;
            if (def != null) { raw.put(def, o); defs.add(def); }
        }
        // Collections.sort is stable, so orders 2, 1, 2 give the 1 first and then the two 2s in
        // their array order.
        Collections.sort(defs, new Comparator<ServiceDefinition>() {
            public int compare(ServiceDefinition a, ServiceDefinition b) {
                return Integer.compare(a.getOrder(), b.getOrder());
            }
        });

        // Old cards are removed so that a second render replaces the list rather than adding to
        // it.
        container.removeAllViews();
        for (ServiceDefinition def : defs) container.addView(buildCard(def, raw.get(def)));
    }

    private View buildCard(final ServiceDefinition def, final JSONObject raw) {
        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.HORIZONTAL);
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setBackgroundResource(R.drawable.card_bg);
        // setPadding and topMargin take raw pixels, so the card spacing does not scale with screen
        // density.
        card.setPadding(24, 20, 24, 20);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = 12;
        card.setLayoutParams(lp);

        TextView icon = new TextView(activity);
        icon.setText(def.getIcon());
        icon.setTextSize(24);
        icon.setPadding(0, 0, 20, 0);
        card.addView(icon);

        LinearLayout texts = new LinearLayout(activity);
        texts.setOrientation(LinearLayout.VERTICAL);
        card.addView(texts);

        TextView name = new TextView(activity);
        name.setText(def.getName());
        name.setTextColor(0xFFE0E8F0);
        name.setTextSize(15);
        name.setTypeface(null, Typeface.BOLD);
        texts.addView(name);

        // The description row is added only when there is text. This calls isEmpty, so
        // getDescription must not return null.
        if (!def.getDescription().isEmpty()) {
            TextView desc = new TextView(activity);
            desc.setText(def.getDescription());
            desc.setTextColor(0xFF5A7A9A);
            desc.setTextSize(12);
            texts.addView(desc);
        }

        card.setOnClickListener(new View.OnClickListener() {
            // def and raw are captured by the listener, so each card opens its own service.
            public void onClick(View v) { openService(def, raw); }
        });
        return card;
    }

    private void openService(ServiceDefinition def, JSONObject raw) {
        Bundle args = new Bundle();
        // These argument keys are the contract with DynamicServiceFragment, and renaming one here
        // needs the same change where the fragment reads it.
        args.putString("service_id", def.getId());
        args.putString("service_name", def.getName());
        args.putString("service_button", def.getButton());
        args.putString("service_fields", array(raw, "fields"));
        args.putString("service_outputs", array(raw, "output_map"));
        args.putString("service_actions", array(raw, "actions"));
        args.putString("service_save_all_file", def.getSaveAllFile());
        args.putString("service_save_green_file", def.getSaveGreenFile());
        args.putString("service_save_red_file", def.getSaveRedFile());
        args.putString("service_save_orange_file", def.getSaveOrangeFile());
        args.putString("service_open_link_url", def.getOpenLinkUrl());
        args.putString("service_call_number", def.getCallNumber());

        DynamicServiceFragment fragment = new DynamicServiceFragment();
        fragment.setArguments(args);
        // The tag depends on the id, so id "abc" gives "dynamic_abc".
        activity.showFragment(fragment, "dynamic_" + def.getId());
    }

    /**
     * A missing key, or a key that does not hold an array, gives "[]" so the fragment always
     * receives array text it can parse.
     */
    private static String array(JSONObject raw, String key) {
        JSONArray arr = raw.optJSONArray(key);
        return arr != null ? arr.toString() : "[]";
    }
}
