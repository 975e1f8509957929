package com.alnoren.checker1;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class DrawerTest extends AppTest {

    @Test
    public void drawerOpensWithNameAndClosesThenBackAsksToLeave() {
        addAccount("draw", 60, 20, 0);
        MainActivity main = signIn("draw");
        main.findViewById(R.id.btnDrawerMenu).performClick();
        // The menu button shows the drawer with the signed-in user's full name.
        assertEquals(View.VISIBLE, main.findViewById(R.id.drawerLayout).getVisibility());
        assertEquals("Name draw", ((TextView) main.findViewById(R.id.tvDrawerName)).getText().toString());
        main.findViewById(R.id.drawerOverlay).performClick();
        assertEquals(View.GONE, main.findViewById(R.id.drawerLayout).getVisibility());

        main.findViewById(R.id.btnDrawerMenu).performClick();
        // The first back press closes the open drawer. The second, with the drawer closed and no
        // service open, asks before leaving.
        main.onBackPressed();
        assertEquals(View.GONE, main.findViewById(R.id.drawerLayout).getVisibility());
        main.onBackPressed();
        assertEquals(main.getString(R.string.dialog_exit_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void supportDialogOpensLinksAndCopiesNumbers() {
        addAccount("help", 60, 20, 0);
        MainActivity main = signIn("help");
        ClipboardManager clipboard = app().getSystemService(ClipboardManager.class);

        main.findViewById(R.id.btnSupport).performClick();
        // Each support button starts a view intent, so the link is read from its data string.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnDialogWhatsapp).performClick();
        assertEquals("https://wa.me/700000000", shadowOf(main).getNextStartedActivity().getDataString());

        // The drawer's support entry opens the same dialog as the main button.
        main.findViewById(R.id.btnDrawerSupport).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnDialogTelegram).performClick();
        assertEquals("https://t.me/+700000000", shadowOf(main).getNextStartedActivity().getDataString());

        main.findViewById(R.id.btnSupport).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Copy puts the number on the clipboard and also closes the dialog.
        dialog.findViewById(R.id.btnCopyWhatsapp).performClick();
        assertEquals("967700000000", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(false, dialog.isShowing());
    }

    @Test
    public void languageSwitchRecreatesInArabicAndServerCallsFollow() {
        addAccount("lang", 60, 20, 0);
        // The controller is kept because recreation swaps the activity it holds. controller.get()
        // changing shows recreation has happened.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                nextStarted(typeAndSignIn("lang", "pw-lang", false))).setup();
        MainActivity before = controller.get();
        before.findViewById(R.id.btnDrawerMenu).performClick();
        before.findViewById(R.id.btnDrawerLanguage).performClick();
        // Item 0 of the language list is Arabic and item 1 is English.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        waitUntil(() -> controller.get() != before);

        MainActivity arabic = controller.get();
        assertEquals("اللغة", ((TextView) arabic.findViewById(R.id.btnDrawerLanguage)).getText().toString());
        assertEquals(View.LAYOUT_DIRECTION_RTL, arabic.getWindow().getDecorView().getLayoutDirection());
        // The language is read from the static cache, which outlives the recreated activity.
        assertEquals("ar", LocaleHelper.getCachedLanguage());

        arabic.findViewById(R.id.btnDrawerMenu).performClick();
        arabic.findViewById(R.id.btnDrawerLanguage).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        waitUntil(() -> controller.get() != arabic);
        assertEquals("Language", ((TextView) controller.get().findViewById(R.id.btnDrawerLanguage)).getText().toString());
        assertEquals("en", LocaleHelper.getCachedLanguage());
    }
}
