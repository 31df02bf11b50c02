/*
 * Robolectric tests for the balance-transfer screen, run against the test backend that
 * AgainstBackend provides. open() logs in through AppRun, clicks grid tile 2 and returns the
 * BalanceTransfer activity that this click starts. Each test drives views, then checks the result
 * in three places: the labels, the static SecVar fields, and the backend's balances and
 * transaction list. The refusal test ends by asserting that the backend recorded no transaction,
 * so every check it covers must run on the device before any request.
 */
package cyviren.app.com.railmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BalanceTransferTest extends AgainstBackend {
    private static BalanceTransfer open() throws Exception {
        MainActivity main = AppRun.logIn();
        GridView grid = main.findViewById(R.id.mygridview);
        // performItemClick needs a row view, a position and an id; the tile's index is passed for
        // both.
        grid.performItemClick(grid.getAdapter().getView(2, null, grid), 2, 2);
        return AppRun.next(main, BalanceTransfer.class);
    }

    @Test
    public void pickedSalesPointGetsTheTransferAndNewBalanceIsShown() throws Exception {
        BalanceTransfer bt = open();
        bt.findViewById(R.id.btn_sales_point).performClick();
        // The sales-point search opens as an alert dialog, and its custom view is read by child
        // index: 1 is the query field, 2 the search button and 3 the container for result rows.
        ViewGroup search = (ViewGroup) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        ((EditText) search.getChildAt(1)).setText("7744");
        search.getChildAt(2).performClick();
        ViewGroup rows = (ViewGroup) search.getChildAt(3);
        // Search results arrive asynchronously, so the test waits for the first row before
        // counting.
        AppRun.waitFor(() -> rows.getChildCount() > 0);
        assertEquals(2, rows.getChildCount());
        // Clicking the child at index 1 copies that sales point's number into the transfer form.
        rows.getChildAt(1).performClick();
        assertEquals("774444444", AppRun.text(bt, R.id.txtmobile_no));

        ((EditText) bt.findViewById(R.id.txttrx_amount)).setText("2500");
        // The amount-in-words label follows the amount field as it is typed; no button press is
        // needed.
        assertEquals(" الفين  و خمسمائة ريال يمني ", AppRun.text(bt, R.id.txtpayamt));
        // Queues a "yes" for the confirmation dialog that the send button opens.
        AppRun.answerNext(AlertDialog.BUTTON_POSITIVE);
        bt.findViewById(R.id.cmdSendTrx).performClick();
        // The logged-in agent starts at 100000, as LoginTest shows, so 100000 - 2500 = 97500 once
        // the reply updates the static balance.
        AppRun.waitFor(() -> SecVar.balance == 97500);
        assertEquals("  97500.0", AppRun.text(bt, R.id.txtbalance));
        assertEquals(17500, backend.balance("774444444"), 0);
        // After a successful send the button is hidden, and the last dialog names the recipient.
        assertEquals(View.GONE, bt.findViewById(R.id.cmdSendTrx).getVisibility());
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("774444444"));
    }

    @Test
    public void amountInArabicWords() {
        // The converter is an instance method that needs no activity or backend; the expected
        // strings, including their stray spaces, are matched exactly.
        SecVar s = new SecVar();
        assertEquals("مئة و خمسة و عشرون ريال يمني ", s.ConvertToArabicAlpha(125));
        assertEquals(" ثلاثة عشر الف  و اربعمائة  ريال يمني ", s.ConvertToArabicAlpha(13400));
        assertEquals("واحد مليون  ريال يمني ", s.ConvertToArabicAlpha(1000000));
    }

    @Test
    public void badNumberOrAmountIsRefusedBeforeAnyRequest() throws Exception {
        BalanceTransfer bt = open();
        EditText number = bt.findViewById(R.id.txtmobile_no);
        EditText amount = bt.findViewById(R.id.txttrx_amount);
        number.setText("75");
        // Input filtering keeps only the first character of "75", so a number that begins 75
        // cannot be typed.
        assertEquals("7", number.getText().toString());
        number.setText("7744");
        amount.setText("1000");
        bt.findViewById(R.id.cmdSendTrx).performClick();
        // A 4-digit recipient number is refused with a toast, not with a field error.
        assertEquals("يجب تحديد رقم الحساب الذي تريد التحويل اليه", ShadowToast.getTextOfLatestToast());
        number.setText("774444444");
        amount.setText("");
        // Clearing the amount also clears the words label.
        assertEquals("", AppRun.text(bt, R.id.txtpayamt));
        bt.findViewById(R.id.cmdSendTrx).performClick();
        // An empty amount fails the minimum-amount check and is shown as an error on the field.
        assertEquals("يجب ان يكون المبلغ المحول اكبر من 500", amount.getError());
        amount.setText("100001");
        bt.findViewById(R.id.cmdSendTrx).performClick();
        // 100001 is more than the agent's 100000 balance, so the balance check refuses it.
        assertEquals("رصيدك لا يسمح لإجراء هذه العملية", amount.getError());
        assertTrue(backend.transactions().isEmpty());
    }
}
