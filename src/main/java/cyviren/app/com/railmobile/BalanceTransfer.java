/*
 * Lets the user send balance to another account. The recipient number can be typed, taken from the
 * contact picker or chosen in a server search dialog, and the amount is checked against the cached
 * SecVar.balance. A blocking yes/no dialog must approve the transfer before the request is sent.
 * The balance fetch, account search and transfer each run on a new thread and post their results
 * back through uiHandler, so onCreate must create that handler before any of them starts. A
 * successful transfer or balance fetch writes new values into SecVar and then redraws the balance
 * and name on screen.
 */
package cyviren.app.com.railmobile;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Objects;

public class BalanceTransfer extends AppCompatActivity {
    /**
     * Set by showmsg: 0 while the confirmation dialog is open, 1 for yes, 2 for no or back. SendTrx
     * sends only on 1.
     */
    private int nextStep;
    private Button cmdSendTrx;
    private EditText txttrx_amount;
    private EditText txtmobile_no;
    private TextView txtcontact_name;
    /**
     * Passed by getContact when it starts the picker, and checked in onActivityResult so that only
     * that picker's result is read.
     */
    static final int REQUEST_CODE = 1;
    private TextView txtbalace;
    private TextView txtname;
    private String mobile_type = "5";
    private ProgressDialog progress;
    private Handler uiHandler;
    /**
     * Holds the search dialog opened by SearchList_lookup, so that a click on a result row can
     * dismiss it.
     */
    private AlertDialog ad = null;
    private TextView txtcomm;
    private TextView txtpayamt;
    /**
     * A search row click sets this, but SendTrx overwrites it from the mobile field first, so the
     * text in that field is what gets sent.
     */
    private String to_account;

    /**
     * Parsed from the fourth '#'-separated part of the search result the user clicks.
     */
    private double comm_per = 0;
    /**
     * selcontact and mc record that a contact was picked and that contact's display name.
     */
    private int selcontact = 0;
    private String mc = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created on the main thread in onCreate, so runnables that worker threads post to it run
        // on the UI thread.
        uiHandler = new Handler();
        setContentView(R.layout.balance_transfer);
        txttrx_amount = findViewById(R.id.txttrx_amount);
        txtcontact_name = findViewById(R.id.txtcontact_name);
        txtmobile_no = findViewById(R.id.txtmobile_no);
        cmdSendTrx = findViewById(R.id.cmdSendTrx);
        txtbalace = findViewById(R.id.txtbalance);
        txtname = findViewById(R.id.txtname);
        txtcomm = findViewById(R.id.txtcomm);
        txtpayamt = findViewById(R.id.txtpayamt);


        txttrx_amount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Empty text clears the label; otherwise the text is parsed as a double, so "1500"
                // passes 1500.0 to SecVar.ConvertToArabicAlpha and its result is shown in
                // txtpayamt.
                if (s.length() > 0) {
                    SecVar SecVar = new SecVar();
                    String word = SecVar.ConvertToArabicAlpha(Double.parseDouble(s.toString()));

                    txtpayamt.setText(word);
                } else {
                    txtpayamt.setText("");
                }
            }
        });
        to_account = "";
        txtmobile_no.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any number that is not exactly nine characters long drops the contact name shown
                // for a previous valid number.
                if (s.length() != 9){
                    txtcontact_name.setText("");
                }
                // Allows only 7 or 9 as the first digit and clears anything else; the nested
                // setText calls this watcher again, which ends at once because an empty or valid
                // one-character text matches no rule.
                if (s.toString().length() == 1 && !s.toString().equals("7") && !s.toString().equals("9")) {
                    txtmobile_no.setText("");
                }
                // Allows only 77, 78 or 97 as a two-digit prefix: typing "9" then "5" gives "95",
                // which is cut back to "9" with the cursor placed after it.
                if (s.toString().length() == 2 && !s.toString().equals("77") && !s.toString().equals("78") && !s.toString().equals("97")) {
                    txtmobile_no.setText(String.valueOf(s.charAt(0)));
                    txtmobile_no.setSelection(1);
                }
            }
            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        setBalance();

        // A long press rewrites the clipboard so that a copied number pastes as digits only.
        txtmobile_no.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                try {
                    ClipData primaryClip = clipboard.getPrimaryClip();

                    ClipData.Item item = primaryClip.getItemAt(0);
                    CharSequence clipText = item.getText();
                    // The clip text must be 7 to 20 characters and contain one of the listed
                    // two-digit runs; "+967 77 123 4567" passes and becomes "967771234567",
                    // because the regex removes everything except digits and dots.
                    if (clipText.toString().length() > 6 && clipText.toString().length() < 21
                            && (clipText.toString().contains("77") || clipText.toString().contains("78") || clipText.toString().contains("73")
                            || clipText.toString().contains("97")|| clipText.toString().contains("71")
                            || clipText.toString().contains("70"))) {
                        ClipData clip1 = ClipData.newPlainText("Copied Text", clipText.toString().replaceAll("[^\\d.]", ""));
                        clipboard.setPrimaryClip(clip1);
                    }
                } catch (Exception e) {
                    // A missing clip or empty item throws here, and the failure is logged instead
                    // of being pasted.
                    Log.e("replace_spaces", Objects.requireNonNull(e.getMessage()));
                }
                // Returning false lets the normal long-click handling, such as the paste menu, run
                // after the clipboard has been rewritten.
                return false;
            }
        });

    }


    /**
     * Opens the contacts picker limited to phone entries; the chosen entry arrives in
     * onActivityResult under REQUEST_CODE.
     */
    public void getContact(View view) {
        Uri uri = Uri.parse("content://contacts");
        Intent intent = new Intent(Intent.ACTION_PICK, uri);
        intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
        startActivityForResult(intent, REQUEST_CODE);
    }

    private void setBalance() {
        // A balance of 0 means no value has been cached yet, so it is fetched from the server;
        // getbalance then fills the same two views when its response arrives.
        if (SecVar.balance == 0) {
            getbalance();
        } else {
            String str = "  " + SecVar.balance;
            txtbalace.setText(str);
            txtname.setText(SecVar.username);
        }
    }


    public void ToSalesPointclick(View view) {
        try {
            // Any exception thrown while the dialog is built is caught and dropped, leaving the
            // screen as it was.
            SearchList_lookup();
        } catch (Exception ex) {
        }
    }

    /**
     * Builds a dialog with a query box, a search button and a table that each search fills with
     * clickable result rows.
     */
    public void SearchList_lookup() {
        mobile_type = "5";
        final TableLayout table = new TableLayout(this);
        final TableRow.LayoutParams ly = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
        final EditText txtsub = new EditText(this);
        txtsub.setBackgroundResource(R.drawable.my_border);
        txtsub.setHint("رقم حساب النقطة");
        Button cmdSearch = new Button(this);
        cmdSearch.setText("بحث");
        AlertDialog.Builder ab = new AlertDialog.Builder(this);
        cmdSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The old results are cleared before the new request, so repeated searches do not
                // stack rows.
                table.removeAllViews();
                final String query = txtsub.getText().toString();
                // The search runs off the UI thread, like the transfer below, and the rows are
                // added back on it through uiHandler.
                new Thread(new Runnable() {
                    public void run() {
                        ConnAdapter mc = new ConnAdapter();
                        // The typed query is sent after "70|" as the request's last argument; an
                        // empty query is still sent.
                        final String msg = mc.SendRequest("106", "909", "70" + "|" + query);
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                String msg_code = msg.substring(0, 3);
                                TextView tx = new TextView(BalanceTransfer.this);
                                TextView t;
                                TableRow row = new TableRow(BalanceTransfer.this);
                                t = new TextView(BalanceTransfer.this);
                                t.setLayoutParams(ly);
                                t.setGravity(Gravity.CENTER);
                                t.setText("نتائج البحث ....");
                                row.addView(t);
                                table.addView(row);
                                String[] list_res = msg.split("\\|");
                                // The response is split on '|' and the last four fields are
                                // skipped: with six fields, only fields 0 and 1 become rows.
                                for (int z = 0; z < list_res.length - 4; z++) {
                                    String[] dd = list_res[z].split("\\#");
                                    // Fields with fewer than two '#' parts are skipped; the first
                                    // part is the account number and the second is the displayed
                                    // name.
                                    if (dd.length > 1) {
                                        String phone_num = dd[0];
                                        String stock_name = dd[1];
                                        TableRow row2 = new TableRow(BalanceTransfer.this);
                                        row2.setClickable(true);
                                        row2.setOnClickListener(new View.OnClickListener() {
                                            public void onClick(View vv) {
                                                vv.setBackgroundColor(Color.GRAY);
                                                TableRow row = (TableRow) vv;
                                                TextView fr = (TextView) row.getChildAt(0);
                                                String no = fr.getText().toString();
                                                // The row's first child is the name view, whose tag
                                                // holds the whole field, so "771234567#Name#x#1.5"
                                                // sets the account to "771234567" and comm_per to
                                                // 1.5.
                                                String[] no_org = fr.getTag().toString().split("\\#");
                                                to_account = no_org[0];
                                                txtmobile_no.setText(no_org[0]);
                                                comm_per = Double.parseDouble(no_org[3]);
                                                // ad is set when the dialog is shown at the end of
                                                // SearchList_lookup, so it refers to this dialog by
                                                // the time any row can be clicked.
                                                ad.dismiss();
                                            }
                                        });
                                        row2.setGravity(Gravity.CENTER);
                                        TextView name = new TextView(BalanceTransfer.this);
                                        ly.gravity = Gravity.CENTER;
                                        final TableRow.LayoutParams ly2 = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, 100);
                                        row2.setLayoutParams(ly2);
                                        name.setLayoutParams(ly2);
                                        name.setText(stock_name + " " + phone_num + "                     ");
                                        // The raw field is kept as the tag because the click
                                        // handler needs parts that the display text leaves out.
                                        name.setTag(list_res[z]);
                                        name.setBackgroundResource(R.drawable.my_border);
                                        row2.addView(name);
                                        table.addView(row2);
                                    }
                                }
                            }
                        });
                    }
                }).start();
            }
        });
        ab.setTitle("الحساب الذي سيتم التحويل اليه");
        TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT);
        layoutParams.setMargins(0, 0, 0, 0);
        layoutParams.weight = 1;
        table.setLayoutParams(layoutParams);
        TextView te = new TextView(this);
        te.setText("بحت برقم الحساب");
        LinearLayout reLayout = new LinearLayout(this);
        reLayout.setOrientation(LinearLayout.VERTICAL);
        reLayout.addView(te);
        reLayout.addView(txtsub);
        reLayout.addView(cmdSearch);
        reLayout.addView(table);
        ab.setView(reLayout);
        ab.setNegativeButton("اغلاق", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        // show() returns the dialog, which is kept so that result rows can close it.
        ad = ab.show();

    }

    public void SendTrx(View view) {
        hide_keypd();
        to_account = txtmobile_no.getText().toString();
        // A number starting with 7 must be 9 characters and one starting with 97 must be 10;
        // numbers with other starts skip both length checks.
        if (to_account.startsWith("7") && to_account.length() != 9) {
            txtmobile_no.setError("يجب تحديد رقم الحساب الذي تريد التحويل اليه");
            Toast.makeText(getApplicationContext(), "يجب تحديد رقم الحساب الذي تريد التحويل اليه", Toast.LENGTH_SHORT).show();
            return;
        } else if (to_account.startsWith("97") && to_account.length() != 10) {
            txtmobile_no.setError("يجب تحديد رقم الحساب الذي تريد التحويل اليه");
            Toast.makeText(getApplicationContext(), "يجب تحديد رقم الحساب الذي تريد التحويل اليه", Toast.LENGTH_SHORT).show();
            return;
        }

        // Only an empty amount is rejected here; a non-empty amount goes on to the balance
        // comparison.
        if (txttrx_amount.getText().toString().length() == 0) {
            txttrx_amount.setError("يجب ان يكون المبلغ المحول اكبر من 500");
            return;
        }

        // The amount must not exceed the cached balance, so with a balance of 1000 an amount of
        // "1200" is refused before any request is made.
        if (SecVar.balance < Double.valueOf(txttrx_amount.getText().toString())) {
            txttrx_amount.setError("رصيدك لا يسمح لإجراء هذه العملية");
            return;
        }

        // The confirmation shows the account, the picked contact name (blank if none) and the
        // amount, as HTML for showmsg.
        String msg = "<h1>رقم الحساب : " + to_account + "</h1><br>";
        msg = msg + "<h1> صاحب الحساب : " + txtcontact_name.getText() + "</h1><br>";
        msg = msg + "<h1>المبلغ : " + txttrx_amount.getText() + "</h1><br>";
        // Blocks here until a dialog button is pressed or the dialog is cancelled, which sets
        // nextStep.
        showmsg("تأكيد تحويل رصيد ", msg);
        String msgout;
        // Only a "yes" goes on; "no" or a cancelled dialog simply returns, leaving the form as it
        // was.
        if (nextStep == 1) {
            msgout = "جاري ارسال طلب التحويل";
            startProgress(view, msgout);
            // The amount is read on the UI thread before the worker starts, so the worker never
            // touches the views.
            final String amount = txttrx_amount.getText().toString();
            new Thread(new Runnable() {
                public void run() {
                    try {
                        String mobile_no = to_account;
                        ConnAdapter mc = new ConnAdapter();
                        // Request code "21" carries the account and "amount|0".
                        final String res = mc.SendRequest("21", mobile_no, amount + "|" + "0");
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                progress.dismiss();
                                final String[] ss = res.split("\\|");
                                // The reply is split on '|': "0000|REF|1500.0" counts as success,
                                // shows REF in the message and stores 1500.0 as the new balance.
                                if (ss[0].equals("0000")) {
                                    // Hiding the send button stops a second transfer from this
                                    // screen; NewTrx starts a fresh screen for the next one.
                                    cmdSendTrx.setVisibility(View.GONE);
                                    String msg = "<h1> تم تحويل الرصيد بنجاح " + ss[1] + " </h1>";
                                    msgbox("تمت عملية تحويل الرصيد بنجاح  ", msg);
                                    SecVar.balance = Double.parseDouble(ss[2]);
                                    // setBalance now sees a non-zero balance, so it redraws from
                                    // SecVar without calling the server again.
                                    setBalance();
                                } else {
                                    progress.dismiss();
                                    Toast.makeText(getApplicationContext(), "فشلت عملية تحويل الرصيد", Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                    } catch (Exception ex) {
                    }
                }
            }).start();
        }
    }


    /**
     * Stores the dialog in the progress field so that the transfer's result handler can dismiss
     * it.
     */
    public void startProgress(View view, String msgout) {
        progress = new ProgressDialog(this);
        progress.setMessage(msgout);
        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progress.setIndeterminate(true);
        progress.setProgress(30);
        progress.show();
    }

    /**
     * Replaces this screen with a new instance, which clears the form and shows the send button
     * again.
     */
    public void NewTrx(View view) {
        finish();
        startActivityForResult(new Intent(view.getContext(), BalanceTransfer.class), 0);
    }

    public void exit(View view) {
        finish();
    }

    /**
     * Returns 1 for yes and 2 for no, back or a tap outside. The handler belongs to the calling
     * thread's looper, and its exception is the only way out of the nested Looper.loop below.
     */
    public int showmsg(String title, String msg) {
        // Reset first so that an answer from an earlier call is not returned.
        nextStep = 0;
        // Created on the calling thread, so its messages are handled inside that thread's nested
        // Looper.loop below.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message mesg) {
                throw new RuntimeException();
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(Html.fromHtml(msg));
        builder.setTitle(title);
        builder.setPositiveButton("نعم", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                nextStep = 1;
                // The answer is stored before the message is sent, so it is already set when the
                // loop ends and showmsg returns.
                handler.sendMessage(handler.obtainMessage());
            }
        });
        builder.setNegativeButton("لا", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                nextStep = 2;
                handler.sendMessage(handler.obtainMessage());
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Back or a tap outside the dialog counts the same as "no".
                nextStep = 2;
                handler.sendMessage(handler.obtainMessage());
            }
        });
        AlertDialog alart = builder.create();
        alart.show();
        // Block in a nested loop until a button is pressed or the dialog is cancelled; the handler's
        // exception ends it
        try {
            Looper.loop();
        } catch (RuntimeException e2) {
        }
        return nextStep;
    }

    /**
     * Unlike showmsg, this returns at once; the OK button has no listener and only closes the
     * dialog.
     */
    public void msgbox(String title, String msg) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setMessage(Html.fromHtml(msg));
        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setPositiveButton("OK", null);
        alertDialogBuilder.setCancelable(true);
        alertDialogBuilder.create().show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker or another request code leaves the fields untouched.
        if (requestCode == REQUEST_CODE && resultCode == RESULT_OK) {
            // getData() method will have the Content Uri of the selected contact
            Uri uri = data.getData();
            //Query the content uri
            String[] projection = {ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.Contacts.DISPLAY_NAME};
            // The picked phone entry's URI is queried for just its number and display name, and
            // only the first row is read.
            Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
            cursor.moveToFirst();
            // column index of the phone number
            int phoneIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
            // column index of the contact name
            int nameIndex = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
            // Formatting and the +967 prefix are removed: "+967 (77) 123-4567" becomes
            // "771234567".
            String phoneNumber = cursor.getString(phoneIndex).replaceAll(" ", "").replace("(","").replace(")","").replace("+967","").replaceAll("-","");
            String name = cursor.getString(nameIndex);
            cursor.close();
            // Set the value to the textviews
            txtmobile_no.setText(phoneNumber.replace(" ", ""));
            txtcontact_name.setText(name);
            selcontact = 1;
            mc = name;
        }
    }

    public void hide_keypd() {
        // The keyboard is hidden only when some view has focus, because its window token is
        // needed.
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Fetches the balance on a worker thread; the catch covers only creating and starting the
     * thread, because the request and parsing run later on other threads.
     */
    private void getbalance() {
        try {
            new Thread(new Runnable() {
                public void run() {
                    final String response = ConnAdapter.SendHTTPRequest("61|3994");
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Reply fields by position: 0 is the status compared with
                            // SecVar.success, 1 the balance, 2 the username and 4
                            // MainActivity.AdvancePaymentWithTax; a non-success status changes
                            // nothing.
                            final String[] ss = response.split("\\|");
                            if (ss[0].equals(SecVar.success)) {
                                SecVar.username = ss[2];
                                SecVar.balance = Double.parseDouble(ss[1]);
                                MainActivity.AdvancePaymentWithTax = Double.parseDouble(ss[4]);
                                Log.e("AdvancePaymentWithTax", String.valueOf(MainActivity.AdvancePaymentWithTax));
                                // The username is also saved under the "Login" preferences so it
                                // can be read outside this screen.
                                SharedPreferences sharedPref = getSharedPreferences("Login", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = sharedPref.edit();
                                editor.putString("username", SecVar.username);
                                editor.apply();
                                String str2 = "  " + SecVar.balance;
                                txtbalace.setText(str2);
                                txtname.setText(SecVar.username);
                                resetData();
                            }
                        }
                    });
                }
            }).start();
        } catch (Exception ex) {
            Log.d("mytag-aaa", "err " + ex.getMessage());
            return;
        }
    }

    /**
     * Runs only after a successful balance fetch, and writes only when the stored dataversion
     * (default "01") differs from SecVar.dataversion.
     */
    void resetData() {
        SharedPreferences sp = getSharedPreferences("UserManager1", MODE_PRIVATE);
        String dataversion = sp.getString("dataversion", "01");
        if (!dataversion.equals(SecVar.dataversion)) {
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("dataversion", SecVar.dataversion);
            // Resets offer0_0 to offer0_3 and offeri_0 to offeri_3 to "01" and records the new
            // version, so the reset happens once per version change.
            for (int s = 0; s < 4; s++) {
                editor.putString("offer0_" + s, "01");
                editor.putString("offeri_" + s, "01");
            }
            editor.apply();
        }
    }
}
