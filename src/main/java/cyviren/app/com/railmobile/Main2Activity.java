/*
 * Checks that account and password are filled in, stores them in SecVar and runs the background
 * task with argument 1, reading its result as a numeric status. With 19678 and SecVar.verified 1
 * it opens MainActivity and closes this screen. With 19678 and verified 10 it asks for a 6-digit
 * activation code and logs in again, and with 19677 or any other code it shows a message. The
 * log-in button stays disabled from the press until the task reports back.
 */
package cyviren.app.com.railmobile;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The log-in screen: account and password, a token request through MyAsyncTask "1", and the
 * 6-digit activation code for an account that still needs it.
 */
public class Main2Activity extends AppCompatActivity {
    public static int[] stuf2 = new int[5];
    private EditText txtaccount;
    private EditText txtpassword;
    private TextView lblmsg;
    private Button cmdlogin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main2);
        txtaccount = findViewById(R.id.txtaccount);
        txtpassword = findViewById(R.id.txtpassword);
        lblmsg = findViewById(R.id.lblmsg);
        cmdlogin = findViewById(R.id.cmdlogin);
    }

    /**
     * Only the account is trimmed; the password is taken exactly as typed, spaces included.
     */
    public void login(View view) {
        String account = txtaccount.getText().toString().trim();
        String password = txtpassword.getText().toString();
        if (account.length() == 0) {
            txtaccount.setError("أدخل رقم الحساب");
            return;
        }
        if (password.length() == 0) {
            txtpassword.setError("أدخل كلمة المرور");
            return;
        }
        SecVar.useraccount = account;
        SecVar.userpass = password;
        // Each attempt first copies syskey2 into syskey.
        SecVar.syskey = SecVar.syskey2;
        // Disabled until processFinish runs, so a second press cannot start a parallel attempt.
        cmdlogin.setEnabled(false);
        lblmsg.setText("جاري تسجيل الدخول ..");
        new MyAsyncTask(new MyAsyncTask.AsyncResponse() {
            @Override
            public void processFinish(String output) {
                cmdlogin.setEnabled(true);
                // The output of the task must be a decimal integer; any other text makes parseInt
                // throw here.
                int st = Integer.parseInt(output);
                if (st == 19678 && SecVar.verified == 1) {
                    lblmsg.setText("");
                    startActivity(new Intent(Main2Activity.this, MainActivity.class));
                    // finish removes this screen, so Back does not return to the log-in.
                    finish();
                } else if (st == 19678 && SecVar.verified == 10) {
                    lblmsg.setText("الحساب بحاجة الى كود التفعيل");
                    askActivationCode();
                } else if (st == 19677) {
                    lblmsg.setText("رقم الحساب او كلمة المرور غير صحيحة");
                } else {
                    lblmsg.setText("تعذر الاتصال بالخادم");
                }
            }
        }).execute("1");
    }

    private void askActivationCode() {
        final EditText txtcode = new EditText(this);
        txtcode.setInputType(InputType.TYPE_CLASS_NUMBER);
        // The filter caps input at 6 characters, and the click handler still rejects shorter
        // codes.
        txtcode.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
        new AlertDialog.Builder(this)
                .setTitle("كود التفعيل")
                .setView(txtcode)
                .setPositiveButton("تفعيل", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String code = txtcode.getText().toString();
                        if (code.length() != 6) {
                            Toast.makeText(Main2Activity.this, "كود التفعيل من 6 ارقام", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // The code waits in SecVar.tempvar, and login runs again with the account
                        // and password fields still filled.
                        SecVar.tempvar = code;
                        login(cmdlogin);
                    }
                })
                .setNegativeButton("الغاء", null)
                .show();
    }

    public void register(View view) {
        startActivity(new Intent(this, AccountRegAct.class));
    }
}
