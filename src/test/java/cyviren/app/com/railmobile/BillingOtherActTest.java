/*
 * Tests BillingOtherAct, which grid tiles 3, 4, 5 and 9 open with different rules. Tile 3 takes
 * 8-digit numbers that start with 0, with a minimum of 500 and a per-payment cap of 5000. Tile 4
 * needs at least 1000. Tile 5 loads a package spinner. Tile 9 takes 9-digit numbers, and its query
 * fills in the amount. pay() treats the re-enabling of the pay button as the end of a payment and
 * returns the message it left. typeNumber waits on the field where that tile shows its query
 * result.
 */
package cyviren.app.com.railmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BillingOtherActTest extends AgainstBackend {
    private static BillingOtherAct tile(MainActivity main, int pos) {
        GridView grid = main.findViewById(R.id.mygridview);
        grid.performItemClick(grid.getAdapter().getView(pos, null, grid), pos, pos);
        return AppRun.next(main, BillingOtherAct.class);
    }

    /** Types the amount (if any) and pays, answering yes; returns the message shown. */
    private static String pay(BillingOtherAct act, String amount) throws Exception {
        // A null amount keeps whatever is already in the field or comes from the tile's own
        // pricing.
        if (amount != null) ((EditText) act.findViewById(R.id.txtAmount)).setText(amount);
        AppRun.answerNext(AlertDialog.BUTTON_POSITIVE);
        act.findViewById(R.id.cmdpayment).performClick();
        AppRun.waitFor(() -> act.findViewById(R.id.cmdpayment).isEnabled());
        return AppRun.text(act, R.id.lblmsg);
    }

    private static void typeNumber(BillingOtherAct act, String number, int shownIn) throws Exception {
        ((EditText) act.findViewById(R.id.txtmobile_no)).setText(number);
        // Each tile shows its query result in a different view, so the caller names which view to
        // wait on.
        AppRun.waitFor(() -> AppRun.text(act, shownIn).length() > 0);
    }

    @Test
    public void landlineQueryThenPayOnceADay() throws Exception {
        BillingOtherAct act = tile(AppRun.logIn(), 3);
        typeNumber(act, "01234567", R.id.txtmobilenet);
        assertEquals("3500.0", AppRun.text(act, R.id.txtmobilenet));
        assertEquals("تم تسديد الرقم 01234567بنجاح", pay(act, "1000"));
        assertEquals(99000, backend.balance(AppRun.AGENT), 0);
        // A second payment to the same number is refused by the backend's once-a-day rule, and the
        // message shows it.
        assertEquals("فشلت عملية السداد للرقم 01234567  يسمح بالتسديد فقط لمرة واحدة يوميا ", pay(act, "1000"));
    }

    @Test
    public void adslPackagesListedThenOnePaid() throws Exception {
        BillingOtherAct act = tile(AppRun.logIn(), 5);
        // Tile 5 fetches its packages when it opens, and the pay button is enabled once the fetch
        // is done.
        AppRun.waitFor(() -> act.findViewById(R.id.cmdpayment).isEnabled());
        Spinner packages = act.findViewById(R.id.spnr_Amount);
        assertEquals(4, packages.getAdapter().getCount());
        typeNumber(act, "01777777", R.id.lblmsg2);
        assertTrue(AppRun.text(act, R.id.lblmsg2).startsWith("الرصيد0 انتهاء"));
        assertTrue(AppRun.text(act, R.id.lblmsg2).endsWith("الاشتراك الشهري 5000"));
        packages.setSelection(2);
        assertEquals("تم تسديد الرقم 01777777بنجاح", pay(act, null));
        // The package at spinner index 2 costs 100000 - 92000 = 8000.
        assertEquals(92000, backend.balance(AppRun.AGENT), 0);
    }

    @Test
    public void yemen4gQueryFillsAmountThenPays() throws Exception {
        BillingOtherAct act = tile(AppRun.logIn(), 9);
        typeNumber(act, "100123456", R.id.txtAmount);
        // The query writes the package price into the amount field, so pay(act, null) charges
        // 3500, leaving 96500.
        assertEquals("3500", AppRun.text(act, R.id.txtAmount));
        assertEquals("سعر الباقة 3500", AppRun.text(act, R.id.lblmsg2));
        assertEquals("تم تسديد الرقم 100123456بنجاح", pay(act, null));
        assertEquals(96500, backend.balance(AppRun.AGENT), 0);
    }

    @Test
    public void confirmationLeftWithBackSendsNothing() throws Exception {
        BillingOtherAct act = tile(AppRun.logIn(), 3);
        typeNumber(act, "01234567", R.id.txtmobilenet);
        ((EditText) act.findViewById(R.id.txtAmount)).setText("1000");
        AppRun.answerNext(AlertDialog::onBackPressed);
        act.findViewById(R.id.cmdpayment).performClick();
        assertTrue(backend.transactions().isEmpty());
    }

    @Test
    public void badAmountsAndNumbersAreRefused() throws Exception {
        MainActivity main = AppRun.logIn();
        BillingOtherAct ptc = tile(main, 4);
        ((EditText) ptc.findViewById(R.id.txtAmount)).setText("800");
        ptc.findViewById(R.id.cmdpayment).performClick();
        assertEquals(" قيمة باقة هاتفي يجب ان تكون اكبر او يساوي 1000 ريال", ShadowToast.getTextOfLatestToast());

        BillingOtherAct land = tile(main, 3);
        EditText amount = land.findViewById(R.id.txtAmount);
        amount.setText("400");
        land.findViewById(R.id.cmdpayment).performClick();
        // 400 is under the 500 minimum, which is reported as an error on the amount field.
        assertEquals(" الحد الادنى لتسديد هذه الخدمة لا يقل عن 500 ريال", amount.getError());
        ((EditText) land.findViewById(R.id.txtmobile_no)).setText("0123");
        amount.setText("1000");
        land.findViewById(R.id.cmdpayment).performClick();
        assertEquals("الهاتف يجب ان يتكون من 8 ارقام", AppRun.text(land, R.id.lblmsg));
        ((EditText) land.findViewById(R.id.txtmobile_no)).setText("12345678");
        land.findViewById(R.id.cmdpayment).performClick();
        assertEquals("الهاتف يجب ان يبدأ ب 0 ", AppRun.text(land, R.id.lblmsg));
        ((EditText) land.findViewById(R.id.txtmobile_no)).setText("09999999");
        // "09999999" passes the local checks, so a query is sent, and it fails on the backend.
        AppRun.waitFor(() -> "فشلت العملية ".equals(AppRun.text(land, R.id.lblmsg)));
        amount.setText("5000");
        land.findViewById(R.id.cmdpayment).performClick();
        // The amount 5000 itself is refused, so the cap check rejects amounts equal to 5000.
        assertEquals("سقف التسديد للهاتف الثابت للعملية الواحدة هو 5000 ريال", amount.getError());

        BillingOtherAct g4 = tile(main, 9);
        ((EditText) g4.findViewById(R.id.txtmobile_no)).setText("10012345");
        g4.findViewById(R.id.cmdpayment).performClick();
        assertEquals("الهاتف يجب ان يتكون من 9 ارقام", AppRun.text(g4, R.id.lblmsg));
        // None of the refusals above reached the backend.
        assertTrue(backend.transactions().isEmpty());

        // With the backend stopped, opening tile 5 reports a toast that the package fetch failed.
        backend.stop();
        tile(main, 5);
        AppRun.waitFor(() -> "فشل في جلب باقات ADSL".equals(ShadowToast.getTextOfLatestToast()));
    }
}
