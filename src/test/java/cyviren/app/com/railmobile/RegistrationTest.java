/*
 * Walks the sign-up flow from the log-in screen: open the registration form, fill it, confirm
 * sending, enter the activation code, then log in with the new account. Each test reads the
 * expected code, or the lack of one, from backend for MOBILE, so the form and the backend must
 * agree on that number.
 */
package cyviren.app.com.railmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest extends AgainstBackend {
    /**
     * The number fill types into the form, and the key used for every backend lookup; fill also
     * sets password 4321, which the first test logs in with.
     */
    private static final String MOBILE = "733333333";
    @Test
    public void newAccountIsRegisteredConfirmedAndLogsIn() throws Exception {
        Main2Activity login = AppRun.start();
        AccountRegAct reg = open(login);
        send(reg, "عميل جديد");
        // The code the backend holds for MOBILE is typed into the dialog, so confirmation
        // succeeds.
        confirm(backend.activationCode(MOBILE));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("تم التحقق"));

        AppRun.typeLogin(login, MOBILE, "4321");
        AppRun.next(login, MainActivity.class);
        assertEquals(19678, SecVar.islogin);
    }

    @Test
    public void emptyNameAndWrongCodeAreRefused() throws Exception {
        Main2Activity login = AppRun.start();
        AccountRegAct reg = open(login);
        // The name is empty, so the click must stop at the field error, and no account may exist
        // yet for MOBILE (a null code).
        fill(reg, "");
        reg.findViewById(R.id.cmdSendTrx).performClick();
        assertEquals("اسم المستفيد يجب ان يكون ثلاثا مع  اللقب",
                ((EditText) reg.findViewById(R.id.txtuser_name)).getError());
        assertNull(backend.activationCode(MOBILE));

        send(reg, "عميل جديد");
        // The chosen code always differs from the real one: 111111 if the real code is 000000,
        // otherwise 000000.
        confirm(backend.activationCode(MOBILE).equals("000000") ? "111111" : "000000");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("فشلت عملية التحقق من الحسابE7091"));
        // A refused code must leave the account unactivated.
        assertFalse(backend.activated(MOBILE));
    }

    @Test
    public void backOnTheConfirmationSendsNothingAndTheFormStillWorks() throws Exception {
        AccountRegAct reg = open(AppRun.start());
        fill(reg, "عميل جديد");
        // The next dialog is dismissed with back rather than answered, so nothing may be sent.
        AppRun.answerNext(AlertDialog::onBackPressed);
        reg.findViewById(R.id.cmdSendTrx).performClick();
        assertNull(backend.activationCode(MOBILE));
        // After the dismissed dialog, the same form must still send and bring up the code dialog.
        send(reg, "عميل جديد");
    }

    private static AccountRegAct open(Main2Activity login) {
        login.findViewById(R.id.lblregister).performClick();
        return AppRun.next(login, AccountRegAct.class);
    }

    /** Fills the form, answers yes, and waits for the reply that brings the code dialog. */
    private static void send(AccountRegAct reg, String name) throws InterruptedException {
        fill(reg, name);
        AppRun.answerNext(AlertDialog.BUTTON_POSITIVE);
        reg.findViewById(R.id.cmdSendTrx).performClick();
        // The send button is hidden once the reply has arrived, which is the point at which the
        // code dialog can be read.
        AppRun.waitFor(() -> reg.findViewById(R.id.cmdSendTrx).getVisibility() == View.GONE);
    }

    private static void fill(AccountRegAct reg, String name) {
        ((EditText) reg.findViewById(R.id.txtuser_name)).setText(name);
        ((EditText) reg.findViewById(R.id.txtaccmobile_no)).setText(MOBILE);
        ((EditText) reg.findViewById(R.id.txtuserpass)).setText("4321");
        ((EditText) reg.findViewById(R.id.txtuser_address)).setText("صنعاء");
    }

    private static void confirm(String code) throws InterruptedException {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.editTextOtp)).setText(code);
        // Clearing earlier toasts makes the wait below end only on the toast that answers this
        // confirmation.
        ShadowToast.reset();
        dialog.findViewById(R.id.buttonConfirm).performClick();
        AppRun.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
    }
}
