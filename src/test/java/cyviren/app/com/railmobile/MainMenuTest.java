/*
 * Tests MainActivity's navigation drawer and toolbar: changing the password, starting call and SMS
 * intents, opening help screens and switching between grid and list views. drawer() runs a menu
 * item and returns the intent it started, if any. changePassword() fills the dialog's form by
 * child index. toggle() presses the toolbar view switch and reads back the view mode saved in the
 * "ViewMode" preferences.
 */
package cyviren.app.com.railmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** A phone-sized screen: on Robolectric's default 470dp one the password dialog leaves no room for its buttons. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class MainMenuTest extends AgainstBackend {
    private static Intent drawer(MainActivity main, int item) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        // Returns null if the menu item started no activity.
        return shadowOf(main).getNextStartedActivity();
    }

    /** Types old, new and repeated password into the change-password dialog and confirms. */
    private static ViewGroup changePassword(String old, String new1, String new2) {
        // The form's children are used by index: 1, 3 and 5 are the old, new and repeated
        // password, 7 is the message text and 8 is a grid holding the buttons.
        ViewGroup form = (ViewGroup) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        ((EditText) form.getChildAt(1)).setText(old);
        ((EditText) form.getChildAt(3)).setText(new1);
        ((EditText) form.getChildAt(5)).setText(new2);
        // Idling the main looper lets the button grid lay out its children before getChildAt(1) is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        ((GridView) form.getChildAt(8)).getChildAt(1).findViewById(R.id.button2).performClick();
        return form;
    }

    @Test
    public void changedPasswordIsNeededForTheNextLogIn() throws Exception {
        MainActivity main = AppRun.logIn();
        drawer(main, R.id.mnuchangepass);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ViewGroup form = changePassword("1234", "98765", "98765");
        AppRun.waitFor(() -> !dialog.isShowing());
        assertEquals("تمت العملية  تغيير كلمة المروور بنجاح", ((TextView) form.getChildAt(7)).getText().toString());
        // The new password is kept in SecVar.userpass, and the following login with the old one is
        // refused.
        assertEquals("98765", SecVar.userpass);

        Main2Activity login = AppRun.start();
        AppRun.typeLogin(login, AppRun.AGENT, "1234");
        assertEquals("رقم الحساب او كلمة المرور غير صحيحة", AppRun.text(login, R.id.lblmsg));
        AppRun.typeLogin(login, AppRun.AGENT, "98765");
        AppRun.next(login, MainActivity.class);
    }

    @Test
    public void wrongOldPasswordMismatchOrShortNewOneIsRefused() throws Exception {
        MainActivity main = AppRun.logIn();
        drawer(main, R.id.mnuchangepass);
        String[][] cases = {{"4321", "98765", "98765", "كلمة المرور القديمة غير صحيحة"},
                {"1234", "98765", "98766", "عدم تطابق كلمة المرور الجديدة"},
                {"1234", "987", "987", "كلمة المرور يجب ان لا تقل عن 6 احرف"}};
        // Each case is typed into the same dialog, which stays open after every refusal.
        for (String[] c : cases) {
            changePassword(c[0], c[1], c[2]);
            assertEquals(c[3], ShadowToast.getTextOfLatestToast());
        }
        shadowOf(Looper.getMainLooper()).idle();
        // After all three refusals, neither the app copy nor the backend copy of the password has
        // changed.
        assertEquals("1234", SecVar.userpass);
        assertEquals("1234", backend.password(AppRun.AGENT));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    private static void resolver(Activity activity, Intent intent) {
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "phone.app";
        app.activityInfo.name = "phone.app.Main";
        // Registers a handling activity for this exact intent with the shadow package manager, so
        // that queries for it find a match.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(intent, app);
    }

    @Test
    public void drawerCallsSendsSmsAndOpensHelpAndNotifications() throws Exception {
        MainActivity main = AppRun.logIn();
        resolver(main, new Intent(Intent.ACTION_DIAL, Uri.parse("tel:121")));
        resolver(main, new Intent(Intent.ACTION_VIEW, Uri.parse("sms:123")));
        Intent call = drawer(main, R.id.mnucontactus);
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:121", call.getDataString());
        Intent sms = drawer(main, R.id.mnumoreinfo);
        assertEquals("sms:123", sms.getDataString());
        // The SMS intent carries its text in the "sms_body" extra.
        assertEquals("ريال موبايل", sms.getStringExtra("sms_body"));
        assertEquals(FAQ.class.getName(), drawer(main, R.id.mnuquestion).getComponent().getClassName());
        assertEquals(Notification_Act.class.getName(), drawer(main, R.id.mnunotification).getComponent().getClassName());
    }

    /** Presses item_menu_1 in the activity's toolbar, as a person would. */
    private static int toggle(Activity activity) {
        // Pending main-thread work runs before the toolbar menu is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.item_menu_1, 0));
        // Returns the saved view mode, or -1 if none has been saved yet.
        return activity.getSharedPreferences("ViewMode", 0).getInt("currentViewMode", -1);
    }

    @Test
    public void toolbarItemSwitchesGridAndListAndSavesTheChoice() throws Exception {
        MainActivity main = AppRun.logIn();
        assertEquals(MainActivity.VIEW_MODE_LISTVIEW, toggle(main));
        assertFalse(main.findViewById(R.id.mygridview).isShown());
        assertEquals(MainActivity.VIEW_MODE_GRIDVIEW, toggle(main));
        assertTrue(main.findViewById(R.id.mygridview).isShown());

        // The reports screen at tile 8 has its own toggle and grid and list views, and the same
        // checks are run on it.
        ReportsTest.tile(main, 8);
        MainReportActivity reports = AppRun.next(main, MainReportActivity.class);
        assertEquals(MainReportActivity.VIEW_MODE_LISTVIEW, toggle(reports));
        assertTrue(reports.findViewById(R.id.myListview1).isShown());
        assertFalse(reports.findViewById(R.id.mygridview).isShown());
        assertEquals(MainReportActivity.VIEW_MODE_GRIDVIEW, toggle(reports));
        assertTrue(reports.findViewById(R.id.mygridview).isShown());
    }
}
