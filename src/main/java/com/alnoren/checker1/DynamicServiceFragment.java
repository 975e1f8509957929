/*
 * Builds in code a screen for one configurable check service, set up from fragment arguments that
 * include JSON arrays of fields and actions. In batch mode, submit takes IMEI lines from the host
 * activity, drops badly formed or check-digit-failing ones, and posts the rest one by one to
 * /api/dynamic/run on a single worker thread. That thread posts log lines, counters and
 * colour-sorted result buffers back to the main thread. Otherwise one request carries the form
 * values, and its reply is shown with copy, share and save buttons. Both modes share sbAll and
 * outDirPath, which drive a pick-folder-then-save flow that writes the buffers to files.
 */
package com.alnoren.checker1;

import android.app.Fragment;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Host-specific behaviour (live IMEI text, folder picker, services screen, clearing the main IMEI
 * input) works only when the activity is a MainActivity. Under any other host, the instanceof
 * checks skip those calls.
 */
public class DynamicServiceFragment extends Fragment {
    /**
     * Only services whose id is in this list get the batch screen and have their imei-validated
     * field replaced by the live IMEI list. Every other id, including a missing one when no
     * arguments were given, gets the single-request screen.
     */
    private static final List<String> LIVE_IMEI_BATCH_SERVICE_IDS = Arrays.asList("imei", "kg");

    // متغيرات البيانات
    private String serviceId, serviceName, serviceButton;
    /**
     * File names used by saveResultsToFolder. When arguments exist they replace these values,
     * falling back to the same names when a key is absent.
     */
    private String saveAllFileName = "all.txt";
    private String saveGreenFileName = "green.txt";
    private String saveRedFileName = "red.txt";
    private String saveOrangeFileName = "orange.txt";
    /**
     * Empty means no link button is added; callNumber works the same way with the call action.
     */
    private String openLinkUrl = "";
    private String callNumber = "";
    /**
     * Replaced wholesale by parseFields. A parse failure keeps whatever entries were read before
     * the bad one.
     */
    private List<ServiceDefinition.Field> fields = new ArrayList<>();
    private List<ServiceDefinition.OutputField> outputs = new ArrayList<>();
    /**
     * Action keywords tested with contains: open_link, call, copy, share, save and no_history each
     * switch one feature on, and any other word has no effect.
     */
    private List<String> actions = new ArrayList<>();

    // عناصر UI
    private DynamicFormBuilder formBuilder;
    /**
     * resultContainer is created only on the single-request screen. The batch screen never builds
     * it, and resetBatchUi sets it to null.
     */
    private LinearLayout formContainer, resultContainer;
    /**
     * btnSubmit exists on both screens and also acts as the stop button while a batch runs.
     * btnClear belongs to the batch screen, and btnSaveFolderPick exists there only when the save
     * action is present.
     */
    private Button btnSubmit, btnClear, btnSaveFolderPick;
    /**
     * Display of the chosen folder path. It is filled only by onDirPicked and cleared after a save
     * or a reset.
     */
    private EditText etSaveFolderPath;

    // شريط التقدم
    private ProgressBar progressBar;

    // Batch log and summary
    private TextView summaryText;
    /**
     * Batch log view and batch copy button. The copy button stays null unless the copy action is
     * present, so every use checks it for null first.
     */
    private TextView tvBatchLog;
    private Button btnBatchCopy;

    // متغيرات الحالة
    private String imeiFieldName = null;
    /**
     * Plain-text copy of what is on screen. In single mode it holds the result plus label; in
     * batch mode it holds every log entry in order. The share and single-mode copy buttons read
     * it.
     */
    private String lastResultText = "";
    /**
     * Set on the main thread by a stop click or a reset and read by the worker before each IMEI
     * line. It is volatile so the worker sees the change.
     */
    private volatile boolean stopRequested = false;
    /**
     * True from runImeiBatch until finishBatch. The submit click uses it to choose between
     * starting a run and requesting a stop.
     */
    private volatile boolean isRunning = false;
    /**
     * Folder chosen for saving; null means none yet. It is cleared after each successful save, at
     * the start of a single request and on reset.
     */
    private String outDirPath = null;
    /**
     * Decides whether a folder button saves or opens the folder picker. It becomes true once a
     * folder is known and sbAll holds results, and false after a save, a reset or the start of a
     * new run.
     */
    private boolean resultsReadyToSave = false;
    /**
     * Single-mode folder/save button. It is kept so a later result can detach the old button
     * before adding a new one.
     */
    private Button btnPickDir = null;

    // Accumulation builders
    private final StringBuilder sbAll = new StringBuilder();
    /**
     * Batch buffers split by the server's color value: green, red, and everything else in orange.
     * Alongside sbAll, which holds every block, each one is written to its own file on save.
     */
    private final StringBuilder sbGreen = new StringBuilder();
    private final StringBuilder sbRed = new StringBuilder();
    private final StringBuilder sbOrange = new StringBuilder();

    // Batch statistics TextViews
    private TextView tvStatTotal, tvStatGreen, tvStatRed, tvStatOrange, tvStatInvalid;

    /**
     * A single worker thread, so requests run one after another in submission order, and a single
     * request never overlaps a running batch.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * mainHandler is one FIFO queue on the UI thread. So every log and buffer update a batch posts
     * runs before the finishBatch post queued after the loop, and finishBatch sees the full sbAll.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Arguments are read before any view is built, because the service id, field list and
        // actions decide which screen and buttons appear.
        Bundle args = getArguments();
        if (args != null) {
            serviceId = args.getString("service_id", "");
            serviceName = args.getString("service_name", "خدمة");
            serviceButton = args.getString("service_button", "فحص");
            // The three JSON strings default to an empty array, so a missing key yields empty
            // lists instead of a parse error.
            parseFields(args.getString("service_fields", "[]"));
            parseOutputs(args.getString("service_outputs", "[]"));
            parseActions(args.getString("service_actions", "[]"));
            saveAllFileName = args.getString("service_save_all_file", "all.txt");
            saveGreenFileName = args.getString("service_save_green_file", "green.txt");
            saveRedFileName = args.getString("service_save_red_file", "red.txt");
            saveOrangeFileName = args.getString("service_save_orange_file", "orange.txt");
            openLinkUrl = args.getString("service_open_link_url", "");
            callNumber = args.getString("service_call_number", "");
        }

        // The scroll view is the returned root. fillViewport lets the inner column stretch to the
        // screen height when the content is short.
        ScrollView scroll = new ScrollView(getActivity());
        scroll.setFillViewport(true);
        scroll.setBackgroundColor(0xFF0D1117);

        LinearLayout root = new LinearLayout(getActivity());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(28, 28, 28, 28);
        scroll.addView(root);

        TextView title = new TextView(getActivity());
        title.setText(serviceName);
        title.setTextColor(0xFF00D4FF);
        title.setTextSize(17);
        title.setTypeface(null, Typeface.BOLD);
        title.setPadding(0, 0, 0, 16);
        root.addView(title);

        // حاوية الحقول
        formContainer = new LinearLayout(getActivity());
        formContainer.setOrientation(LinearLayout.VERTICAL);
        root.addView(formContainer);

        // Batch mode depends only on the service id. The IMEI field is singled out below only in
        // this mode.
        boolean allowLiveImeiBatch = LIVE_IMEI_BATCH_SERVICE_IDS.contains(serviceId);

        // بناء الحقول الديناميكية
        List<ServiceDefinition.Field> localFields = new ArrayList<>();
        for (ServiceDefinition.Field f : fields) {
            // Only the first field with imei validation is taken out of the form and shown as a
            // hint, because its values come from the host's main IMEI input. Any later imei fields
            // stay as ordinary inputs.
            if (allowLiveImeiBatch && imeiFieldName == null && "imei".equals(f.getValidation())) {
                imeiFieldName = f.getName();
                TextView hint = new TextView(getActivity());
                hint.setText("📱 رقم/أرقام IMEI تُقرأ من الحقل الرئيسي بالشاشة الرئيسية — رقم لكل سطر");
                hint.setTextColor(0xFF3A5A7A);
                hint.setTextSize(12);
                hint.setPadding(4, 0, 4, 12);
                formContainer.addView(hint);
            } else {
                localFields.add(f);
            }
        }

        // The builder gets only the remaining fields, so validate and collectValues never include
        // the claimed IMEI field.
        formBuilder = new DynamicFormBuilder(getActivity(), formContainer);
        formBuilder.build(localFields);

        // الأزرار الثابتة (فتح رابط، اتصال) تظهر أعلى زر التنفيذ
        if (actions.contains("open_link") && !openLinkUrl.isEmpty()) {
            // Link and call buttons go into formContainer after the built fields, so they sit
            // above the submit button. A missing handler app shows a toast instead of failing.
            addStaticActionButton("🔗 فتح رابط", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(openLinkUrl));
                        startActivity(intent);
                    } catch (Exception e) {
                        Toast.makeText(getActivity(), "تعذر فتح الرابط", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }

        if (actions.contains("call") && !callNumber.isEmpty()) {
            addStaticActionButton("📞 اتصال", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // ACTION_DIAL opens the dialer prefilled with tel: plus the number; it
                        // does not place the call itself.
                        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + callNumber));
                        startActivity(intent);
                    } catch (Exception e) {
                        Toast.makeText(getActivity(), "تعذر فتح الاتصال", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }

        // The batch screen builds its own button row, counters and log. The single screen builds a
        // submit button, spinner and result area instead.
        if (allowLiveImeiBatch) {
            buildBatchUi(root);
        } else {
            btnSubmit = new Button(getActivity());
            btnSubmit.setText(serviceButton);
            btnSubmit.setTextColor(0xFF000000);
            btnSubmit.setAllCaps(false);
            btnSubmit.setTypeface(null, Typeface.BOLD);
            btnSubmit.setBackgroundResource(R.drawable.btn_accent);
            // Full width and 54 dp tall; dp converts this to pixels for the current display.
            LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(54));
            bp.topMargin = 16;
            btnSubmit.setLayoutParams(bp);
            root.addView(btnSubmit);

            progressBar = new ProgressBar(getActivity());
            // Spinner shown only while a request is in flight; handleSingleResponse hides it
            // again.
            progressBar.setIndeterminate(true);
            progressBar.setVisibility(View.GONE);
            LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            pp.topMargin = 16;
            progressBar.setLayoutParams(pp);
            root.addView(progressBar);

            // Holds the result or error and its action buttons. It is emptied when a request
            // starts and again when each result or error is shown.
            resultContainer = new LinearLayout(getActivity());
            resultContainer.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            rp.topMargin = 16;
            resultContainer.setLayoutParams(rp);
            root.addView(resultContainer);

            // The stop branch only sets the flag and disables the button. The worker notices the
            // flag at its next line, and finishBatch re-enables the button.
            btnSubmit.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (isRunning) {
                        stopRequested = true;
                        btnSubmit.setEnabled(false);
                        btnSubmit.setText("⏹ جاري الإيقاف...");
                    } else {
                        submit();
                    }
                }
            });
        }

        return scroll;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // shutdown refuses new tasks but does not interrupt a running one. A batch keeps going
        // until its loop ends or stopRequested is set.
        executor.shutdown();
    }

    /**
     * Lays out the batch screen top to bottom: the submit/clear row, the bar, five counters and
     * the log card. The copy button and save-folder card follow, depending on actions, and the
     * submit and clear clicks are wired last.
     */
    private void buildBatchUi(LinearLayout root) {
        // زر التنفيذ + مسح
        LinearLayout btnRow = new LinearLayout(getActivity());
        btnRow.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams brp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        brp.topMargin = 16;
        btnRow.setLayoutParams(brp);
        root.addView(btnRow);

        btnSubmit = new Button(getActivity());
        btnSubmit.setText(serviceButton);
        btnSubmit.setTextColor(0xFF000000);
        btnSubmit.setAllCaps(false);
        btnSubmit.setTypeface(null, Typeface.BOLD);
        btnSubmit.setBackgroundResource(R.drawable.btn_accent);
        // Weights 3 and 1 give submit three quarters of the row and clear one quarter. Zero width
        // lets the weights decide.
        LinearLayout.LayoutParams sbp = new LinearLayout.LayoutParams(0, dp(54), 3f);
        sbp.rightMargin = dp(8);
        btnSubmit.setLayoutParams(sbp);
        btnRow.addView(btnSubmit);

        btnClear = new Button(getActivity());
        btnClear.setText("مسح");
        btnClear.setTextColor(0xFFE0E8F0);
        btnClear.setAllCaps(false);
        btnClear.setBackgroundResource(R.drawable.card_bg);
        btnClear.setTextSize(12f);
        LinearLayout.LayoutParams cbp = new LinearLayout.LayoutParams(0, dp(54), 1f);
        btnClear.setLayoutParams(cbp);
        btnRow.addView(btnClear);

        // Horizontal style in indeterminate mode shows a moving bar rather than the round spinner
        // used in single mode.
        progressBar = new ProgressBar(getActivity(), null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setIndeterminate(true);
        progressBar.setVisibility(View.GONE);
        LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        pp.topMargin = 12;
        progressBar.setLayoutParams(pp);
        root.addView(progressBar);

        LinearLayout statsRow = new LinearLayout(getActivity());
        statsRow.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams strp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        strp.topMargin = 12;
        statsRow.setLayoutParams(strp);
        root.addView(statsRow);

        // The returned number views are what updateStatCounters writes to. The last box gets no
        // end margin, so the gaps fall only between boxes.
        tvStatTotal = addStatBox(statsRow, "الكل", 0xFF00D4FF, true);
        tvStatGreen = addStatBox(statsRow, "Unlock", 0xFF00C853, true);
        tvStatRed = addStatBox(statsRow, "Locked", 0xFFFF4444, true);
        tvStatOrange = addStatBox(statsRow, "Unknown", 0xFFFFB300, true);
        tvStatInvalid = addStatBox(statsRow, "غير صالح", 0xFF5A7A9A, false);

        LinearLayout logBox = new LinearLayout(getActivity());
        logBox.setOrientation(LinearLayout.VERTICAL);
        logBox.setBackgroundResource(R.drawable.card_bg);
        logBox.setPadding(dp(12), dp(12), dp(12), dp(12));
        LinearLayout.LayoutParams lbp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lbp.topMargin = 12;
        logBox.setLayoutParams(lbp);
        root.addView(logBox);

        tvBatchLog = new TextView(getActivity());
        tvBatchLog.setText("Ready...");
        tvBatchLog.setTextColor(0xFF00FF00);
        tvBatchLog.setTextSize(11);
        tvBatchLog.setTypeface(Typeface.MONOSPACE);
        // Selectable so parts of the log can be copied by hand, including invalid-number lines the
        // copy button leaves out.
        tvBatchLog.setTextIsSelectable(true);
        logBox.addView(tvBatchLog);

        // نسخ الكل كـ Button
        if (actions.contains("copy")) {
            Button copyBtn = new Button(getActivity());
            copyBtn.setText("📋 نسخ النتائج");
            copyBtn.setTextColor(0xFF00D4FF);
            copyBtn.setTypeface(null, Typeface.BOLD);
            copyBtn.setAllCaps(false);
            copyBtn.setBackgroundResource(R.drawable.card_bg);
            copyBtn.setTextSize(12f);
            copyBtn.setPadding(dp(16), 0, dp(16), 0);
            // Hidden until finishBatch finds results in sbAll.
            copyBtn.setVisibility(View.GONE);
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dp(36));
            p.gravity = Gravity.END;
            p.topMargin = 10;
            copyBtn.setLayoutParams(p);
            copyBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ClipboardManager cm = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                    if (cm != null) {
                        // Copies sbAll, which holds only successful result blocks. Invalid-number,
                        // failure and connection lines appear in the log but are not copied.
                        cm.setPrimaryClip(ClipData.newPlainText("result", sbAll.toString()));
                        Toast.makeText(getActivity(), "تم النسخ", Toast.LENGTH_SHORT).show();
                    }
                }
            });
            root.addView(copyBtn);
            btnBatchCopy = copyBtn;
        }

        // حفظ كملف
        if (actions.contains("save")) {
            LinearLayout saveBox = new LinearLayout(getActivity());
            saveBox.setOrientation(LinearLayout.VERTICAL);
            saveBox.setBackgroundResource(R.drawable.card_bg);
            saveBox.setPadding(dp(14), dp(14), dp(14), dp(14));
            LinearLayout.LayoutParams svp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            svp.topMargin = 10;
            saveBox.setLayoutParams(svp);
            root.addView(saveBox);

            TextView label = new TextView(getActivity());
            label.setText("مجلد حفظ النتائج");
            label.setTextColor(0xFF00D4FF);
            label.setTextSize(11);
            label.setTypeface(null, Typeface.BOLD);
            label.setPadding(0, 0, 0, dp(8));
            saveBox.addView(label);

            LinearLayout row = new LinearLayout(getActivity());
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            saveBox.addView(row);

            etSaveFolderPath = new EditText(getActivity());
            etSaveFolderPath.setHint("اختر مجلد الحفظ...");
            etSaveFolderPath.setHintTextColor(0xFF3A5A7A);
            etSaveFolderPath.setTextColor(0xFFE0E8F0);
            etSaveFolderPath.setBackgroundResource(R.drawable.input_bg);
            etSaveFolderPath.setPadding(dp(10), dp(10), dp(10), dp(10));
            etSaveFolderPath.setTextSize(12f);
            etSaveFolderPath.setSingleLine(true);
            etSaveFolderPath.setTypeface(Typeface.MONOSPACE);
            // Not focusable, so the keyboard never opens; its text changes only through code.
            etSaveFolderPath.setFocusable(false);
            LinearLayout.LayoutParams epp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
            epp.rightMargin = dp(8);
            etSaveFolderPath.setLayoutParams(epp);
            row.addView(etSaveFolderPath);

            btnSaveFolderPick = new Button(getActivity());
            btnSaveFolderPick.setText("اختر");
            btnSaveFolderPick.setTextColor(0xFF000000);
            btnSaveFolderPick.setAllCaps(false);
            btnSaveFolderPick.setBackgroundResource(R.drawable.btn_accent);
            btnSaveFolderPick.setTextSize(12f);
            btnSaveFolderPick.setPadding(dp(14), 0, dp(14), 0);
            btnSaveFolderPick.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // With a folder set and results present, this click saves. Otherwise it asks
                    // the host activity's picker with REQ_DYNAMIC_DIR, and the chosen path is
                    // applied through onDirPicked.
                    if (outDirPath != null && sbAll.length() > 0) {
                        saveResultsToFolder();
                    } else {
                        if (getActivity() instanceof MainActivity) {
                            ((MainActivity) getActivity()).pickDir(MainActivity.REQ_DYNAMIC_DIR);
                        }
                    }
                }
            });
            row.addView(btnSaveFolderPick);
        }

        // ربط زر التنفيذ
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (isRunning) {
                    stopRequested = true;
                    btnSubmit.setEnabled(false);
                    btnSubmit.setText("⏹ جاري الإيقاف...");
                } else {
                    submit();
                }
            }
        });

        // ربط زر المسح
        btnClear.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Clearing empties the host's IMEI input, reached directly through its etMainImei
                // field, as well as the local batch state.
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).etMainImei.setText("");
                }
                resetBatchUi();
            }
        });
    }

    /**
     * Builds one counter card with a coloured number above a small grey label and returns the
     * number view. Equal weight 1 makes the boxes share the row width, and marginEnd adds a 4 dp
     * gap after the box.
     */
    private TextView addStatBox(LinearLayout parent, String label, int color, boolean marginEnd) {
        LinearLayout box = new LinearLayout(getActivity());
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        box.setBackgroundResource(R.drawable.card_bg);
        box.setPadding(0, dp(10), 0, dp(10));
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        if (marginEnd) bp.rightMargin = dp(4);
        box.setLayoutParams(bp);
        parent.addView(box);

        TextView number = new TextView(getActivity());
        number.setText("0");
        number.setTextColor(color);
        number.setTextSize(20);
        number.setTypeface(null, Typeface.BOLD);
        number.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams numberLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        number.setLayoutParams(numberLp);
        box.addView(number);

        TextView lbl = new TextView(getActivity());
        lbl.setText(label);
        lbl.setTextColor(0xFF5A7A9A);
        lbl.setTextSize(9);
        lbl.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams lblLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lbl.setLayoutParams(lblLp);
        box.addView(lbl);

        return number;
    }

    /**
     * Setting stopRequested makes a running batch stop before its next number; isRunning and the
     * submit button are left for finishBatch to restore. Buffers, the chosen folder, counters and
     * the log are reset, so a later save needs new results and a new folder.
     */
    private void resetBatchUi() {
        stopRequested = true;
        resultContainer = null;
        lastResultText = "";
        sbAll.setLength(0);
        sbGreen.setLength(0);
        sbRed.setLength(0);
        sbOrange.setLength(0);
        outDirPath = null;
        resultsReadyToSave = false;

        if (tvStatTotal != null) tvStatTotal.setText("0");
        if (tvStatGreen != null) tvStatGreen.setText("0");
        if (tvStatRed != null) tvStatRed.setText("0");
        if (tvStatOrange != null) tvStatOrange.setText("0");
        if (tvStatInvalid != null) tvStatInvalid.setText("0");
        if (tvBatchLog != null) tvBatchLog.setText("Ready...");
        if (btnBatchCopy != null) btnBatchCopy.setVisibility(View.GONE);
        if (etSaveFolderPath != null) etSaveFolderPath.setText("");
        if (summaryText != null) summaryText.setVisibility(View.GONE);
    }

    /**
     * Adds a full-width 44 dp button to formContainer, so it appears after whatever the form
     * builder placed there.
     */
    private void addStaticActionButton(String text, View.OnClickListener listener) {
        Button btn = new Button(getActivity());
        btn.setText(text);
        btn.setTextColor(0xFF000000);
        btn.setAllCaps(false);
        btn.setTypeface(null, Typeface.BOLD);
        btn.setBackgroundResource(R.drawable.btn_accent);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(44));
        p.topMargin = 8;
        btn.setLayoutParams(p);
        btn.setOnClickListener(listener);
        formContainer.addView(btn);
    }

    /**
     * Validates the remaining form first; a non-null message is shown as a toast and nothing is
     * sent. With an IMEI field claimed, the host's live IMEI text is required, and an empty or
     * whitespace-only value calls the host's showServices instead. Without a claimed field, one
     * request carries the collected form values.
     */
    private void submit() {
        String validationError = formBuilder.validate();
        if (validationError != null) {
            Toast.makeText(getActivity(), validationError, Toast.LENGTH_SHORT).show();
            return;
        }

        if (imeiFieldName != null) {
            String liveImei = "";
            if (getActivity() instanceof MainActivity) {
                liveImei = ((MainActivity) getActivity()).getImeiText();
            }
            if (liveImei == null || liveImei.trim().isEmpty()) {
                Toast.makeText(getActivity(), "أدخل رقم IMEI أولاً بالحقل الرئيسي", Toast.LENGTH_LONG).show();
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).showServices();
                }
                return;
            }
            runImeiBatch(liveImei);
        } else {
            runSingleRequest(formBuilder.collectValues());
        }
    }

    /**
     * Everything up to the execute call runs on the main thread: buffers, log and counters are
     * reset so each batch starts from zero. The form values are collected once here and sent with
     * every IMEI in the batch.
     */
    private void runImeiBatch(final String rawImeiList) {
        stopRequested = false;
        isRunning = true;
        btnSubmit.setText("⏹ إيقاف");
        lastResultText = "";
        sbAll.setLength(0);
        sbGreen.setLength(0);
        sbRed.setLength(0);
        sbOrange.setLength(0);
        resultsReadyToSave = false;
        progressBar.setVisibility(View.VISIBLE);
        tvBatchLog.setText("");
        // Counters are zeroed on screen at once; later worker posts write absolute counts.
        if (btnBatchCopy != null) btnBatchCopy.setVisibility(View.GONE);
        updateStatCounters(0, 0, 0, 0, 0);

        final Map<String, String> otherValues = formBuilder.collectValues();

        executor.execute(new Runnable() {
            @Override
            public void run() {
                int total = 0, green = 0, red = 0, orange = 0, invalid = 0;
                // Lines are split on newline only. trim removes a trailing carriage return or
                // spaces, and blank lines are skipped without being counted anywhere.
                for (final String rawLine : rawImeiList.split("\n")) {
                    // The flag is checked only between numbers, so a request already sent
                    // completes and is counted before the loop exits.
                    if (stopRequested) break;

                    final String rawTrimmed = rawLine.trim();
                    if (rawTrimmed.isEmpty()) continue;

                    // All non-digits are stripped before the length check. For example, "12-34"
                    // becomes 1234, fails the 15-digit rule, and is logged under its trimmed raw
                    // text "12-34".
                    final String imei = rawTrimmed.replaceAll("[^0-9]", "");
                    if (!imei.matches("[0-9]{15}")) {
                        invalid++;
                        // Counts are copied into finals because the posted runnable runs later and
                        // cannot capture the changing loop variables. Invalid numbers never raise
                        // total.
                        final int fTotal = total, fGreen = green, fRed = red, fOrange = orange, fInvalid = invalid;
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                appendLogEntry(rawTrimmed, "⚠️ رقم غير صالح — يجب أن يتكون من 15 رقماً",
                                        0xFFFFB300);
                                updateStatCounters(fTotal, fGreen, fRed, fOrange, fInvalid);
                            }
                        });
                        continue;
                    }

                    // The check-digit test runs only on numbers that already have exactly 15
                    // digits. Failures are counted as invalid and logged under the cleaned number.
                    if (!isValidLuhn(imei)) {
                        invalid++;
                        final int fTotal = total, fGreen = green, fRed = red, fOrange = orange, fInvalid = invalid;
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                appendLogEntry(imei, "❌ رقم IMEI غير حقيقي (فشل التحقق الرياضي)", 0xFFFF4444);
                                updateStatCounters(fTotal, fGreen, fRed, fOrange, fInvalid);
                            }
                        });
                        continue;
                    }

                    // total counts only numbers sent to the server. Each of them then adds exactly
                    // one to green, red or orange, so total equals their sum at every update.
                    total++;
                    try {
                        JSONObject body = new JSONObject();
                        body.put("service_id", serviceId);
                        // JSONObject.put replaces an existing key, so the form values added next
                        // would override service_id or the IMEI key if a field shared that name.
                        body.put(imeiFieldName, imei);
                        for (Map.Entry<String, String> e : otherValues.entrySet()) {
                            body.put(e.getKey(), e.getValue());
                        }

                        // Blocking network call on the worker thread. handleSingleImeiResult
                        // classifies the raw reply, and its return value picks the counter to
                        // raise.
                        String raw = ApiClient.post(getActivity(), "/api/dynamic/run", body.toString());
                        String bucket = handleSingleImeiResult(imei, raw);
                        if ("green".equals(bucket)) green++;
                        else if ("red".equals(bucket)) red++;
                        else orange++;
                    } catch (Exception e) {
                        // A thrown request, such as a connection failure, counts as orange and is
                        // logged, but adds nothing to the result buffers or history.
                        orange++;
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                appendLogEntry(imei, "تعذر الاتصال بالسرفر", 0xFFFFB300);
                            }
                        });
                    }

                    // The counter update is queued after the entry's log post, so on screen the
                    // numbers change right after the matching log line appears.
                    final int fTotal = total, fGreen = green, fRed = red, fOrange = orange, fInvalid = invalid;
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            updateStatCounters(fTotal, fGreen, fRed, fOrange, fInvalid);
                        }
                    });
                }

                // Queued even after a stop or when no line was usable, so the button, bar and
                // copy/save state are restored at the end of every run.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        finishBatch();
                    }
                });
            }
        });
    }

    /**
     * Runs on the worker thread and returns the counter bucket, posting all view and buffer
     * changes to the main thread. A reply without success true, or one that is not JSON, is orange
     * and only logged. A success reply adds one block to sbAll and to the buffer for its color,
     * and is recorded in history.
     */
    private String handleSingleImeiResult(final String imei, String raw) {
        try {
            JSONObject json = new JSONObject(raw);
            if (!json.optBoolean("success", false)) {
                final String msg = json.optString("message", "فشل الفحص");
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        appendLogEntry(imei, msg, 0xFFFFB300);
                    }
                });
                return "orange";
            }

            final String resultText = json.optString("result", "");
            final String label = json.optString("label", "");
            final String color = json.optString("color", "default");
            // The label is added on its own line only when present. For example, result A with
            // label B gives "A\nB", and result A with an empty label gives just "A".
            final String fullText = resultText + (label.isEmpty() ? "" : "\n" + label);

            // Saved blocks carry the IMEI and a dashed separator, so each file lists one entry per
            // IMEI in check order.
            final String block = "IMEI: " + imei + "\n" + fullText + "\n---------------------------------------\n";
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    appendLogEntry(imei, fullText, resolveColor(color));
                    sbAll.append(block);
                    if ("green".equals(color)) sbGreen.append(block);
                    else if ("red".equals(color)) sbRed.append(block);
                    else sbOrange.append(block);
                }
            });

            // History is written here on the worker thread, right after the UI post is queued and
            // not after it has run.
            saveToHistoryIfEnabled(imei, resultText, label);
            return colorBucket(color);

        } catch (Exception e) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    appendLogEntry(imei, "رد غير متوقع من السرفر", 0xFFFFB300);
                }
            });
            return "orange";
        }
    }

    /**
     * Mirrors the buffer choice above. Only exact lowercase green and red keep their bucket;
     * default, orange, an empty value or anything else is orange.
     */
    private String colorBucket(String color) {
        if ("green".equals(color)) return "green";
        if ("red".equals(color)) return "red";
        return "orange";
    }

    /**
     * Appends to a view, so it must run on the main thread. The header takes the given color, the
     * body always uses one fixed log color, and a dashed line closes each entry. The same text,
     * unstyled, is also appended to lastResultText.
     */
    private void appendLogEntry(String imei, String bodyText, int headerColor) {
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        String header = "⏳ IMEI: " + imei + "\n";
        int start = ssb.length();
        ssb.append(header);
        // SPAN_EXCLUSIVE_EXCLUSIVE keeps the span from growing over text appended after it.
        ssb.setSpan(new ForegroundColorSpan(headerColor), start, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        int bodyStart = ssb.length();
        ssb.append(bodyText).append("\n");
        ssb.setSpan(new ForegroundColorSpan(0xFF00FF00), bodyStart, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        ssb.append("---------------------------------------\n");
        tvBatchLog.append(ssb);

        lastResultText += "IMEI: " + imei + "\n" + bodyText + "\n\n";
    }

    /**
     * Writes absolute values rather than increments, so the last queued update always leaves the
     * final totals on screen. The null checks skip views that the single-request screen never
     * creates.
     */
    private void updateStatCounters(int total, int green, int red, int orange, int invalid) {
        if (tvStatTotal != null) tvStatTotal.setText(String.valueOf(total));
        if (tvStatGreen != null) tvStatGreen.setText(String.valueOf(green));
        if (tvStatRed != null) tvStatRed.setText(String.valueOf(red));
        if (tvStatOrange != null) tvStatOrange.setText(String.valueOf(orange));
        if (tvStatInvalid != null) tvStatInvalid.setText(String.valueOf(invalid));
    }

    /**
     * Restores the idle submit button and hides the bar. With results present, the copy button
     * appears, and the folder button switches to save only if a folder was already chosen. With no
     * results, the save state stays as reset at the start of the batch.
     */
    private void finishBatch() {
        isRunning = false;
        btnSubmit.setEnabled(true);
        btnSubmit.setText(serviceButton);
        progressBar.setVisibility(View.GONE);

        if (btnBatchCopy != null && sbAll.length() > 0) {
            btnBatchCopy.setVisibility(View.VISIBLE);
        }

        if (sbAll.length() > 0) {
            resultsReadyToSave = (outDirPath != null);
            if (btnSaveFolderPick != null) {
                btnSaveFolderPick.setText(resultsReadyToSave ? "حفظ" : "اختر");
            }
        }
    }

    /**
     * Clears the folder choice and forgets the old folder button, so every single result needs its
     * folder picked again. The request runs on the worker, and its reply or error string reaches
     * handleSingleResponse on the main thread. A failure while building the JSON shows a toast and
     * sends nothing.
     */
    private void runSingleRequest(final Map<String, String> values) {
        resultsReadyToSave = false;
        outDirPath = null;
        btnPickDir = null;
        try {
            final JSONObject body = new JSONObject();
            body.put("service_id", serviceId);
            for (Map.Entry<String, String> e : values.entrySet()) {
                body.put(e.getKey(), e.getValue());
            }

            progressBar.setVisibility(View.VISIBLE);
            // Old result views disappear as soon as the request starts, so a stale result is never
            // shown beside the spinner.
            resultContainer.removeAllViews();

            executor.execute(new Runnable() {
                @Override
                public void run() {
                    String raw = null;
                    String error = null;
                    try {
                        // Only the network call is guarded here; the reply is parsed later on the
                        // main thread.
                        raw = ApiClient.post(getActivity(), "/api/dynamic/run", body.toString());
                    } catch (Exception e) {
                        error = "تعذر الاتصال بالسرفر";
                    }
                    final String finalRaw = raw;
                    final String finalError = error;
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            handleSingleResponse(finalRaw, finalError);
                        }
                    });
                }
            });
        } catch (Exception e) {
            Toast.makeText(getActivity(), "خطأ بتجهيز الطلب", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns without touching views when the fragment has no activity, for example after it was
     * detached while the request ran. A connection error, success not true, or an unparsable reply
     * each become a red error line; only a success reply reaches showResult.
     */
    private void handleSingleResponse(String raw, String error) {
        if (getActivity() == null) return;
        progressBar.setVisibility(View.GONE);

        if (error != null) {
            showError(error);
            return;
        }

        try {
            JSONObject json = new JSONObject(raw);
            if (!json.optBoolean("success", false)) {
                showError(json.optString("message", "فشل الفحص"));
                return;
            }

            String result = json.optString("result", "");
            String label = json.optString("label", "");
            String color = json.optString("color", "default");
            showResult(result, label, color);

        } catch (Exception e) {
            showError("رد غير متوقع من السرفر");
        }
    }

    /**
     * lastResultText becomes the result plus the label on a new line. sbAll is refilled with
     * exactly that text and a separator, so a save writes only this latest result. Copy and share
     * buttons are added when their actions are present, then the folder button.
     */
    private void showResult(String result, String label, String color) {
        resultContainer.removeAllViews();
        lastResultText = result;

        TextView tv = new TextView(getActivity());
        tv.setText(result);
        tv.setTextColor(resolveColor(color));
        tv.setTextSize(13);
        tv.setTypeface(Typeface.MONOSPACE);
        tv.setBackgroundResource(R.drawable.card_bg);
        tv.setPadding(24, 20, 24, 20);
        resultContainer.addView(tv);

        if (label != null && !label.isEmpty()) {
            TextView lbl = new TextView(getActivity());
            lbl.setText(label);
            lbl.setTextColor(resolveColor(color));
            lbl.setTextSize(14);
            lbl.setTypeface(null, Typeface.BOLD);
            lbl.setPadding(4, 12, 4, 0);
            resultContainer.addView(lbl);
            lastResultText += "\n" + label;
        }

        // أزرار الإجراءات
        if (actions.contains("copy")) {
            addCopyButton();
        }
        if (actions.contains("share")) {
            addShareButton();
        }
        // نظام الحفظ المجلدي أسفل النتائج
        sbAll.setLength(0);
        sbAll.append(lastResultText).append("\n---------------------------------------\n");
        if (actions.contains("save")) {
            addPickDirButton();
        }

        // History is keyed by the live IMEI text when an IMEI field was claimed, otherwise by the
        // service id.
        saveToHistoryIfEnabled(
                imeiFieldName != null ? 
                        (getActivity() instanceof MainActivity ? ((MainActivity) getActivity()).getImeiText() : "") :
                        serviceId,
                result, label
        );
    }

    /**
     * Replaces everything in the result area, including earlier action buttons, with one red line
     * that starts with a cross mark.
     */
    private void showError(String message) {
        resultContainer.removeAllViews();
        TextView tv = new TextView(getActivity());
        tv.setText("❌ " + message);
        tv.setTextColor(0xFFFF4444);
        tv.setTextSize(14);
        tv.setPadding(4, 8, 4, 0);
        resultContainer.addView(tv);
    }

    /**
     * Detaches any previous folder button before making a new one, then labels the new button by
     * whether a folder is already known. A click saves when ready, otherwise opens the host's
     * folder picker.
     */
    private void addPickDirButton() {
        if (btnPickDir != null && btnPickDir.getParent() != null) {
            ((LinearLayout) btnPickDir.getParent()).removeView(btnPickDir);
        }
        btnPickDir = new Button(getActivity());
        btnPickDir.setTextColor(0xFF000000);
        btnPickDir.setAllCaps(false);
        btnPickDir.setTypeface(null, Typeface.BOLD);
        btnPickDir.setBackgroundResource(R.drawable.btn_accent);
        btnPickDir.setTextSize(12f);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dp(36));
        p.gravity = Gravity.END;
        p.topMargin = 8;
        btnPickDir.setLayoutParams(p);
        btnPickDir.setPadding(dp(14), 0, dp(14), 0);

        // Set from outDirPath alone, because showResult has already filled sbAll before this call.
        resultsReadyToSave = (outDirPath != null);
        btnPickDir.setText(resultsReadyToSave ? "💾 حفظ النتائج" : "📁 اختيار مجلد");

        btnPickDir.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (resultsReadyToSave) {
                    saveResultsToFolder();
                } else {
                    if (getActivity() instanceof MainActivity) {
                        ((MainActivity) getActivity()).pickDir(MainActivity.REQ_DYNAMIC_DIR);
                    }
                }
            }
        });
        resultContainer.addView(btnPickDir);
    }

    /**
     * Public entry for a chosen folder path; null is ignored and keeps the earlier choice. The
     * path is stored even when there are no results yet, but a button switches to save only once
     * sbAll has content. A folder picked before a batch is therefore applied by finishBatch.
     */
    public void onDirPicked(String path) {
        if (path == null) return;
        outDirPath = path;

        if (btnPickDir != null && sbAll.length() > 0) {
            resultsReadyToSave = true;
            btnPickDir.setText("💾 حفظ النتائج");
        }

        if (etSaveFolderPath != null) {
            etSaveFolderPath.setText(path);
        }

        if (btnSaveFolderPick != null && sbAll.length() > 0) {
            resultsReadyToSave = true;
            btnSaveFolderPick.setText("حفظ");
        }
    }

    /**
     * Creates the folder if needed, then writes sbAll every time and each color buffer only when
     * it is not empty. Files for empty colors are not touched. After success, the folder is
     * forgotten and both buttons return to pick mode. On failure, a toast shows the exception
     * message, the folder stays set for a retry, and files already written stay on disk.
     */
    private void saveResultsToFolder() {
        try {
            File dir = new File(outDirPath);
            if (!dir.exists() && !dir.mkdirs()) {
                Toast.makeText(getActivity(), "تعذر إنشاء المجلد: " + outDirPath, Toast.LENGTH_LONG).show();
                return;
            }

            writeFile(new File(dir, saveAllFileName), sbAll.toString());

            if (sbGreen.length() > 0)
                writeFile(new File(dir, saveGreenFileName), sbGreen.toString());
            if (sbRed.length() > 0)
                writeFile(new File(dir, saveRedFileName), sbRed.toString());
            if (sbOrange.length() > 0)
                writeFile(new File(dir, saveOrangeFileName), sbOrange.toString());

            Toast.makeText(getActivity(), "✅ تم الحفظ بـ: " + outDirPath, Toast.LENGTH_LONG).show();

            resultsReadyToSave = false;
            outDirPath = null;
            if (btnPickDir != null) {
                btnPickDir.setText("📁 اختيار مجلد");
            }
            if (btnSaveFolderPick != null) {
                btnSaveFolderPick.setText("اختر");
            }
            if (etSaveFolderPath != null) {
                etSaveFolderPath.setText("");
            }

        } catch (Exception e) {
            Toast.makeText(getActivity(), "❌ فشل الحفظ: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * FileWriter replaces any existing content. The finally block closes the writer even when
     * write throws, and the exception still reaches the caller's toast.
     */
    private void writeFile(File file, String content) throws Exception {
        FileWriter fw = new FileWriter(file);
        try {
            fw.write(content);
        } finally {
            fw.close();
        }
    }

    /**
     * Shares lastResultText as plain text through the system chooser, with the service name as
     * subject. The text is read at click time.
     */
    private void addShareButton() {
        Button shareBtn = new Button(getActivity());
        shareBtn.setText("📤 مشاركة");
        shareBtn.setTextColor(0xFF00D4FF);
        shareBtn.setTypeface(null, Typeface.BOLD);
        shareBtn.setAllCaps(false);
        shareBtn.setBackgroundResource(R.drawable.card_bg);
        shareBtn.setTextSize(12f);
        shareBtn.setPadding(dp(16), 0, dp(16), 0);

        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, dp(36));
        p.gravity = Gravity.END;
        p.topMargin = 8;
        shareBtn.setLayoutParams(p);

        shareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, serviceName);
                shareIntent.putExtra(Intent.EXTRA_TEXT, lastResultText);
                startActivity(Intent.createChooser(shareIntent, "مشاركة النتيجة عبر"));
            }
        });
        resultContainer.addView(shareBtn);
    }

    /**
     * Copies lastResultText as read at click time, so it matches the result currently shown. The
     * batch screen uses its own copy button over sbAll instead.
     */
    private void addCopyButton() {
        Button copyBtn = new Button(getActivity());
        copyBtn.setText("📋 نسخ النتائج");
        copyBtn.setTextColor(0xFF00D4FF);
        copyBtn.setTypeface(null, Typeface.BOLD);
        copyBtn.setAllCaps(false);
        copyBtn.setBackgroundResource(R.drawable.card_bg);
        copyBtn.setTextSize(12f);
        copyBtn.setPadding(dp(16), 0, dp(16), 0);

        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, dp(36));
        p.gravity = Gravity.END;
        p.topMargin = 12;
        copyBtn.setLayoutParams(p);

        copyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager cm = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                if (cm != null) {
                    cm.setPrimaryClip(ClipData.newPlainText("result", lastResultText));
                    Toast.makeText(getActivity(), "تم النسخ", Toast.LENGTH_SHORT).show();
                }
            }
        });
        resultContainer.addView(copyBtn);
    }

    /**
     * Maps server color names to display colors. Any unknown name, including default, gets the
     * same color used for plain input text, while colorBucket still counts it as orange.
     */
    private int resolveColor(String color) {
        if ("green".equals(color)) return 0xFF00C853;
        if ("red".equals(color)) return 0xFFFF4444;
        if ("orange".equals(color)) return 0xFFFFB300;
        return 0xFFE0E8F0;
    }

    /**
     * Skipped when there is no activity or the actions include no_history. The current silver and
     * gold credits are read at save time and stored with the entry, and an empty label is replaced
     * by the result text. Any exception is swallowed, so a history failure does not affect the
     * check.
     */
    private void saveToHistoryIfEnabled(String imei, String result, String label) {
        if (getActivity() == null) return;
        if (actions.contains("no_history")) return;
        try {
            int silverAfter = SessionManager.getCredit(getActivity());
            int goldAfter = SessionManager.getGoldCredit(getActivity());
            HistoryManager.saveDetail(getActivity(), serviceName, imei, "",
                    result, label.isEmpty() ? result : label,
                    silverAfter, goldAfter, 0, 0);
        } catch (Exception ignored) {
        }
    }

    /**
     * Each array element becomes a Field, with missing keys defaulting to type text and empty
     * strings; options are read only when present as an array. Invalid JSON leaves the list empty,
     * and a bad element ends parsing with the earlier fields kept.
     */
    private void parseFields(String json) {
        fields = new ArrayList<>();
        try {
            JSONArray arr = new JSONArray(json);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                List<String> opts = new ArrayList<>();
                JSONArray jo = o.optJSONArray("options");
                if (jo != null) for (int j = 0; j < jo.length(); j++) opts.add(jo.getString(j));
                fields.add(new ServiceDefinition.Field(
                        o.optString("name", ""),
                        o.optString("type", "text"),
                        o.optString("label", ""),
                        o.optString("hint", ""),
                        o.optString("validation", ""),
                        opts,
                        o.optString("default", "")
                ));
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Same pattern as parseFields for output definitions, with default as the color when the key
     * is missing.
     */
    private void parseOutputs(String json) {
        outputs = new ArrayList<>();
        try {
            JSONArray arr = new JSONArray(json);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                outputs.add(new ServiceDefinition.OutputField(
                        o.optString("key", ""),
                        o.optString("label", ""),
                        o.optString("color", "default")
                ));
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * An unparsable string leaves actions empty, which turns every optional button and feature
     * off.
     */
    private void parseActions(String json) {
        actions = new ArrayList<>();
        try {
            JSONArray arr = new JSONArray(json);
            for (int i = 0; i < arr.length(); i++) {
                actions.add(arr.getString(i));
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Luhn check read from the right: every second digit, starting with the one before the last,
     * is doubled and reduced by 9 when above 9, and the total must end in 0. For example, 18 gives
     * 8 + 2 = 10, valid; 17 gives 7 + 2 = 9, invalid. Digits only are expected, which the caller
     * guarantees.
     */
    private boolean isValidLuhn(String imei) {
        int sum = 0;
        int len = imei.length();
        for (int i = 0; i < len; i++) {
            // Char arithmetic turns '0'..'9' into 0..9. Counting i from the end keeps the doubled
            // positions tied to the last digit.
            int digit = imei.charAt(len - 1 - i) - '0';
            if (i % 2 == 1) {
                digit *= 2;
                if (digit > 9) digit -= 9;
            }
            sum += digit;
        }
        return sum % 10 == 0;
    }

    /**
     * Converts dp to pixels using the display density and rounding; for example, 54 at density 1.5
     * gives 81. It needs an attached activity.
     */
    private int dp(int v) {
        float d = getActivity().getResources().getDisplayMetrics().density;
        return Math.round(v * d);
    }
}
