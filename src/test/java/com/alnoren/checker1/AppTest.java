package com.alnoren.checker1;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.time.LocalDate;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import standin.StandInServer;

/** Runs the app under Robolectric against the stand-in server in stubs/. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * One server serves all tests of a class. Each test uses its own username so accounts do not
     * clash.
     */
    protected static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StandInServer.start(AppConfig.TEST_SERVER_URL);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** The host has its shared storage mounted, as a phone has. */
    @Before
    public void mountSharedStorage() {
        // Folders picked in ServicesTest resolve under this directory.
        ShadowEnvironment.addExternalDir("primary");
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Idles the main looper until the condition holds, for at most 10 s. */
    protected static void waitUntil(BooleanSupplier condition) {
        // 1000 rounds of about 10 ms give the 10 s. The sleep lets server calls on other threads
        // progress between looper runs.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        // A last idle and check make a timeout fail here with "condition not reached" rather than
        // let the test carry on.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("condition not reached", condition.getAsBoolean());
    }

    /** An account whose password is "pw-" + username, ending in daysLeft days. */
    protected static void addAccount(String username, int daysLeft, int silver, int gold) {
        // Expiry is counted from today, so daysLeft holds whatever day the test runs.
        server.addAccount(username, "pw-" + username, "Name " + username, username + "@mail.test",
                LocalDate.now().plusDays(daysLeft), silver, gold, "user");
    }

    /** Opens the launcher, types the credentials and taps sign in. */
    protected static LoginActivity typeAndSignIn(String username, String password, boolean remember) {
        // setup() takes the activity through create, start and resume, so its views exist.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.etUsername)).setText(username);
        ((EditText) login.findViewById(R.id.etPassword)).setText(password);
        ((CheckBox) login.findViewById(R.id.cbRememberMe)).setChecked(remember);
        login.findViewById(R.id.btnLogin).performClick();
        return login;
    }

    /** The next activity that this one starts, once it has started it. */
    protected static Intent nextStarted(Activity activity) {
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // peek leaves the intent queued, and get takes it off, so the next call sees the one
        // after.
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Signs in through LoginActivity, opens the MainActivity that it starts and waits until
     * its session check (BaseActivity.checkAuth) has answered: the announcements that the
     * sign-in saved are put aside, so the bar shows again only with the check's answer.
     */
    protected static MainActivity signIn(String username) {
        Intent main = nextStarted(typeAndSignIn(username, "pw-" + username, false));
        // commit is synchronous, so the removal is written before MainActivity is built from the
        // intent below.
        app().getSharedPreferences(SessionManager.PREFS_NAME, 0).edit().remove("log_messages").commit();
        MainActivity a = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        // The announcements bar turning visible is the sign that the session check has answered.
        waitUntil(() -> a.findViewById(R.id.layoutAnnouncements).getVisibility() == View.VISIBLE);
        return a;
    }

    protected static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The first view under root of the given type whose text is the given text, or null. */
    protected static <T extends TextView> T find(View root, Class<T> type, String text) {
        // Depth-first: a view is tested before its children, and earlier children before later
        // ones. The text must match exactly.
        if (type.isInstance(root) && text.equals(((TextView) root).getText().toString())) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Opens the service card whose name is given and returns the fragment's view. */
    protected static View openService(MainActivity main, String name) {
        waitUntil(() -> find(main.findViewById(R.id.dynamicServicesContainer), TextView.class, name) != null);
        ((View) find(main.findViewById(R.id.dynamicServicesContainer), TextView.class, name)
                .getParent().getParent()).performClick();
        // The fragment is looked up through the framework FragmentManager, not the support one.
        waitUntil(() -> main.getFragmentManager().findFragmentById(R.id.fragmentContainer) != null);
        return main.getFragmentManager().findFragmentById(R.id.fragmentContainer).getView();
    }
}
