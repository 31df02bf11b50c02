/*
 * Tests the Main2Activity login screen against the test backend, covering a good login, refusals
 * and activation by code. Results are read from labels, from the static SecVar fields and from
 * whether a next activity was started.
 */
package cyviren.app.com.railmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AgainstBackend {
    @Test
    public void goodLogInReachesMainMenuWithNameAndBalance() throws Exception {
        MainActivity main = AppRun.logIn();
        AppRun.waitFor(() -> AppRun.text(main, R.id.tv_main_user_name).length() > 0);
        assertEquals("وكيل تجريبي", AppRun.text(main, R.id.tv_main_user_name));
        assertEquals("100000 ريال", AppRun.text(main, R.id.tv_main_user_budget));
        assertEquals(100000.0, SecVar.balance, 0.0);
        assertEquals(19678, SecVar.islogin);
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        Main2Activity login = AppRun.start();
        AppRun.typeLogin(login, AppRun.AGENT, "9999");
        assertEquals("رقم الحساب او كلمة المرور غير صحيحة", AppRun.text(login, R.id.lblmsg));
        // A refused login starts no activity.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void emptyFieldIsRefusedBeforeAnyRequest() throws Exception {
        Main2Activity login = AppRun.start();
        ((EditText) login.findViewById(R.id.txtaccount)).setText(AppRun.AGENT);
        login.findViewById(R.id.cmdlogin).performClick();
        // The button stays enabled and the error sits on the password field, as the check happens
        // before any request.
        assertTrue(login.findViewById(R.id.cmdlogin).isEnabled());
        assertEquals("أدخل كلمة المرور", ((EditText) login.findViewById(R.id.txtpassword)).getError());
        // No token is stored, which shows that no login completed.
        assertNull(SecVar.tokenString);
    }

    @Test
    public void noConnectionIsSaid() throws Exception {
        Main2Activity login = AppRun.start();
        backend.stop();
        AppRun.typeLogin(login, AppRun.AGENT, AppRun.AGENT_PASSWORD);
        assertEquals("تعذر الاتصال بالخادم", AppRun.text(login, R.id.lblmsg));
    }

    @Test
    public void accountNeedingActivationLogsInAfterItsCode() throws Exception {
        Main2Activity login = AppRun.start();
        AppRun.typeLogin(login, "722222222", "5678");
        // SecVar.verified holds 10 while the account waits for its activation code.
        assertEquals(10, SecVar.verified);
        // The wrong code is chosen so that it always differs from the real one: "111111" if the
        // real code is "000000", else "000000".
        enterCode(login, "000000".equals(backend.activationCode("722222222")) ? "111111" : "000000");
        assertEquals(10, SecVar.verified);

        enterCode(login, backend.activationCode("722222222"));
        MainActivity main = AppRun.next(login, MainActivity.class);
        AppRun.waitFor(() -> SecVar.balance > 0);
        assertTrue(backend.activated("722222222"));
    }

    private static void enterCode(Main2Activity login, String code) throws InterruptedException {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(code);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The login button is enabled again when the code request has been answered, so waiting
        // for it marks the end of each attempt.
        AppRun.waitFor(() -> login.findViewById(R.id.cmdlogin).isEnabled());
    }
}
