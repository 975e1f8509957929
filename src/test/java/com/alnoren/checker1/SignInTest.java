package com.alnoren.checker1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class SignInTest extends AppTest {

    private static String error(LoginActivity a) {
        return ((TextView) a.findViewById(R.id.tvError)).getText().toString();
    }

    @Test
    public void signInSavesSessionSyncsServicesAndOpensMain() {
        addAccount("sara", 60, 20, 5);
        Intent main = nextStarted(typeAndSignIn("sara", "pw-sara", false));

        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertFalse(SessionManager.getToken(app()).isEmpty());
        assertEquals("Name sara", SessionManager.getDisplayName(app()));
        assertEquals(20, SessionManager.getCredit(app()));
        assertEquals(5, SessionManager.getGoldCredit(app()));
        assertEquals(3, DynamicServicesSync.getSavedServices(app()).length());
    }

    @Test
    public void emptyFieldIsRefusedBeforeAnyCall() {
        addAccount("empty", 60, 20, 5);
        LoginActivity a = typeAndSignIn("empty", "", false);
        // The app's own empty-credentials text, not a server message, shows the check happens
        // locally.
        assertEquals(a.getString(R.string.error_empty_credentials), error(a));
        assertNull(server.account("empty").device);
    }

    @Test
    public void wrongPasswordShowsServerMessageThenWaitsTwoSeconds() {
        addAccount("omar", 60, 20, 5);
        LoginActivity a = typeAndSignIn("omar", "nope", false);
        waitUntil(() -> a.findViewById(R.id.tvError).getVisibility() == View.VISIBLE);
        assertEquals("Wrong username or password", error(a));

        ((EditText) a.findViewById(R.id.etPassword)).setText("pw-omar");
        a.findViewById(R.id.btnLogin).performClick();
        assertEquals(a.getString(R.string.wait_seconds_msg, 2), error(a));
        assertFalse(a.findViewById(R.id.btnLogin).isEnabled());

        // Letting 2 seconds pass runs the held-back sign-in without another click, which then
        // opens MainActivity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(MainActivity.class.getName(), nextStarted(a).getComponent().getClassName());
    }

    @Test
    public void accountBoundToAnotherDeviceIsRefused() {
        addAccount("bound", 60, 20, 5);
        // The server binds the first device that signs in, so a preset other device forces the
        // refusal.
        server.account("bound").device = "another-phone";
        LoginActivity a = typeAndSignIn("bound", "pw-bound", false);
        waitUntil(() -> a.findViewById(R.id.tvError).getVisibility() == View.VISIBLE);
        assertEquals(a.getString(R.string.error_device_other), error(a));
    }

    @Test
    public void olderVersionGetsOptionalOrForcedUpdateDialog() {
        addAccount("upd", 60, 20, 5);
        // 1.2 must get the optional dialog and 1.0 the forced one: 1.2 is below the latest version
        // but not below the minimum.
        shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).versionName = "1.2";
        LoginActivity a = typeAndSignIn("upd", "pw-upd", false);
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog optional = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.dialog_optional_update_title), shadowOf(optional).getTitle().toString());
        // Declining an optional update still goes on to MainActivity.
        optional.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(MainActivity.class.getName(), nextStarted(a).getComponent().getClassName());

        // Reset so the next wait can't pick up the first dialog. Clearing the session keeps the
        // saved token from sending the second LoginActivity straight to MainActivity.
        ShadowAlertDialog.reset();
        SessionManager.clearSession(app());
        shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).versionName = "1.0";
        LoginActivity b = typeAndSignIn("upd", "pw-upd", false);
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog forced = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(b.getString(R.string.dialog_forced_update_title), shadowOf(forced).getTitle().toString());
        forced.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent view = nextStarted(b);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://checker1.invalid/download/checker1-1.3.apk", view.getDataString());
        // A forced update only opens the download and finishes the login screen, leaving no way
        // into the app.
        assertTrue(b.isFinishing());
    }

    @Test
    public void savedTokenIsVerifiedAtStart() {
        addAccount("back", 60, 20, 5);
        nextStarted(typeAndSignIn("back", "pw-back", false));
        // Nothing is typed here; only the saved token can lead to MainActivity.
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), nextStarted(again).getComponent().getClassName());
    }

    @Test
    public void refusedTokenClearsSessionWithServerMessage() {
        SessionManager.saveSession(app(), "forged", "x", "X", "2099-01-01", 1, 1, "user", "", 30);
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        waitUntil(() -> a.findViewById(R.id.tvError).getVisibility() == View.VISIBLE);
        // The server's refusal text is shown inside the session-expired prefix.
        assertEquals(a.getString(R.string.session_expired_prefix, "Invalid or expired token"), error(a));
        assertFalse(SessionManager.hasToken(app()));
    }

    @Test
    public void unreachableServerLetsAnUnexpiredSessionInOffline() throws Exception {
        // With the server down, token verification cannot succeed. The finally block restarts it
        // for the other tests.
        server.stop();
        try {
            // A far-off expiry with days left still remaining lets the app in offline with a
            // toast.
            SessionManager.saveSession(app(), "t", "x", "X", "2099-01-01", 1, 1, "user", "", 30);
            LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
            assertEquals(MainActivity.class.getName(), nextStarted(a).getComponent().getClassName());
            assertEquals(a.getString(R.string.offline_mode_toast), ShadowToast.getTextOfLatestToast());

            // A past expiry with negative days left must not get in offline; the no-internet error
            // shows instead.
            SessionManager.saveSession(app(), "t", "x", "X", "2000-01-01", 1, 1, "user", "", -30);
            LoginActivity b = Robolectric.buildActivity(LoginActivity.class).setup().get();
            waitUntil(() -> b.findViewById(R.id.tvError).getVisibility() == View.VISIBLE);
            assertEquals(b.getString(R.string.error_no_internet), error(b));
        } finally {
            startServer();
        }
    }
}
