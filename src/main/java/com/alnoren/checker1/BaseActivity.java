/*
 * A base screen that re-checks the saved session on every resume, except on the login screen. It
 * sends the stored token to the verify endpoint on a single background thread and hands the reply
 * back to the main thread. On success it stores the user data and expelled state in SessionManager
 * and saves the announcement lines. It then shows an expelled or grace dialog, or calls the
 * onAuthSuccess hook. An explicit rejection clears the session and opens login; subclasses supply
 * onAuthSuccess and navigateToAccount.
 */
package com.alnoren.checker1;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class BaseActivity extends Activity {

    protected static final String SERVER = "https://203.0.113.10:5001";
    /**
     * Name of the shared-preferences file that saveLogMessages writes the "log_messages" string
     * into.
     */
    protected static final String PREFS  = "fard_prefs";

    /**
     * A single worker runs verify requests one at a time in submission order, off the main thread.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler         handler  = new Handler(Looper.getMainLooper());

    /**
     * Per-instance flags, never reset, so each dialog appears at most once while this activity
     * lives, even though every resume verifies again.
     */
    private boolean graceDialogShown    = false;
    private boolean expelledDialogShown = false;

    @Override
    protected void attachBaseContext(Context newBase) {
        // The context is wrapped before the activity uses it, so resources follow the locale
        // chosen by LocaleHelper.
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // لا يتم التحقق في LoginActivity — فقط في الأنشطة الأخرى
        if (this instanceof LoginActivity) return;
        // Runs on each resume, so coming back from another screen verifies again.
        checkAuth();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // After shutdown, any task already queued or running still finishes, but new tasks are not
        // accepted.
        executor.shutdown();
    }

    // ══════════════════════════════════════════════════════════════════════
    // /api/verify + Grace/Expelled
    // ══════════════════════════════════════════════════════════════════════
    private void checkAuth() {
        final String token = SessionManager.getToken(this);
        // An empty token means no session, so the network call is skipped.
        if (token.isEmpty()) { goToLogin(); return; }
        executor.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("token", token);
                // postFast: timeout 8s
                String resp = ApiClient.postFast("/api/verify", body.toString(), ApiClient.TIMEOUT_FAST);
                JSONObject json = new JSONObject(resp);
                // Dialogs, navigation and SessionManager updates happen on the main thread through
                // the handler.
                handler.post(() -> {
                    try {
                        // Only an explicit false logs the user out. A missing "success" key, a
                        // network error or bad JSON is swallowed by the empty catches, and the
                        // session is left unchanged.
                        if (json.getBoolean("success")) {
                            JSONObject user = json.optJSONObject("user");
                            if (user != null) {
                                handleVerifySuccess(user);
                            }
                            // Log messages are saved even when the reply has no "user" object.
                            saveLogMessages(json);
                        } else {
                            SessionManager.clearSession(this);
                            goToLogin();
                        }
                    } catch (Exception ignored) {}
                });
            } catch (Exception ignored) {}
        });
    }

    private void handleVerifySuccess(JSONObject user) {
        try {
            // Missing fields count as not expelled, no grace period, zero credits and role "user".
            boolean is_expelled = user.optBoolean("is_expelled", false);
            String  gracestart  = user.optString("grace_start", "");
            int     days_left   = user.optInt("days_left", 0);
            int     credit      = user.optInt("credit", 0);
            int     goldcredit  = user.optInt("gold_credit", 0);

            String  sub         = user.optString("expire", "");
            String  role        = user.optString("role", "user");

            // ── حفظ البيانات في SessionManager ──
            SessionManager.updateUserInfo(
                this, user.optString("username", ""), user.optString("name", ""),
                sub, credit, goldcredit, role, days_left);

            // ── حفظ حالة الطرد ──
            SessionManager.updateExpelledState(this, is_expelled, gracestart);

            // Expelled wins over grace. Once the flag is set, a later resume with is_expelled
            // still true skips the dialog and calls onAuthSuccess(credit).
            if (is_expelled && !expelledDialogShown) {
                expelledDialogShown = true;
                showExpelledDialog(goldcredit);
            } else if (!gracestart.isEmpty() && !is_expelled && !graceDialogShown) {
                graceDialogShown = true;
                showGraceDialog(days_left, goldcredit);
            } else {
                onAuthSuccess(credit);
            }
        } catch (Exception ignored) {}
    }

    // ══════════════════════════════════════════════════════════════════════
    // Expelled / Grace Dialogs
    // ══════════════════════════════════════════════════════════════════════
    private void showExpelledDialog(int gold_credit) {
        // No dialog is shown on an activity that is already finishing.
        if (isFinishing()) return;
        String msg = "🚫 لقد تم طردك من التطبيق.\n\n"
                   + "رصيدك الفضي صُفِّر.\n"
                   + "يمكنك العودة بتجديد إقامتك.";
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle("⛔ الحساب موقوف")
                .setMessage(msg)
                .setCancelable(false);
        // Renewal is offered only with positive gold credit; otherwise exit is the only button.
        if (gold_credit > 0) {
            builder.setPositiveButton("🔄 تجديد الآن", (d, w) -> {
                // The hook receives zero credits before the account screen opens.
                onAuthSuccess(0);
                navigateToAccount();
            });
        }
        builder.setNegativeButton("خروج", (d, w) -> doLogout());
        builder.show();
    }

    private void showGraceDialog(int days_left, int gold_credit) {
        if (isFinishing()) return;
        // Shows days_left plus seven. For example, days_left -2 displays 5, and a missing value
        // (0) displays 7.
        int grace_left = days_left + 7;
        String msg = "⚠️ انتهى اشتراكك!\n\n"
                   + "لديك " + grace_left + " يوم لتجديد إقامتك\n"
                   + "قبل أن يتم تصفير رصيدك وطردك.\n\n"
                   + "لا يمكنك استخدام الخدمات خلال هذه المدة.";
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle("⏰ مهلة التجديد")
                .setMessage(msg)
                .setCancelable(true);
        if (gold_credit > 0) {
            builder.setPositiveButton("🔄 تجديد الآن", (d, w) -> {
                onAuthSuccess(0);
                navigateToAccount();
            });
        }
        // Choosing "later" continues with zero credits.
        builder.setNegativeButton("لاحقاً", (d, w) -> onAuthSuccess(0));
        builder.show();
    }

    /** يُستدعى لفتح شاشة الحساب — يُعاد تعريفه في الأنشطة الفرعية */
    protected void navigateToAccount() {}

    // ── حفظ log_messages من /api/verify في SharedPreferences ──────────────
    private void saveLogMessages(JSONObject json) {
        try {
            JSONArray msgs = json.optJSONArray("log_messages");
            StringBuilder sb = new StringBuilder();
            if (msgs != null) {
                for (int i = 0; i < msgs.length(); i++) {
                    // Entries are separated by newlines and each gets a megaphone prefix. With no
                    // array, an empty string is stored, which replaces earlier messages.
                    if (i > 0) sb.append("\n");
                    sb.append("📢 ").append(msgs.getString(i));
                }
            }
            // apply() writes asynchronously, and the in-memory value is visible right away.
            getSharedPreferences(PREFS, MODE_PRIVATE).edit().putString("log_messages", sb.toString()).apply();
            // تحديث شريط الإعلانات إن كان MainActivity نشطاً
            if (this instanceof MainActivity) {
                ((MainActivity) this).refreshAnnouncements();
            }
        } catch (Exception ignored) {}
    }

    // ── Override هذه الدالة في الأنشطة الفرعية للتحديث بعد نجاح /api/verify ──
    protected void onAuthSuccess(int credits) {}

    // ── مساعدات مشتركة ──────────────────────────────────────────────────────
    protected void goToLogin() {
        // Avoids reopening login on top of itself.
        if (this instanceof LoginActivity) return;
        Intent i = new Intent(this, LoginActivity.class);
        // CLEAR_TOP removes screens above an existing login instance, and finish() closes the
        // current one.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i); finish();
    }

    protected void doLogout() {
        // The session is cleared first, so the login screen finds no old token.
        SessionManager.clearSession(this);
        goToLogin();
    }

    protected String getSavedToken()    { return SessionManager.getToken(this); }
    protected String getSavedUsername() { return SessionManager.getUsername(this); }
    protected int    getSavedCredits()  { return SessionManager.getCredit(this); }
    protected boolean isVipAccount()    { return SessionManager.isVip(this); }
    protected boolean isExpelledUser()  { return SessionManager.isExpelled(this); }

    /** يحصل على معرّف الجهاز الفريد (Widevine deviceUniqueId) أو ANDROID_ID عند الفشل */
    @SuppressLint({"HardwareIds", "PrivateApi"})
    public String getAndroidId() {
        try {
            // The DRM scheme UUID is built from two fixed 64-bit halves and passed to MediaDrm.
            final java.util.UUID WIDEVINE_UUID =
                new java.util.UUID(-1301668207276963122L, -6645017420763422227L);

            android.media.MediaDrm drm = new android.media.MediaDrm(WIDEVINE_UUID);
            byte[] deviceUniqueId = drm.getPropertyByteArray(android.media.MediaDrm.PROPERTY_DEVICE_UNIQUE_ID);
            drm.release();

            StringBuilder sb = new StringBuilder();
            for (byte b : deviceUniqueId) {
                // Each byte becomes two lowercase hex digits; for example, byte -1 gives "ff", so
                // 16 bytes give 32 characters.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();

        } catch (Exception e) {
            // Any failure in the DRM path, such as an unsupported scheme, falls back to the system
            // ANDROID_ID.
            return android.provider.Settings.Secure.getString(getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID);
        }
    }

    /** يفتح MainActivity ويغلق النشاط الحالي */
    protected void openMainActivity() {
        // Skips navigation when this activity is already closing.
        if (isFinishing()) return;
        Intent i = new Intent(this, MainActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        // Finishing afterwards takes the current screen off the back stack.
        startActivity(i);
        finish();
    }
}
