/*
 * Pays electricity (tile 7) and water (tile 6) bills through the main grid's bill dialog. open
 * fills region, account and amount. click presses a button and returns the reply shown in
 * lblresmsg; pay first arranges a yes to the confirmation dialog. The tests check query, payment,
 * the once-a-day refusal and the agent's balance, and then the form checks that refuse input
 * before any payment is made.
 */
package cyviren.app.com.railmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WaterElectricityTest extends AgainstBackend {
    /** Clicks the tile and returns its dialog's view with region, account and amount filled in. */
    private static View open(MainActivity main, int tile, int region, String account, String amount) {
        GridView grid = main.findViewById(R.id.mygridview);
        // A row view is built from the adapter so performItemClick has a view; tile also serves as
        // the item id.
        grid.performItemClick(grid.getAdapter().getView(tile, null, grid), tile, tile);
        View d = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        // Pending main-thread work runs before the spinner selection and fields are set.
        shadowOf(Looper.getMainLooper()).idle();
        ((Spinner) d.findViewById(R.id.cboregion)).setSelection(region);
        ((EditText) d.findViewById(R.id.txtCounterNo)).setText(account);
        ((EditText) d.findViewById(R.id.txtbillamount)).setText(amount);
        return d;
    }

    private static String click(View d, int button) throws Exception {
        TextView msg = d.findViewById(R.id.lblresmsg);
        // The label is cleared first, so the wait ends only on the text this click produces.
        msg.setText("");
        d.findViewById(button).performClick();
        AppRun.waitFor(() -> msg.length() > 0);
        return msg.getText().toString();
    }

    private static String pay(View d) throws Exception {
        AppRun.answerNext(AlertDialog.BUTTON_POSITIVE);
        // Both bill kinds are paid with the same button, R.id.water.
        return click(d, R.id.water);
    }

    @Test
    public void electricityAndWaterBillsQueriedThenPaidOnceADay() throws Exception {
        MainActivity main = AppRun.logIn();
        View power = open(main, 7, 1, "12345", "4500");
        assertEquals("مبلغ الفاتورة هو : 4500", click(power, R.id.cmdquerybalance));
        assertEquals("تم تسديد الرقم 12345بنجاح", pay(power));
        // A second payment for the same account on the same day must be refused.
        assertEquals("فشلت عملية السداد للرقم 12345  يسمح بالتسديد فقط لمرة واحدة يوميا ", pay(power));

        View water = open(main, 6, 2, "2222", "3200");
        assertEquals("مبلغ الفاتورة هو : 3200", click(water, R.id.cmdquerybalance));
        assertEquals("تم تسديد الرقم 2222بنجاح", pay(water));
        // Both successful payments come off the agent's balance: 100000 - 4500 - 3200 = 92300,
        // with a delta of 0.
        assertEquals(100000 - 4500 - 3200, backend.balance(AppRun.AGENT), 0);
    }

    @Test
    public void missingRegionBadAccountAndAmountAreRefused() throws Exception {
        MainActivity main = AppRun.logIn();
        // Region 0 means no region chosen; querying must stop at a toast.
        View d = open(main, 7, 0, "12345", "1000");
        d.findViewById(R.id.cmdquerybalance).performClick();
        assertEquals("يرجى اختيار المنطقة", ShadowToast.getTextOfLatestToast());
        ((Spinner) d.findViewById(R.id.cboregion)).setSelection(2);
        // Region 2 has no bill for account 12345, so the query shows an error text.
        assertEquals("خطأ في الاستعلام", click(d, R.id.cmdquerybalance));
        EditText account = d.findViewById(R.id.txtCounterNo);
        // A three-digit account is refused with a field error before any payment.
        account.setText("123");
        d.findViewById(R.id.water).performClick();
        assertEquals("أدخل رقم مشترك صحيح", account.getError());
        EditText amount = d.findViewById(R.id.txtbillamount);
        // 450 is below the 500 minimum; 100000 is also refused, so the upper limit excludes 100000
        // itself.
        amount.setText("450");
        d.findViewById(R.id.water).performClick();
        assertEquals(" المبلغ يجب ان لا يقل عن 500 ريال ولا يزيد عن 100 الف ريال", amount.getError());
        amount.setText("100000");
        d.findViewById(R.id.water).performClick();
        assertEquals("المبلغ يجب ان لا يقل عن 500 ريال ولا يزيد عن 100 الف ريال", amount.getError());
        // None of the refused inputs may reach a payment, so the transaction log stays empty.
        assertTrue(backend.transactions().isEmpty());
    }
}
