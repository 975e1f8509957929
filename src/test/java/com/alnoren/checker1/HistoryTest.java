package com.alnoren.checker1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class HistoryTest extends AppTest {

    /**
     * Keeps the order of getAll. optString gives "" for an entry with no imei.
     */
    private static List<String> imeis(List<JSONObject> entries) {
        List<String> out = new ArrayList<>();
        for (JSONObject e : entries) out.add(e.optString("imei"));
        return out;
    }

    @Test
    public void historyFiltersShowsDetailDeletesTheRightEntryAndClears() {
        addAccount("hist", 60, 20, 0);
        MainActivity main = signIn("hist");
        // Entries are saved straight to history without the server. The list shows the newest
        // first, so 333 leads.
        HistoryManager.saveDetail(main, "IMEI Check", "111", "", "Unlocked", "Unlocked", 19, 0, 0, 0);
        HistoryManager.saveDetail(main, "Carrier Lookup", "222", "", "Model: A\nmore", "Locked", 18, 0, 0, 0);
        HistoryManager.saveDetail(main, "IMEI Check", "333", "", "Unknown", "Unknown", 17, 0, 0, 0);

        main.findViewById(R.id.btnDrawerMenu).performClick();
        main.findViewById(R.id.btnDrawerHistory).performClick();
        waitUntil(() -> main.findViewById(R.id.historyListContainer) != null);
        LinearLayout list = main.findViewById(R.id.historyListContainer);
        assertEquals(main.getString(R.string.history_count_template, 3),
                ((TextView) main.findViewById(R.id.tvHistoryCount)).getText().toString());
        assertTrue(find(list.getChildAt(0), TextView.class, "IMEI Check — 333") != null);
        // The second row is the Carrier Lookup entry, which shows its status rather than the full
        // result.
        assertTrue(find(list.getChildAt(1), TextView.class, "Locked") != null);

        Spinner filter = main.findViewById(R.id.spinnerHistoryFilter);
        // Position 1 selects IMEI Check, leaving two rows: 333, then 111.
        assertEquals("Carrier Lookup", filter.getItemAtPosition(2));
        filter.setSelection(1);
        waitUntil(() -> list.getChildCount() == 2);

        // In the filtered list, row 1 is 111, while in the full list row 1 was 222. Deleting must
        // remove 111.
        list.getChildAt(1).performClick();
        AlertDialog detail = ShadowAlertDialog.getLatestAlertDialog();
        find(shadowOf(detail).getView(), Button.class, main.getString(R.string.btn_copy_results)).performClick();
        assertTrue(app().getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText()
                .toString().contains(main.getString(R.string.detail_label_imei) + ": 111"));
        find(shadowOf(detail).getView(), Button.class, main.getString(R.string.btn_delete_short)).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> list.getChildCount() == 1);
        // 333 and 222 remain, newest first.
        assertEquals(List.of("333", "222"), imeis(HistoryManager.getAll(main)));

        main.findViewById(R.id.btnHistoryClearAll).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> main.findViewById(R.id.tvHistoryEmpty).getVisibility() == View.VISIBLE);
        // Clear-all empties storage as well as the list, and the count reads 0.
        assertEquals(0, HistoryManager.getCount(main));
        assertEquals(main.getString(R.string.history_count_template, 0),
                ((TextView) main.findViewById(R.id.tvHistoryCount)).getText().toString());
    }
}
