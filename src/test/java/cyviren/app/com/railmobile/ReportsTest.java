/*
 * Covers the reports screen, opened from tile 8 of the main grid. Each report tile either fetches
 * directly (tile 0) or shows a date form whose child 4 submits it. A finished reply starts
 * ViewReport, whose WebView HTML is read back through Robolectric's shadow. The tests check the
 * balance report, the three range reports after a real bill payment, the date-range limits, and
 * sharing and closing from ViewReport.
 */
package cyviren.app.com.railmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.LocalDate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ReportsTest extends AgainstBackend {
    /** Clicks the tile at pos of the activity's grid. */
    static void tile(android.app.Activity activity, int pos) {
        AdapterView<?> grid = activity.findViewById(R.id.mygridview);
        // performItemClick needs a row view, so one is built from the adapter for pos; pos is also
        // passed as the item id.
        grid.performItemClick(grid.getAdapter().getView(pos, null, (ViewGroup) grid), pos, pos);
    }

    private static MainReportActivity reports(MainActivity main) {
        tile(main, 8);
        return AppRun.next(main, MainReportActivity.class);
    }

    /** The ViewReport that the reports screen opens once its reply is in. */
    private static ViewReport report(MainReportActivity reports) throws InterruptedException {
        // peekNextStartedActivity leaves the intent in place, so AppRun.next can still take it
        // afterwards.
        AppRun.waitFor(() -> shadowOf(reports).peekNextStartedActivity() != null);
        return AppRun.next(reports, ViewReport.class);
    }

    private static String shown(ViewReport view) {
        // The report HTML is read from the last loadDataWithBaseURL call on the WebView.
        return shadowOf((WebView) view.findViewById(R.id.repwebview)).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void balanceReportShowsTheBalanceAndBackCloses() throws Exception {
        MainReportActivity reports = reports(AppRun.logIn());
        tile(reports, 0);
        // The agent's balance of 100000 must appear as a whole cell text; tile 4 then closes the
        // reports screen.
        assertTrue(shown(report(reports)).contains(">100000<"));
        tile(reports, 4);
        assertTrue(reports.isFinishing());
    }

    @Test
    public void rangeReportsListThePaymentMadeInTheRun() throws Exception {
        MainActivity main = AppRun.logIn();
        tile(main, 7);
        AlertDialog bill = ShadowAlertDialog.getLatestAlertDialog();
        // Pending main-thread work runs before the spinner and fields are set.
        shadowOf(Looper.getMainLooper()).idle();
        ((Spinner) bill.findViewById(R.id.cboregion)).setSelection(1);
        ((EditText) bill.findViewById(R.id.txtCounterNo)).setText("12345");
        ((EditText) bill.findViewById(R.id.txtbillamount)).setText("4500");
        AppRun.answerNext(AlertDialog.BUTTON_POSITIVE);
        bill.findViewById(R.id.water).performClick();
        // The bill is paid before the reports are opened, so every range report has at least this
        // 4500 payment to list.
        AppRun.waitFor(() -> ((TextView) bill.findViewById(R.id.lblresmsg)).getText().toString().contains("بنجاح"));

        MainReportActivity reports = reports(main);
        String[] titles = {"كشف حساب", "اجمالي التسديدات", "كشف تفصيلي للتسديدات"};
        for (int pos = 1; pos <= 3; pos++) {
            // Tiles 1 to 3 each show a form. It is submitted with its preset dates, and each
            // report must show its own title and the 4500 amount.
            ViewGroup form = (ViewGroup) shadowOf(showForm(reports, pos)).getView();
            form.getChildAt(4).performClick();
            String html = shown(report(reports));
            // The HTML is passed as the assertion message, so a failure shows what the report
            // contained.
            assertTrue(html, html.contains(titles[pos - 1]) && html.contains("4500"));
        }
    }

    private static AlertDialog showForm(MainReportActivity reports, int pos) {
        tile(reports, pos);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Picks a date through the field's date dialog, as setDate offers it. */
    private static void pick(View field, LocalDate d) {
        field.performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months run from 0, LocalDate months from 1, hence the minus one; for example
        // May is passed as 4.
        picker.updateDate(d.getYear(), d.getMonthValue() - 1, d.getDayOfMonth());
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the date callback write the chosen date into the field before the caller
        // reads or submits it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void periodOverTenDaysOrReversedIsRefused() throws Exception {
        MainReportActivity reports = reports(AppRun.logIn());
        LocalDate today = LocalDate.now();
        // Eleven days back to today exceeds the limit, and today to yesterday is reversed; both
        // must be refused with the same toast.
        LocalDate[][] refused = {{today.minusDays(11), today}, {today, today.minusDays(1)}};
        for (LocalDate[] range : refused) {
            ViewGroup form = (ViewGroup) shadowOf(showForm(reports, 2)).getView();
            pick(form.getChildAt(1), range[0]);
            pick(form.getChildAt(3), range[1]);
            form.getChildAt(4).performClick();
            assertEquals("يجب أن تكون الفترة أقل من 10 أيام", ShadowToast.getTextOfLatestToast());
            // getNextStartedActivity also consumes the intent, so each pass checks only its own
            // click.
            assertNull(shadowOf(reports).getNextStartedActivity());
        }
        ViewGroup form = (ViewGroup) shadowOf(showForm(reports, 2)).getView();
        // Exactly ten days back must be accepted and must open a report.
        LocalDate d = today.minusDays(10);
        pick(form.getChildAt(1), d);
        // The field shows year/month/day without zero padding, so a month of 5 appears as 5, not
        // 05.
        assertEquals(d.getYear() + "/" + d.getMonthValue() + "/" + d.getDayOfMonth(), ((TextView) form.getChildAt(1)).getText().toString());
        form.getChildAt(4).performClick();
        report(reports);
    }

    @Test
    public void viewReportSharesTextOrImageAndCloses() throws Exception {
        MainReportActivity reports = reports(AppRun.logIn());
        tile(reports, 0);
        ViewReport view = report(reports);
        view.findViewById(R.id.btn_share_text).performClick();
        // Sharing text goes through a chooser, which carries the actual send intent in
        // EXTRA_INTENT.
        Intent chooser = shadowOf(view).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("رصيدكم المتوفر هو 100000"));

        view.findViewById(R.id.btn_share_image).performClick();
        // Without storage permission, the click requests it with code 7 and shows a no-permission
        // toast instead of sharing.
        assertEquals(7, shadowOf(view).getLastRequestedPermission().requestCode);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("لا توجد صلاحية"));
        // Anything started by the refused click is consumed, so the null check after the second
        // click covers only that click.
        shadowOf(view).getNextStartedActivity();

        // With the permission it goes on to share the WebView's picture. Robolectric's WebView
        // draws nothing (capturePicture gives null), so here that ends in the app's own catch.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        view.findViewById(R.id.btn_share_image).performClick();
        assertNull(shadowOf(view).getNextStartedActivity());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("تعذر مشاركة التقرير"));

        view.findViewById(R.id.btn_close).performClick();
        // The close button must finish ViewReport.
        assertTrue(view.isFinishing());
    }
}
