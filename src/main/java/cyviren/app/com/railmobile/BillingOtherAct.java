/*
 * Pays a bill or package for a phone number and looks up what is owed on that number, with the
 * static stype, restno and amount_title set by the caller choosing the service variant before
 * launch. onCreate shapes the form for stype: 3 loads selectable packages into a spinner, 4 takes
 * 9-digit numbers and fills the amount from a query, and the rest take a free amount for an
 * 8-digit number starting with 0. Every network call runs on a new thread and posts a Runnable
 * through uiHandler so that results touch views on the main thread. The account and amount fields
 * are written on the main thread and read by those worker threads. paymentclick validates the
 * form, waits on the blocking confirmation in showmsg, and only then sends the payment request.
 */
package cyviren.app.com.railmobile;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;

import javax.net.ssl.HttpsURLConnection;

/**
 * Relies on the static stype, restno and amount_title being assigned before the activity is
 * created, because onCreate reads them once.
 */
public class BillingOtherAct extends AppCompatActivity {

    private String account;
    private String amount;
    private TextView lblmsg,lblmsg2;
    private TextView txtbalace, txtname,txtcontact_name;
    private EditText txtmobile_no;
    /**
     * Matches the contact-picker result in onActivityResult to the request started by getContact.
     */
    static final int REQUEST_CODE =1 ;
    private ProgressDialog prog;
    private Handler uiHandler;
    /**
     * Title text shown in txtphone when the form is built.
     */
    public static String amount_title="";
    /**
     * Drawable resource shown in cmlogo. It defaults to the landline logo unless the caller
     * changes it.
     */
    public static int restno= R.drawable.ic_landline_logo;
    private EditText txtamount;
   /**
    * Indexed by stype, so stype must stay within 0..9. The balance query sends the entry with "0"
    * appended, so stype 1 queries with "510" and pays with "51". stype 4 uses its own "56"/"560"
    * codes instead of this table.
    */
   private String[] servcode = new String[]{"000", "51", "51", "52","2","027","009","019","005","019"};
    /**
     * Length that numbers must have for every stype except 4, which uses 9.
     */
    private int mobile_length=8;
    /**
     * Limits getbalance to one retry: it is 1 before the first fetch and becomes 2 once the retry
     * has been started.
     */
    private static int balload;
    public static int stype;
     /**
      * Set by the showmsg dialog buttons: 0 before an answer, 1 for yes, 2 for no or cancel.
      */
     private int nextStep;
     private int selcontact=0;
     private String mc="";
     private TextView txtmobilenet;
     private String amountdesc="";
     private Spinner spnr_Amount;
     ProgressBar adsl_bar;
     /**
      * Allows get_internet_packages to retry once. Once it is true, a further failure ends in a
      * toast.
      */
     boolean adsl_pkgs_called=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_billing_other);
        txtbalace=findViewById(R.id.txtbalance);
        txtname=findViewById(R.id.txtname);
        txtmobile_no=findViewById(R.id.txtmobile_no);
        txtcontact_name=findViewById(R.id.txtcontact_name);
        ImageView cmlogo  = findViewById(R.id.cmlogo);
        TextView txtphone = findViewById(R.id.txtphone);
        txtphone.setText(amount_title);
        txtmobilenet=findViewById(R.id.txtmobilenet);
        cmlogo.setImageResource(restno);
        // The no-argument Handler binds to the looper of the thread that creates it, which is the
        // main thread here, so posted results run where views may be touched.
        uiHandler=new Handler();
        txtamount=findViewById(R.id.txtAmount);
        spnr_Amount = findViewById(R.id.spnr_Amount);
        adsl_bar = findViewById(R.id.adsl_Bar);

        // Package payments take their amount from the spinner. The payment button stays disabled
        // until get_internet_packages fills the list, so an empty spinner can't be paid.
        if(stype==3){
            spnr_Amount.setVisibility(View.VISIBLE);
            txtamount.setVisibility(View.GONE);
            get_internet_packages();
            adsl_bar.setVisibility(View.VISIBLE);
            findViewById(R.id.cmdpayment).setEnabled(false);
        }
        else {
            spnr_Amount.setVisibility(View.GONE);
            txtamount.setVisibility(View.VISIBLE);
        }
     // For stype 4 the amount is filled by querybalance_yemenm4g from the package price, so the
     // user can't edit it, and the number field is capped at 9 characters.
     if(stype==4) {
         txtamount.setEnabled(false);
        txtmobile_no.setFilters(new InputFilter[]{new InputFilter.LengthFilter(9)});
    }

        // A balance of zero counts as not loaded yet and starts a fetch. Any other value is shown
        // straight from SecVar without a request.
        if(SecVar.balance!=0){
            String balanceText="  " + SecVar.balance;
            txtbalace.setText(balanceText);
            txtname.setText(SecVar.username);
            txtname.setVisibility(View.VISIBLE);
            txtbalace.setVisibility(View.VISIBLE);
        }
        else{
            balload=1;
            getbalance();

        }

        lblmsg=findViewById(R.id.lblmsg);
       lblmsg2=findViewById(R.id.lblmsg2);

        txtmobile_no.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });

        txtmobile_no.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Except for stype 4, the first digit must be 0. Typing "5" first clears the
                // field, and that clear re-enters this watcher with an empty string, which matches
                // none of the checks.
                if (s.toString().length() == 1 && !s.toString().equals("0")&&stype!=4) {
                    txtmobile_no.setText("");
                }
                // Reaching the full length starts a balance query on its own. A throwaway Button
                // is passed because the query methods cast the view to Button and disable it while
                // the request runs.
                if(s.toString().length()==mobile_length&&stype!=4)
                {
                    Button b = new Button(BillingOtherAct.this);
                    querybalanceclick(b);
                }
                if(s.toString().length()==9&&stype==4)
                {
                    Button b = new Button(BillingOtherAct.this);
                    querybalance_yemenm4g(b);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // Before the normal long-press paste menu, this cleans the clipboard so that pasting gives
        // only digits and dots. Only text of 6 to 14 characters is touched, so "77 123 456"
        // becomes "77123456". Returning false lets the default long-click handling still run. An
        // empty clipboard throws inside the try and is only logged.
        txtmobile_no.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                try {

                    CharSequence s = clipboard.getPrimaryClip().getItemAt(0).getText();
                    if(s.toString().length()>5&&s.toString().length()<15){
                    	String clipText = s.toString().replaceAll("[^\\d.]", "");
                        ClipData clip = ClipData.newPlainText("Copied Text",clipText);
                        clipboard.setPrimaryClip(clip);
                    }
                } catch (Exception e) {
                    Log.e("replace_spaces",Objects.requireNonNull(e.getMessage()));
                }
                return false;
            }
        });
    }

    public void exit(View view) {
        this.finish();
    }

    /**
     * Fetches the package list and expects a reply shaped like "1000|2000||0|0|0". The part before
     * "||" is split on "|" into spinner items, and the part after it must be exactly "0|0|0". Any
     * other reply, or one carrying "E8888" or "error", triggers one more fetch. A second failure
     * shows a toast and hides the progress bar but leaves the payment button disabled.
     */
    public void get_internet_packages() {
        new Thread(new Runnable() {
            @Override
            public void run() {

                String st1 = new ConnAdapter().SendRequest("106", "50","ADSL|0");
                Runnable mUpdateResults = new Runnable() {
                    public void run() {
                        if(st1.contains("||")&&!st1.contains("E8888")&&!st1.contains("error")) {
                            String[] ss = st1.split("\\|\\|");
                            if(ss[1].equals("0|0|0")) {
                                String[] s = ss[0].split("\\|");
                                ArrayList<String> spinnerArray = new ArrayList<String>(Arrays.asList(s));
                                ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(
                                        BillingOtherAct.this, android.R.layout.simple_spinner_item, spinnerArray);
                                spinnerArrayAdapter
                                        .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                spnr_Amount.setAdapter(spinnerArrayAdapter);
                                adsl_bar.setVisibility(View.GONE);
                                findViewById(R.id.cmdpayment).setEnabled(true);
                            }
                            else{
                                if (!adsl_pkgs_called){
                                    adsl_pkgs_called =true;
                                    get_internet_packages();
                                }
                                else {
                                    Toast.makeText(BillingOtherAct.this,"فشل في جلب باقات ADSL",Toast.LENGTH_SHORT).show();
                                    adsl_bar.setVisibility(View.GONE);
                                }
                            }

                        }
                        else{
                            if (!adsl_pkgs_called){
                                adsl_pkgs_called =true;
                                get_internet_packages();
                            }
                            else {
                                Toast.makeText(BillingOtherAct.this,"فشل في جلب باقات ADSL",Toast.LENGTH_SHORT).show();
                                adsl_bar.setVisibility(View.GONE);
                            }
                        }
                    }
                };
                uiHandler.post(mUpdateResults);

            }
        }).start();
    }

    /**
     * Builds and posts a single signed command. The flows in this class call
     * ConnAdapter.SendRequest rather than this method. It returns the response body with quotes
     * removed, an error-stream body, or a string starting "E8888|" when an exception is thrown.
     */
    public String SendRequest(String servicecode, String servicetype, String smsmsg) {
        String serial = "";

        String finStr="";
        String result;
        String cmd;

        try {
            cmd = servicecode + "|"+ servicetype +"|"+ smsmsg;

            // Without this exact SecVar.islogin value no request is sent and a fixed marker string
            // is returned.
            if (SecVar.islogin == 19678) {
                serial = Getserial();
            } else {
                return "lmnx";
            }
            // The hash input is not finStr: with cmd "106|50|ADSL|0" and serial "12345", the body
            // is "106|50|ADSL|0|12345|" plus the hash of "106|50|ADSL|0|212345".
            finStr = cmd + "|" + serial + "|" + getHashKey(cmd+"|2"+serial);
            String httpsURL = SecVar.baseurl;
            int responsecode;
            URL myurl;
            HttpsURLConnection conn;
            InputStream is;
            OutputStream os;

            myurl = new URL(httpsURL);
            AesCrypt x=new AesCrypt();
            // The encrypted text is wrapped in double quotes so that the body is a JSON string
            // literal, matching the Content-Type below.
            String s="\""+ x.encrypt(finStr.getBytes())+"\"";
            conn = (HttpsURLConnection) myurl.openConnection();
            conn.addRequestProperty("Authorization", "Bearer " +SecVar.tokenString);
            conn.addRequestProperty("Content-Type", "application/json");
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("charset", "utf-8");
            conn.setRequestProperty("Content-Length", "0");
            // Setting the same header again replaces the "0" set just above, so the length sent is
            // that of the quoted body.
            conn.setRequestProperty("Content-Length", Integer.toString(s.length()));
            os = conn.getOutputStream();
            os.write(s.getBytes());
            responsecode = conn.getResponseCode();
            if (responsecode == HttpsURLConnection.HTTP_OK) {
                is = conn.getInputStream();
                result = ReadStream(is);
                os.close();
                is.close();
                // The server's JSON string quotes are removed so that callers can split the raw
                // "code|field|..." text on "|".
                result = result.replace("\"", "");
                return result;
            } else {
                is = conn.getErrorStream();
                result = ReadStream(is);
                os.close();
                is.close();
                result=result.replace("\"","").trim();
                if(result.contains("Authorization has been denied"))
                {
                    // Adds a leading "E8888|error|" to a denied-authorization reply so that
                    // callers checking the first field see an error code instead of free text.
                    result="E8888|error|"+ result;
                }
                return result;
            }
        } catch (Exception ex) {

            // Exceptions are folded into the same pipe format, so ss[0] is "E8888" and ss[1] is
            // "9090" for any caller that splits it.
            return "E8888" + "|" + "9090" + "|" + ex.getMessage() + " Exception!";
        }
    }

    /**
     * Current epoch milliseconds as a decimal string. It changes on every call, so each request
     * carries a different serial and hash.
     */
    private static String Getserial() {
        Long millis = System.currentTimeMillis() ;
        return millis.toString();
    }

    /**
     * Takes the SHA-1 of the UTF-8 bytes and returns 9 hex characters, those at indexes 1 to 9 of
     * the 40-character digest, dropping the first. It returns "" if hashing fails, and that value
     * would still be appended to the request.
     */
    public String getHashKey(String datatoHash) {
        try {
            String Digest_Method = "SHA-1";
            MessageDigest md = MessageDigest.getInstance(Digest_Method);
            byte[] data = datatoHash.getBytes("UTF8");
            md.update(data, 0, data.length);
            byte[] b = md.digest();

            return convertToHex(b).substring(1, 10);
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * Writes each byte as two lowercase hex digits, high nibble first. The do-while runs exactly
     * twice, stopping when twoHalves reaches 1, so byte 0xAF gives "a" then "f".
     */
    private String convertToHex(byte[] data) {
        StringBuilder buf = new StringBuilder();
        for (byte aData : data) {
            // The byte is sign-extended to int before the shift, and the mask keeps only the low 4
            // bits, so negative bytes still give a nibble in 0..15.
            int halfByte = (aData >>> 4) & 0x0F;
            int twoHalves = 0;
            do {
                if ((0 <= halfByte) && (halfByte <= 9))
                    buf.append((char) ('0' + halfByte));
                else
                    buf.append((char) ('a' + (halfByte - 10)));
                halfByte = aData & 0x0F;
            } while (twoHalves++ < 1);
        }
        return buf.toString();
    }

    /**
     * Joins all lines with no separator, so multi-line bodies arrive as one line. It returns "" on
     * any read error, including a null stream.
     */
    private static String ReadStream(InputStream inn) {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(inn));
            StringBuilder buffer = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                buffer.append(line);
            }
            return buffer.toString();
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * Returns the display name of the first contact matching the number. It returns "" when
     * READ_CONTACTS is not granted, when there is no match, or when the query gives no cursor.
     */
    public String getContactName(String phoneNumber, Context context) {
        if(ContextCompat.checkSelfPermission(this.getApplicationContext(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED)
        {
            Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
            String[] projection = new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME};
            String contactName = "";
            Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    contactName = cursor.getString(0);
                }
                cursor.close();
            }
            return contactName;
        }
        else
            return "";
    }

    /**
     * Runs validation in order, so the first failing check shows its message and stops; only after
     * a "yes" in showmsg is the request sent.
     */
    public void paymentclick(final View view) {
        hide_keypd();
        lblmsg.setText(" ");
        try {
            Animation myGIF = AnimationUtils.loadAnimation(this, R.anim.button_click);
            view.startAnimation(myGIF);
            account = txtmobile_no.getText().toString().trim();
            if(stype==3){
                amount =spnr_Amount.getSelectedItem().toString().trim();
            }else {
                amount= txtamount.getText().toString();
            }
            // Prefixing "0" lets an empty field parse as 0 instead of throwing: "" becomes "0",
            // and "750" becomes "0750", which is 750.
            double d_amount=Double.parseDouble("0"+amount);
            amountdesc=amount;
            // stype 2 needs at least 1000, so it fails here before the general minimum of 500
            // below. That check then only rejects amounts for stype 0 and 1.
            if (d_amount < 1000 && stype == 2) {
                Toast.makeText(getApplicationContext(), " قيمة باقة هاتفي يجب ان تكون اكبر او يساوي 1000 ريال", Toast.LENGTH_LONG).show();
                if(stype!=3)
                txtamount.setError(" قيمة باقة هاتفي يجب ان تكون اكبر او يساوي 1000 ريال");
                return;
            }
            if (d_amount < 500 && stype <3 ) {
                Toast.makeText(getApplicationContext(), " الحد الادنى لتسديد هذه الخدمة لا يقل عن 500 ريال", Toast.LENGTH_LONG).show();
                if(stype!=3)
                txtamount.setError(" الحد الادنى لتسديد هذه الخدمة لا يقل عن 500 ريال");
                return;
            }
            // Required length is 9 for stype 4 and mobile_length otherwise. The same value is put
            // into the message, so it reads "...8..." or "...9...".
            if ((account.length() != mobile_length&&stype!=4)||(stype==4&&account.length()!=9)) {
                int lnth=(stype==4)?9:mobile_length;
                String alertMessage=MessageFormat.format("الهاتف يجب ان يتكون من {0} ارقام",lnth);
                lblmsg.setText(alertMessage);
                txtmobile_no.setError(alertMessage);
                return;
            }
            if (account.startsWith("0") == false&&stype!=4) {
                lblmsg.setText("الهاتف يجب ان يبدأ ب 0 ");
                txtmobile_no.setError("الهاتف يجب ان يبدأ ب 0 ");
                return;
            }
            // This parses amount without the "0" prefix, so an empty amount that reaches here
            // (stype 3 or 4) throws and ends in the catch at the bottom.
            if (SecVar.balance < Double.valueOf(amount)) {
                lblmsg.setText("رصيدك لايسمح لإجراء هذه العملية");
                txtamount.setError("رصيدك لايسمح لإجراء هذه العملية");
                return;
            }
            // Together with the minimums, stype 0 and 1 accept 500 to 4999, and stype 2 accepts
            // 1000 to 4999.
            if(stype<3&&Double.valueOf(amount)>= 5000)
            {
                txtamount.setError("سقف التسديد للهاتف الثابت للعملية الواحدة هو 5000 ريال");
                return;
            }
            String msg;
            // The confirmation shows the amount plus SecVar.comm percent: an amount of 1000 with
            // comm 2 shows 1020.0. stype 4 shows the plain amount instead.
            if(stype < 4)
            { msg="هل تريد بالتأكيد تسديد مبلغ\n"+(Double.parseDouble(amount)+SecVar.comm*Double.parseDouble(amount)/100)+"\nللرقم \n"+account;}
            else{
                msg="هل تريد بالتأكيد تسديد مبلغ\n"+amountdesc+"\nللرقم \n"+account;
            }
            // showmsg does not return until the user answers, so the code below runs only after
            // "yes".
            if (showmsg("طلب تأكيد ", msg) == 1) {
                // The button stays disabled until the posted result runs, which blocks duplicate
                // payments while the request is in flight.
                view.setEnabled(false);
                startProgress(view, "جاري طلب التسديد ..");
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        ConnAdapter c=new ConnAdapter();
                        // The number goes in the type field and the amount, followed by "|0", goes
                        // in the message field.
                        String st1 =(stype==4)?c.SendRequest("56",account, amount+"|0"):c.SendRequest(servcode[stype], account, amount+"|0");
                        Runnable mUpdateResults = new Runnable() {
                            public void run() {
                                Log.e("result:",st1.toString());
                                String[] ss = st1.split("\\|");
                                // Success clears account and amount so that a later tap can't
                                // resend them without reading the form again.
                                if (ss[0].equals(SecVar.success)) {
                                    String successText = MessageFormat.format("تم تسديد الرقم {0}بنجاح" ,account);
                                    Toast.makeText(getApplicationContext(), successText, Toast.LENGTH_LONG).show();
                                    account = "";
                                    amount = "";
                                    lblmsg.setText(successText);
                                } else {
                                    String errorText;
                                    String errorPrefix = MessageFormat.format("فشلت عملية السداد للرقم {0}",account );
                                    // Result code 5551 gets a fixed message. Otherwise a reply
                                    // with at least three fields shows its third field as the
                                    // reason, and a shorter one gets a generic failure.
                                    if(ss[0].equals("5551")){
                                        errorText=errorPrefix+"  يسمح بالتسديد فقط لمرة واحدة يوميا ";
                                    }
                                    else if (ss.length > 2) {
                                        errorText=errorPrefix+"  "+ss[2];
                                    }
                                    else{
                                        errorText = "فشلت العملية";
                                    }
                                    lblmsg.setText(errorText);
                                    Toast.makeText(getApplicationContext(), errorText, Toast.LENGTH_LONG).show();

                                    if (st1=="wxyn"||st1=="wxyz") {
                                        lblmsg.setText("فشلت العملية الشبكة غير متوفرة في الوقت الحالي");
                                    }
                                }
                                // Dismissed here, on the main thread, after the result is shown.
                                // prog refers to the dialog created by startProgress for this
                                // payment.
                                prog.dismiss();
                                view.setEnabled(true);
                            }
                        };
                        uiHandler.post(mUpdateResults);
                    }
                }).start();
            }
        } catch (Exception ex) {
            // Only errors thrown before the worker thread starts land here, such as an empty
            // spinner or a number that won't parse.
            Toast.makeText(getApplicationContext(), "Payemnt faild, please try again later!", Toast.LENGTH_LONG).show();
            view.setEnabled(true);
            return;
        }
    }

    /**
     * stype 4 is sent to its own query. The rest need mobile_length digits starting with 0,
     * otherwise only the message is shown and no request is made.
     */
    public void querybalanceclick(final View view) {
        if (stype == 4) {
            querybalance_yemenm4g(view);
            return;
        }
        hide_keypd();

        account = txtmobile_no.getText().toString();
        if (account.length() != mobile_length || account.startsWith("0") == false) {
            String errorText=MessageFormat.format("الهاتف يجب ان يتكون من {0} ارقام ويبدأ ب 0",mobile_length);
            lblmsg.setText(errorText);
        }
        else {
            final Button b = (Button) view;
            b.setEnabled(false);
            lblmsg2.setText("");
            txtmobilenet.setText("");

            startProgress(view, "جاري طلب الاستعلام ..");
            lblmsg.setText("جاري طلب الاستعلام ..");
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // For stype 0 the query sends code "0000", the number, and message
                        // "0|000".
                        String st1 = new ConnAdapter().SendRequest(servcode[stype]+"0", account,"0|"+servcode[stype]+"" );//عمل الاستعلام

                        Runnable mUpdateResults = new Runnable() {
                            public void run() {
                                prog.dismiss();
                                lblmsg.setText(" ");

                                String[] ss = st1.split("\\|");
                                if (ss[0].equals(SecVar.success)) {
                                    //إذا كان الخدمة سرعات الانترنت
                                    if(stype==3&&ss.length>3) {
                                        String balanceDetails = MessageFormat.format("الرصيد{0} انتهاء{1}" ,ss[2],ss[3]);
                                        balanceDetails+=MessageFormat.format("\n الاشتراك الشهري {0}",ss[1]);
                                        lblmsg2.setText(balanceDetails);
                                        lblmsg2.setVisibility(View.VISIBLE);
                                        txtmobilenet.setText("");
                                    }
                                    else
                                    {
                                        // The balance is reformatted through double, so "1500" is
                                        // shown as "1500.0". A non-numeric second field would
                                        // throw on the main thread.
                                        double bal = Double.parseDouble(ss[1]);
                                        txtmobilenet.setText(Double.toString(bal));
                                    }
                                } else {
                                    if (st1=="wxyn"||st1=="wxyz") {
                                        lblmsg.setText("فشلت العملية الشبكة غير متوفرة في الوقت الحالي");
                                    }
                                    else
                                    lblmsg.setText("فشلت العملية ");
                                }
                                b.setEnabled(true);
                            }
                        };
                        uiHandler.post(mUpdateResults);
                    } catch (Exception ex) {
                        prog.dismiss();
                        lblmsg.setText("فشلت العملية الشبكة غير متوفرة في الوقت الحالي");
                        b.setEnabled(true);

                    }
                }
            }).start();
        }
    }

    /**
     * Looks up the package price for a 9-digit number and puts it into the disabled amount field,
     * which is how paymentclick gets the stype 4 amount.
     */
    public void querybalance_yemenm4g(final View view) {
        hide_keypd();

        account = txtmobile_no.getText().toString();
        if (account.length() != 9 ) {
            lblmsg.setText("الهاتف يجب ان يتكون من 9 أرقام");
        }
        else {
            final Button b = (Button) view;
            b.setEnabled(false);
            lblmsg2.setText("");
            txtmobilenet.setText("");
            startProgress(view, "جاري طلب الاستعلام ..");
            lblmsg.setText("جاري طلب الاستعلام ..");
            // This value is only a snapshot. paymentclick reads txtamount again, after this query
            // has filled it.
            amount =txtamount.getText().toString();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        String st1 = new ConnAdapter().SendRequest("560", account,"0|56" );//عمل الاستعلام

                        Runnable mUpdateResults = new Runnable() {
                            public void run() {
                                prog.dismiss();
                                lblmsg.setText(" ");

                                String[] ss = st1.split("\\|");
                                Log.e("yemen4g_query",st1);
                                if (ss[0].equals(SecVar.success)) {
                                    // A success reply with at least three fields has its price in
                                    // ss[1], which is both shown and written into txtamount for
                                    // the later payment.
                                    if (stype==4&&ss.length>2)//save price &get amount from it
                                    {
                                        String priceDetails = MessageFormat.format("سعر الباقة {0}",ss[1]);
                                        lblmsg2.setText(priceDetails);
                                        lblmsg2.setVisibility(View.VISIBLE);
                                        txtamount.setText(ss[1]);
                                        txtmobilenet.setText("");
                                    }
                                    else
                                    {
                                        double bal = Double.parseDouble(ss[1]);
                                        txtmobilenet.setText(Double.toString(bal));
                                    }
                                } else {
                                    Log.e("yemen4g_query",st1.toString());
                                    // A first field of "E8888", which SendRequest-style error
                                    // replies use, is reported as the network being unavailable,
                                    // not as a generic failure.
                                    if (st1=="wxyn"||st1=="wxyz"||ss[0].equals("E8888")) {
                                        lblmsg.setText("فشلت العملية الشبكة غير متوفرة في الوقت الحالي");

                                    }
                                    else
                                        lblmsg.setText("فشلت العملية ");
                                }
                                b.setEnabled(true);
                            }
                        };
                        uiHandler.post(mUpdateResults);
                    } catch (Exception ex) {
                        prog.dismiss();
                        Log.e("yemen4g_query_error",ex.getMessage());
                        lblmsg.setText("فشلت العملية الشبكة غير متوفرة في الوقت الحالي");
                        b.setEnabled(true);
                    }
                }
            }).start();
        }
    }

    /**
     * A new dialog replaces prog on every call. Each caller dismisses it in its own posted result,
     * so starting overlapping requests leaves only the newest one referenced.
     */
    public void startProgress(View view, String msg) {
        prog = new ProgressDialog(this);
        prog.setMessage(msg);
        prog.setProgressStyle(-3);
        prog.setIndeterminate(true);
        prog.setProgress(30);
        prog.show();
    }

    /**
     * Blocks the calling main-thread code while the dialog stays interactive by running a nested
     * Looper.loop(). Each button or cancel sets nextStep and sends a message whose handler throws,
     * which unwinds the nested loop into the catch below. It must be called on the main thread,
     * since the Handler binds to the current looper.
     */
    public int showmsg(String title, String msg) {
        nextStep = 0;
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message mesg) {
                throw new RuntimeException();
            }
        };
        final AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setMessage(msg);
        alert.setTitle(title);
        alert.setPositiveButton("نعم", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                nextStep = 1;
                handler.sendMessage(handler.obtainMessage());
            }
        });
        alert.setNegativeButton("لا", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                nextStep = 2;
                handler.sendMessage(handler.obtainMessage());
            }
        });
        alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                nextStep = 2;
                handler.sendMessage(handler.obtainMessage());
            }
        });
        alert.create().show();
        try {
            Looper.loop();
        } catch (RuntimeException e) {
        }
        return nextStep;
    }

    /**
     * Opens the phone-number picker. The chosen entry comes back in onActivityResult under
     * REQUEST_CODE.
     */
    public void getContact(View view)
    {
        Uri uri = Uri.parse("content://contacts");
        Intent intent = new Intent(Intent.ACTION_PICK, uri);
        intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
        startActivityForResult(intent, REQUEST_CODE);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE && resultCode == RESULT_OK)
        {
            Uri uri = data.getData();
            String[] projection = {ContactsContract.CommonDataKinds.Phone.NUMBER,ContactsContract.Data.DISPLAY_NAME};

            Cursor cursor = getContentResolver().query(uri, projection, null, null,
                    null);
            cursor.moveToFirst();
            int numberColumnIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
            // Strips formatting so the field gets bare digits: "+967 (77) 123-456" loses spaces
            // and parentheses, then "+967", then dashes, giving "77123456".
            String phoneNumber = cursor.getString(numberColumnIndex).replace(" ","").replace("(","").replace(")","").replace("+967","").replace("-","");
            int columnIndex = cursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME);
            String name = cursor.getString(columnIndex);
            cursor.close();
            // Setting the text fires the TextWatcher, so a picked number of mobile_length starts a
            // balance query straight away when stype is not 4.
            txtmobile_no.setText(phoneNumber);
            txtcontact_name.setText(name);
            txtmobilenet.setText("");
            lblmsg2.setText("");
            selcontact=1;
            mc=name;
        }
    }

    /**
     * Hides the soft keyboard for whichever view has focus, and does nothing when no view has
     * focus.
     */
    public void hide_keypd() {
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Loads the user's name and balance in the background. The reply fields are status in [0],
     * balance in [1], name in [2] and the value for MainActivity.AdvancePaymentWithTax in [4]. The
     * name is also saved to the "Login" preferences.
     */
    private void getbalance() {
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {

                    final  String st1 = ConnAdapter.SendHTTPRequest("61|3994");
                    Runnable mUpdateResults = new Runnable() {
                        public void run() {
                            String[] ss = st1.split("\\|");
                            if (ss[0].equals(SecVar.success)) {
                                SecVar.username = ss[2];
                                SecVar.balance = Double.parseDouble(ss[1]);
                                MainActivity.AdvancePaymentWithTax = Double.parseDouble(ss[4]);
                                Log.e("AdvancePaymentWithTax", String.valueOf(MainActivity.AdvancePaymentWithTax));
                                SharedPreferences pref = getSharedPreferences("Login", MODE_PRIVATE);
                                SharedPreferences.Editor editor = pref.edit();
                                editor.putString("username", SecVar.username);
                                editor.apply();
                                txtname.setText(ss[2]);
                                // Shows the raw reply text for the balance, while SecVar keeps the
                                // parsed double that paymentclick compares against.
                                txtbalace.setText( ss[1]+" ريال");
                                txtname.setVisibility(View.VISIBLE);
                                txtbalace.setVisibility(View.VISIBLE);
                            } else {
                                // The retry is started before balload becomes 2, but its result is
                                // only posted later, so by then this check fails and there is at
                                // most one retry.
                                if(balload==1) {
                                    getbalance();
                                    balload=2;
                                }
                            }

                        }
                    };
                    uiHandler.post(mUpdateResults);
                }
            }).start();
        } catch (Exception ex) {
            Log.d("mytag-aaa", "err " + ex.getMessage());
        }

    }
}
