/*
 * Runs the app's main screen: it shows the signed-in user's name, credits and expiry from
 * SessionManager, an IMEI entry field filled by typing or by the camera scanner, a side drawer,
 * and a services panel that trades places with a fragment container. currentFragment and
 * drawerOpen record what is on screen, and onBackPressed walks back through them: it closes the
 * drawer first, then returns from a fragment to the services panel, and last asks before exiting.
 * Results of started activities return through onActivityResult, which merges scanner output into
 * the IMEI field and passes picked directory paths to a DynamicServiceFragment. Announcement text
 * is saved in shared preferences under "log_messages" by saveAnnouncements and shown on create and
 * on resume.
 */
package com.alnoren.checker1;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

public class MainActivity extends BaseActivity {

    /**
     * Request codes handed to startActivityForResult and requestPermissions. They must stay
     * distinct, because onActivityResult and onRequestPermissionsResult tell results apart only by
     * this number.
     */
    public static final int REQ_PICK_FILE   = 1001;
    public static final int REQ_PICK_DIR    = 1002;
    public static final int REQ_PERM        = 1003;
    public static final int REQ_SCAN        = 2003;
    public static final int REQ_CAMERA_PERM = 2004;
    public static final int REQ_KG_DIR      = 3001;
    public static final int REQ_DYNAMIC_DIR = 4001;

    /**
     * The display forms are what the copy buttons put on the clipboard. The shorter forms below
     * are appended to the wa.me and t.me links built in showSupportDialog.
     */
    private static final String SUPPORT_WHATSAPP_DISPLAY = "967700000000";
    private static final String SUPPORT_TELEGRAM_DISPLAY = "967700000000";
    private static final String SUPPORT_WHATSAPP = "700000000";
    private static final String SUPPORT_TELEGRAM = "700000000";

    public EditText etMainImei;
    public Button   btnMainScan, btnMainClear;

    private FrameLayout fragmentContainer;
    private View        panelServices;
    private ScrollView  scrollMain;
    private TextView    tvUserName, tvUserCredit, tvUserExpire;
    private View        drawerLayout;
    private View        drawerOverlay;
    /**
     * Mirrors the drawer's visibility so that a back press closes an open drawer before doing
     * anything else.
     */
    private boolean     drawerOpen = false;
    private LinearLayout layoutAnnouncements;
    private TextView     tvAnnouncementText;

    /**
     * "services" means the scrolling services panel is showing. Any other value is the tag of the
     * fragment last passed to showFragment, and onBackPressed uses it to decide whether back
     * returns to services or offers to exit.
     */
    private String currentFragment = "services";
    private LinearLayout dynamicServicesContainer;
    private DynamicServicesInlineLoader dynamicServicesLoader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Every view is looked up before the setup calls below, because they read these fields.
        // Most of them skip a missing view, but etMainImei and the two header buttons are used
        // without null checks, so the layout must provide them.
        etMainImei        = findViewById(R.id.etMainImei);
        btnMainScan       = findViewById(R.id.btnMainScan);
        btnMainClear      = findViewById(R.id.btnMainClear);
        fragmentContainer = findViewById(R.id.fragmentContainer);
        panelServices     = findViewById(R.id.panelServices);
        scrollMain        = findViewById(R.id.scrollMain);
        tvUserName        = findViewById(R.id.tvUserName);
        tvUserCredit      = findViewById(R.id.tvUserCredit);
        tvUserExpire      = findViewById(R.id.tvUserExpire);
        drawerLayout      = findViewById(R.id.drawerLayout);
        drawerOverlay     = findViewById(R.id.drawerOverlay);
        layoutAnnouncements = findViewById(R.id.layoutAnnouncements);
        tvAnnouncementText  = findViewById(R.id.tvAnnouncementText);
         
        dynamicServicesContainer = findViewById(R.id.dynamicServicesContainer);

        loadUserInfo();
        // This may open a permission dialog straight away, and checkExpiryWarning further down may
        // open a second one on top of it.
        requestStoragePermission();
        setupHeaderButtons();
        setupServiceButtons();
        setupDrawer();
        showServices();
         
        // The inline loader is built only when the layout provides a container for it.
        if (dynamicServicesContainer != null) {
            dynamicServicesLoader = new DynamicServicesInlineLoader(this, dynamicServicesContainer);
            dynamicServicesLoader.load();
        }
         
        // This runs only on create, so the expiry warning appears once per activity instance and
        // is not repeated on resume.
        checkExpiryWarning();
        showSavedAnnouncements();
    }
     
    @Override
    protected void onResume() {
        super.onResume();
        // Rereads the session values and the stored announcements on each resume, so changes made
        // while another screen was in front show up here.
        loadUserInfo();
        showSavedAnnouncements();
    }

    @Override
    protected void onAuthSuccess(int credits) {
        loadUserInfo();
    }

    @Override
    protected void navigateToAccount() {
        showFragment(new AccountFragment(), "account");
    }

    public void refreshUserInfo() {
        loadUserInfo();
    }

    public void refreshAnnouncements() {
        // Posts the work to the UI thread, so this can be called from a background thread after
        // saveAnnouncements.
        runOnUiThread(new Runnable() {
            public void run() {
                showSavedAnnouncements();
            }
        });
    }

    /**
     * Fills the header from SessionManager on each call. getExpire must not return null, because
     * isEmpty is called on it; an empty expiry shows as a dash. The credit colour switches at 10:
     * a credit of 11 shows green and a credit of 10 shows red, and the gold credit has no effect
     * on the colour.
     */
    private void loadUserInfo() {
        String name   = SessionManager.getDisplayName(this);
        int    credit = SessionManager.getCredit(this);
        int    gold   = SessionManager.getGoldCredit(this);
        String expire = SessionManager.getExpire(this);

        if (tvUserName   != null) tvUserName.setText("👤 " + name);
        if (tvUserExpire != null) tvUserExpire.setText(expire.isEmpty() ? "—" : expire);
        if (tvUserCredit != null) {
            tvUserCredit.setText("🥈 " + credit + "  🥇 " + gold);
            tvUserCredit.setTextColor(credit > 10
                    ? Color.parseColor("#00C853")
                    : Color.parseColor("#FF4444"));
        }
    }

    private void setupHeaderButtons() {
        // Clear empties the whole IMEI field, including every line in it.
        btnMainClear.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { etMainImei.setText(""); }
        });
        btnMainScan.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { openScanner(); }
        });

        View btnSupport = findViewById(R.id.btnSupport);
        if (btnSupport != null) {
            btnSupport.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { showSupportDialog(); }
            });
        }

        View btnLogout = findViewById(R.id.btnHeaderLogout);
        if (btnLogout != null) {
            btnLogout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { confirmLogout(); }
            });
        }

        View btnMenu = findViewById(R.id.btnDrawerMenu);
        if (btnMenu != null) {
            btnMenu.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { openDrawer(); }
            });
        }
    }

    private void setupServiceButtons() {
    }

    /**
     * The drawer name is set once here. openDrawer sets it again each time the drawer opens, so a
     * name that changes later is still shown.
     */
    private void setupDrawer() {
        if (drawerLayout == null) return;

        TextView tvDrawerName = drawerLayout.findViewById(R.id.tvDrawerName);
        if (tvDrawerName != null)
            tvDrawerName.setText(SessionManager.getDisplayName(this));

        if (drawerOverlay != null) {
            drawerOverlay.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { closeDrawer(); }
            });
        }

        View btnAccount = drawerLayout.findViewById(R.id.btnDrawerAccount);
        if (btnAccount != null) {
            btnAccount.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    closeDrawer();
                    showFragment(new AccountFragment(), "account");
                }
            });
        }

        View btnHistory = drawerLayout.findViewById(R.id.btnDrawerHistory);
        if (btnHistory != null) {
            btnHistory.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    closeDrawer();
                    showFragment(new HistoryFragment(), "history");
                }
            });
        }

        View btnSupport = drawerLayout.findViewById(R.id.btnDrawerSupport);
        if (btnSupport != null) {
            btnSupport.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    closeDrawer();
                    showSupportDialog();
                }
            });
        }
        
                        View btnLanguage = drawerLayout.findViewById(R.id.btnDrawerLanguage);
                if (btnLanguage != null) {
                    btnLanguage.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            closeDrawer();
                            showLanguagePickerDialog();
                        }
                    });
                }
    }
    
        private void showLanguagePickerDialog() {
                        // langCodes and langLabels are matched by index, so both arrays must keep
                        // the same order and length.
                        final String[] langCodes = {"ar", "en"};
                        final String[] langLabels = {
                            getString(R.string.lang_name_arabic),
                            getString(R.string.lang_name_english)
                        };
                
                        String current = LocaleHelper.getLanguage(this);
                        // Falls back to index 0 when the stored language matches neither code. For
                        // example, a stored "fr" preselects the first row.
                        int checkedIdx = 0;
                        for (int i = 0; i < langCodes.length; i++) {
                            if (langCodes[i].equals(current)) { checkedIdx = i; break; }
                        }
                
                        new AlertDialog.Builder(this)
                            .setTitle(getString(R.string.dialog_choose_language_title))
                            .setSingleChoiceItems(langLabels, checkedIdx, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    String selected = langCodes[which];
                                    dialog.dismiss();
                                    // Picking the language already in use only dismisses the
                                    // dialog. A different choice is stored, then recreate()
                                    // rebuilds the activity so its resources load in the new
                                    // language.
                                    if (!selected.equals(LocaleHelper.getLanguage(MainActivity.this))) {
                                        LocaleHelper.setLanguage(MainActivity.this, selected);
                                        recreate();
                                    }
                                }
                            })
                            .setNegativeButton(getString(R.string.btn_cancel), null)
                            .show();
                    }
    
    /**
     * Rereads the display name on every open, because the session name may have changed since
     * setupDrawer ran.
     */
    private void openDrawer() {
        if (drawerLayout == null) return;
        TextView tvDrawerName = drawerLayout.findViewById(R.id.tvDrawerName);
        if (tvDrawerName != null) tvDrawerName.setText(SessionManager.getDisplayName(this));
        drawerLayout.setVisibility(View.VISIBLE);
        if (drawerOverlay != null) drawerOverlay.setVisibility(View.VISIBLE);
        drawerOpen = true;
    }

    private void closeDrawer() {
        if (drawerLayout == null) return;
        drawerLayout.setVisibility(View.GONE);
        if (drawerOverlay != null) drawerOverlay.setVisibility(View.GONE);
        drawerOpen = false;
    }

    /**
     * Reads the announcement text saved by saveAnnouncements from the PREFS file. An empty or
     * missing value hides the banner, and any other text is shown as it is.
     */
    private void showSavedAnnouncements() {
        if (layoutAnnouncements == null || tvAnnouncementText == null) return;
        android.content.SharedPreferences prefs =
            getSharedPreferences(PREFS, MODE_PRIVATE);
        String msgs = prefs.getString("log_messages", "");
        if (msgs.isEmpty()) {
            layoutAnnouncements.setVisibility(View.GONE);
        } else {
            tvAnnouncementText.setText(msgs);
            layoutAnnouncements.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Static and context-based, so it can be called without an activity instance. apply() writes
     * in the background, and the banner does not change until showSavedAnnouncements runs again,
     * on resume or through refreshAnnouncements. Saving an empty string hides the banner the next
     * time it is shown.
     */
    public static void saveAnnouncements(Context ctx, String messages) {
        ctx.getSharedPreferences(PREFS, MODE_PRIVATE)
            .edit()
            .putString("log_messages", messages)
            .apply();
    }

/**
 * Warns only for 0 to 29 days left. For example, -1 and 30 show nothing, 0 shows the "today" text,
 * and 12 shows the day-count text with 12.
 */
private void checkExpiryWarning() {
        int daysLeft = SessionManager.getDaysLeft(this);
        if (daysLeft < 0 || daysLeft >= 30) return;
        showExpiryWarningDialog(daysLeft);
    }

    private void showExpiryWarningDialog(int daysLeft) {
        String msg;
        if (daysLeft == 0) {
            msg = getString(R.string.subscription_alert_today);
        } else {
            msg = getString(R.string.subscription_alert_days, daysLeft);
        }

        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.subscription_alert_title))
                .setMessage(msg)
                .setCancelable(true)
                .setPositiveButton(getString(R.string.btn_go_to_account_settings), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) {
                        showFragment(new AccountFragment(), "account");
                    }
                })
                .setNegativeButton(getString(R.string.btn_close), null)
                .show();
    }

    /**
     * Hides the fragment container without removing the fragment in it, so findFragmentById in
     * onActivityResult can still return that fragment.
     */
    public void showServices() {
        currentFragment = "services";
        if (fragmentContainer != null) fragmentContainer.setVisibility(View.GONE);
        if (scrollMain != null) scrollMain.setVisibility(View.VISIBLE);
        if (panelServices != null) panelServices.setVisibility(View.VISIBLE);
        loadUserInfo();
    }

    /**
     * replace keeps at most one fragment in the container. No back-stack entry is added, so back
     * navigation relies on currentFragment in onBackPressed rather than on the fragment manager.
     */
    public void showFragment(Fragment fragment, String tag) {
        currentFragment = tag;
        if (scrollMain != null) scrollMain.setVisibility(View.GONE);
        if (fragmentContainer != null) fragmentContainer.setVisibility(View.VISIBLE);
        getFragmentManager().beginTransaction()
                .replace(R.id.fragmentContainer, fragment, tag)
                .commit();
    }

    @Override
    public void onBackPressed() {
        // Back is handled in this order: close the drawer, return from any fragment to services,
        // and only on the services screen ask before exiting.
        if (drawerOpen) {
            closeDrawer();
            return;
        }
        if (!"services".equals(currentFragment)) {
            showServices();
        } else {
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.dialog_exit_title))
                    .setMessage(getString(R.string.dialog_exit_message))
                    .setPositiveButton(getString(R.string.btn_yes), new DialogInterface.OnClickListener() {
                        // Calls the inherited back behaviour, skipping this override, so the
                        // activity finishes only after the user confirms.
                        public void onClick(DialogInterface d, int w) { MainActivity.super.onBackPressed(); }
                    })
                    .setNegativeButton(getString(R.string.btn_no), null)
                    .show();
        }
    }

    private void confirmLogout() {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.dialog_logout_title))
                .setMessage(getString(R.string.dialog_logout_message))
                .setPositiveButton(getString(R.string.btn_yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) { performLogout(); }
                })
                .setNegativeButton(getString(R.string.btn_cancel), null)
                .show();
    }

    /**
     * The token is read on the calling thread before the background thread starts. The logout
     * request runs off the main thread, and doLogout runs at once, so the local logout does not
     * wait for or depend on the server's reply.
     */
    private void performLogout() {
        final String savedToken = getSavedToken();
        new Thread(new Runnable() {
            public void run() {
                try {
                    JSONObject body = new JSONObject();
                    body.put("token", savedToken);
                    ApiClient.post(MainActivity.this, "/api/logout", body.toString());
                } catch (Exception e) {}
            }
        }).start();
        doLogout();
    }

    /**
     * On API 23 and above, a missing camera permission is requested and the method returns.
     * onRequestPermissionsResult then starts the scanner if the permission is granted, so the user
     * does not have to tap again. Below API 23 the scanner starts directly.
     */
    public void openScanner() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(android.Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{android.Manifest.permission.CAMERA},
                        REQ_CAMERA_PERM);
                return;
            }
        }
        Intent scanIntent = new Intent(this, ScannerActivity.class);
        startActivityForResult(scanIntent, REQ_SCAN);
    }

    /**
     * Opens the system folder picker. The chosen tree returns to onActivityResult under the given
     * code, where only REQ_DYNAMIC_DIR is forwarded to a fragment.
     */
    public void pickDir(int reqCode) {
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        startActivityForResult(i, reqCode);
    }

    public boolean validateImeiInput() {
        String raw = getImeiText();
        if (raw.isEmpty()) {
            etMainImei.setError(getString(R.string.error_enter_imei_first));
            Toast.makeText(this, getString(R.string.toast_field_empty), Toast.LENGTH_SHORT).show();
            return false;
        }

        // Each line is checked for being empty, then for non-digits, then for length, and only the
        // first failing check is reported.
        String[] lines = raw.split("\n");
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].trim();
            if (line.isEmpty()) {
                Toast.makeText(this, getString(R.string.toast_line_empty_template, i + 1), Toast.LENGTH_LONG).show();
                return false;
            }
            if (!line.matches("[0-9]+")) {
                Toast.makeText(this, getString(R.string.toast_line_has_letters_template, i + 1), Toast.LENGTH_LONG).show();
                return false;
            }
            if (line.length() != 15) {
                Toast.makeText(this, getString(R.string.toast_line_wrong_length_template, i + 1, line.length()), Toast.LENGTH_LONG).show();
                return false;
            }
        }

        etMainImei.setError(null);
        return true;
    }

    public String getImeiText() {
        // Trims only the ends of the whole text. Inner lines keep their own spacing, and
        // validateImeiInput trims those separately.
        return etMainImei.getText().toString().trim();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The scanner result is handled first and returns early, because its data carries a text
        // extra rather than a URI.
        if (requestCode == REQ_SCAN && resultCode == RESULT_OK && data != null) {
            handleScanResult(data.getStringExtra("SCAN_RESULT"));
            return;
        }

        // Cancelled picks, or results without data or a URI, are ignored.
        if (resultCode != RESULT_OK || data == null) return;
        Uri uri = data.getData();
        if (uri == null) return;
        String path = uri.getPath();
        // Map a document-tree path such as "/tree/primary:Dir" onto external storage
        if (path != null && path.contains(":")) {
            // Turns a document-tree path into a file path. For example,
            // "/tree/primary:Download/Work" becomes the external storage directory plus
            // "/Download/Work". The split limit of 2 keeps any later colons in the remainder.
            path = Environment.getExternalStorageDirectory() + "/" + path.split(":", 2)[1];
        }

        Fragment frag = getFragmentManager().findFragmentById(R.id.fragmentContainer);
        // The path is delivered only when the fragment in the container is a
        // DynamicServiceFragment and the request was REQ_DYNAMIC_DIR. Any other picked directory
        // is dropped here.
        if (frag instanceof DynamicServiceFragment && requestCode == REQ_DYNAMIC_DIR) {
            ((DynamicServiceFragment) frag).onDirPicked(path);
        }
    }

    /**
     * Merges scanned numbers into the field. Each scanned line is stripped to its digits and kept
     * only if exactly 15 remain. For example, "IMEI: 35-209900-176148-1" becomes
     * "352099001761481", while "abc" becomes empty and is skipped. The duplicate check runs
     * against the text built so far, so a number scanned twice in one result is added once.
     */
    private void handleScanResult(String scanResult) {
        if (scanResult == null || scanResult.isEmpty()) return;
        String current = etMainImei.getText().toString();
        String[] scanned = scanResult.split("\n");
        int added = 0;
        for (String s : scanned) {
            String clean = s.trim().replaceAll("[^0-9]", "");
            if (clean.length() == 15) {
                boolean exists = false;
                for (String ex : current.split("\n"))
                    if (ex.trim().equals(clean)) { exists = true; break; }
                if (!exists) {
                    current = current.isEmpty() ? clean : current + "\n" + clean;
                    added++;
                }
            }
        }
        // The field is rewritten even when nothing was added. The toast shows the count of new
        // numbers, or a message that there were none.
        etMainImei.setText(current);
        Toast.makeText(this,
                added > 0
                        ? getString(R.string.toast_added_numbers_template, added)
                        : getString(R.string.toast_no_new_numbers),
                Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        // Only the camera request is acted on. results[0] is read because exactly one permission
        // was asked for, and a storage permission result does nothing here.
        if (requestCode == REQ_CAMERA_PERM
                && results.length > 0
                && results[0] == PackageManager.PERMISSION_GRANTED) {
            startActivityForResult(new Intent(this, ScannerActivity.class), REQ_SCAN);
        }
    }

    /**
     * On API 30 and above, all-files access can only be granted from a settings screen. The
     * per-app screen is tried first, and if starting it throws, the general list screen opens
     * instead. From API 23 up to 29, read and write permission are requested at runtime when write
     * permission is missing.
     */
    private void requestStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (!Environment.isExternalStorageManager()) {
                new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.dialog_file_permission_title))
                        .setMessage(getString(R.string.dialog_file_permission_message))
                        .setPositiveButton(getString(R.string.btn_grant_permission), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface d, int w) {
                                try {
                                    Intent i = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                                            Uri.parse("package:" + getPackageName()));
                                    startActivityForResult(i, REQ_PERM);
                                } catch (Exception e) {
                                    startActivityForResult(new Intent(
                                            Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION), REQ_PERM);
                                }
                            }
                        })
                        .setNegativeButton(getString(R.string.btn_cancel), null)
                        .show();
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{
                        android.Manifest.permission.READ_EXTERNAL_STORAGE,
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQ_PERM);
            }
        }
    }

    /**
     * Builds an untitled dialog 90% of the screen width wide; for example, 1080 px gives 972 px.
     * The transparent window background lets the layout's own background show. Every button in the
     * dialog dismisses it after acting.
     */
    private void showSupportDialog() {
        View view = getLayoutInflater().inflate(R.layout.dialog_support, null);
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().setLayout(
                (int)(getResources().getDisplayMetrics().widthPixels * 0.9),
                WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.show();

        view.findViewById(R.id.btnDialogWhatsapp).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                openUrl("https://wa.me/" + SUPPORT_WHATSAPP,
                        getString(R.string.toast_whatsapp_open_failed));
                dialog.dismiss();
            }
        });
        view.findViewById(R.id.btnDialogTelegram).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                openUrl("https://t.me/+" + SUPPORT_TELEGRAM,
                        getString(R.string.toast_telegram_open_failed));
                dialog.dismiss();
            }
        });
        view.findViewById(R.id.btnCopyWhatsapp).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                copyToClipboard("whatsapp", SUPPORT_WHATSAPP_DISPLAY);
                Toast.makeText(MainActivity.this, getString(R.string.toast_whatsapp_copied), Toast.LENGTH_SHORT).show();
                dialog.dismiss();
            }
        });
        view.findViewById(R.id.btnCopyTelegram).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                copyToClipboard("telegram", SUPPORT_TELEGRAM_DISPLAY);
                Toast.makeText(MainActivity.this, getString(R.string.toast_telegram_copied), Toast.LENGTH_SHORT).show();
                dialog.dismiss();
            }
        });
        view.findViewById(R.id.btnDialogClose).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { dialog.dismiss(); }
        });
    }

    /**
     * If no installed app can open the link, startActivity throws, and the given message is shown
     * as a toast instead of crashing.
     */
    private void openUrl(String url, String errMsg) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            Toast.makeText(this, errMsg, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The label is only a description attached to the clip; the pasted text is the text argument
     * alone.
     */
    private void copyToClipboard(String label, String text) {
        ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        cm.setPrimaryClip(ClipData.newPlainText(label, text));
    }
}
