/*
 * Shows the signed-in account from values stored by SessionManager (name, email, silver and gold
 * credit, days left, expelled flag) and offers two server actions: renewing a plan with gold
 * credit and trading remaining days for credit. Each request runs on the single background
 * executor and posts its result to the main thread through mainHandler. On the main thread the
 * result re-enables the button, updates SessionManager and calls loadAccountData to redraw. The
 * days swap is a three-step chain: a confirm:false request fetches a quote, a dialog shows it,
 * then a confirm:true request performs it.
 */
package com.alnoren.checker1;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class AccountFragment extends Fragment {

    private TextView tvAccUsername, tvAccEmail, tvAccSilver, tvAccGold, tvAccExpire, tvAccStatus, tvRenewalPrice;
    private Button   btnRenew, btnSwapDay;

    /**
     * One worker thread, so renew and swap requests run one at a time in submission order; after
     * shutdown in onDestroy, execute throws RejectedExecutionException.
     */
    private final ExecutorService executor    = Executors.newSingleThreadExecutor();
    /**
     * Bound to the main looper so every view update from a background task happens on the UI
     * thread.
     */
    private final Handler         mainHandler = new Handler(Looper.getMainLooper());

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_account, container, false);

        tvAccUsername  = v.findViewById(R.id.tvAccUsername);
        tvAccEmail     = v.findViewById(R.id.tvAccEmail);
        tvAccSilver    = v.findViewById(R.id.tvAccSilver);
        tvAccGold      = v.findViewById(R.id.tvAccGold);
        tvAccExpire    = v.findViewById(R.id.tvAccExpire);
        tvAccStatus    = v.findViewById(R.id.tvAccStatus);
        tvRenewalPrice = v.findViewById(R.id.tvRenewalPrice);
        btnRenew       = v.findViewById(R.id.btnRenew);
        btnSwapDay     = v.findViewById(R.id.btnSwapDay);

        // Every view lookup may return null if the layout lacks that id, which is why each later
        // use is guarded the same way.
        if (btnRenew != null) {
            btnRenew.setOnClickListener(view -> showRenewDialog());
        }
        if (btnSwapDay != null) {
            btnSwapDay.setOnClickListener(view -> showSwapDaysDialog());
        }

        // Fills the screen from local session data only; no network call happens here.
        loadAccountData();
        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        executor.shutdown();
    }

    /**
     * Reads only stored SessionManager values, so it is cheap to call again after any update. It
     * returns early when detached because both the session reads and getString need an attached
     * activity.
     */
    public void loadAccountData() {
        if (getActivity() == null) return;
        String username  = SessionManager.getUsername(getActivity());
        String email     = SessionManager.getEmail(getActivity());
        int    silver    = SessionManager.getCredit(getActivity());
        int    gold      = SessionManager.getGoldCredit(getActivity());
        int    daysLeft  = SessionManager.getDaysLeft(getActivity());
        boolean expelled = SessionManager.isExpelled(getActivity());

        if (tvAccUsername != null) tvAccUsername.setText(username.isEmpty() ? "—" : username);
        if (tvAccEmail    != null) tvAccEmail   .setText(email   .isEmpty() ? getString(R.string.value_not_added) : email);
        if (tvAccSilver   != null) tvAccSilver  .setText(getString(R.string.silver_credit_template, silver));
        if (tvAccGold     != null) tvAccGold    .setText(getString(R.string.gold_credit_template, gold));

        if (tvAccExpire != null) {
            if (expelled) {
                tvAccExpire.setText(getString(R.string.status_expelled));
            } else if (daysLeft < 0) {
                // A negative daysLeft means the plan has expired and the days are counted down
                // from a seven-day grace window: daysLeft of -3 shows 7 + (-3) = 4.
                int graceLeft = 7 + daysLeft;
                tvAccExpire.setText(getString(R.string.status_grace_period, graceLeft));
            } else if (daysLeft == 0) {
                tvAccExpire.setText(getString(R.string.status_expires_today));
            } else if (daysLeft <= 7) {
                tvAccExpire.setText(getString(R.string.status_days_left_warning, daysLeft));
            } else {
                tvAccExpire.setText(getString(R.string.status_days_left_ok, daysLeft));
            }
        }

        // زر تبديل الأيام: يظهر فقط عند أكثر من يوم واحد
        if (btnSwapDay != null) {
            // Needs at least two days left and a non-expelled account: with daysLeft of 1 the
            // button is hidden.
            btnSwapDay.setVisibility((daysLeft > 1 && !expelled) ? View.VISIBLE : View.GONE);
        }

        // تسعيرة التجديد
        if (tvRenewalPrice != null) {
            // The price line and the Renew button (107) both depend only on a positive gold
            // balance, so with zero gold the user sees the no-balance message and cannot open the
            // renew dialog.
            if (gold > 0) {
                tvRenewalPrice.setText(getString(R.string.renewal_price_template, gold));
                tvRenewalPrice.setTextColor(Color.parseColor("#FCD34D"));
            } else {
                tvRenewalPrice.setText(getString(R.string.no_gold_balance_message));
                tvRenewalPrice.setTextColor(Color.parseColor("#F87171"));
            }
        }
        if (btnRenew != null) btnRenew.setVisibility(gold > 0 ? View.VISIBLE : View.GONE);
    }

    // ══════════════════════════════════════════════════════
    //  تجديد الاشتراك
    // ══════════════════════════════════════════════════════
    private void showRenewDialog() {
        if (getActivity() == null) return;
        String[] planLabels = {
            getString(R.string.plan_3months),
            getString(R.string.plan_6months),
            getString(R.string.plan_1year)
        };
        // Indexed in parallel with planLabels, so both arrays must keep the same order.
        String[] planKeys = {"3m", "6m", "1y"};
        // A one-element array lets the click lambda change the selection, since captured locals
        // must be effectively final; it starts at 0 to match the item checked by default.
        int[]    selected = {0};

        new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.dialog_renew_title))
                .setSingleChoiceItems(planLabels, 0, (d, w) -> selected[0] = w)
                .setPositiveButton(getString(R.string.btn_renew_now), (d, which) -> doRenew(planKeys[selected[0]]))
                .setNegativeButton(getString(R.string.btn_cancel), null).show();
    }

    private void doRenew(String planKey) {
        if (getActivity() == null) return;
        showStatus(getString(R.string.status_renewing));
        // Disabled for the whole request and re-enabled on every path: success, server error and
        // exception.
        if (btnRenew != null) btnRenew.setEnabled(false);

        executor.execute(() -> {
            try {
                // This token is overwritten anyway, because ApiClient.post injects the stored
                // session token into the body before sending.
                String token       = SessionManager.getToken(getActivity());
                String body        = "{\"token\":\"" + token + "\",\"plan\":\"" + planKey + "\"}";
                String resp        = ApiClient.post(getActivity(), "/api/renew", body);
                // A reply that is not JSON throws here and reaches the outer catch, so it shows
                // the connection error rather than the server message.
                JSONObject json    = new JSONObject(resp);
                mainHandler.post(() -> {
                    // Checked again because the fragment may have detached while the request was
                    // in flight.
                    if (getActivity() == null) return;
                    if (btnRenew != null) btnRenew.setEnabled(true);
                    try {
                        if (json.optBoolean("success", false)) {
                            String newExpire    = json.optString("new_expire", "");
                            int    silverBal    = json.optInt("remaining_credit", 0);
                            int    goldBal      = json.optInt("gold_remaining",   0);
                            // Missing fields default to 0 and an empty expiry, and these values
                            // are written to the session as given.
                            SessionManager.updateAfterRenewal(getActivity(), silverBal, goldBal, newExpire);
                            showStatus(getString(R.string.status_renewed_template, newExpire));
                            loadAccountData();
                            // getMain casts the host activity, so this assumes the fragment lives
                            // inside MainActivity.
                            if (getMain() != null) getMain().refreshUserInfo();
                        } else {
                            showStatus("❌ " + json.optString("message", getString(R.string.error_renew_failed_default)));
                        }
                    } catch (Exception e) { showStatus("❌ " + e.getMessage()); }
                });
            } catch (Exception e) {
                mainHandler.post(() -> { if (btnRenew != null) btnRenew.setEnabled(true); showStatus(getString(R.string.error_connection_status)); });
            }
        });
    }

    // ══════════════════════════════════════════════════════
    //  تبديل الأيام
    // ══════════════════════════════════════════════════════
    private void showSwapDaysDialog() {
        if (getActivity() == null) return;

        EditText etDays = new EditText(getActivity());
        etDays.setHint(getString(R.string.hint_days_count));
        etDays.setInputType(InputType.TYPE_CLASS_NUMBER);

        new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.dialog_swap_days_title))
                .setMessage(getString(R.string.dialog_swap_days_message))
                .setView(etDays)
                .setPositiveButton(getString(R.string.btn_calculate), (d, w) -> {
                    String s = etDays.getText().toString().trim();
                    // Empty input, text that does not fit in an int, and zero or negative counts
                    // all close the dialog without any message.
                    if (s.isEmpty()) return;
                    try {
                        int days = Integer.parseInt(s);
                        if (days > 0) doSwapConfirm(days);
                    } catch (Exception ignored) {}
                })
                .setNegativeButton(getString(R.string.btn_cancel), null).show();
    }

    /** خطوة 1: طلب الحساب من السيرفر */
    private void doSwapConfirm(int days) {
        if (getActivity() == null) return;
        showStatus(getString(R.string.status_calculating));

        executor.execute(() -> {
            try {
                String token    = SessionManager.getToken(getActivity());
                // confirm false makes this the preview request; only a reply with needs_confirm
                // true leads to step 2, and any other reply shows its message as an error.
                String body     = "{\"token\":\"" + token + "\",\"days\":" + days + ",\"confirm\":false}";
                String resp     = ApiClient.post(getActivity(), "/api/swap_days", body);
                JSONObject json = new JSONObject(resp);

                mainHandler.post(() -> {
                    if (getActivity() == null) return;
                    try {
                        if (json.optBoolean("needs_confirm", false)) {
                            String msg       = json.optString("confirm_message", "");
                            int    creditAdd = json.optInt("credit_to_add", 0);
                            String newExpire = json.optString("new_expire", "");
                            // The quoted credit and expiry are carried through to step 3 so they
                            // can be applied locally after the server confirms.
                            showSwapConfirmDialog(days, msg, creditAdd, newExpire);
                        } else {
                            showStatus("❌ " + json.optString("message", getString(R.string.error_generic_default)));
                        }
                    } catch (Exception e) { showStatus("❌ " + e.getMessage()); }
                });
            } catch (Exception e) {
                mainHandler.post(() -> showStatus(getString(R.string.error_connection_status)));
            }
        });
    }

    /** خطوة 2: تأكيد — ماذا سيتحول */
    private void showSwapConfirmDialog(int days, String msg, int creditAdd, String newExpire) {
        if (getActivity() == null) return;
        // An empty message hides the status line while the confirmation dialog is open.
        showStatus("");
        new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.dialog_swap_confirm_title))
                .setMessage(msg)
                .setPositiveButton(getString(R.string.btn_confirm_ok), (d, w) -> doSwapExecute(days, creditAdd, newExpire))
                .setNegativeButton(getString(R.string.btn_cancel), null).show();
    }

    /** خطوة 3: تنفيذ الأمر */
    private void doSwapExecute(int days, int creditAdd, String newExpire) {
        if (getActivity() == null) return;
        showStatus(getString(R.string.status_swapping));
        if (btnSwapDay != null) btnSwapDay.setEnabled(false);

        executor.execute(() -> {
            try {
                String token    = SessionManager.getToken(getActivity());
                // Identical to the preview body except confirm is true, which asks the server to
                // carry out the swap.
                String body     = "{\"token\":\"" + token + "\",\"days\":" + days + ",\"confirm\":true}";
                String resp     = ApiClient.post(getActivity(), "/api/swap_days", body);
                JSONObject json = new JSONObject(resp);

                mainHandler.post(() -> {
                    if (getActivity() == null) return;
                    if (btnSwapDay != null) btnSwapDay.setEnabled(true);
                    try {
                        if (json.optBoolean("success", false)) {
                            // If the reply lacks remaining_credit, the new balance is computed
                            // locally from the quote: stored credit 50 plus creditAdd 30 gives 80.
                            int newCredit = json.optInt("remaining_credit", SessionManager.getCredit(getActivity()) + creditAdd);
                            // Gold stays at its stored value, and the expiry written is the one
                            // quoted in step 2, not a value from this reply.
                            SessionManager.updateAfterRenewal(getActivity(),
                                    newCredit,
                                    SessionManager.getGoldCredit(getActivity()),
                                    newExpire);
                            showStatus("✅ " + json.optString("message", getString(R.string.success_swap_default)));
                            loadAccountData();
                            if (getMain() != null) getMain().refreshUserInfo();
                        } else {
                            showStatus("❌ " + json.optString("message", getString(R.string.error_swap_failed_default)));
                        }
                    } catch (Exception e) { showStatus("❌ " + e.getMessage()); }
                });
            } catch (Exception e) {
                mainHandler.post(() -> { if (btnSwapDay != null) btnSwapDay.setEnabled(true); showStatus(getString(R.string.error_connection_status)); });
            }
        });
    }

    private MainActivity getMain() { return (MainActivity) getActivity(); }
    private void showStatus(String msg) {
        // An empty message hides the view; any other text shows it.
        if (tvAccStatus != null) { tvAccStatus.setVisibility(msg.isEmpty() ? View.GONE : View.VISIBLE); tvAccStatus.setText(msg); }
    }
}
