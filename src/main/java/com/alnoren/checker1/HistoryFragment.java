/*
 * Shows the signed-in user's saved check history as a list of tappable cards, with a service
 * filter, a detail dialog and delete actions. onCreateView binds the views, wires the clear-all
 * button, fills the list and then builds the spinner, whose listener stores the chosen service in
 * currentFilter and reloads the list. Each reload reads fresh data from HistoryManager into
 * currentEntries, and each card keeps its entry and list position so the detail dialog can copy or
 * delete it. Every delete is followed by loadHistory and setupFilterSpinner so the cards and
 * filter options match storage again.
 */
package com.alnoren.checker1;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;

import org.json.JSONObject;

/**
 * HistoryFragment — History tab.
 *
 * Features:
 *   - Spinner filter by service name taken from the saved history entries
 *   - List of cards: Service | IMEI | Date | Short result
 *   - Tap card → detail dialog with: Send data and URL + External response + Server response
 *   - Delete single entry (from dialog)
 *   - Delete all history with confirmation
 */
public class HistoryFragment extends Fragment {

    /**
     * Views looked up by id in onCreateView; each lookup can return null if the layout lacks that
     * id, which is why later uses check for null first.
     */
    private Spinner      spinnerFilter;
    private TextView     tvCount;
    private LinearLayout listContainer;
    private TextView     tvEmpty;
    private Button       btnClearAll;

    /**
     * An empty string means no filter; spinner position 0 ("All") is always stored as "" rather
     * than as its label text.
     */
    private String  currentFilter   = ""; // empty = all
    /**
     * Entries behind the cards on screen, newest first as stored, replaced on every loadHistory;
     * card indexes point into this list, not into the full stored history.
     */
    private List<JSONObject> currentEntries;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_history, container, false);

        spinnerFilter = v.findViewById(R.id.spinnerHistoryFilter);
        tvCount       = v.findViewById(R.id.tvHistoryCount);
        listContainer = v.findViewById(R.id.historyListContainer);
        tvEmpty       = v.findViewById(R.id.tvHistoryEmpty);
        btnClearAll   = v.findViewById(R.id.btnHistoryClearAll);

        // The list is filled once with the current filter before the spinner exists;
        // setupFilterSpinner then builds its options from the same stored history.
        setupClearAll();
        loadHistory();
        setupFilterSpinner();

        return v;
    }

    // ─── Delete All Button ────────────────────────────────────────────────────

    private void setupClearAll() {
        // Without the button in the layout there is simply no clear-all action.
        if (btnClearAll == null) return;
        btnClearAll.setOnClickListener(v -> {
            new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.dialog_clear_history_title))
                .setMessage(getString(R.string.dialog_clear_history_message))
                .setPositiveButton(getString(R.string.btn_delete_all), (d, w) -> {
                    // After wiping storage, the list and spinner are rebuilt so options for
                    // removed services disappear; with a filter still set, loadHistory finds
                    // nothing and shows the empty state.
                    HistoryManager.clearAll(getActivity());
                    loadHistory();
                    setupFilterSpinner();
                    Toast.makeText(getActivity(), getString(R.string.toast_history_cleared), Toast.LENGTH_SHORT).show();
                })
                .setNegativeButton(getString(R.string.btn_cancel), null)
                .show();
        });
    }

    // ─── Filter Spinner ───────────────────────────────────────────────────────

    private void setupFilterSpinner() {
        // Options are rebuilt from storage on every call, so a fresh adapter replaces the old one
        // instead of being updated.
        String[] options = buildFilterOptions();
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(),
            android.R.layout.simple_spinner_item, options);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        if (spinnerFilter != null) {
            spinnerFilter.setAdapter(adapter);
            // indexOf returns -1 for an empty filter or a service no longer in history, and
            // Math.max turns that into position 0; with options [All, A, B] and currentFilter "B",
            // position 2 is selected.
            spinnerFilter.setSelection(Math.max(0, Arrays.asList(options).indexOf(currentFilter)));
            spinnerFilter.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Maps position 0 back to "" so loadHistory takes the unfiltered path instead
                    // of filtering by the localized "All" label.
                    currentFilter = (position == 0) ? "" : options[position];
                    loadHistory();
                }
                @Override
                public void onNothingSelected(AdapterView<?> parent) {}
            });
        }
    }

    /**
     * Returns the "All" label followed by each distinct non-empty service name; entries with a
     * missing or empty service are skipped.
     */
    private String[] buildFilterOptions() {
        List<String> names = new ArrayList<>();
        names.add(getString(R.string.count_label_all));  // "All"
        // Extract distinct service names from the history entries
        List<JSONObject> all = HistoryManager.getAll(getActivity());
        // Keeps first-seen order, and stored history is newest first, so the most recently used
        // service comes right after "All"; matching is case-sensitive, so names differing only in
        // case stay separate options.
        LinkedHashSet<String> distinct = new LinkedHashSet<>();
        for (JSONObject o : all) {
            String s = o.optString("service", "");
            if (!s.isEmpty()) distinct.add(s);
        }
        names.addAll(distinct);
        return names.toArray(new String[0]);
    }

    // ─── History Loading ─────────────────────────────────────────────────────

    private void loadHistory() {
        // Returns early when the fragment is detached or the layout has no list container, since
        // both the data read and the card building need them.
        if (getActivity() == null || listContainer == null) return;

        if (currentFilter.isEmpty()) {
            currentEntries = HistoryManager.getAll(getActivity());
        } else {
            // getByService compares names ignoring case, so one spinner option can show entries
            // saved under other casings of the same name.
            currentEntries = HistoryManager.getByService(getActivity(), currentFilter);
        }

        // Cards are rebuilt from scratch each time so deleted or filtered-out entries never
        // linger.
        listContainer.removeAllViews();

        // With no entries the placeholder is shown and the count reads 0; the container stays
        // empty.
        if (currentEntries.isEmpty()) {
            if (tvEmpty != null) {
                tvEmpty.setVisibility(View.VISIBLE);
            }
            if (tvCount != null) {
                tvCount.setText(getString(R.string.history_count_template, 0));
            }
            return;
        }

        if (tvEmpty != null) tvEmpty.setVisibility(View.GONE);
        if (tvCount != null) tvCount.setText(getString(R.string.history_count_template, currentEntries.size()));

        for (int i = 0; i < currentEntries.size(); i++) {
            JSONObject entry = currentEntries.get(i);
            // i is the position in currentEntries, which is the filtered list when a filter is on;
            // a card whose building throws comes back null and is skipped, so the count can exceed
            // the visible cards.
            View row = buildEntryView(entry, i);
            if (row != null) listContainer.addView(row);
        }
    }

    /**
     * Builds one card: a bold "service — imei" header, an optional one-line result preview and the
     * timestamp, with "—" for missing fields.
     */
    private View buildEntryView(JSONObject entry, int index) {
        try {
            String imei    = entry.optString("imei", "—");
            String service = entry.optString("service", "—");
            String time    = entry.optString("time", "—");
            // The nested "response" object's result is only a fallback: the next line uses it only
            // when the entry has no top-level "result" key, and "—" when neither exists.
            String responseResult = entry.optJSONObject("response") != null ? entry.optJSONObject("response").optString("result", "—") : "—";
            String result  = entry.optString("result", responseResult);

            LinearLayout row = new LinearLayout(getActivity());
            row.setOrientation(LinearLayout.VERTICAL);
            row.setPadding(16, 14, 16, 14);
            LinearLayout.LayoutParams rowParam = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
            rowParam.setMargins(0, 0, 0, 8);
            row.setLayoutParams(rowParam);
            row.setBackgroundResource(R.drawable.card_bg);
            row.setClickable(true);
            row.setFocusable(true);

            // Header: Service — IMEI
            TextView tvHeader = new TextView(getActivity());
            tvHeader.setText(service + " — " + imei);
            tvHeader.setTextSize(13);
            tvHeader.setTextColor(Color.parseColor("#00D4FF"));
            tvHeader.setTypeface(null, Typeface.BOLD);
            row.addView(tvHeader);

            // Result
            if (!result.isEmpty() && !result.equals("—")) {
                TextView tvResult = new TextView(getActivity());
                // Keeps only the first line: "OK\nmore details" becomes "OK".
                String shortResult = (result.contains("\n") ? result.substring(0, result.indexOf("\n")) : result);
                // A 75-character first line is cut to its first 60 characters plus "...", giving
                // 63 characters.
                if (shortResult.length() > 60) shortResult = shortResult.substring(0, 60) + "...";
                tvResult.setText(shortResult);
                tvResult.setTextSize(12);
                tvResult.setTextColor(Color.parseColor("#E0E8F0"));
                row.addView(tvResult);
            }

            // Date
            TextView tvTime = new TextView(getActivity());
            tvTime.setText(time);
            tvTime.setTextSize(11);
            tvTime.setTextColor(Color.parseColor("#64748B"));
            row.addView(tvTime);

            // The listener captures this entry and its list index, which the detail dialog needs
            // to locate the stored entry for deletion.
            row.setOnClickListener(v -> showDetailDialog(entry, index));

            return row;
        } catch (Exception e) {
            // Any failure while building yields null, which loadHistory skips instead of aborting
            // the whole list.
            return null;
        }
    }

    // ─── Detail Dialog ────────────────────────────────────────────────────────

    private void showDetailDialog(JSONObject entry, int index) {
        // A detached fragment has no Activity to build views or dialogs with, so nothing is shown.
        if (getActivity() == null) return;

        // Build a readable text for each section
        String fullText = buildDetailText(entry);

        // Full dialog layout
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(20, 16, 20, 8);
        layout.setBackgroundColor(Color.parseColor("#0D1220"));

        // Title
        TextView tvTitle = new TextView(getActivity());
        tvTitle.setText(getString(R.string.dialog_detail_title));
        tvTitle.setTextSize(15);
        tvTitle.setTextColor(Color.parseColor("#00D4FF"));
        tvTitle.setTypeface(null, Typeface.BOLD);
        tvTitle.setPadding(0, 0, 0, 12);
        layout.addView(tvTitle);

        // Scrollable content
        ScrollView scroll = new ScrollView(getActivity());
        // A fixed 500-pixel height keeps the action buttons in view when the external response is
        // long; the text scrolls inside.
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            500);
        scroll.setLayoutParams(sp);

        TextView tvDetail = new TextView(getActivity());
        tvDetail.setText(fullText);
        tvDetail.setTextSize(12);
        tvDetail.setTextColor(Color.parseColor("#E0E8F0"));
        tvDetail.setTypeface(Typeface.MONOSPACE);
        tvDetail.setLineSpacing(4, 1f);
        tvDetail.setPadding(8, 8, 8, 8);
        tvDetail.setBackgroundColor(Color.parseColor("#080C18"));
        scroll.addView(tvDetail);
        layout.addView(scroll);

        // Action buttons
        LinearLayout btnRow = new LinearLayout(getActivity());
        btnRow.setOrientation(LinearLayout.HORIZONTAL);
        btnRow.setPadding(0, 12, 0, 0);

        Button btnCopy = new Button(getActivity());
        btnCopy.setText(getString(R.string.btn_copy_results));
        btnCopy.setTextColor(Color.BLACK);
        btnCopy.setBackgroundColor(Color.parseColor("#00D4FF"));
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        cp.setMargins(0, 0, 6, 0);
        btnCopy.setLayoutParams(cp);
        btnRow.addView(btnCopy);

        Button btnDelete = new Button(getActivity());
        btnDelete.setText(getString(R.string.btn_delete_short));
        btnDelete.setTextColor(Color.WHITE);
        btnDelete.setBackgroundColor(Color.parseColor("#FF4444"));
        LinearLayout.LayoutParams dp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        dp.setMargins(6, 0, 0, 0);
        btnDelete.setLayoutParams(dp);
        btnRow.addView(btnDelete);

        layout.addView(btnRow);

        // The dialog is created but shown only at the end, after the button listeners are set; the
        // delete handler needs this reference to dismiss it.
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
            .setView(layout)
            .setNegativeButton(getString(R.string.btn_close), null)
            .create();

        // Copy
        btnCopy.setOnClickListener(v -> {
            // Copies exactly the text shown in the dialog, under the clip label "history".
            ClipboardManager cm = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
            cm.setPrimaryClip(ClipData.newPlainText("history", fullText));
            Toast.makeText(getActivity(), getString(R.string.toast_copied), Toast.LENGTH_SHORT).show();
        });

        // Delete single entry
        btnDelete.setOnClickListener(v -> {
            new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.dialog_delete_entry_title))
                .setMessage(getString(R.string.dialog_delete_entry_message))
                .setPositiveButton(getString(R.string.btn_delete_confirm), (d, w) -> {
                    // With a filter active, the index is into the filtered list; map it to the full history
                    int rawIndex = index;
                    // Without a filter, currentEntries came from getAll, so the card index already
                    // equals the stored index; with one, the first stored entry whose serialized
                    // JSON equals this entry's supplies the index, e.g. filtered position 0 may be
                    // stored position 3.
                    if (!currentFilter.isEmpty()) {
                        List<JSONObject> all = HistoryManager.getAll(getActivity());
                        String key = entry.toString();
                        for (int i = 0; i < all.size(); i++) {
                            if (all.get(i).toString().equals(key)) { rawIndex = i; break; }
                        }
                    }
                    // Afterwards the dialog closes and both list and spinner are rebuilt, so a
                    // service whose last entry was removed drops out of the options.
                    HistoryManager.deleteAt(getActivity(), rawIndex);
                    dialog.dismiss();
                    loadHistory();
                    setupFilterSpinner();
                    Toast.makeText(getActivity(), getString(R.string.toast_deleted), Toast.LENGTH_SHORT).show();
                })
                .setNegativeButton(getString(R.string.btn_cancel), null)
                .show();
        });

        dialog.show();
    }

    /**
     * Builds three sections: sent data (user, service, IMEI, time, plus URL if saved), the
     * external response only when full_response is non-empty, and the server result with balances;
     * if anything throws, the text so far is kept and an error line appended.
     */
    private String buildDetailText(JSONObject entry) {
        StringBuilder sb = new StringBuilder();
        try {
            // Send data and URL
            sb.append(getString(R.string.detail_section_sent));
            appendField(sb, getString(R.string.detail_label_user),     entry.optString("username",    "—"));
            appendField(sb, getString(R.string.detail_label_service),  entry.optString("service",     "—"));
            appendField(sb, getString(R.string.detail_label_imei),     entry.optString("imei",        "—"));
            appendField(sb, getString(R.string.detail_label_time),     entry.optString("time",        "—"));
            String url = entry.optString("check_url", "");
            if (!url.isEmpty()) sb.append(getString(R.string.detail_label_url)).append(url).append("\n");

            // External response
            String fullResp = entry.optString("full_response", "");
            if (!fullResp.isEmpty()) {
                sb.append(getString(R.string.detail_section_external_response));
                sb.append(fullResp).append("\n");
            }

            // Server response (final result)
            sb.append(getString(R.string.detail_section_server_response));
            appendField(sb, getString(R.string.detail_label_final_result), entry.optString("result", "—"));
            // Checked with has() so entries lacking a balance key skip that line instead of
            // showing 0.
            if (entry.has("silver_after")) {
                appendField(sb, getString(R.string.detail_label_silver_after), "🥈 " + entry.optInt("silver_after", 0));
            }
            if (entry.has("gold_after")) {
                appendField(sb, getString(R.string.detail_label_gold_after), "🥇 " + entry.optInt("gold_after", 0));
            }
        } catch (Exception e) {
            sb.append(getString(R.string.error_reading_data));
        }
        return sb.toString();
    }

    /**
     * Writes one "label: value" line; callers pass "—" for missing values.
     */
    private void appendField(StringBuilder sb, String label, String value) {
        sb.append(label).append(": ").append(value).append("\n");
    }
}
