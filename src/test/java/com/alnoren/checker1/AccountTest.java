package com.alnoren.checker1;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class AccountTest extends AppTest {

    /**
     * The account screen is opened through the drawer. The username view existing shows it has
     * been built.
     */
    private static void openAccount(MainActivity main) {
        main.findViewById(R.id.btnDrawerMenu).performClick();
        main.findViewById(R.id.btnDrawerAccount).performClick();
        waitUntil(() -> main.findViewById(R.id.tvAccUsername) != null);
    }

    /**
     * Callers reset ShadowAlertDialog first, so a dialog left over from an earlier step is not
     * taken for the new one.
     */
    private static AlertDialog latestDialog() {
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void accountShowsBalancesAndRenewsAPlan() {
        // 60 days left, 20 silver, 5 gold.
        addAccount("acc", 60, 20, 5);
        MainActivity main = signIn("acc");
        openAccount(main);
        assertEquals("acc", text(main, R.id.tvAccUsername));
        assertEquals("acc@mail.test", text(main, R.id.tvAccEmail));
        assertEquals(main.getString(R.string.silver_credit_template, 20), text(main, R.id.tvAccSilver));
        assertEquals(main.getString(R.string.gold_credit_template, 5), text(main, R.id.tvAccGold));
        assertEquals(main.getString(R.string.renewal_price_template, 5), text(main, R.id.tvRenewalPrice));

        // The default plan, confirmed without picking an item, moves the server's expiry 90 days
        // on and takes 3 gold: 5 - 3 = 2, as checked below.
        String expected = server.account("acc").expire.plusDays(90).toString();
        ShadowAlertDialog.reset();
        main.findViewById(R.id.btnRenew).performClick();
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> text(main, R.id.tvAccStatus).equals(main.getString(R.string.status_renewed_template, expected)));
        assertEquals(main.getString(R.string.gold_credit_template, 2), text(main, R.id.tvAccGold));
        // The header credit line follows the renewal without the screen being reopened.
        assertEquals("🥈 20  🥇 2", text(main, R.id.tvUserCredit));

        ShadowAlertDialog.reset();
        main.findViewById(R.id.btnRenew).performClick();
        // Item 2 needs 12 gold. With 2 left the renewal is refused, and the server's message is
        // shown as it came.
        shadowOf(latestDialog()).clickOnItem(2);
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> text(main, R.id.tvAccStatus).equals("❌ Not enough gold credit: 12 needed"));
    }

    @Test
    public void statusFollowsDaysLeft() {
        addAccount("days", 60, 20, 0);
        MainActivity main = signIn("days");
        // Each row holds days left, expelled flag, expected expiry text and swap button
        // visibility. -3 days shows 4 in the grace text. The warning covers 1 to 7 days, and the
        // swap button shows only from 7 days up.
        Object[][] cases = {
            {-20, true,  main.getString(R.string.status_expelled), View.GONE},
            {-3,  false, main.getString(R.string.status_grace_period, 4), View.GONE},
            {0,   false, main.getString(R.string.status_expires_today), View.GONE},
            {1,   false, main.getString(R.string.status_days_left_warning, 1), View.GONE},
            {7,   false, main.getString(R.string.status_days_left_warning, 7), View.VISIBLE},
            {8,   false, main.getString(R.string.status_days_left_ok, 8), View.VISIBLE},
        };
        for (Object[] c : cases) {
            // Session values are set directly and the services screen is shown again, so each
            // round rebuilds the account screen from them.
            SessionManager.updateUserInfo(main, "days", "D", "2030-01-01", 20, 0, "user", (Integer) c[0]);
            SessionManager.updateExpelledState(main, (Boolean) c[1], "");
            main.showServices();
            openAccount(main);
            assertEquals(c[2], text(main, R.id.tvAccExpire));
            assertEquals(c[3], main.findViewById(R.id.btnSwapDay).getVisibility());
        }
        // Checked after the loop: with 0 gold there is no price, and renewal is hidden.
        assertEquals(main.getString(R.string.no_gold_balance_message), text(main, R.id.tvRenewalPrice));
        assertEquals(View.GONE, main.findViewById(R.id.btnRenew).getVisibility());
    }

    @Test
    public void swapDaysAsksTheServerThenConfirms() {
        addAccount("swap", 60, 20, 0);
        MainActivity main = signIn("swap");
        openAccount(main);
        // Swapping 5 days ends the subscription 5 days earlier.
        String expected = server.account("swap").expire.minusDays(5).toString();

        ShadowAlertDialog.reset();
        main.findViewById(R.id.btnSwapDay).performClick();
        // Confirming the prompt with no number does nothing, and the status line stays hidden.
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(View.GONE, main.findViewById(R.id.tvAccStatus).getVisibility());

        main.findViewById(R.id.btnSwapDay).performClick();
        ((EditText) shadowOf(latestDialog()).getView()).setText("60");
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // With 60 days left, a swap of 60 is refused, with the 1-to-59 range in the message.
        waitUntil(() -> text(main, R.id.tvAccStatus).equals("❌ Days must be from 1 to 59"));

        main.findViewById(R.id.btnSwapDay).performClick();
        AlertDialog ask = latestDialog();
        ((EditText) shadowOf(ask).getView()).setText("5");
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The confirm dialog follows the prompt. Waiting for a different latest dialog keeps the
        // prompt from being read again.
        waitUntil(() -> latestDialog() != ask);
        AlertDialog confirm = latestDialog();
        assertEquals(main.getString(R.string.dialog_swap_confirm_title), shadowOf(confirm).getTitle().toString());
        // 5 days for 50 silver is 10 silver a day, so silver goes from 20 to 70.
        assertEquals("Swap 5 days for 50 silver? The subscription will end on " + expected + ".",
                shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitUntil(() -> text(main, R.id.tvAccStatus).equals("✅ 5 days swapped for 50 silver"));
        assertEquals(main.getString(R.string.silver_credit_template, 70), text(main, R.id.tvAccSilver));
        // The new expiry must be in both the local session and on the server.
        assertEquals(expected, SessionManager.getExpire(main));
        assertEquals(expected, server.account("swap").expire.toString());
    }
}
