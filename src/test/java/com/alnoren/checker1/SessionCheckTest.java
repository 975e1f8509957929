package com.alnoren.checker1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class SessionCheckTest extends AppTest {

    /**
     * Waits for the newest dialog to carry this title rather than for any dialog, because another
     * dialog can be the latest one first. String.valueOf turns an untitled dialog into "null"
     * instead of throwing.
     */
    private static AlertDialog dialogTitled(String title) {
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void resumeRefreshesHeaderAndAnnouncementsFromServer() {
        addAccount("hana", 60, 20, 5);
        Intent main = nextStarted(typeAndSignIn("hana", "pw-hana", false));
        // Changed on the server after sign-in but before MainActivity starts, so a header showing
        // 33 instead of the signed-in 20 proves the screen refetched from the server.
        server.account("hana").silver = 33;
        MainActivity a = Robolectric.buildActivity(MainActivity.class, main).setup().get();

        waitUntil(() -> text(a, R.id.tvUserCredit).equals("🥈 33  🥇 5"));
        assertEquals("👤 Name hana", text(a, R.id.tvUserName));
        assertEquals(server.account("hana").expire.toString(), text(a, R.id.tvUserExpire));
        assertEquals(View.VISIBLE, a.findViewById(R.id.layoutAnnouncements).getVisibility());
        assertTrue(text(a, R.id.tvAnnouncementText).contains("📢 New: the KG check is back online"));
    }

    @Test
    public void graceWeekShowsGraceDialogWhoseRenewOpensAccount() {
        addAccount("late", -3, 20, 5);
        MainActivity a = signIn("late");
        // With an expiry 3 days back, the grace message counts 7 − 3 = 4 days left.
        AlertDialog grace = dialogTitled("⏰ مهلة التجديد");
        assertTrue(shadowOf(grace).getMessage().toString().contains("لديك 4 يوم"));
        grace.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> a.getFragmentManager().findFragmentByTag("account") != null);
    }

    @Test
    public void pastGraceShowsExpelledDialogAndZeroSilver() {
        // Ten days past expiry is beyond the 7-day grace, so the server marks the account expelled
        // and reports its 20 silver as 0.
        addAccount("gone", -10, 20, 5);
        MainActivity a = signIn("gone");
        dialogTitled("⛔ الحساب موقوف");
        assertTrue(SessionManager.isExpelled(a));
        assertEquals(0, SessionManager.getCredit(a));
    }

    @Test
    public void refusedTokenGoesBackToLogin() {
        // A token the server never issued, so verification is refused.
        SessionManager.saveSession(app(), "forged", "x", "X", "2099-01-01", 1, 1, "user", "", 30);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(LoginActivity.class.getName(), nextStarted(a).getComponent().getClassName());
        assertFalse(SessionManager.hasToken(app()));
    }

    @Test
    public void logoutEndsTheSessionAndKeepsRememberMe() {
        addAccount("lina", 60, 20, 5);
        Intent main = nextStarted(typeAndSignIn("lina", "pw-lina", true));
        MainActivity a = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        a.findViewById(R.id.btnHeaderLogout).performClick();
        dialogTitled(a.getString(R.string.dialog_logout_title)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertEquals(LoginActivity.class.getName(), nextStarted(a).getComponent().getClassName());
        assertFalse(SessionManager.hasToken(app()));
        // The logout call may finish after LoginActivity is started, hence the wait rather than an
        // assert.
        waitUntil(() -> !server.signedIn("lina"));

        // Remember-me was ticked at sign-in, so the fields must come back filled after logout.
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("lina", ((EditText) again.findViewById(R.id.etUsername)).getText().toString());
        assertEquals("pw-lina", ((EditText) again.findViewById(R.id.etPassword)).getText().toString());
    }
}
