/*
 * Runs the sign-in screen. On start it either re-checks a stored token with the server, or
 * pre-fills saved credentials and waits for a button tap. Network work runs one task at a time on
 * a single background thread, and each result is posted back to the main thread before views are
 * touched. Each failed attempt raises a shared counter that makes the next tap wait through a
 * growing, capped countdown. A successful login stores the session, remember-me data and server
 * messages, may show an update dialog, then runs the services sync and opens the main screen.
 */
package com.alnoren.checker1;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity {

    private EditText    etUsername, etPassword;
    private Button      btnLogin;
    private ProgressBar progressBar;
    private TextView    tvError;
    private CheckBox    cbRememberMe;

    /**
     * Login, verify and sync tasks run here in submission order. Once onDestroy calls shutdownNow,
     * the executor rejects further submissions.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Posts background results to the main thread, because views may only be changed there.
     */
    private final Handler         handler  = new Handler(Looper.getMainLooper());

    /**
     * Counts consecutive failures: server rejection, unreadable reply or connection error. Only a
     * successful login resets it to zero, and getDelaySeconds reads it.
     */
    private int failCount = 0;
    private static final int MAX_DELAY_SECONDS = 30;
    /**
     * Kept so onDestroy can cancel a running countdown before its onFinish starts a login.
     */
    private CountDownTimer delayTimer = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        etUsername   = findViewById(R.id.etUsername);
        etPassword   = findViewById(R.id.etPassword);
        btnLogin     = findViewById(R.id.btnLogin);
        progressBar  = findViewById(R.id.progressBar);
        tvError      = findViewById(R.id.tvError);
        cbRememberMe = findViewById(R.id.cbRememberMe);

        // With a stored token the button listener is not attached here. verifyToken attaches it
        // only when the token is rejected, the reply cannot be processed, or the offline check
        // finds the account expired.
        if (SessionManager.hasToken(this)) {
            verifyToken(SessionManager.getToken(this));
            return;
        }

        if (SessionManager.isRememberMeEnabled(this)) {
            String savedUser = SessionManager.getSavedUsername(this);
            String savedPass = SessionManager.getSavedPassword(this);
            // Empty saved values leave the fields as they are.
            if (!savedUser.isEmpty()) etUsername.setText(savedUser);
            if (!savedPass.isEmpty()) etPassword.setText(savedPass);
            if (cbRememberMe != null) cbRememberMe.setChecked(true);
        }

        setupLoginButton();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops onFinish from calling doLogin after the screen is gone, and shutdownNow
        // drops queued work.
        if (delayTimer != null) delayTimer.cancel();
        executor.shutdownNow();
    }

    private void setupLoginButton() {
        btnLogin.setOnClickListener(v -> startDelayThenLogin());
    }

    /**
     * Delay is 2 to the power of failCount seconds, capped at 30. For example, 1 failure gives 2,
     * 3 failures give 8, 4 give 16, and 5 would give 32 but returns 30.
     */
    private int getDelaySeconds() {
        if (failCount == 0) return 0;
        int delay = (int) Math.pow(2, failCount);
        return Math.min(delay, MAX_DELAY_SECONDS);
    }

    private void startDelayThenLogin() {
        int delay = getDelaySeconds();
        if (delay <= 0) { doLogin(); return; }

        // The button stays disabled for the whole countdown, so extra taps cannot start a second
        // timer.
        btnLogin.setEnabled(false);
        showError(getString(R.string.wait_seconds_msg, delay));

        delayTimer = new CountDownTimer(delay * 1000L, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Integer division rounds down, so adding 1 shows the seconds still started. With
                // 4000 ms and a first tick near 3999 ms, 3 + 1 shows 4.
                int sec = (int)(millisUntilFinished / 1000) + 1;
                btnLogin.setText(getString(R.string.wait_seconds_short, sec));
                showError(getString(R.string.security_delay_msg, sec));
            }
            @Override
            public void onFinish() {
                btnLogin.setEnabled(true);
                btnLogin.setText(getString(R.string.btn_login));
                tvError.setVisibility(View.GONE);
                // Fields are read only now, so edits made during the countdown are used.
                doLogin();
            }
        }.start();
    }

    private void doLogin() {
        String username = etUsername.getText().toString().trim();
        String password = etPassword.getText().toString().trim();
        String deviceId = getAndroidId();

        // Fields are trimmed first, so whitespace-only input counts as empty. This check returns
        // before any request and leaves failCount unchanged.
        if (username.isEmpty() || password.isEmpty()) {
            showError(getString(R.string.error_empty_credentials));
            return;
        }
        setLoading(true);
        doLoginProduction(username, password, deviceId);
    }

    private void doLoginProduction(String username, String password, String deviceId) {
        executor.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("Y2lk", username);
                body.put("dGtu", password);
                body.put("c2ln", deviceId);
                body.put("dGFn", Build.MANUFACTURER + " " + Build.MODEL);
                
                // If the package lookup throws, "1.0" is sent as the version instead.
                try {
                    String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                    body.put("current_version", version);
                } catch (Exception e) {
                    body.put("current_version", "1.0");
                }

                String resp = ApiClient.post(this, "/api/login", body.toString());
                // Parsing happens on the background thread. A reply that is not JSON jumps to the
                // outer catch and is reported and counted as a connection failure.
                JSONObject json = new JSONObject(resp);

                handler.post(() -> {
                    setLoading(false);
                    try {
                        if (json.getBoolean("success")) {
                            handleLoginSuccess(json);
                        } else {
                            handleLoginFailure(json.optString("message", getString(R.string.error_unknown_default)));
                        }
                    } catch (Exception e) {
                        // Also catches exceptions thrown inside handleLoginSuccess, such as a
                        // missing "token". failCount was already reset to 0 there, so it ends at
                        // 1.
                        failCount++;
                        showError(getString(R.string.error_response_processing));
                    }
                });
            } catch (Exception e) {
                handler.post(() -> {
                    setLoading(false);
                    failCount++;
                    showError(getString(R.string.error_connection_failed));
                });
            }
        });
    }

    /**
     * Called on the main thread with a reply whose "success" is true. getString("token") throws
     * when the token is absent, and the caller handles that. Every user field falls back to a
     * default when "user" is missing; days_left is passed as -999 when absent.
     */
    private void handleLoginSuccess(JSONObject json) throws Exception {
        failCount = 0;
        JSONObject user = json.optJSONObject("user");
        String token    = json.getString("token");
        // The username comes from the server reply, not the text field, and is empty without a
        // "user" object.
        String username = user != null ? user.optString("username", "") : "";

        // ذخیره اطلاعات کاربر
        SessionManager.saveSession(
                this,
                token,
                username,
                user != null ? user.optString("name", username) : username,
                user != null ? user.optString("expire", "")   : "",
                user != null ? user.optInt("credit", 0)       : 0,
                user != null ? user.optInt("gold_credit", 0)  : 0,
                user != null ? user.optString("role", "user") : "user",
                user != null ? user.optString("email", "")    : "",
                json.optInt("days_left", -999)
        );

        // همگام‌سازی is_expelled از پاسخ لاگین
        boolean isExpelled = (user != null) && user.optBoolean("is_expelled", false);
        // Without a user object the expelled state is stored as false with an empty grace start.
        String  graceStart = (user != null) ? user.optString("grace_start", "") : "";
        SessionManager.updateExpelledState(this, isExpelled, graceStart);

        // Remember-me is saved on each success, storing the password field as it reads now
        // together with the server's username.
        boolean rememberMe = cbRememberMe != null && cbRememberMe.isChecked();
        SessionManager.saveRememberMe(this, rememberMe, username,
                etPassword.getText().toString().trim());

        // ذخیره پیام‌های لاگ
        try {
            JSONArray logMessages = json.optJSONArray("log_messages");
            // Each entry gets a fixed symbol prefix and entries are joined with newlines, so
            // ["a","b"] is stored as two prefixed lines. A missing or empty array stores an empty
            // string, which replaces messages from an earlier login. JSON errors here are ignored
            // so they cannot block the login.
            if (logMessages != null && logMessages.length() > 0) {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < logMessages.length(); i++) {
                    if (i > 0) sb.append("\n");
                    sb.append("\ud83d\udce2 ").append(logMessages.getString(i));
                }
                getSharedPreferences(PREFS, MODE_PRIVATE)
                        .edit().putString("log_messages", sb.toString()).apply();
            } else {
                getSharedPreferences(PREFS, MODE_PRIVATE)
                        .edit().putString("log_messages", "").apply();
            }
        } catch (Exception ignored) {}

        // Any value other than "none" shows a dialog; only "forced" gets the non-dismissable
        // variant.
        String updateType = json.optString("update_type", "none");
        if (!"none".equals(updateType)) {
            String version     = json.optString("latest_version", "");
            String downloadUrl = json.optString("download_url",   "");
            String notes       = json.optString("notes",           "");
            
            if ("forced".equals(updateType)) {
                // This path never reaches the main screen, because the dialog's only button
                // finishes the activity.
                showUpdateDialog(updateType, version, downloadUrl, notes);
            } else {
                showOptionalUpdateDialog(version, downloadUrl, notes);
            }
        } else {
            fetchDynamicServicesThenGoToMain();
        }
    }

    private void handleLoginFailure(String message) {
        failCount++;
        // A message containing either device marker is replaced with a local text; any other
        // message is shown as sent.
        if (message.contains("device") || message.contains("جهاز")) {
            showError(getString(R.string.error_device_other));
        } else {
            showError(message);
        }
    }

    private void verifyToken(String token) {
        progressBar.setVisibility(View.VISIBLE);
        // Both a connection error and an unparsable reply set networkFail, so each of them leads
        // to the offline check rather than a login error.
        executor.execute(() -> {
            JSONObject result = null;
            boolean networkFail = false;
            try {
                JSONObject body = new JSONObject();
                body.put("token", token);
                String resp = ApiClient.postFast("/api/verify", body.toString(), 4000);
                result = new JSONObject(resp);
            } catch (Exception e) {
                networkFail = true;
            }
            final JSONObject finalResult = result;
            final boolean finalNetFail = networkFail;
            handler.post(() -> {
                progressBar.setVisibility(View.GONE);
                if (!finalNetFail && finalResult != null) {
                    try {
                        if (finalResult.getBoolean("success")) {
                            JSONObject user = finalResult.optJSONObject("user");
                            if (user != null) {
                                // days_left همگام‌سازی از سرور
                                int daysLeft = user.optInt("days_left", -999);
                                SessionManager.updateUserInfo(
                                        this,
                                        user.optString("username", ""),
                                        user.optString("name",     ""),
                                        user.optString("expire",   ""),
                                        user.optInt("credit", 0),
                                        user.optInt("gold_credit", 0),
                                        user.optString("role", "user"),
                                        daysLeft
                                );
                            }
                            // A successful verify opens the main screen even without a user
                            // object, keeping the stored values.
                            goToMain();
                        } else {
                            // A rejected token clears the session, and the button is wired so a
                            // manual login can start.
                            SessionManager.clearSession(this);
                            String msg = finalResult.optString("message", getString(R.string.error_session_expired_default));
                            showError(getString(R.string.session_expired_prefix, msg));
                            setupLoginButton();
                        }
                    } catch (Exception e) {
                        showError(getString(R.string.error_response_processing));
                        setupLoginButton();
                    }
                } else {
                    handleOfflineVerify();
                }
            });
        });
    }

    /**
     * در حالت آفلاین، اگر اکانت از نظر محلی منقضی نشده باشد اجازه ورود داده می‌شود.
     */
    private void handleOfflineVerify() {
        // The outcome here comes only from the locally stored session.
        if (!SessionManager.isExpiredLocally(this)) {
            Toast.makeText(this, getString(R.string.offline_mode_toast), Toast.LENGTH_LONG).show();
            goToMain();
        } else {
            showError(getString(R.string.error_no_internet));
            setupLoginButton();
        }
    }

    private void showUpdateDialog(String type, String version, String downloadUrl, String notes) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.dialog_forced_update_title));
        builder.setMessage(getString(R.string.dialog_update_message, version, notes));
        // Back and outside taps are disabled, so the only exit is the button. It finishes the
        // activity even when opening the link fails.
        builder.setCancelable(false);
        
        builder.setPositiveButton(getString(R.string.btn_update_now), (d, w) -> {
            try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl))); } 
            catch (Exception e) { Toast.makeText(this, getString(R.string.open_link_failed), Toast.LENGTH_SHORT).show(); }
            finish();
        });
        builder.show();
    }

    private void showOptionalUpdateDialog(String version, String downloadUrl, String notes) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.dialog_optional_update_title));
        builder.setMessage(getString(R.string.dialog_update_message, version, notes));
        builder.setCancelable(false);
        
        builder.setPositiveButton(getString(R.string.btn_update_now), (d, w) -> {
            try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl))); } 
            catch (Exception e) { Toast.makeText(this, getString(R.string.open_link_failed), Toast.LENGTH_SHORT).show(); }
            // Both buttons end in the same sync-then-main path; the link, if it opens, is launched
            // first.
            fetchDynamicServicesThenGoToMain();
        });
        builder.setNegativeButton(getString(R.string.btn_update_later), (d, w) -> {
            fetchDynamicServicesThenGoToMain();
        });
        builder.show();
    }

    private void goToMain() {
        Intent i = new Intent(this, MainActivity.class);
        // These flags, together with finish, leave no login screen behind the main screen.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
        finish();
    }

    private void fetchDynamicServicesThenGoToMain() {
        executor.execute(() -> {
            // The sync runs after any queued executor work, and navigation is posted back to the
            // main thread once it returns.
            DynamicServicesSync.syncAfterLogin(this);
            handler.post(this::goToMain);
        });
    }

    private void showError(String message) {
        tvError.setText(message);
        tvError.setVisibility(View.VISIBLE);
    }

    private void setLoading(boolean loading) {
        progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
        btnLogin.setEnabled(!loading);
        btnLogin.setText(getString(loading ? R.string.btn_login_loading : R.string.btn_login));
        // Clearing the error on every toggle means each new attempt starts without the previous
        // message.
        tvError.setVisibility(View.GONE);
    }
}
