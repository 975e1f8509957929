package com.alnoren.checker1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ServicesTest extends AppTest {

    /**
     * The server answers these three numbers as unlocked, locked and unknown.
     */
    private static final String UNLOCKED = "356938035643809";
    private static final String LOCKED   = "490154203237518";
    private static final String UNKNOWN  = "352099001761481";

    /**
     * Returns the count shown as the first child of the label's parent.
     */
    private static String stat(View root, String label) {
        return ((TextView) ((ViewGroup) find(root, TextView.class, label).getParent()).getChildAt(0)).getText().toString();
    }

    /** The form input that follows the label with the given text. */
    @SuppressWarnings("unchecked")
    private static <T extends View> T inputUnder(View root, String label) {
        // Relies on DynamicFormBuilder adding each input right after its label in the same
        // container.
        TextView l = find(root, TextView.class, label);
        ViewGroup form = (ViewGroup) l.getParent();
        return (T) form.getChildAt(form.indexOfChild(l) + 1);
    }

    private static String clipboard() {
        return app().getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString();
    }

    /** Picks external-storage/dir in the folder picker that the app opened. */
    private static File pickFolder(MainActivity main, String dir) {
        // Answers the folder picker with a tree URI for primary:dir. The app writes under that dir
        // on external storage, which mountSharedStorage provides.
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.getAction());
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.android.externalstorage.documents/tree/primary:" + dir)));
        return new File(Environment.getExternalStorageDirectory(), dir);
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }

    @Test
    public void mainScreenListsServerServicesAndWarnsOfExpiry() {
        addAccount("mona", 10, 20, 5);
        Intent intent = nextStarted(typeAndSignIn("mona", "pw-mona", false));
        // Clearing the cached services makes the cards come from the server. Carrier Lookup comes
        // before IMEI Check.
        app().getSharedPreferences("dynamic_services", 0).edit().clear().commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();

        // With 10 days left, an expiry alert shows as the screen opens.
        assertEquals(main.getString(R.string.subscription_alert_days, 10),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        LinearLayout cards = main.findViewById(R.id.dynamicServicesContainer);
        waitUntil(() -> cards.getChildCount() == 3);
        assertTrue(find(cards.getChildAt(0), TextView.class, "Carrier Lookup") != null);
        assertTrue(find(cards.getChildAt(1), TextView.class, "IMEI Check") != null);

        View service = openService(main, "KG Check");
        assertTrue(find(service, Button.class, "Check KG") != null);
        // An open service hides the main scroll, and back shows it again.
        assertEquals(View.GONE, main.findViewById(R.id.scrollMain).getVisibility());
        main.onBackPressed();
        assertEquals(View.VISIBLE, main.findViewById(R.id.scrollMain).getVisibility());

        main.etMainImei.setText(UNLOCKED);
        main.btnMainClear.performClick();
        assertEquals("", main.etMainImei.getText().toString());
    }

    @Test
    public void batchChecksEachLineCountsSavesAndKeepsHistory() throws Exception {
        addAccount("batch", 60, 10, 0);
        MainActivity main = signIn("batch");
        // Five lines: three that are checked, "12345", and a last 15-digit line. The last two are
        // counted invalid. One silver per check: 10 - 3 = 7.
        main.etMainImei.setText(UNLOCKED + "\n" + LOCKED + "\n12345\n" + UNKNOWN + "\n356938035643800");
        View v = openService(main, "IMEI Check");
        TextView log = find(v, TextView.class, "Ready...");
        find(v, Button.class, "Check").performClick();

        // The button reading "Check" again marks the batch as finished.
        waitUntil(() -> find(v, Button.class, "Check") != null && "3".equals(stat(v, "الكل")));
        assertEquals("1", stat(v, "Unlock"));
        assertEquals("1", stat(v, "Locked"));
        assertEquals("1", stat(v, "Unknown"));
        assertEquals("2", stat(v, "غير صالح"));
        assertTrue(log.getText().toString().contains("Model: Galaxy S21\nUnlocked"));
        assertEquals(7, SessionManager.getCredit(main));
        assertEquals(3, HistoryManager.getAll(main).size());

        find(v, Button.class, "📋 نسخ النتائج").performClick();
        assertTrue(clipboard().contains("IMEI: " + LOCKED + "\nIMEI " + LOCKED + "\nModel: iPhone 12\nLocked"));

        find(v, Button.class, "اختر").performClick();
        File dir = pickFolder(main, "Checks");
        find(v, Button.class, "حفظ").performClick();
        // Entries in imei_all are counted by their "IMEI: " markers.
        assertEquals(3, read(new File(dir, "imei_all.txt")).split("IMEI: ").length - 1);
        assertTrue(read(new File(dir, "imei_unlocked.txt")).contains(UNLOCKED));
        assertTrue(read(new File(dir, "imei_locked.txt")).contains(LOCKED));
        assertTrue(read(new File(dir, "imei_unknown.txt")).contains(UNKNOWN));

        // Clear also empties the main field.
        find(v, Button.class, "مسح").performClick();
        assertEquals("0", stat(v, "الكل"));
        assertEquals("Ready...", log.getText().toString());
        assertEquals("", main.etMainImei.getText().toString());
    }

    @Test
    public void batchWithEmptyMainFieldGoesBackToServices() {
        addAccount("nofield", 60, 10, 0);
        MainActivity main = signIn("nofield");
        View v = openService(main, "IMEI Check");
        find(v, Button.class, "Check").performClick();
        // With no numbers, the batch warns and returns to the services list.
        assertEquals("أدخل رقم IMEI أولاً بالحقل الرئيسي", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, main.findViewById(R.id.scrollMain).getVisibility());
    }

    @Test
    public void submitStopsARunningBatchAndNoHistoryServiceKeepsNone() {
        // 60 lines and 500 silver keep the batch running long enough for the second click to stop
        // it.
        addAccount("stopper", 60, 500, 0);
        MainActivity main = signIn("stopper");
        StringBuilder lines = new StringBuilder();
        for (int i = 0; i < 60; i++) lines.append(UNKNOWN).append('\n');
        main.etMainImei.setText(lines.toString().trim());
        View v = openService(main, "KG Check");
        Button submit = find(v, Button.class, "Check KG");
        submit.performClick();
        submit.performClick();

        // Only checked numbers are charged: silver drops by exactly the count. KG Check keeps no
        // history.
        waitUntil(() -> "Check KG".equals(submit.getText().toString()) && submit.isEnabled());
        int checked = Integer.parseInt(stat(v, "الكل"));
        assertTrue("checked " + checked, checked < 60);
        assertEquals(500 - checked, server.account("stopper").silver);
        assertEquals(0, HistoryManager.getAll(main).size());
    }

    @Test
    public void formServiceValidatesRunsAndOffersItsActions() throws Exception {
        addAccount("form", 60, 10, 0);
        MainActivity main = signIn("form");
        View v = openService(main, "Carrier Lookup");
        Button submit = find(v, Button.class, "Look up");

        // The Network spinner starts on its default, CDMA.
        assertEquals("CDMA", ((Spinner) inputUnder(v, "Network")).getSelectedItem());
        submit.performClick();
        // An empty IMEI is refused first, then "1234" fails the imei rule. Neither reaches the
        // server, so silver stays 10.
        assertEquals("يرجى تعبئة حقل: IMEI", ShadowToast.getTextOfLatestToast());
        EditText imei = inputUnder(v, "IMEI");
        imei.setText("1234");
        submit.performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("رقم IMEI غير صالح في حقل: IMEI"));
        assertEquals(10, server.account("form").silver);

        imei.setText(LOCKED);
        submit.performClick();
        waitUntil(() -> find(v, TextView.class, "Locked") != null);
        // The Locked status is drawn in 0xFFFF4444.
        assertEquals(0xFFFF4444, find(v, TextView.class, "Locked").getCurrentTextColor());
        assertTrue(find(v, TextView.class, "IMEI " + LOCKED + "\nModel: iPhone 12") != null);
        // One lookup costs one silver: 10 - 1 = 9.
        assertEquals(9, SessionManager.getCredit(main));
        assertEquals("Carrier Lookup", HistoryManager.getAll(main).get(0).getString("service"));

        find(v, Button.class, "📋 نسخ النتائج").performClick();
        assertEquals("IMEI " + LOCKED + "\nModel: iPhone 12\nLocked", clipboard());
        find(v, Button.class, "📤 مشاركة").performClick();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(main).getNextStartedActivity().getAction());
        find(v, Button.class, "🔗 فتح رابط").performClick();
        assertEquals("https://checker1.invalid/carriers", shadowOf(main).getNextStartedActivity().getDataString());
        find(v, Button.class, "📞 اتصال").performClick();
        // The call action dials the support number as a tel: URI.
        assertEquals("tel:967700000000", shadowOf(main).getNextStartedActivity().getDataString());

        find(v, Button.class, "📁 اختيار مجلد").performClick();
        File dir = pickFolder(main, "Form");
        find(v, Button.class, "💾 حفظ النتائج").performClick();
        assertTrue(read(new File(dir, "all.txt")).contains("Model: iPhone 12\nLocked"));
    }

    @Test
    public void refusedRunShowsServerMessage() {
        // With 0 silver the server refuses, and its message is shown in the result area.
        addAccount("broke", 60, 0, 0);
        MainActivity main = signIn("broke");
        View v = openService(main, "Carrier Lookup");
        EditText imei = inputUnder(v, "IMEI");
        imei.setText(UNLOCKED);
        find(v, Button.class, "Look up").performClick();
        waitUntil(() -> find(v, TextView.class, "❌ Not enough silver credit") != null);
    }
}
