/*
 * Shows a menu of report actions as a list or a grid. Each tap becomes a server request whose
 * reply appears in ViewReport or in a toast. onCreate inflates both view stubs, builds the fixed
 * product list, restores the saved view mode and binds one click listener to both views.
 * onItemclick checks a per-action flag in SecVar.mobpol, then calls QueryBalances, one of three
 * dated-report dialogs or the password dialog's flow. Network calls run on plain threads and come
 * back to the main thread through uiHandler, and report text reaches ViewReport through its static
 * reportstring field. All dialogs share the currentDialog field, and the password dialog shares
 * the pass field with its worker thread.
 */
package cyviren.app.com.railmobile;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class MainReportActivity extends AppCompatActivity {

    /**
     * Both stubs are inflated in onCreate. After that, their setVisibility calls act on the
     * inflated list and grid, which is how switchView shows one and hides the other.
     */
    private ViewStub stublist;
    private ViewStub stubgrid;

    /**
     * These are the values of currentViewMode and also the int stored under "currentViewMode" in
     * the "ViewMode" preferences. switchView and setAdapter treat any value other than 0 as grid.
     */
    static final int VIEW_MODE_LISTVIEW = 0;
    static final int VIEW_MODE_GRIDVIEW = 1;

    /**
     * Starts as grid, but onCreate replaces it with the saved mode before any view is shown.
     */
    private int currentViewMode = VIEW_MODE_GRIDVIEW;

    private ListView listwiew;
    private GridView gridwiew;
    /**
     * Rebuilt each time setAdapter runs in grid mode; the list adapter is kept only as a local
     * variable.
     */
    private GridViewAdapter gridViewAdapter;
    private ProgressBar progressBar;
    /**
     * Holds the dialog most recently shown by a report or password method. Each method overwrites
     * it, so every dismiss call acts on the latest dialog.
     */
    private AlertDialog currentDialog;
    /**
     * Scratch text for the password dialog: first the old password, then either a toast message or
     * the new password. The worker thread and its reply handler read it after the checks, so it
     * holds the new password while a request is in flight.
     */
    private String pass;
    /**
     * Filled by getProductlist in onCreate. Click handling and both adapters read it, so it must
     * be set before setAdapter runs.
     */
    private List<product> pruduclist;
    /**
     * Created in onCreate on the main thread, so runnables posted from worker threads run on the
     * main thread, where views may be touched.
     */
    private Handler uiHandler;

    @Override

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.billpayment);
        setSupportActionBar(findViewById(R.id.toolbar));

        uiHandler = new Handler();
       progressBar  = findViewById(R.id.prog_reporting) ;

        // Find ViewStub in layout

        stublist = findViewById(R.id.stub_list);
        stubgrid = findViewById(R.id.stub_grid);

        // Inflate ViewStub before get view
        stublist.inflate();
        stubgrid.inflate();

        listwiew = findViewById(R.id.myListview1);
        gridwiew = findViewById(R.id.mygridview);
        // The mode saved by onOptionsItemSelected; grid until one is saved.
        currentViewMode = getSharedPreferences("ViewMode", MODE_PRIVATE).getInt("currentViewMode", VIEW_MODE_GRIDVIEW);
        // Must run before the listeners and setAdapter, because they all read pruduclist.
        getProductlist();
        listwiew.setOnItemClickListener(onItemclick);
        gridwiew.setOnItemClickListener(onItemclick);
        // Shows only the view for the restored mode and gives that view an adapter.
        switchView();
        setAdapter();
        TextView txtbalnce=findViewById(R.id.txtbalance);
        TextView txtname= findViewById(R.id.txtname);
        // Shows whatever SecVar holds at this moment; later balance updates in this activity do
        // not rewrite this text view.
        txtbalnce.setText(SecVar.balance + "");
        txtname.setText(SecVar.username);

    }

    /**
     * Resets eight offer keys when the stored data version differs from SecVar.dataversion; the
     * stored version defaults to "01" when absent. On a mismatch it writes the new version and
     * sets offer0_0 to offer0_3 and offeri_0 to offeri_3 back to "01". commit writes
     * synchronously, so the next read sees the new values. A matching version leaves every key
     * unchanged.
     */
    void resetData() {
        int i;
        String dataversion;
        SharedPreferences settings;

        settings = getSharedPreferences("UserManager1", MODE_PRIVATE);
        dataversion = settings.getString("dataversion", "01");
        if (!dataversion.equals(SecVar.dataversion)) {
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("dataversion", SecVar.dataversion);
            for (i = 0; i < 4; i++) {
                editor.putString("offer0_" + i, "01");
                editor.putString("offeri_" + i, "01");
            }
            editor.commit();
        }
    }

    /**
     * Asks the server for the balance through MyAsyncTask. The reply is split on "|": field 0 is
     * the status compared with SecVar.success, field 1 the balance, field 2 the user name and
     * field 4 the value stored in MainActivity.AdvancePaymentWithTax. Only a success status
     * updates SecVar, the title, the "Login" preferences and the offer keys; any other status
     * changes nothing.
     */
    private void getbalance() {
        try {
            MyAsyncTask task = new MyAsyncTask(new MyAsyncTask.AsyncResponse() {
                @Override
                public void processFinish(String output) {

                    String[] reply=output.split("\\|");
                    if (reply[0].equals(SecVar.success)) {

                        // A success reply needs at least five fields, because field 4 is read
                        // below.
                        SecVar.username = reply[2];
                        SecVar.balance = Double.parseDouble(reply[1]);
                        MainActivity.AdvancePaymentWithTax=Double.parseDouble(reply[4]);
                        Log.e("AdvancePaymentWithTax",String.valueOf(MainActivity.AdvancePaymentWithTax));
                        // output is reused: first as the greeting set as the title, then extended
                        // with the balance for the toast.
                        output = " مرحبا بك  " + SecVar.username;
                        MainReportActivity.this.setTitle(output);

                        SharedPreferences settings = getSharedPreferences("Login", MODE_PRIVATE);
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putString("username", SecVar.username);
                        editor.commit();

                        output = output + " رصيدكم الالكتروني الان هو " + reply[1] + "ريال";
                        SpannableStringBuilder toastText = new SpannableStringBuilder(output);
                        Toast toast = Toast.makeText(getApplicationContext(), toastText, Toast.LENGTH_LONG);
                        toast.show();
                        // Runs only after a successful reply has been stored, so the offer keys
                        // are reset only then.
                        resetData();
                    }
                }
            });

            // "2" makes MyAsyncTask send "61|3994" through ConnAdapter.SendHTTPRequest.
            task.execute("2", "61|3994");


        } catch (Exception ex) {
            Log.d("mytag-aaa", "err " + ex.getMessage());
        }


    }


    /**
     * Toggles which stub is visible for currentViewMode, then rebinds the adapter for that mode. A
     * view that becomes visible therefore always gets an adapter built from the current
     * pruduclist.
     */
    private void switchView() {
        if (VIEW_MODE_LISTVIEW == currentViewMode) {
            stublist.setVisibility(View.VISIBLE);
            stubgrid.setVisibility(View.GONE);
        } else {
            stublist.setVisibility(View.GONE);
            stubgrid.setVisibility(View.VISIBLE);
        }

        setAdapter();
    }


    /**
     * Builds a fresh adapter over pruduclist only for the current mode; the hidden view keeps
     * whatever adapter it had before.
     */
    private void setAdapter() {
        if (VIEW_MODE_LISTVIEW == currentViewMode) {
            ListViewAdapter listViewAdapter = new ListViewAdapter(this, R.layout.list_item1, pruduclist);
            listwiew.setAdapter(listViewAdapter);
        } else {
            gridViewAdapter = new GridViewAdapter( this, R.layout.grid_item, pruduclist);
            gridwiew.setAdapter(gridViewAdapter);
        }
    }
    /**
     * Opens the dialog for the detailed payments report. The show button dismisses the dialog and
     * checks the period with is_valid_period. It then sends request "106"/"53" with the dates
     * joined as "from|to|" on a worker thread and hands the reply to ViewReport. Because the
     * dialog is dismissed before the check, a rejected period closes it too.
     */
    public void ReportStatmentOfrecharge() {
        WebView report = new WebView(this);
        final EditText txtfromdate;
        final EditText txttodate;

        txtfromdate = new EditText(this);
        txttodate = new EditText(this);


        report.setPadding(0, 0, 0, 0);
        report.getSettings().setLoadWithOverviewMode(true);
        report.getSettings().setUseWideViewPort(true);


        final Button btnshowreport;
        btnshowreport = new Button(this);
        btnshowreport.setText("كشف التسديدات");
        btnshowreport.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if(currentDialog!=null)
                    currentDialog.dismiss();
                // For a span out of range, is_valid_period shows its own toast; an unparsable date
                // returns here with no message.
                if (!is_valid_period(txtfromdate.getText().toString(),txttodate.getText().toString()))
                    return;
                progressBar.setVisibility(View.VISIBLE);
                // The request blocks, so it runs off the main thread; the progress bar shown above
                // is hidden again in the posted runnable.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        ConnAdapter myconnadapter;
                        myconnadapter = new ConnAdapter();
                        final String res = myconnadapter.SendRequest("106", "53", txtfromdate.getText().toString() + "|" + txttodate.getText().toString() + "|");

                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {

                                // Runs on the main thread via uiHandler, so the progress bar and
                                // the activity start happen on the thread that owns the views.
                                progressBar.setVisibility(View.GONE);
                                // ViewReport reads its text from this static field, so the field
                                // is set before the activity starts.
                                ViewReport.reportstring = res;
                                Intent intent = new Intent(getApplicationContext(), ViewReport.class);
                                MainReportActivity.this.startActivityForResult(intent, 0);
                            }
                        });
                    }
                }).start();

            }

        });
        TextView fromdate=new TextView(this);
        TextView todate=new TextView(this);
        fromdate.setText("تاريخ البداية");
        todate.setText("تاريخ النهاية");
        txtfromdate.setBackgroundColor(Color.WHITE);
        txtfromdate.setHint("ادخل تاريخ البداية");
        // setDate receives the field and this activity. Because setKeyListener(null) below
        // disables keyboard editing, only text set by code reaches is_valid_period.
        new setDate(txtfromdate, this);
        txttodate.setBackgroundColor(Color.WHITE);
        txttodate.setHint("ادخل تاريخ النهاية");
        txtfromdate.setKeyListener(null);
        txttodate.setKeyListener(null);
        txtfromdate.setBackgroundResource(R.drawable.my_border);
        txttodate.setBackgroundResource(R.drawable.my_border);
        new setDate(txttodate, this);


        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle("كشف تفصيلي لتسديدات ");
        report.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout mlinearlayout = new LinearLayout(this);
        mlinearlayout.setOrientation(LinearLayout.VERTICAL);
        mlinearlayout.addView(fromdate);
        mlinearlayout.addView(txtfromdate);
        mlinearlayout.addView(todate);
        mlinearlayout.addView(txttodate);
        mlinearlayout.addView(btnshowreport);

        mlinearlayout.setPadding(20, 20, 20, 20);
        // The WebView sits last, under the show button, sized to its content.
        mlinearlayout.addView(report);

        alertDialogBuilder.setView(mlinearlayout);

        alertDialogBuilder.setNegativeButton("اغلاق",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int id) {
                        if(currentDialog!=null)
                            currentDialog.dismiss();

                    }
                });
        // show() returns the dialog, which is kept so the button handlers above can dismiss it.
        currentDialog = alertDialogBuilder.show();



    }


    /**
     * Opens a dialog to change the numeric password. Confirm checks the old password against
     * SecVar.userpass, that both new entries match, and that the new one has at least four digits.
     * It then sends request "71" with the new and old passwords on a worker thread and reports the
     * result in lblmsg. Cancel and confirm appear through GridViewButtons in a two-column grid
     * built from the actions list.
     */
    public void ChaangeUserPass() {

        ArrayList<ExtButton> actions = new ArrayList<ExtButton>();

        final Button btnclose;
        btnclose = new Button(this);
        btnclose.setText("الغاء الامر");


        final Button btnconfirm;
        btnconfirm = new Button(this);
        btnconfirm.setText("تغيير كلمة المرور");


        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle("تغيير كلمة المرور");

        final TextView lblcurrent_pass, lblnew_pass, lblcon_pass,lblmsg;
        final EditText txtold_pass, txtnew_pass1, txtnew_pass2;
        final ProgressBar spinwaiting;
        lblcurrent_pass = new TextView(this);
        lblnew_pass = new TextView(this);
        lblcon_pass = new TextView(this);
        lblmsg = new TextView(this);
        txtold_pass = new EditText(this);
        txtnew_pass1 = new EditText(this);
        txtnew_pass2 = new EditText(this);
        spinwaiting = new ProgressBar(this);
        txtold_pass.setBackgroundResource(R.drawable.my_border);
        txtold_pass.setGravity(Gravity.CENTER_HORIZONTAL);
        txtnew_pass1.setGravity(Gravity.CENTER_HORIZONTAL);
        txtnew_pass2.setGravity(Gravity.CENTER_HORIZONTAL);

        // Accept digits only
        InputFilter filter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // If an insertion contains any non-digit, the whole insertion is dropped by
                // returning an empty string; returning null keeps the source unchanged. Pasting
                // "12a4" inserts nothing, while "1234" goes in. Deletions have end equal to start
                // and always pass.
                if (end > start) {
                    char[] acceptedChars = new char[]{'0', '1', '2', '3', '4', '5', '6', '7',
                            '8', '9'};

                    for (int index = start; index < end; index++) {
                        if (!new String(acceptedChars).contains(String.valueOf(source.charAt(index)))) {
                            return "";
                        }
                    }

                }
                return null;
            }
        };

        txtnew_pass1.setBackgroundResource(R.drawable.my_border);
        txtnew_pass2.setBackgroundResource(R.drawable.my_border);
        // Number-password input asks for a digit keyboard with masked text; the filter still stops
        // other characters arriving from pastes or other keyboards.
        txtold_pass.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        txtnew_pass2.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        txtnew_pass1.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        txtold_pass.setFilters(new InputFilter[]{filter});
        txtnew_pass1.setFilters(new InputFilter[]{filter});
        txtnew_pass2.setFilters(new InputFilter[]{filter});


        lblcurrent_pass.setText("كلمة المرور القديمة");
        lblnew_pass.setText("كلمة المرور الجديدة");
        lblcon_pass.setText("تأكيد كلمة المرور الجديدة ");
        lblcurrent_pass.setBackgroundColor(Color.WHITE);
        lblcon_pass.setBackgroundColor(Color.WHITE);
        lblnew_pass.setBackgroundColor(Color.WHITE);

        LinearLayout mlinearlayout = new LinearLayout(this);
        mlinearlayout.setOrientation(LinearLayout.VERTICAL);


        // Two columns put cancel and confirm side by side. The actions list is filled further
        // down, before the dialog is shown.
        GridView btnPanel = new GridView(this);
        btnPanel.setNumColumns(2);

        GridViewButtons adt = new GridViewButtons(
                this,
                R.layout.buttons,
                actions
        );

        btnPanel.setAdapter(adt);

        mlinearlayout.addView(lblcurrent_pass);
        mlinearlayout.addView(txtold_pass);
        mlinearlayout.addView(lblnew_pass);
        mlinearlayout.addView(txtnew_pass1);
        mlinearlayout.addView(lblcon_pass);
        mlinearlayout.addView(txtnew_pass2);
        mlinearlayout.addView(spinwaiting);
        mlinearlayout.addView(lblmsg);
        mlinearlayout.addView(btnPanel);
        // The spinner stays hidden until a request starts.
        spinwaiting.setVisibility(View.GONE);
        alertDialogBuilder.setView(mlinearlayout);


        final View.OnClickListener confirmButtonListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Captured before pass is reused for the new password, because the request sends
                // both.
                final String oldpass = txtold_pass.getText().toString();
                pass = txtold_pass.getText().toString();
                // Compared locally with SecVar.userpass, so no request is sent for a wrong old
                // password.
                if (!pass.equals(SecVar.userpass)) {
                    pass = "كلمة المرور القديمة غير صحيحة";
                    Toast toast = Toast.makeText(getApplicationContext(), pass, Toast.LENGTH_SHORT);
                    toast.show();
                    return;
                }
                pass = txtnew_pass1.getText().toString();
                String conf_pass = txtnew_pass2.getText().toString();
                // Both new entries must be equal before the length check runs.
                if (!pass.equals(conf_pass)) {
                    pass = "عدم تطابق كلمة المرور الجديدة";
                    Toast toast = Toast.makeText(getApplicationContext(), pass, Toast.LENGTH_SHORT);
                    toast.show();
                    return;
                }
                // Checks the new password, which is now in pass: with digits-only input, three
                // digits fail and four pass.
                if (pass.length() < 4) {
                    pass = "كلمة المرور يجب ان لا تقل عن 6 احرف";
                    Toast toast = Toast.makeText(getApplicationContext(), pass, Toast.LENGTH_SHORT);
                    toast.show();
                    return;
                }
                // The confirm button is disabled while the request is in flight, so it cannot be
                // tapped twice. The reply enables it again.
                final Button confirmButton = (Button) v;
                confirmButton.setEnabled(false);
                spinwaiting.setVisibility(View.VISIBLE);
                spinwaiting.setMax(100);
                spinwaiting.setProgress(50);
                spinwaiting.setSecondaryProgress(60);
                lblmsg.setText("جاري طلب التغيير  ..");
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            ConnAdapter myconnadapter;
                            myconnadapter = new ConnAdapter();
                            // Sends the new password from pass and the old one captured above.
                            final String res = myconnadapter.SendRequest("71", pass, oldpass);
                           uiHandler.post(new Runnable() {

                               @Override
                               public void run() {
                                   // Only the first "|" field is tested; it must equal
                                   // SecVar.success for the change to be recorded.
                                   String[] ret=res.split("\\|");
                                   if (ret[0].equals(SecVar.success)) {
                                       // Later dialogs compare the old-password entry against this
                                       // new value.
                                       SecVar.userpass = pass;
                                       spinwaiting.setProgress(80);
                                       spinwaiting.setSecondaryProgress(90);
                                       spinwaiting.setVisibility(View.GONE);
                                       confirmButton.setEnabled(true);
                                       lblmsg.setText("تمت العملية  تغيير كلمة المروور بنجاح");

                                   } else {

                                       // On failure the button is enabled again, so the user can
                                       // retry in the same dialog.
                                       confirmButton.setEnabled(true);
                                       lblmsg.setText("فشلت العملية ");
                                   }

                                   // Hides the spinner on both outcomes.
                                   spinwaiting.setVisibility(View.GONE);
                               }
                           });
                        }
                        catch (Exception ex)
                        {
                            ex.getMessage();
                        }
                    }
                }).start();
            }
        };


        // Dismisses whatever currentDialog holds; any exception from dismiss is ignored.
        final View.OnClickListener cancelButtonListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    currentDialog.dismiss();
                }
                catch (Exception ex){}
            }
        };

        // Cancel is added first and confirm second, which sets their order in the grid.
        actions.add(new ExtButton(btnclose, cancelButtonListener));
        actions.add(new ExtButton(btnconfirm, confirmButtonListener));
        // The handler is empty because AlertDialog closes itself after a negative-button click.
        alertDialogBuilder.setNegativeButton("اغلاق",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int id) {

                    }
                });
        currentDialog = alertDialogBuilder.show();



    }
    /**
     * Fetches the balance with the static SendHTTPRequest on a worker thread. On success it stores
     * the second field in SecVar.balance, wraps the amount in HTML (red text inside an h1 heading)
     * and opens ViewReport with it; otherwise it shows a connection toast. For a reply made of the
     * success status followed by 1500, SecVar.balance becomes 1500.0 and the page shows 1500 in
     * red.
     */
    public void QueryBalances(){
        progressBar.setVisibility(View.VISIBLE);
        new Thread(new Runnable() {
            @Override
            public void run() {
                String final_result = ConnAdapter.SendHTTPRequest("61"+"|"+"3994");
                // reply is final so that the posted runnable can test the same status again on the
                // main thread.
                final String[] reply=final_result.split("\\|");

                if (reply[0].equals(SecVar.success)) {
                    SecVar.balance = Double.parseDouble(reply[1]);
                    // reply[1] is inserted as received, not reformatted from the parsed double.
                    final_result ="رصيدكم المتوفر هو <font color=\"red\">" +reply[1]+"</font> ريال يمني ";
                    final_result="<h1 text-align=center size=\"+5\"><font size=\"+5\">" +final_result+"</font></h1>";

                }
                // A final copy is needed because final_result is reassigned above, and an inner
                // class can only capture final or effectively final locals.
                final String final_result2=final_result;
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.GONE);
                        if (reply[0].equals(SecVar.success)) {
                            ViewReport.reportstring = final_result2;

                            Intent intent = new Intent(getApplicationContext(), ViewReport.class);
                            MainReportActivity.this.startActivityForResult(intent, 0);
                        }
                        else
                            Toast.makeText(MainReportActivity.this, "حدثت مشكلة، تأكد من اتصالك بالإنترنت", Toast.LENGTH_SHORT).show();
                    }
                });

            }
        }).start();

    }


    /**
     * Same dialog and flow as ReportStatmentOfrecharge, but titled for the account statement and
     * sending request "106"/"51".
     */
    public void ReportStatmentOfAccount( ) {


        WebView report = new WebView(getApplicationContext());
        final EditText txtfromdate;
        final EditText txttodate;

        txtfromdate=new EditText(this);
        txttodate=new EditText(this);


        report.setPadding(0, 0, 0, 0);
        report.getSettings().setLoadWithOverviewMode(true);
        report.getSettings().setUseWideViewPort(true);


        final Button btnshowreport;
        btnshowreport = new Button(this);
        btnshowreport.setText("كشف حساب");
        btnshowreport.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View v) {
                if(currentDialog!=null)
                    currentDialog.dismiss();
                if (!is_valid_period(txtfromdate.getText().toString(),txttodate.getText().toString()))
                 return;

                progressBar.setVisibility(View.VISIBLE);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Log.e("start_date",txtfromdate.getText().toString());
                        Log.e("end_date",txttodate.getText().toString());
                        final ConnAdapter myconnadapter;
                        myconnadapter = new ConnAdapter();
                        // The dates are read from the EditTexts on this worker thread, after the
                        // dialog holding them has been dismissed.
                        final String res = myconnadapter.SendRequest("106", "51", txtfromdate.getText().toString() + "|" + txttodate.getText().toString() + "|");

                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Log.d("mytag1","start run add offer thread");
                                progressBar.setVisibility(View.GONE);

                                ViewReport.reportstring = res;
                                Intent intent = new Intent(getApplicationContext(), ViewReport.class);
                                MainReportActivity.this.startActivityForResult(intent, 0);
                            }
                        });

                    }
                }).start();
            }

        });
        TextView fromdate=new TextView(this);
        TextView todate=new TextView(this);
        fromdate.setText("تاريخ البداية");
        todate.setText("تاريخ النهاية");
        txtfromdate.setBackgroundColor(Color.WHITE);
        txtfromdate.setHint("ادخل تاريخ البداية");
        new setDate(txtfromdate, this);
        txttodate.setBackgroundColor(Color.WHITE);
        txttodate.setHint("ادخل تاريخ النهاية");
        txtfromdate.setKeyListener(null);
        txttodate.setKeyListener(null);
        txtfromdate.setBackgroundResource(R.drawable.my_border);
        txttodate.setBackgroundResource(R.drawable.my_border);
        new setDate(txttodate, this);



        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle("كشف حساب مدفوعات ");
        report.setLayoutParams(new ViewGroup.LayoutParams(
                 ViewGroup.LayoutParams.WRAP_CONTENT,
                 ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout mlinearlayout = new LinearLayout(this);
        mlinearlayout.setOrientation(LinearLayout.VERTICAL);
        mlinearlayout.addView(fromdate);
        mlinearlayout.addView(txtfromdate);
        mlinearlayout.addView(todate);
        mlinearlayout.addView(txttodate);
        mlinearlayout.addView(btnshowreport);

        mlinearlayout.setPadding(20, 20, 20, 20);
        mlinearlayout.addView(report);

        alertDialogBuilder.setView(mlinearlayout);

        alertDialogBuilder.setNegativeButton("اغلاق",
                 new DialogInterface.OnClickListener() {
                     public void onClick(DialogInterface dialog,
                                         int id) {

                         if(currentDialog!=null)
                             currentDialog.dismiss();
                     }
                 });

         currentDialog  = alertDialogBuilder.show();



    }


    /**
     * Rebuilds the five menu entries on each call and stores them in pruduclist. The last
     * constructor argument runs from 0 to 4 in order, matching the numbers onItemclick tests
     * through getItemPos.
     */
    public List<product> getProductlist() {
        pruduclist = new ArrayList<product>();
        pruduclist.add(new product(R.drawable.query_balance, "إستعلام عن الرصيد", "إستعلام عن الرصيد", 0));
        pruduclist.add(new product(R.drawable.account_stat, "كشف حساب", "كشف حساب خلال فترة زمنية", 1));
        pruduclist.add(new product(R.drawable.paymentstotal, "اجمالي التسديدات", "اجمالي التسديدات", 2));
        pruduclist.add(new product(R.drawable.all_payments_report, "كشف تفصيلي بالتسديدات", "عرض تقرير تفصيلي بالتسديدات خلال فترة محددة ", 3));
        pruduclist.add(new product(R.drawable.exitscreen, "  عودة ", " ", 4));
        return pruduclist;
    }

    /**
     * Same dialog and flow as the other two report methods, titled for payment totals and sending
     * request "106"/"52".
     */
    public void SearchTotalPayment( ) {
         WebView report = new WebView(this);
        final EditText txtfromdate;
        final EditText txttodate;

        txtfromdate = new EditText(this);
        txttodate = new EditText(this);


        report.setPadding(0, 0, 0, 0);
        report.getSettings().setLoadWithOverviewMode(true);
        report.getSettings().setUseWideViewPort(true);


        final Button btnshowreport;
        btnshowreport = new Button(this);
        btnshowreport.setText("عرض");
        btnshowreport.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if(currentDialog!=null)
                    currentDialog.dismiss();

                if (!is_valid_period(txtfromdate.getText().toString(),txttodate.getText().toString()))
                    return;

                  progressBar.setVisibility(View.VISIBLE);

                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        Log.e("start_date",txtfromdate.getText().toString());
                        Log.e("end_date",txttodate.getText().toString());
                        final ConnAdapter myconnadapter;
                        myconnadapter = new ConnAdapter();
                        // The period is sent as "from|to|" with a trailing separator, as in the
                        // other two report methods.
                        final String res = myconnadapter.SendRequest("106", "52", txtfromdate.getText().toString() + "|" + txttodate.getText().toString() + "|");

                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Log.d("mytag1","start run add offer thread");

                                progressBar.setVisibility(View.GONE);

                                ViewReport.reportstring = res;
                                Intent intent = new Intent(getApplicationContext(), ViewReport.class);
                                MainReportActivity.this.startActivityForResult(intent, 0);
                            }
                        });
                    }

                }).start();
            }

        });
        TextView fromdate=new TextView(this);
        TextView todate=new TextView(this);
        fromdate.setText("تاريخ البداية");
        todate.setText("تاريخ النهاية");
        txtfromdate.setBackgroundColor(Color.WHITE);
        txtfromdate.setHint("ادخل تاريخ البداية");
        new setDate(txtfromdate, this);
        txttodate.setBackgroundColor(Color.WHITE);
        txttodate.setHint("ادخل تاريخ النهاية");
        txtfromdate.setKeyListener(null);
        txttodate.setKeyListener(null);
        txtfromdate.setBackgroundResource(R.drawable.my_border);
        txttodate.setBackgroundResource(R.drawable.my_border);
        new setDate(txttodate, this);


        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle("اجمالي التسديدات");
        report.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout mlinearlayout = new LinearLayout(this);
        mlinearlayout.setOrientation(LinearLayout.VERTICAL);
        mlinearlayout.addView(fromdate);
        mlinearlayout.addView(txtfromdate);
        mlinearlayout.addView(todate);
        mlinearlayout.addView(txttodate);
        mlinearlayout.addView(btnshowreport);

        mlinearlayout.setPadding(20, 20, 20, 20);
        mlinearlayout.addView(report);

        alertDialogBuilder.setView(mlinearlayout);

        alertDialogBuilder.setNegativeButton("اغلاق",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int id) {

                        if(currentDialog!=null)
                            currentDialog.dismiss();
                    }
                });

        currentDialog  = alertDialogBuilder.show();



    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates menu_main; item_menu_1 is handled in onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    /**
     * Only item_menu_1 does anything: it flips between list and grid, updates the views, then
     * saves the mode with commit so onCreate restores it next time. Every item, including the
     * others, returns true.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if(menuItem.getItemId() == R.id.item_menu_1) {
            if(VIEW_MODE_LISTVIEW == currentViewMode) {
                currentViewMode = VIEW_MODE_GRIDVIEW;
            } else {
                currentViewMode = VIEW_MODE_LISTVIEW;
            }
            switchView();

            SharedPreferences settings= getSharedPreferences("ViewMode",MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putInt("currentViewMode", currentViewMode);
            editor.commit();
        }
        return true;
    }
    /**
     * Shared by the list and the grid. The tapped product's item number picks the action: 0
     * balance, 1 account statement, 2 payment totals, 3 detailed payments, 4 close. Actions 0, 1
     * and 3 first require a '1' in SecVar.mobpol (character 3 for action 0, character 2 for
     * actions 1 and 3); otherwise they show two toasts and stop. Action 2 has no check.
     */
    AdapterView.OnItemClickListener onItemclick = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

            // getItemPos, not the adapter position, selects the action.
            int pos = pruduclist.get(position).getItemPos();
            if (pos == 0) {
                // substring needs mobpol to have at least four characters here. For mobpol "0010",
                // character 3 is '0', so the balance action is refused while actions 1 and 3 pass.
                if (!SecVar.mobpol.substring(3, 4).equals("1")) {
                    Toast toast = Toast.makeText(getApplicationContext(), "معذرة ليس لديك صلاحية  " + pruduclist.get(position).getTitle() + "-" + pruduclist.get(position).getDescription(), Toast.LENGTH_SHORT);
                    toast.show();
                    toast = Toast.makeText(getApplicationContext(), "يرجى إعادة تسجيل الدخول، نظرا لانتهاء جلسة العمل", Toast.LENGTH_SHORT);
                    toast.show();
                    return;
                }
                QueryBalances();
            }
            if (pos == 1) {


                if (!SecVar.mobpol.substring(2, 3).equals("1")) {
                    Toast toast = Toast.makeText(getApplicationContext(), "معذرة ليس لديك صلاحية  " + pruduclist.get(position).getTitle() + "-" + pruduclist.get(position).getDescription(), Toast.LENGTH_SHORT);
                    toast.show();
                    toast = Toast.makeText(getApplicationContext(), "يرجى إعادة تسجيل الدخول، نظرا لانتهاء جلسة العمل", Toast.LENGTH_SHORT);
                    toast.show();
                    return;
                }
                ReportStatmentOfAccount();
            }
            if (pos == 2) {
                SearchTotalPayment();
            }
            if (pos == 3) {

                if (!SecVar.mobpol.substring(2, 3).equals("1")) {
                    Toast toast = Toast.makeText(getApplicationContext(), "معذرة ليس لديك صلاحية  " + pruduclist.get(position).getTitle() + "-" + pruduclist.get(position).getDescription(), Toast.LENGTH_SHORT);
                    toast.show();
                    toast = Toast.makeText(getApplicationContext(), "يرجى إعادة تسجيل الدخول، نظرا لانتهاء جلسة العمل", Toast.LENGTH_SHORT);
                    toast.show();

                    return;
                }
                ReportStatmentOfrecharge();

            }
            // finish closes this screen.
            if (pos == 4) finish();
            if (pos == 9) finish();

        }
    };


    /**
     * Accepts a period of 0 to 10 whole days from start to end. Each date must be year/month/day
     * separated by "/". The parts are parsed as ints, zero-padded into yyyy/MM/dd and parsed with
     * SimpleDateFormat. A missing part or a non-number throws and returns false with no toast; a
     * span out of range shows a toast and returns false.
     */
    private boolean is_valid_period(String start_date,String end_date) {
        String start_date_result,end_date_result;

        try {
            int start_year = Integer.valueOf(start_date.split("/")[0]);
            int start_month = Integer.valueOf(start_date.split("/")[1]);
            int start_day = Integer.valueOf(start_date.split("/")[2]);

            // Each part is zero-padded, so 5/3/9 becomes "0005/03/09". Locale.ENGLISH keeps the
            // digits ASCII whatever the device locale.
            start_date_result = String.format(Locale.ENGLISH,"%04d",start_year)+"/"+String.format(Locale.ENGLISH,"%02d",start_month)+"/"+String.format(Locale.ENGLISH,"%02d",start_day);

            int end_year = Integer.valueOf(end_date.split("/")[0]);
            int end_month = Integer.valueOf(end_date.split("/")[1]);
            int end_day = Integer.valueOf(end_date.split("/")[2]);

            end_date_result = String.format(Locale.ENGLISH,"%04d",end_year)+"/"+String.format(Locale.ENGLISH,"%02d",end_month)+"/"+String.format(Locale.ENGLISH,"%02d",end_day);

            SimpleDateFormat text_to_date = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
            Date date1 = text_to_date.parse(start_date_result);
            Date date2 = text_to_date.parse(end_date_result);

            long diff = date2.getTime() - date1.getTime();
            // convert truncates toward zero, so a span of ten days and some hours counts as 10.
            // Equal start and end give 0 and pass. An end eleven days after the start gives 11 and
            // fails, and an end before the start is negative and fails.
            long days = TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);

            if (!(days >= 0 && days <= 10)){
                Toast.makeText(this, "يجب أن تكون الفترة أقل من 10 أيام", Toast.LENGTH_SHORT).show();
            }else
                return true;
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("date",e.getMessage());
        }
        return false;
    }

}
