/*
 * Home screen shown after login. It lays out a grid of services, loads the user's balance and name
 * from the server, and sends each grid tap to a billing, transfer or report screen or to a water
 * or electricity payment dialog built here. Network calls run on new threads and post their
 * results back to the UI thread through uiHandler, which onCreate creates before the first
 * request. Data passes between screens through static fields on SecVar, ViewReport and
 * BillingOtherAct rather than Intent extras. Water and electricity payments are confirmed through
 * showmsg, which holds the UI thread in a nested message loop until the user answers.
 */
package cyviren.app.com.railmobile;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.installations.FirebaseInstallations;
import com.google.firebase.installations.InstallationTokenResult;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Silences lint warnings about Javadoc-style comments that are not attached to a declaration.
 */
@SuppressWarnings("DanglingJavadoc")
public class MainActivity extends AppCompatActivity {
    /**
     * Name of the SharedPreferences file that onOptionsItemSelected writes the chosen view mode
     * into.
     */
    private final static String ViewMode = "ViewMode";
    /**
     * Only grid mode shows anything: in list mode switchView hides the grid stub and setAdapter
     * leaves the adapter alone.
     */
    static final int VIEW_MODE_LISTVIEW = 0;
    static final int VIEW_MODE_GRIDVIEW = 1;
    /**
     * Public and static, so it keeps the last value parsed from field [4] of the balance reply in
     * getbalance, and 120.0 until a reply succeeds.
     */
    public static double AdvancePaymentWithTax = 120.0;


    /**
     * Set by startProgress. The posted runnables in WaterElectricityProc dismiss whatever dialog
     * this field holds when they run, which is the one most recently started.
     */
    ProgressDialog prog;
    /**
     * Provider ids read from a resource array parallel to the region names in the spinner, so
     * serv[p] belongs to spinner position p.
     */
    String[] serv ;
    /**
     * Holds the dialog returned by show() in ChangeUserPass, so that the cancel button and the
     * request callback can dismiss it.
     */
    private AlertDialog changePassDialog;
    private int currentViewMode = VIEW_MODE_GRIDVIEW;
    private GridView gridwiew;
    private ViewStub stubgrid;
    /**
     * Order matters: onItemclick dispatches on the tapped position, which is the index into this
     * list as built by getProductlist.
     */
    private List<product> pruduclist;
    private GridViewAdapter gridViewAdapter;
    /**
     * Shared by the confirm handler and its worker thread. It holds the typed old password, then
     * an error text when a check fails, then the new password once every check passes.
     */
    private String pass;
    /**
     * Written by the water and electricity handlers and read later by the worker thread and by the
     * posted runnable, so a second dialog opened in the meantime would overwrite them.
     */
    String account,amount;
    /**
     * First bound to cboregion2 in onCreate, then rebound to the spinner of each
     * WaterElectricityProc dialog. Its handlers read this field, so they see the spinner of the
     * most recently opened dialog.
     */
    Spinner cboregion;
    private Handler uiHandler ;
    /**
     * The answer of the last showmsg call: 0 none, 1 yes, 2 no or cancel.
     */
    int nextStep;
    /**
     * Static, so it survives the activity being recreated. 0 means no load has started, 1 means a
     * load is in flight and one retry is still allowed, 2 means that retry has been used.
     */
    private static int balload=0;
    Toolbar toolbar;

    /**
     * Opens the "RM_Counters" preferences, which hold the daily payment counter and the date it
     * was last topped up.
     */
    private SharedPreferences pref;
    private String current_date;
    private Calendar calendar;
    private SimpleDateFormat dateFormat;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_main);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
        }

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.getHeaderView(0);
        navigationView.setItemIconTintList(null);
        cboregion = findViewById(R.id.cboregion2);

        final DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();


        // Date related.
        calendar = Calendar.getInstance();
        // Formats at day granularity with an English locale, so the stored string always has ASCII
        // digits and changes only when the calendar day changes.
        dateFormat = new SimpleDateFormat("yyyy_MM_dd", Locale.ENGLISH);
        current_date = dateFormat.format(calendar.getTime());

        // The first run seeds payment_counter with 3. On any later day with a different date
        // string, 3 is added to what is left rather than the counter being reset, so a counter of
        // 1 becomes 4. Any change of the date string counts as a new day, even a clock moved
        // backwards.
        pref = getSharedPreferences("RM_Counters", MODE_PRIVATE);
        if (!pref.contains("current_date") ) {
            // Counter and date go through two separate editors, each applied asynchronously.
            pref.edit().putInt("payment_counter", 3).apply();
            pref.edit().putString("current_date", current_date).apply();
        } else {
            if (! current_date.equals(pref.getString("current_date","0000_00_00"))) {
                // Falls back to 0 if the date key exists but the counter does not, so the counter
                // becomes 3.
                int old_counter = pref.getInt("payment_counter", 0);
                pref.edit().putInt("payment_counter", old_counter+3).apply();
                pref.edit().putString("current_date", current_date).apply();
            }
        }
        Log.e("current_date", pref.getString("current_date", "00000"));
        Log.e("payment_counter", String.valueOf(pref.getInt("payment_counter", -1)));


        // Created on the UI thread, so runnables posted from the worker threads run on the main
        // looper. It must exist before the getbalance() call below posts to it.
        uiHandler = new Handler();
        // The stub has to be inflated first; until then R.id.mygridview is not in the view tree
        // and findViewById would return null.
        stubgrid = findViewById(R.id.stub_grid);
        stubgrid.inflate();

        gridwiew = findViewById(R.id.mygridview);
        // getProductlist also assigns the pruduclist field itself and returns that same list.
        pruduclist = getProductlist();
        gridwiew.setOnItemClickListener(onItemclick);

        // switchView sets the stub's visibility from currentViewMode and then calls setAdapter
        // itself.
        switchView();
        setAdapter();
        if (balload == 0) {
            // if this activity is created the first time (not due to activity.finish() from child activity)
            getbalance();
            // Set right after the thread starts, before any reply arrives. The failure branch in
            // getbalance tests for 1, which allows exactly one retry.
            balload = 1;
        }
        // Every item closes the drawer first. Returning false at the end means the view does not
        // mark the item selected itself; setChecked(true) does that instead.
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                menuItem.setChecked(true);
                drawer.closeDrawers();

                int id = menuItem.getItemId();
                switch (id) {
                    case R.id.mnuchangepass:
                        ChangeUserPass();
                        break;
                    case R.id.mnucontactus:
                        // ACTION_DIAL only opens the dialer with the number filled in, so no call
                        // permission is needed. The resolveActivity check prevents
                        // ActivityNotFoundException on devices without a dialer.
                        Intent dialIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:121"));
                        if (dialIntent.resolveActivity(getPackageManager()) != null) {
                            startActivity(dialIntent);
                        } else {
                            Toast.makeText(MainActivity.this, "لا يوجد تطبيق للاتصال", Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case R.id.mnumoreinfo:
                        // The second setData replaces the first, so the intent targets "sms:123"
                        // with the body text preset through the sms_body extra.
                        Intent sendIntent = new Intent(Intent.ACTION_VIEW);
                        sendIntent.setData(Uri.parse("sms:"));
                        sendIntent.putExtra("sms_body", "ريال موبايل");
                        sendIntent.setData(Uri.parse("sms:123"));
                        if (sendIntent.resolveActivity(getPackageManager()) != null) {
                            startActivity(sendIntent);
                        } else {
                            Toast.makeText(MainActivity.this, "لا يوجد تطبيق لإرسال الرسالة", Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case R.id.mnuexit:
                        // System.exit ends the whole process, so static state such as balload and
                        // the SecVar fields starts fresh on the next launch.
                        finish();
                        System.exit(0);
                        break;
                    case R.id.mnuquestion:
                        startActivity(new Intent(MainActivity.this, FAQ.class));
                        break;
                    case R.id.mnunotification:
                        startActivity(new Intent(MainActivity.this, Notification_Act.class));
                        break;
                }
                return false;
            }
        });
        setup_Firebase_Notification();

    }
    /**
     * Compares the data version stored in "UserManager1" (default "01") with SecVar.dataversion.
     * Only when they differ does it store the new version and set eight offer keys back to "01".
     * Only the success branch of getbalance calls it.
     */
    void resetData() {
        // save the old data version (in user manger)
        SharedPreferences Usermanager = this.getSharedPreferences("UserManager1", Context.MODE_PRIVATE);
        String old_dataversion=Usermanager.getString("dataversion","01");
        // check if now it is the same (same as last time save (old_dataversion)) so we don't have to reset
        if(!old_dataversion.equals(SecVar.dataversion)) {
            SharedPreferences.Editor editor;
            editor = Usermanager.edit();
            // now it is different so reset all data
            editor.putString("dataversion", SecVar.dataversion);
            // Four slots, i = 0..3, giving offer0_0..offer0_3 and offeri_0..offeri_3.
            for(int i=0;i<4;i++) {
                editor.putString("offer0_" + i, "01");
                editor.putString("offeri_" + i, "01");
            }
            editor.apply();
        }
    }

    /**
     * This method connects to server and get important information in the account.
     */
    private void getbalance() {
        Log.e("getbalance","Callaed");
        // This try only covers creating and starting the thread. Exceptions thrown inside run(),
        // or inside the posted runnable, are not caught here.
        try {
           new Thread(new Runnable() {
            public void run() {
                // The request string is fixed. The pipe-separated reply comes back on this worker
                // thread and is handed to the UI thread through uiHandler.
                final String result = ConnAdapter.SendHTTPRequest("61|3994");
                uiHandler.post(new Runnable() {
            public void run() {
                Log.e("balance", result);
                // Fields of a successful reply: [0] equals SecVar.success, [1] balance, [2] user
                // name, [4] the advance payment value. A shorter reply on the success path throws
                // ArrayIndexOutOfBoundsException on the UI thread.
                String[] Reportdata = result.split("\\|");
                if (Reportdata[0].equals(SecVar.success)) {
                    SecVar.username=Reportdata[2];
                    SecVar.balance=Double.parseDouble(Reportdata[1]);
                    AdvancePaymentWithTax = Double.parseDouble(Reportdata[4]);
                    Log.e("AdvancePaymentWithTax", String.valueOf(AdvancePaymentWithTax));
                    String msg =" مرحبا بك  " + SecVar.username;
                    // Title display was turned off on the action bar in onCreate, so the name
                    // shows through the two toolbar TextViews filled below.
                    setTitle(msg);
                    // Stores the user name in the "Login" preferences, so it is kept after the
                    // process ends.
                    SharedPreferences login = getSharedPreferences("Login", Context.MODE_PRIVATE);
                    SharedPreferences.Editor edlogin = login.edit();
                    edlogin.putString("username", SecVar.username);
                    edlogin.apply();
                    msg=msg +" رصيدكم الالكتروني الان هو "+Reportdata[1]+"ريال";
                    SpannableStringBuilder toastText = new SpannableStringBuilder(msg);
                    Toast.makeText(getApplicationContext(),toastText,Toast.LENGTH_LONG).show();

                    // Runs only after a successful reply, so data is never reset while the server
                    // is unreachable.
                    resetData();

                    TextView username = toolbar.findViewById(R.id.tv_main_user_name);
                    TextView budget = toolbar.findViewById(R.id.tv_main_user_budget);
                    username.setText(Reportdata[2]);
                    budget.setText(Reportdata[1]+" ريال");

                    username.setVisibility(View.VISIBLE);
                    budget.setVisibility(View.VISIBLE);
                }
                else {
                        // When a reply fails and balload is 1, the balance is requested once more
                        // and balload goes to 2. Another failure then does nothing, so a load
                        // never retries more than once.
                        if (balload == 1) {
                            getbalance();
                            balload = 2;
                        }
                    }
            }
        });
     }
   }).start();
        }
        catch (Exception e) {
            Log.d("mytag-aaa", "err " + e.getMessage());
        }
    }

    /**
     * Hides or shows the grid stub for the current mode, then rebuilds the adapter.
     */
    private void switchView() {
        if (currentViewMode == VIEW_MODE_LISTVIEW) {
            stubgrid.setVisibility(View.GONE);
        } else {
            stubgrid.setVisibility(View.VISIBLE);
        }
        setAdapter();
    }

    /**
     * Builds a new GridViewAdapter over pruduclist on each call in grid mode; in list mode the old
     * adapter stays as it was.
     */
    private void setAdapter() {
        if (currentViewMode != VIEW_MODE_LISTVIEW) {
            gridViewAdapter = new GridViewAdapter(this, R.layout.grid_item, pruduclist);
            gridwiew.setAdapter(gridViewAdapter);
        }
    }

    /**
     * Dialog with two date fields. Its button fetches a recharge statement and opens ViewReport
     * with the reply. The dates go in a single "from|to|" string with a trailing pipe.
     */
    public void ReportStatmentOfrecharge() {
        WebView wv = new WebView(this);
        final EditText txtfromdate = new EditText(this);
        final EditText txttodate = new EditText(this);
        wv.setPadding(0, 0, 0, 0);
        wv.getSettings().setLoadWithOverviewMode(true);
        wv.getSettings().setUseWideViewPort(true);
        Button button = new Button(this);
        button.setText("كشف التسديدات");

        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The request runs off the UI thread and the reply is handled on it through
                // uiHandler.
                new Thread(new Runnable() {
                    public void run() {
                        ConnAdapter conn = new ConnAdapter();
                        // Uses codes "106"/"53". ReportStatmentOfAccount uses "51" and
                        // SearchTotalPayment uses "52"; the three dialogs differ only in this code
                        // and their texts.
                        final String ResponseAPI = conn.SendRequest("106", "53", txtfromdate.getText().toString() + "|" + txttodate.getText().toString() + "|");
                        uiHandler.post(new Runnable() {
                            public void run() {
                                // The report text reaches ViewReport through a static field, not
                                // an Intent extra, so it is assigned before
                                // startActivityForResult.
                                ViewReport.reportstring = ResponseAPI;
                                Intent intent = new Intent(getApplicationContext(), ViewReport.class);
                                startActivityForResult(intent, 0);
                            }
                        });
                    }
                }).start();
            }
        });
        TextView txtd1 = new TextView(this);
        TextView txtd2 = new TextView(this);
        txtd1.setText("تاريخ البداية");
        txtd2.setText("تاريخ النهاية");
        txtfromdate.setBackgroundColor(Color.WHITE);
        txtfromdate.setHint("ادخل تاريخ البداية");
        new setDate(txtfromdate, this);
        txttodate.setBackgroundColor(Color.WHITE);
        txttodate.setHint("ادخل تاريخ النهاية");
        // A null key listener makes the fields read-only from the keyboard, so only code can put
        // text in them.
        txtfromdate.setKeyListener(null);
        txttodate.setKeyListener(null);
        txtfromdate.setBackgroundResource(R.drawable.my_border);
        txttodate.setBackgroundResource(R.drawable.my_border);
        new setDate(txttodate, this);

        AlertDialog.Builder alertDialog1 = new AlertDialog.Builder(
                MainActivity.this);
        alertDialog1.setTitle("كشف تفصيلي لتسديدات ");

        wv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(txtd1);
        layout.addView(txtfromdate);
        layout.addView(txtd2);
        layout.addView(txttodate);
        layout.addView(button);
        layout.addView(wv);

        alertDialog1.setView(layout);
        // The handler is empty because AlertDialog buttons dismiss the dialog on their own.
        alertDialog1.setNegativeButton("اغلاق", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        alertDialog1.show();
    }

    /**
     * This method creates and shows dialog box where the user can change his password.
     */
    private void ChangeUserPass() {
        // Holds the dialog's two custom buttons, shown by GridViewButtons in a two-column grid.
        // The list is filled at the end of this method, after the listeners are built: cancel
        // first, then confirm.
        final ArrayList<ExtButton> buttonList = new ArrayList<ExtButton>();
        Button btnclose = new Button(this); btnclose.setText("الغاء الامر");
        Button btnconfirm = new Button(this); btnconfirm.setText("تغيير كلمة المرور");


        AlertDialog.Builder alertDialog1 = new AlertDialog.Builder(MainActivity.this);
        alertDialog1.setTitle("تغيير كلمة المرور");

        final TextView msg1 = new TextView(this);
        final TextView msg2 = new TextView(this);
        final TextView msg3 = new TextView(this);
        final TextView lblmsg = new TextView(this);

        final EditText txtold_pass = new EditText(this);
        final EditText txtnew_pass1 = new EditText(this);
        final EditText txtnew_pass2 = new EditText(this);
        final ProgressBar pr = new ProgressBar(this);
        txtold_pass.setBackgroundResource(R.drawable.my_border);
        txtold_pass.setGravity(Gravity.CENTER_HORIZONTAL);
        txtnew_pass1.setGravity(Gravity.CENTER_HORIZONTAL);
        txtnew_pass2.setGravity(Gravity.CENTER_HORIZONTAL);
        // accepts digits only
        InputFilter inputNumberFilter = new InputFilter() {

            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // InputFilter contract: returning "" drops the whole inserted range and null keeps
                // it. So pasting "12a" inserts nothing, not "12". Deletions have end == start and
                // always pass.
                if (end > start) {
                    char[] numspacial = {'0','1','2','3','4','5','6','7','8','9'};
                    for (int i = start; i < end; i++) {
                        if (!new String(numspacial).contains(String.valueOf(source.charAt(i)))) {
                            return "";
                        }
                    }
                }
                return null;
            }            };

        txtnew_pass1.setBackgroundResource(R.drawable.my_border);
        txtnew_pass2.setBackgroundResource(R.drawable.my_border);

        // The numeric password type shows a digit keypad and masks input; the filter also rejects
        // non-digits that arrive by paste.
        txtold_pass.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        txtnew_pass2.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        txtnew_pass1.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        txtold_pass.setFilters(new InputFilter[]{inputNumberFilter});
        txtnew_pass1.setFilters(new InputFilter[]{inputNumberFilter});
        txtnew_pass2.setFilters(new InputFilter[]{inputNumberFilter});
        msg1.setText("كلمة المرور القديمة");
        msg2.setText("كلمة المرور الجديدة");
        msg3.setText("تأكيد كلمة المرور الجديدة ");
        msg1.setBackgroundColor(Color.WHITE);
        msg3.setBackgroundColor(Color.WHITE);
        msg2.setBackgroundColor(Color.WHITE);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        GridView buttonspanel = new GridView(this);
        buttonspanel.setNumColumns(2);
        buttonspanel.setAdapter(new GridViewButtons(this, R.layout.buttons, buttonList));
        layout.addView(msg1);
        layout.addView(txtold_pass);
        layout.addView(msg2);
        layout.addView(txtnew_pass1);
        layout.addView(msg3);
        layout.addView(txtnew_pass2);
        layout.addView(pr);
        layout.addView(lblmsg);
        layout.addView(buttonspanel);
        layout.setPadding(8, 8, 8, 8);
        pr.setVisibility(View.GONE);

        alertDialog1.setView(layout);

        View.OnClickListener confirmButtonListener = new View.OnClickListener() {
            public void onClick(View v) {
                // Checks run in order and each failure returns before any request. First the old
                // password must equal SecVar.userpass locally, then both new fields must match,
                // then the new one must be at least 4 characters. New and confirm both "123" pass
                // the match check but stop at the length check.
                final String oldpass = txtold_pass.getText().toString();
                pass = txtold_pass.getText().toString();
                if (!pass.equals(SecVar.userpass)) {
                    pass = "كلمة المرور القديمة غير صحيحة";
                    Toast.makeText(getApplicationContext(),pass, Toast.LENGTH_SHORT).show();
                    return;

                }
                pass = txtnew_pass1.getText().toString();
                String passnew = txtnew_pass2.getText().toString();
                if (!pass.equals(passnew)) {
                    pass = "عدم تطابق كلمة المرور الجديدة";
                    Toast.makeText(getApplicationContext(),pass, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (pass.length() < 4) {
                    pass = "كلمة المرور يجب ان لا تقل عن 6 احرف";
                    Toast.makeText(getApplicationContext(),pass, Toast.LENGTH_SHORT).show();
                    return;

                }


                // The button stays disabled while the request is in flight, so a second tap cannot
                // send a duplicate change.
                final Button submitButton = (Button) v;
                submitButton.setEnabled(false);
                pr.setVisibility(View.VISIBLE);
                // These progress values only matter for a determinate bar. The bar is shown here
                // and hidden again in the posted runnable.
                pr.setMax(100);
                pr.setProgress(50);

                pr.setSecondaryProgress(60);
                lblmsg.setText("جاري طلب التغيير  ..");
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            // `pass` is the field, read when the thread runs, not a copy. After
                            // the checks above it holds the new password, and the success branch below stores that
                            // same field into SecVar.userpass.
                            final String reply = new ConnAdapter().SendRequest("71", pass, oldpass);
                            uiHandler.post(new Runnable() { // Add to the message queue for the UI thread
                                public void run() {
                                    // Update the progress bar
                                    String[] 	ResponseObject =reply.split("\\|");

                                    if (ResponseObject[0].equals(SecVar.success)) {
                                        // Updating the local copy makes the next change in this
                                        // session compare against the new password.
                                        SecVar.userpass = pass;
                                        pr.setProgress(80);
                                        pr.setSecondaryProgress(90);
                                        pr.setVisibility(View.GONE);
                                        submitButton.setEnabled(true);
                                        lblmsg.setText("تمت العملية  تغيير كلمة المروور بنجاح");
                                        Toast.makeText(MainActivity.this, "تمت العملية بنجاح", Toast.LENGTH_SHORT).show();
                                    } else {

                                        lblmsg.setText("فشلت العملية ");
                                        Toast.makeText(MainActivity.this, "فشلت العملية", Toast.LENGTH_SHORT).show();
                                    }
                                    pr.setVisibility(View.GONE);
                                    try {
                                        // changePassDialog is assigned from show() below when the dialog is
                                        // shown. This runnable only runs after a click, so the
                                        // field is set by then. The dialog closes on both success
                                        // and failure.
                                        changePassDialog.dismiss();
                                    } catch (Exception e) {
                                        Log.e("dismissing_dialog", e.getMessage());
                                    }
                                }
                            });
                        } catch (Exception er) {
                            // If the request throws, nothing is posted, so the progress bar and
                            // the disabled button stay as they are until the dialog is closed.
                            er.getMessage();
                        }
                    }
                }).start();


            }
        };

        // The try covers the case where changePassDialog is not yet assigned.
        View.OnClickListener cancelButtonListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                    changePassDialog.dismiss();
                } catch (Exception ignored) {

                }
            }
        };

        buttonList.add(new ExtButton(btnclose, cancelButtonListener));
        buttonList.add(new ExtButton(btnconfirm, confirmButtonListener));

        // show() returns the created AlertDialog, and keeping it lets the custom buttons and the
        // request callback close it. The "اغلاق" button closes it without a request.
        changePassDialog = alertDialog1.setNegativeButton("اغلاق",  new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        }).show();
    }

    /**
     * Unlike getbalance, this sends the request on the calling thread and waits for the reply. On
     * success it shows the balance as an <h1> HTML snippet in ViewReport; any other status does
     * nothing.
     */
    public void QueryBalances() {
        final	String  response=ConnAdapter.SendHTTPRequest("61|3994");
       String[] oData =response.split("\\|");
        if(oData[0].equals(SecVar.success)) {
            SecVar.balance= Double.parseDouble(oData[1]);
            String msg="رصيدكم المتوفر هو "+oData[1]+"ريال يمني ";
            ViewReport.reportstring ="<h1>" + msg + "</h1>";
            Intent intent = new Intent(getApplicationContext(), ViewReport.class);
            startActivityForResult(intent, 0);

        }
    }
    /**
     * Same dialog as ReportStatmentOfrecharge, but requests the account statement with code "51".
     */
    public void ReportStatmentOfAccount() {
        WebView wv = new WebView(this);
        final EditText txtfromdate = new EditText(this);
        final EditText txttodate = new EditText(this);
        wv.setPadding(0, 0, 0, 0);
        wv.getSettings().setLoadWithOverviewMode(true);
        wv.getSettings().setUseWideViewPort(true);
        Button button = new Button(this);
        button.setText("كشف حساب");

        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                new Thread(new Runnable() {
                    public void run() {
                        ConnAdapter conn = new ConnAdapter();
                        final String ResponseAPI = conn.SendRequest("106", "51", txtfromdate.getText().toString() + "|" + txttodate.getText().toString() + "|");
                        uiHandler.post(new Runnable() {
                            public void run() {
                                ViewReport.reportstring = ResponseAPI;
                                Intent intent = new Intent(getApplicationContext(), ViewReport.class);
                                startActivityForResult(intent, 0);
                            }
                        });
                    }
                }).start();
            }
    });
        TextView txtd1 = new TextView(this);
        TextView txtd2 = new TextView(this);

        txtd1.setText("تاريخ البداية");
        txtd2.setText("تاريخ النهاية");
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
        AlertDialog.Builder alertDialog1 = new AlertDialog.Builder(MainActivity.this);
        alertDialog1.setTitle("كشف حساب مدفوعات ");

        wv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(txtd1);
        layout.addView(txtfromdate);
        layout.addView(txtd2);
        layout.addView(txttodate);
        layout.addView(button);
        layout.addView(wv);
        alertDialog1.setView(layout);
        alertDialog1.setNegativeButton("اغلاق", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        alertDialog1.show();
    }

    /**
     * Index order fixes the dispatch in onItemclick: 0 mobile top-ups, 1 mobile packages, 2
     * balance transfer, 3 landline, 4 prepaid fixed phone, 5 ADSL, 6 water, 7 electricity, 8
     * reports, 9 a fourth BillingOtherAct type. The click handler never reads the extra int some
     * entries pass.
     */
    public List<product> getProductlist() {
        pruduclist = new ArrayList<>();
        pruduclist.add(new product(R.drawable.allbilling, "تسديدات  شركات الجوال", "اعادة تعبئة رصيد يمن موبايل وام تي ان وسبأفون واواي",0));
        pruduclist.add(new product(R.drawable.ym_offers, "باقات يمن موبايل  ", "تحويل رصيد لاي حساب ريال موبايل اخر ", 2));
        pruduclist.add(new product(R.drawable.balancetransformation, "تحويلات رصيد لحساب اخر  ", "تحويل رصيد لاي حساب ريال موبايل اخر ", 3));
        pruduclist.add(new product(R.drawable.ic_landline_logo, "تسديد الاتصال الثابت", "التلفون الارضي" ));
        pruduclist.add(new product(R.drawable.ptc, "تسديد هاتفي تواصل", " الدفع المسبق الثابت" ));
        pruduclist.add(new product(R.drawable.yemennet, "تسديد انترنت الثابت ADSL", "  تسديد الانترنت " ));
        pruduclist.add(new product(R.drawable.water, "تسديد فواتير المياه", "  فواتير المياه  "));
        pruduclist.add(new product(R.drawable.nelectric, "تسديد فواتير الكهرباء", "  فواتير الكهرباء  " ));
        pruduclist.add(new product(R.drawable.reports, "التقارير", "كشف حساب خلال فترة زمنية",4));
        pruduclist.add(new product(R.drawable.yemen4g,"تسيديد يمن فور جي","يمن فور جي",5));
        return pruduclist;
    }


    /*
     * This method creates the total payment dialog.
     */
    public void SearchTotalPayment() {
        WebView wv = new WebView(this);
        final EditText txtfromdate = new EditText(this);
        final EditText txttodate = new EditText(this);
        wv.setPadding(0, 0, 0, 0);
        wv.getSettings().setLoadWithOverviewMode(true);
        wv.getSettings().setUseWideViewPort(true);

        Button button = new Button(this);
        button.setText("عرض");
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                new Thread(new Runnable() {
                    public void run() {
                        ConnAdapter conn = new ConnAdapter();
                        final String ResponseAPI = conn.SendRequest("106", "52", txtfromdate.getText().toString() + "|" + txttodate.getText().toString() + "|");
                        uiHandler.post(new Runnable() {
                            public void run() {
                                ViewReport.reportstring = ResponseAPI;
                                Intent intent = new Intent(getApplicationContext(), ViewReport.class);
                                startActivityForResult(intent, 0);
                            }
                        });
                    }
                }).start();
            }
        });
        TextView txtd1 = new TextView(this);
        TextView txtd2 = new TextView(this);
        txtd1.setText("تاريخ البداية");
        txtd2.setText("تاريخ النهاية");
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
        AlertDialog.Builder alertDialog1 = new AlertDialog.Builder(MainActivity.this);
        alertDialog1.setTitle("اجمالي التسديدات");

        wv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(txtd1);
        layout.addView(txtfromdate);
        layout.addView(txtd2);
        layout.addView(txttodate);
        layout.addView(button);
        layout.addView(wv);
        alertDialog1.setView(layout);
        alertDialog1.setNegativeButton("اغلاق", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        alertDialog1.show();
    }

    /**
     * Each position is allowed only when one character of SecVar.mobpol is '1'; otherwise the app
     * shows a re-login toast and exits the process. Index 6 is the highest read, so mobpol must be
     * at least 7 characters long, or substring throws.
     */
    AdapterView.OnItemClickListener onItemclick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            pruduclist.get(position).getItemPos();

            if (position == 0) {
                if(!SecVar.mobpol.substring(5,6).equals("1")) {
                    Toast.makeText(getApplicationContext(), "يرجى إعادة تسجيل الدخول، نظرا لانتهاء جلسة العمل", Toast.LENGTH_SHORT).show();
                    finish();
                    System.exit(0);
                    return;
                }
                // Positions 0 and 1 open the same BillingAct and differ only in tab_no, 1 or 2.
                // Position 1 also needs the index 2 flag as well as the index 5 flag.
                Intent i = new Intent(view.getContext(), BillingAct.class);
                i.putExtra("tab_no",1);
                startActivity(i);
            }
            if (position == 1) {
                if(!SecVar.mobpol.substring(2,3).equals("1")) {
                    Toast.makeText(getApplicationContext(), "يرجى إعادة تسجيل الدخول، نظرا لانتهاء جلسة العمل", Toast.LENGTH_SHORT).show();
                    finish();
                    System.exit(0);
                    return;
                }
                if(!SecVar.mobpol.substring(5,6).equals("1")) {
               finish();
             System.exit(0);
                    Toast.makeText(getApplicationContext(), "يرجى إعادة تسجيل الدخول، نظرا لانتهاء جلسة العمل", Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent i = new Intent(view.getContext(), BillingAct.class);
                i.putExtra("tab_no",2);
                startActivity(i);
             }

            if (position == 2) {
                if(!SecVar.mobpol.substring(3,4).equals("1")) {
                    finish();
                    System.exit(0);
                    Toast.makeText(getApplicationContext(), "يرجى إعادة تسجيل الدخول، نظرا لانتهاء جلسة العمل", Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent i = new Intent(view.getContext(), BalanceTransfer.class);
                startActivityForResult(i, 0);
            }

            if (position == 3) {
                if(!SecVar.mobpol.substring(4,5).equals("1")) {
                    finish();
                    System.exit(0);
                    Toast.makeText(getApplicationContext(), "يرجى إعادة تسجيل الدخول، نظرا لانتهاء جلسة العمل", Toast.LENGTH_SHORT).show();
                    return;
                }

                // BillingOtherAct is set up through static fields before it starts: icon, stype
                // and the label for the number field. Positions 3, 4, 5 and 9 give stype 1, 2, 3
                // and 4.
                BillingOtherAct.restno = R.drawable.ic_landline_logo;
                BillingOtherAct.stype=1;
                BillingOtherAct.amount_title="رقم الثابت";
                Intent i = new Intent(view.getContext(), BillingOtherAct.class);

                startActivityForResult(i, 0);

            }

            if (position == 4) {
                if(!SecVar.mobpol.substring(4,5).equals("1")) {
                    finish();
                    System.exit(0);
                    Toast.makeText(getApplicationContext(), "يرجى إعادة تسجيل الدخول، نظرا لانتهاء جلسة العمل", Toast.LENGTH_SHORT).show();
                    return;
                }
                BillingOtherAct.restno = R.drawable.ptc;
                BillingOtherAct.stype=2;
                BillingOtherAct.amount_title="رقم هاتفي";
                Intent i = new Intent(view.getContext(), BillingOtherAct.class);
                startActivityForResult(i, 0);
            }
            if (position == 5) {
                if(!SecVar.mobpol.substring(6,7).equals("1")) {
                    finish();
                    System.exit(0);
                    Toast.makeText(getApplicationContext(), "يرجى إعادة تسجيل الدخول، نظرا لانتهاء جلسة العمل", Toast.LENGTH_SHORT).show();
                    return;
                }
                BillingOtherAct.restno = R.drawable.yemennet;
                BillingOtherAct.stype=3;
                BillingOtherAct.amount_title="رقم الانترنت ADSL";
                Intent i = new Intent(view.getContext(), BillingOtherAct.class);
                startActivityForResult(i, 0);
            }
            if (position == 6) {

                // Show a user name and his current budget, if not loaded, load it
                if (SecVar.balance!=0) {
                    TextView username = toolbar.findViewById(R.id.tv_main_user_name);
                    TextView budget = toolbar.findViewById(R.id.tv_main_user_budget);
                    username.setText(SecVar.username);
                    budget.setText(SecVar.balance+" ريال");

                    username.setVisibility(View.VISIBLE);
                    budget.setVisibility(View.VISIBLE);                }
                else {
                    balload = 1;
                    getbalance();
                }




                if(!SecVar.mobpol.substring(6,7).equals("1")) {
                    finish();
                    System.exit(0);
                    Toast.makeText(getApplicationContext(), "يرجى إعادة تسجيل الدخول، نظرا لانتهاء جلسة العمل", Toast.LENGTH_SHORT).show();
                    return;
                }
             // Position 6 is water (servtype 2) and position 7 is electricity (servtype 1). Both
             // refresh the header before checking the index 6 flag.
             WaterElectricityProc(2);
            }
            if (position == 7) {
                // Show a user name and his current budget, if not loaded, load it
                if (SecVar.balance!=0) {
                    TextView username = toolbar.findViewById(R.id.tv_main_user_name);
                    TextView budget = toolbar.findViewById(R.id.tv_main_user_budget);
                    username.setText(SecVar.username);
                    budget.setText(SecVar.balance+" ريال");

                    username.setVisibility(View.VISIBLE);
                    budget.setVisibility(View.VISIBLE);
                }
                else {
                    balload = 1;
                    getbalance();
                }

                if(!SecVar.mobpol.substring(6,7).equals("1")) {
                    finish();
                    System.exit(0);
                    Toast.makeText(getApplicationContext(), "يرجى إعادة تسجيل الدخول، نظرا لانتهاء جلسة العمل", Toast.LENGTH_SHORT).show();
                    return;
                }
              WaterElectricityProc(1);
            }
            if (position == 8) {
                if(!SecVar.mobpol.substring(2,3).equals("1")) {
                    finish();
                    System.exit(0);
                    Toast.makeText(getApplicationContext(), "يرجى إعادة تسجيل الدخول، نظرا لانتهاء جلسة العمل", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Reports are gated on the same index 2 flag as position 1.
                Intent i = new Intent(view.getContext(), MainReportActivity.class);
                startActivityForResult(i, 0);
            }
            if (position ==9) {
                if(!SecVar.mobpol.substring(4,5).equals("1")) {
                    Toast.makeText(getApplicationContext(), "يرجى إعادة تسجيل الدخول، نظرا لانتهاء جلسة العمل", Toast.LENGTH_SHORT).show();
                    finish();
                    System.exit(0);
                    return;
                }
                BillingOtherAct.restno = R.drawable.yemen4g;
                BillingOtherAct.stype=4;
                BillingOtherAct.amount_title="رقم مودم يمن فور جي";
                Intent i = new Intent(view.getContext(), BillingOtherAct.class);
                startActivityForResult(i, 0);
            }

        }
    };

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The inflated menu has the view-mode toggle item that onOptionsItemSelected handles.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Toggles between the two modes, re-applies the view and saves the mode with a synchronous
        // commit(). Every item returns true, handled or not.
        if (item.getItemId() == R.id.item_menu_1) {
            if (currentViewMode == VIEW_MODE_LISTVIEW) {
                currentViewMode = VIEW_MODE_GRIDVIEW;
            } else {
                currentViewMode = VIEW_MODE_LISTVIEW;
            }
            switchView();
            SharedPreferences sett = getSharedPreferences(ViewMode, MODE_PRIVATE);
            SharedPreferences.Editor editor = sett.edit();

            editor.putInt("currentViewMode", currentViewMode);

            editor.commit();
        }
        return true;
    }

    /**
     * servtype 1 means electricity: code "54", the electricity title and region arrays, and a
     * customer-number hint. servtype 2 means water: code "55" with the water arrays. Any servtype
     * other than 1 takes "55", but only 2 switches title and arrays.
     */
    public void WaterElectricityProc(final int servtype) {
        String scode="54";

        if (servtype!=1) scode="55";
        final String scode2 = scode ;
        String title=getString(R.string.electricity_bills);
        if (servtype==2) title="فواتير المياه";
        View dview = LayoutInflater.from(getApplicationContext()).inflate(R.layout.input_services, null);

        // The dialog is created now and shown only after all listeners are attached at the end of
        // the method.
        final AlertDialog alrt = new AlertDialog.Builder(MainActivity.this).create();
        final EditText txtCounterNo = dview.findViewById(R.id.txtCounterNo);
        final EditText txtbillamount = dview.findViewById(R.id.txtbillamount);
        final TextView lblresmsg = dview.findViewById(R.id.lblresmsg);
        txtbillamount.setHint(getString(R.string.enter_required_amount_bill));
        if(servtype==1) {
            txtCounterNo.setHint(getString(R.string.customer_no));
        }
        txtbillamount.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Fires only when the whole text is one character, so it warns on a leading "0"
                // but neither blocks nor clears it.
                if (s.length()==1&&Integer.parseInt(String.valueOf(s))==0) {

                    Toast.makeText(MainActivity.this.getApplicationContext(), "الرقم لا يبدأ 0", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Rebinding the field means the query and payment handlers below, and any later reader of
        // cboregion, use this dialog's spinner.
        cboregion = dview.findViewById(R.id.cboregion);
        TextView txtTitle= dview.findViewById(R.id.txtdailgtitle);
        txtTitle.setText(title);
        // Names and ids must line up one to one. Position 0 is treated as "no region" and refused
        // by both buttons, so serv[0] is never sent.
        String[] REGIONS = getResources().getStringArray(R.array.electriakregoin);
          serv = getResources().getStringArray(R.array.electriakregoinmainid);
        if (servtype==2) {
            REGIONS = getResources().getStringArray(R.array.waterstr);
            serv = getResources().getStringArray(R.array.waterstrmainid);
        }
        // Drop-down rows are drawn black on white so they stay readable whatever colours the theme
        // uses.
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(MainActivity.this.getApplicationContext(), android.R.layout.simple_spinner_dropdown_item, REGIONS) {
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view = super.getDropDownView(position, convertView, parent);
                TextView tv = view.findViewById(android.R.id.text1);
                tv.setTextColor(Color.BLACK);
                tv.setBackgroundColor(Color.WHITE);
                return view;
            }
        };
        cboregion.setAdapter(adapter);
        cboregion.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                ((TextView) parent.getChildAt(0)).setTextColor(Color.BLACK);
                ((TextView) parent.getChildAt(0)).setPaddingRelative(70,0,0,0);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        final TextView btnconfirm = dview.findViewById(R.id.water);
        TextView queryBalanceButton = dview.findViewById(R.id.cmdquerybalance);
        queryBalanceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                // The position is captured on the UI thread, and the worker reads serv[pos] with
                // it.
                final int pos=cboregion.getSelectedItemPosition();
                account = txtCounterNo.getText().toString();
                if (cboregion.getSelectedItemPosition() == 0) {
                    Toast.makeText(MainActivity.this, "يرجى اختيار المنطقة", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The account or subscriber number must be 4 to 10 characters long. Payment
                // repeats this check in the btnconfirm handler below.
                if (account.length() > 10 || account.length() < 4) {

                    String lbtext="أدخل رقم اتفاقية صحيح";
                    if(servtype==1)  lbtext="أدخل رقم مشترك صحيح";

                    txtCounterNo.setError(lbtext);
                    return;
                }


                // The query uses "540" or "550", while the payment below uses scode2, "54" or
                // "55", chosen at the top of WaterElectricityProc from the same servtype.
                String scode;
                if (servtype==1) {
                    scode="540";
                }else {
                    scode = "550";
                }
                lblresmsg.setText( "");
                final Animation anim = AnimationUtils.loadAnimation(MainActivity.this, R.anim.button_click);
                v.startAnimation(anim);
                // Disables the button and shows a progress dialog before the thread starts; the
                // posted runnable reverses both whatever the reply.
                v.setEnabled(false);
                startProgress(v, "جاري طلب الاستعلام ..");
                new Thread(new Runnable() {
                    public void run() {
                        String providerID = serv[pos];
                        final String returnstr=new ConnAdapter().SendRequest(scode,providerID,account);
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {

                                prog.dismiss();
                                v.setEnabled(true);
                                // A query counts as successful only if the reply contains a pipe
                                // and its first field is "0000", unlike the payment, which
                                // compares with SecVar.success. For example "0000|12500" shows
                                // 12500 as the bill amount.
                                if(!returnstr.contains("|") || !returnstr.split("\\|")[0].equals("0000")) {
                                    lblresmsg.setText( "خطأ في الاستعلام");
                                    return ;

                                }

                                lblresmsg.setText("مبلغ الفاتورة هو : "+returnstr.split("\\|")[1]);
                            }
                        });
                    }}).start();
            }
        });

        TextView btncancel = dview.findViewById(R.id.cancel);
        btncancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alrt.dismiss();
            }
        });
        // Checks in order: the amount has 3 to 5 characters and is at least 500, then the amount
        // does not exceed SecVar.balance, then a region is chosen and the account has 4 to 10
        // characters. "450" passes the length check but fails the minimum, and "100000" fails the
        // length check, so 99999 is the largest accepted amount.
        btnconfirm.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                try {

                    Animation anim = AnimationUtils.loadAnimation(MainActivity.this, R.anim.button_click);
                    v.startAnimation(anim);
                    account = txtCounterNo.getText().toString();
                    amount = txtbillamount.getText().toString();
                    // A non-numeric amount makes parseDouble throw, and the catch at the end of
                    // this handler turns that into a generic failure toast.
                    if (amount.length() < 3 || amount.length() > 5) {
                        Toast.makeText(getApplicationContext(), "المبلغ يجب ان لا يقل عن 500 ريال ولا يزيد عن 100 الف ريال", Toast.LENGTH_LONG).show();
                        txtbillamount.setError("المبلغ يجب ان لا يقل عن 500 ريال ولا يزيد عن 100 الف ريال");
                        return;
                    }
                    if (Double.parseDouble(amount) < 500) {
                        Toast.makeText(getApplicationContext(), " المبلغ يجب ان لا يقل عن 500 ريال ولا يزيد عن 100 الف ريال", Toast.LENGTH_LONG).show();
                        txtbillamount.setError(" المبلغ يجب ان لا يقل عن 500 ريال ولا يزيد عن 100 الف ريال");
                        return;
                    }


                    if (SecVar.balance < Double.valueOf(amount)) {
                        Toast.makeText(getApplicationContext(), "رصيدك لا يسمح بإجراء هذه العملية", Toast.LENGTH_LONG).show();
                        txtbillamount.setError("رصيدك لا يسمح بإجراء هذه العملية");
                        return;
                    }
                    if (cboregion.getSelectedItemPosition() == 0) {
                        Toast.makeText(MainActivity.this, "يرجى اختيار المنطقة", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (account.length() > 10 || account.length() < 4) {

                        String lbtext="أدخل رقم اتفاقية صحيح";
                        if(servtype==1)  lbtext="أدخل رقم مشترك صحيح";

                        txtCounterNo.setError(lbtext);
                        return;
                    }
                    String msg;
                    // servtype is 1 or 2 here, so the commission branch is taken. Amount 1000 with
                    // SecVar.comm 2 gives com 20 and a prompt for 1020.0. This only changes the
                    // amount shown; the request below still sends amount unchanged.
                    if(servtype<4) {
                        double frombill = Double.parseDouble(amount);
                        double com = frombill * (double) SecVar.comm / 100;
                        msg = "هل تريد بالتأكيد تسديد مبلغ\n" + (frombill + com) + "\nللرقم \n" + account;
                    } else {
                        msg = "هل تريد بالتأكيد تسديد مبلغ\n" + amount + "\nللرقم \n" + account;

                    }
                    // Blocks until the user answers; only "نعم" (1) starts the payment, and "لا"
                    // or cancel returns with nothing sent.
                    int rv = showmsg("طلب تأكيد ", msg);
                    if (rv == 1) {
                        v.setEnabled(false);
                        startProgress(v, "جاري طلب التسديد ..");

                        new Thread(new Runnable() {
                            public void run() {
                                ConnAdapter conn = new ConnAdapter();
                                // The spinner position is read again on the worker thread, at send
                                // time, rather than captured before the thread starts.
                                int pos2=cboregion.getSelectedItemPosition();
                                // Payload is "amount|providerId", sent with the account as the
                                // second argument and scode2 as the code.
                                String userinfo =  amount+"|"+serv[pos2];
                                final String ResponseAPI = conn.SendRequest(scode2, account,userinfo);
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        String[] 	ResponseObject =ResponseAPI.split("\\|");
                                        if(ResponseObject[0].equals(SecVar.success)) {
                                            String msg = "تم تسديد الرقم "+account+"بنجاح";
                                            Toast.makeText(getApplicationContext(),msg, Toast.LENGTH_LONG).show();
                                            // The success message already holds the account
                                            // number, so the shared fields can be cleared after it
                                            // is built.
                                            account = "77";
                                            amount ="";
                                            lblresmsg.setText(msg);
                                        } else {
                                            String msg="فشلت عملية السداد للرقم "+account;
                                            // "5551" gets the once-per-day message. Any other
                                            // failure appends field [2] when the reply has one.
                                            if(ResponseObject[0].equals("5551")){
                                                msg+="  يسمح بالتسديد فقط لمرة واحدة يوميا ";}
                                            else if (ResponseObject.length > 2) { msg+="  "+ ResponseObject[2];}

                                            lblresmsg.setText(msg);
                                            Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
                                            if(ResponseAPI=="wxyn" || ResponseAPI=="wxyz")
                                            {
                                                lblresmsg.setText("فشلت العملية  الشبكة غير متوفرة في الوقت الحالي");
                                            }
                                        }
                                        // Runs on success and failure alike, so the button is
                                        // usable again after every reply.
                                        prog.dismiss();
                                        v.setEnabled(true);
                                    }
                                });
                            }
                        }).start();

                    }
                } catch (Exception e) {
                    // Catches exceptions from validation and from showmsg. Failures inside the
                    // worker thread happen later and are not caught here.
                    Toast.makeText(getApplicationContext(), "Payemnt faild, please try again later!", Toast.LENGTH_LONG).show();
                    v.setEnabled(true);
                }

            }


        });
        alrt.setView(dview);
        alrt.show();






    }


    /**
     * Blocks the UI thread until the user answers by running a nested Looper.loop(). It returns 1
     * for "نعم", 2 for "لا", back or a tap outside, and 0 if the loop exits some other way. The
     * caller in WaterElectricityProc (the btnconfirm handler) depends on this blocking: it reads
     * the answer right after the call, with no callback.
     */
    public int showmsg(String title, String msg ) {
        // Cleared first so an earlier answer cannot leak into this call if the loop ends without a
        // click.
        nextStep = 0;
        // breaks out of the nested Looper.loop() below once a button is pressed
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message mesg) {
                // Thrown inside Looper.loop(), this exception unwinds out of the nested loop to
                // the catch below, and showmsg then returns.
                throw new RuntimeException();
            }
        };
        AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);
        alert.setMessage(msg);
        alert.setTitle(title);
        alert.setPositiveButton("نعم", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // nextStep is set before the message goes out, so it holds the answer by the time
                // the loop unwinds.
                nextStep = 1;
                handler.sendMessage(handler.obtainMessage());
            }
        });

        alert.setNegativeButton("لا", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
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


        AlertDialog confirmDialog = alert.create();
        confirmDialog.show();
        // Looper.loop() keeps dispatching UI events, so button clicks and a cancel still reach the
        // listeners above while this method waits. Only the message sent from those listeners
        // breaks out.
        try {
            Looper.loop();

        } catch (RuntimeException e) {
        }

        return nextStep;
    }
    /**
     * Each call replaces prog with a new indeterminate dialog and does not dismiss the old one.
     * The View argument is not read.
     */
    public void startProgress(View v, String msg) {
        prog = new ProgressDialog(MainActivity.this);

        prog.setMessage(msg);

        prog.setProgressStyle(-3);
        prog.setIndeterminate(true);

        prog.setProgress(30);
        prog.show();
    }

/**
 * getToken(true) asks for a fresh installation token in the background, and the listener runs
 * later on completion. The catch only covers failures thrown while setting up the request.
 */
private void setup_Firebase_Notification() {
    try {
        FirebaseInstallations.getInstance().getToken(true).addOnCompleteListener(new OnCompleteListener<InstallationTokenResult>() {
            public void onComplete(Task<InstallationTokenResult> task) {
                // Forces a token refresh; the token itself is not stored or sent anywhere here. A
                // failed task, e.g. offline, has no result to read.
                if (task.isSuccessful()) {
                    task.getResult().getToken();
                    Log.e("Firebase_token", "token received");
                }
            }
        });
    } catch (Exception e) {
        Log.e("Firebase", e.getMessage());
    }
}

    /**
     * Refreshes the toolbar header from SecVar whenever the activity returns to the foreground,
     * such as after a child activity closes. It does this only once a user name is known, and the
     * balance is printed as a double, such as "1500.0 ريال".
     */
    @Override
    protected void onResume() {
        super.onResume();
        TextView username = toolbar.findViewById(R.id.tv_main_user_name);
        TextView budget = toolbar.findViewById(R.id.tv_main_user_budget);
        if(!SecVar.username.isEmpty()){
            username.setText(SecVar.username);
            budget.setText(SecVar.balance+" ريال");
            username.setVisibility(View.VISIBLE);
            budget.setVisibility(View.VISIBLE);
        }

    }
}
