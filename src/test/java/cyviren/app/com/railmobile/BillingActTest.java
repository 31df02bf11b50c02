/*
 * Tests BillingAct, the mobile-line billing screen reached from grid tiles 0 and 1, against the
 * test backend. Tab one queries a line's balance and takes payments. The packages tab lists offers
 * grouped under headers, which can be added or renewed. The int "payment_counter" in the
 * "RM_Counters" preferences acts as a query allowance: the asserts show that one query lowers it
 * by one and one payment raises it by three. The helpers open a tile, type a number, pay with a
 * queued "yes", wait for the package list, and find list rows or offers.
 */
package cyviren.app.com.railmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BillingActTest extends AgainstBackend {
    @Test
    public void tabOnePaysAfterYes() throws Exception {
        BillingAct act = tile(AppRun.logIn(), 0);
        type(act, "771234567");
        // Typing the number alone starts the query, which completes asynchronously.
        AppRun.waitFor(() -> AppRun.text(act, R.id.txtmobilenet).length() > 0);
        assertEquals("350.0", AppRun.text(act, R.id.txtmobilenet));
        assertEquals("غير متسلف", AppRun.text(act, R.id.txtmoreinfo));
        // One query leaves the counter at 2, and the payment below takes it to 2 + 3 = 5.
        assertEquals(2, counter());
        pay(act, "500");
        // The agent pays 500 from 100000, and the line goes from 350 to 850.
        assertEquals("99500.0", AppRun.text(act, R.id.txtbalance));
        assertEquals(850, backend.subscriberBalance("771234567"), 0);
        assertEquals(5, counter());
    }

    @Test
    public void tabTwoListsGroupedPackagesAndPaysAndAdds() throws Exception {
        BillingAct act = tile(AppRun.logIn(), 1);
        type(act, "771234567");
        ExpandableListView list = list(act);
        // Group order is checked as the header texts joined with "|".
        assertEquals("باقات انترنت|باقات تواصل|باقات مكالمات", headers(list));
        // ic_owner marks a package already on the line and ic_others one that is not. After P102
        // is added, the same OfferClass object switches to ic_owner in place.
        assertEquals(R.drawable.ic_owner, offer(list, 0, 0).getImageId());
        assertEquals("الباقة مضافة", offer(list, 0, 0).getOfferexp());
        OfferClass p102 = offer(list, 0, 1);
        assertEquals(R.drawable.ic_others, p102.getImageId());
        row(list, "مزايا نت 5 جيجا").findViewById(R.id.cmdRemoveOffer).performClick();
        // The add confirmation is answered by clicking its positive button directly, not through
        // answerNext.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.waitFor(() -> AppRun.text(act, R.id.txtmoreinfo).endsWith("5 جيجا بنجاح"));
        assertEquals(R.drawable.ic_owner, p102.getImageId());
        assertEquals(Set.of("P101", "P102"), backend.packagesOn("771234567"));
        // The package is charged to the agent (100000 to 98500), and the line's own balance stays
        // at 350.
        assertEquals(98500, backend.balance(AppRun.AGENT), 0);
        assertEquals(350, backend.subscriberBalance("771234567"), 0);
    }

    @Test
    public void allowanceAtZeroRefusesQueriesUntilAPaymentAddsThree() throws Exception {
        MainActivity main = AppRun.logIn();
        // The allowance is zeroed after login and before the billing screen opens.
        prefs().edit().putInt("payment_counter", 0).commit();
        BillingAct act = tile(main, 0);
        type(act, "771234567");
        assertEquals("يرجى التسديد لكي تتمكن من الاستعلام", ShadowToast.getTextOfLatestToast());
        // A refused query leaves the net-balance field empty.
        assertEquals("", AppRun.text(act, R.id.txtmobilenet));
        pay(act, "500");
        // A payment raises the allowance from 0 to 3, so the next query is allowed and spends one,
        // leaving 2.
        assertEquals(3, counter());
        type(act, "9712345678");
        AppRun.waitFor(() -> AppRun.text(act, R.id.txtmobilenet).length() > 0);
        assertEquals("600.0", AppRun.text(act, R.id.txtmobilenet));
        assertEquals(2, counter());
    }

    @Test
    public void packagesTabReadsTheLineFromTheListHeaderWhenNotQueried() throws Exception {
        MainActivity main = AppRun.logIn();
        // With the allowance at zero on tab one, the test then switches tabs to check what the
        // packages tab shows for the line.
        prefs().edit().putInt("payment_counter", 0).commit();
        BillingAct act = tile(main, 0);
        type(act, "783456789");
        ((BottomNavigationView) act.findViewById(R.id.navigation)).setSelectedItemId(2);
        ExpandableListView list = list(act);
        AppRun.waitFor(() -> AppRun.text(act, R.id.txtmobilenet).length() > 0);
        assertEquals("5000.0", AppRun.text(act, R.id.txtmobilenet));
        // The info text is trimmed here because it carries padding spaces.
        assertEquals("غير متسلف", AppRun.text(act, R.id.txtmoreinfo).trim());
        assertEquals("باقات الفوترة|باقات تواصل", headers(list));
        assertEquals("F301", offer(list, 0, 0).getofferid());
        assertEquals(R.drawable.ic_owner, offer(list, 0, 0).getImageId());
    }

    @Test
    public void wrongLengthAndAmountOverBalanceAreRefused() throws Exception {
        BillingAct act = tile(AppRun.logIn(), 0);
        type(act, "77123");
        act.findViewById(R.id.cmdquerybal).performClick();
        // A 5-digit number is caught by the query button's length check and reported in lblmsg.
        assertEquals("الجوال يجب ان يتكون من 9 ارقام", AppRun.text(act, R.id.lblmsg));
        ((EditText) act.findViewById(R.id.txtAmount)).setText("500");
        act.findViewById(R.id.cmdpayment).performClick();
        // A payment with the short number is refused by a toast that names both the length rule
        // and the minimum amount.
        assertEquals("رقم التلفون يجب ان يتكون من 9 ارقام والمبلغ لا يقل عن 20", ShadowToast.getTextOfLatestToast());
        type(act, "771234567");
        ((EditText) act.findViewById(R.id.txtAmount)).setText("200000");
        act.findViewById(R.id.cmdpayment).performClick();
        // With a valid number, 200000 is refused by a toast before any request; the test then
        // confirms that no transaction reached the backend.
        assertEquals("لا يمكنك تسديد مبلغ أقل من رصيدك الحالي", ShadowToast.getTextOfLatestToast());
        assertTrue(backend.transactions().isEmpty());
    }

    @Test
    public void borrowedLineIsFoundAndItsPackagesCostTheAdvanceMore() throws Exception {
        // The agent account is added again with a balance of 1000, so that only cheaper packages
        // are affordable.
        backend.addAccount(AppRun.AGENT, AppRun.AGENT_PASSWORD, "وكيل", 1000, true);
        BillingAct act = tile(AppRun.logIn(), 1);
        type(act, "772345678");
        ExpandableListView list = list(act);
        // The borrowed state shows as this exact padded text, and the test waits for it before
        // acting.
        AppRun.waitFor(() -> AppRun.text(act, R.id.txtmoreinfo).equals("  متسلف "));
        row(list, "مزايا نت 5 جيجا").findViewById(R.id.cmdRemoveOffer).performClick();
        assertEquals("رصيدك لا يسمح بهذه العملية", ShadowToast.getTextOfLatestToast());
        // The unaffordable package is refused by a toast before any confirmation dialog is built.
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
        row(list, "مزايا نت 1 جيجا").findViewById(R.id.cmdRemoveOffer).performClick();
        // The affordable package's confirmation message ends with its price, 620.0.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().endsWith("وبمبلغ 620.0"));
    }

    @Test
    public void dialogRenewsAnOwnedPackageOnlyAndShowsARefusedAdd() throws Exception {
        BillingAct act = tile(AppRun.logIn(), 1);
        type(act, "783456789");
        ExpandableListView list = list(act);
        // Queues the negative button for the next dialog; the owned-package dialog hides its
        // positive button.
        AppRun.answerNext(AlertDialog.BUTTON_NEGATIVE);
        row(list, "فوترة شاملة 2000").findViewById(R.id.cmdpaytrx).performClick();
        assertEquals(View.GONE, ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
        AppRun.waitFor(() -> AppRun.text(act, R.id.txtmoreinfo).endsWith("2000 بنجاح"));
        // The negative choice renewed the owned package and charged the line's balance, which ends
        // at 3000.
        assertEquals(3000, backend.subscriberBalance("783456789"), 0);
        AppRun.answerNext(AlertDialog.BUTTON_POSITIVE);
        row(list, "فوترة شاملة 4000").findViewById(R.id.cmdpaytrx).performClick();
        AppRun.waitFor(() -> AppRun.text(act, R.id.txtmoreinfo).startsWith("فشلت"));
        assertTrue(AppRun.text(act, R.id.txtmoreinfo).contains("رصيد الرقم غير كاف"));
        // The backend refuses the add, and the line still holds only F301.
        assertEquals(Set.of("F301"), backend.packagesOn("783456789"));
    }

    @Test
    public void failedQueryIsSentAgainForTheSameNumber() throws Exception {
        BillingAct act = tile(AppRun.logIn(), 0);
        type(act, "773333333");
        AppRun.waitFor(() -> AppRun.text(act, R.id.lblmsg).startsWith("فشلت"));
        act.findViewById(R.id.cmdquerybal).performClick();
        // Pressing query again resends the request for the same number and shows the pending text
        // until the next failure.
        assertEquals("جاري طلب الاستعلام ..", AppRun.text(act, R.id.lblmsg));
        AppRun.waitFor(() -> AppRun.text(act, R.id.lblmsg).startsWith("فشلت"));
    }

    @Test
    public void confirmationLeftWithBackSendsNothing() throws Exception {
        BillingAct act = tile(AppRun.logIn(), 0);
        ((EditText) act.findViewById(R.id.txtAmount)).setText("500");
        type(act, "771234567");
        AppRun.answerNext(AlertDialog::onBackPressed);
        act.findViewById(R.id.cmdpayment).performClick();
        // Backing out of the confirmation leaves the pay button enabled and sends nothing.
        assertTrue(act.findViewById(R.id.cmdpayment).isEnabled());
        assertTrue(backend.transactions().isEmpty());
    }

    @Test
    public void leavingStopsTheProgressTimer() throws Exception {
        AppRun.logIn();
        // Threads alive before the screen opens are recorded, so the new java.util.Timer thread
        // can be told apart by its default "Timer-" name.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        ActivityController<BillingAct> screen = Robolectric.buildActivity(BillingAct.class).setup();
        Thread timer = Thread.getAllStackTraces().keySet().stream()
                .filter(t -> !before.contains(t) && t.getName().startsWith("Timer-")).findFirst().get();
        screen.get().findViewById(R.id.btn_exit).performClick();
        screen.pause().stop().destroy();
        // Passes only once the timer thread has ended after exit and destroy.
        AppRun.waitFor(() -> !timer.isAlive());
    }

    private static BillingAct tile(MainActivity main, int pos) {
        GridView grid = main.findViewById(R.id.mygridview);
        grid.performItemClick(grid.getAdapter().getView(pos, null, grid), pos, pos);
        return AppRun.next(main, BillingAct.class);
    }

    private static void type(BillingAct act, String number) {
        ((EditText) act.findViewById(R.id.txtmobile_no)).setText(number);
    }

    private static void pay(BillingAct act, String amount) throws InterruptedException {
        ((EditText) act.findViewById(R.id.txtAmount)).setText(amount);
        AppRun.answerNext(AlertDialog.BUTTON_POSITIVE);
        act.findViewById(R.id.cmdpayment).performClick();
        AppRun.waitFor(() -> AppRun.text(act, R.id.lblmsg).endsWith("بنجاح"));
    }

    private static ExpandableListView list(BillingAct act) throws InterruptedException {
        ExpandableListView list = act.findViewById(R.id.expandableList);
        // The adapter is set only when the asynchronous load finishes, so its presence marks the
        // list as ready.
        AppRun.waitFor(() -> list.getExpandableListAdapter() != null);
        return list;
    }

    private static String headers(ExpandableListView list) {
        StringBuilder sb = new StringBuilder();
        for (int g = 0; g < list.getExpandableListAdapter().getGroupCount(); g++) {
            // Group views are built straight from the adapter, so no layout pass is needed to read
            // the headers.
            View v = list.getExpandableListAdapter().getGroupView(g, false, null, list);
            sb.append(g > 0 ? "|" : "").append(((TextView) v.findViewById(R.id.tv_header)).getText());
        }
        return sb.toString();
    }

    private static OfferClass offer(ExpandableListView list, int group, int child) {
        return (OfferClass) list.getExpandableListAdapter().getChild(group, child);
    }

    private static View row(ExpandableListView list, String name) {
        for (int g = 0; g < list.getExpandableListAdapter().getGroupCount(); g++) {
            // All groups are expanded and the list is laid out at a fixed 480 by 4000 size, so
            // that ExpandableListView creates its row views. Only rows that fit in that height can
            // be found.
            list.expandGroup(g);
        }
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(R.id.txtTitel);
            if (t != null && name.equals(t.getText().toString())) return list.getChildAt(i);
        }
        // The error carries the title that was not found.
        throw new AssertionError(name);
    }

    private static int counter() {
        // Returns -1 when the key has never been written.
        return prefs().getInt("payment_counter", -1);
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("RM_Counters", Context.MODE_PRIVATE);
    }
}
