/*
 * Lets the user enter or pick a mobile number, query its balance, pay an amount to it, and list,
 * add or renew packages for it through ConnAdapter requests. Each request runs on a new Thread and
 * hands its reply string to the UI thread through uiHandler.post, where it is split on '|'. The
 * fields account, mobiletype, isPostpaid, has_borrowed and tabno are shared by the text watcher,
 * the click handlers and these replies. A one-second Timer draws the progress bar from
 * statprogress and progressStatus, which the requests set. A payment_counter preference rises by
 * three per successful payment and gates balance queries.
 */
package cyviren.app.com.railmobile;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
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
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Field state is written by UI callbacks and by worker threads. Besides statprogress and
 * progressStatus, getProductlist's worker writes isPostpaid, balance, startk, simtype, groups_list
 * and product_list_of_lists directly off the UI thread, so these can change between two reads on
 * the UI thread.
 */
@SuppressWarnings("rawtypes")
public class BillingAct extends AppCompatActivity {
    /**
     * Passed to startActivityForResult by getContact and checked in onActivityResult, so only the
     * contact picker's result is handled there.
     */
    static final int REQUEST_CODE = 1;
    /**
     * Started in onCreate and cancelled in onDestroy; a java.util.Timer keeps its thread running
     * until cancelled, so without the cancel ticks would keep being posted after the screen is
     * gone.
     */
    private Timer myTimer;
    private EditText txtmobile_no;
    private TextView txtbalace;
    private TextView txtname;
    private EditText txtamount;
    private TextView txtcommamt;
    private TextView txtcontact_name;
    private Button cmdpayment;
    private TextView lblmsg;
    private TextView txtmobilenet;
    private Button cmdquerybal;
    private TextView txtmoreinfo;
    private AutoCompleteTextView cboamount;
    private Button lblborrow;
    private ViewStub stublist;
    private ViewStub stubgrid;
    private ViewStub offer_list;
    /**
     * Set to 0 when the number field holds one digit and to 1 once it starts with 77, 78 or 97. It
     * indexes mobiletypecode and cmflag, most query handlers return early unless it is 1, and a
     * value of 4 selects separate branches in retofferclick, addoffer and the offer click
     * listeners.
     */
    private int mobiletype = 0;
    /**
     * Holds the viewtype last passed to getProductlist, before that method clamps negatives to 0.
     */
    private int viewtype = 0;
    /**
     * Set to 1 when a balance reply is 120 or below, and to 0 when it is higher or when a new
     * reply starts being processed.
     */
    private int borringflag = 0;
    /**
     * -1 means the postpaid state of the current number is unknown. A balance reply or a
     * package-list reply sets it to 0 or 1 from its field 1, and it is sent along with every
     * package-list request.
     */
    private int isPostpaid = -1;
    /**
     * Index of the first package entry in the last getProductlist reply: 3 when that reply's
     * leading fields carried the postpaid flag and balance, otherwise 0.
     */
    private int startk = 0;
    /**
     * Filled from reply field 1 only when getProductlist runs with viewtype 3; a value of 10
     * selects the no-base-package message.
     */
    private int simtype = 0;
    /**
     * When true, the offer price shown and checked adds MainActivity.AdvancePaymentWithTax to the
     * offer fee. QueryBorrow and the balance replies set it.
     */
    private boolean has_borrowed = false;
    /**
     * 1 while the payment tab is shown, 2 for the packages tab; the payment_counter rules in
     * querybalanceclick differ by tab.
     */
    private int tabno = 1;
    /**
     * Counts timer ticks for the progress bar; request handlers also bump it or set it to 1 or 50.
     */
    private int progressStatus;
    private String mobileno = "";
    private ProgressDialog prog;
    /**
     * 1 while a request is in flight, 0 when idle; Timer_Tick animates while it is 1 and shows a
     * full bar while it is 0.
     */
    private int statprogress = 0;
    /**
     * Remembers that the animation already started for the current request, so the tick counter is
     * reset only on the first tick after statprogress turns 1.
     */
    private int statprogress_old = 0;
    private BottomNavigationView navigation;
    private ExpandableListView listwiew;
    /**
     * 1 after a contact was picked through the picker; while it is 0, confirmations look the typed
     * number up in the contacts instead. It goes back to 0 when the field shrinks to one digit.
     */
    private int selcontact = 0;
    private String mc = "";
    private String account = "";
    private String amount = "";
    private String amountdesc = "";
    /**
     * Required length of numbers that start with 7; numbers that start with 97 must have 10 digits
     * instead.
     */
    private int mobile_length = 9;
    private Double comper = 0.0;
    private int mtn = 0;
    private int ycm = 0;
    private int sf = 0;
    private int mtnoffer = 0;
    private String[] servstype = {"000", "4", "5", "002", "2",
            "027", "009", "019", "005", "019"
    };
    /**
     * Indexed by mobiletype; the entry is appended to every payment request and used as the
     * service code when LoadPopupMenu fetches amounts.
     */
    private String[] mobiletypecode = {"000", "777", "SBF", "009", "MTN", "019"};
    /**
     * One flag per service index, set to 1 once LoadPopupMenu has fetched that service's list, so
     * later calls rebuild the menu from the cached adapter.
     */
    private int[] cmflag = {0, 0, 0, 0, 0, 0, 0};
    /**
     * Set per view type after an offer list has been loaded for it; getProductlist clears the
     * entry for view type 3 again.
     */
    private int[] cmprodflag = {0, 0, 0, 0, 0, 0, 0};
    /**
     * Cached popup entries per service, filled the first time LoadPopupMenu fetches that service's
     * list.
     */
    ArrayAdapter<String> mtnlist;
    ArrayAdapter<String> ylist;
    ArrayAdapter<String> sflist;
    ArrayAdapter<String> mtnofferlist;
    private ImageView cmlogo;
    private LinearLayout frameamount;
    private LinearLayout frameclass;
    private SearchView search;
    /**
     * Item ids 1, 2 and 3 are the ones added to the navigation menu in onCreate: pay tab, packages
     * tab, and closing the screen.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
            = new BottomNavigationView.OnNavigationItemSelectedListener() {
        @Override
        public boolean onNavigationItemSelected(MenuItem item) {
            switch (item.getItemId()) {
                case 1:
                    switchView(1);
                    return true;
                case 2:
                    switchView(2);
                    return true;
                case 3:
                    BillingAct.this.finish();
                    return true;
            }
            return false;
        }
    };
    private PopupMenu pmenu;
    private SharedPreferences pref;
    /**
     * Distinct group names taken from field 6 of each package entry, sorted; entry j names the
     * group whose offers are in product_list_of_lists.get(j).
     */
    private ArrayList<String> groups_list;
    private OfferAdapter_Expandable ad;
    /**
     * Answer from showmsg, showmsgthree or the offer dialog: 1 add or yes, 2 renew or no, 3
     * cancel.
     */
    private int nextStep;
    /**
     * Operation type of the package request in progress; addoffer sets it before showing the
     * dialog, and the worker thread reads it both to build the request and to choose the icon on
     * success.
     */
    private int optyp;
    /**
     * Created in onCreate on the main thread, so every Runnable posted to it runs on the UI thread
     * and may touch views.
     */
    private Handler uiHandler;
    private AlertDialog di;
    /**
     * Flat offer list; SetProductlist's listeners index it directly by view tag, and loadcurcer
     * appends to it.
     */
    private List<OfferClass> pruduclist;
    /**
     * One list of OfferClass per entry of groups_list, in the same order, used by the expandable
     * adapter and by the tag decoding in the offer listeners.
     */
    private List<List> product_list_of_lists;
    private OfferAdapter OffAdapter;
    private ProgressBar progress;
    /**
     * Balance of the entered number from the last query reply, distinct from SecVar.balance, which
     * is shown in txtbalace and compared with payment amounts.
     */
    private double balance;

    /**
     * Shows the payment list for tab 1; any other value, including the 0 that onCreate passes when
     * no tab_no extra is given, shows the packages grid.
     */
    private void switchView(int tab) {
        if (tab == 1) {
            stublist.setVisibility(View.VISIBLE);
            stubgrid.setVisibility(View.GONE);
            cmlogo.setImageResource(R.drawable.cyviren);
            tabno = 1;
        } else {
            // Removes the menu item with id 1, and nothing in this class adds it back, so after
            // the packages tab is shown once the pay item stays gone.
            navigation.getMenu().removeItem(1);
            tabno = 2;
            stublist.setVisibility(View.GONE);
            stubgrid.setVisibility(View.VISIBLE);
            cmlogo.setImageResource(R.drawable.ym_offers);
            // A package load starts only after the number passes these checks. For example "7712"
            // has length 4 and starts with 7, so it gets the wrong-number text; "97123" starts
            // with 97 but is not 10 digits, so it gets the wrong-account text.
            if (txtmobile_no.getText().toString().isEmpty()) {
                txtmoreinfo.setText("أدخل الرقم المراد تسديده");
            }
            else if (txtmobile_no.getText().toString().length() != mobile_length
                    && txtmobile_no.getText().toString().startsWith("7")) {
                txtmoreinfo.setText("رقم الجوال غير صحيح");
            }
            else if (txtmobile_no.getText().toString().length() != 10
                    && txtmobile_no.getText().toString().startsWith("97")) {
                txtmoreinfo.setText("رقم الحساب غير صحيح");
            }
            else if (!mobileno.equals(txtmobile_no.getText().toString())) {
                // Remembering the number loaded means that reselecting the tab for the same number
                // does not send the package request again.
                mobileno = txtmobile_no.getText().toString();
                account = txtmobile_no.getText().toString();
                // Mobiletype 4 always asks for view type 2; otherwise the postpaid state is used,
                // which may still be -1 and is then clamped to 0 in getProductlist.
                int vtype = mobiletype != 4 ? isPostpaid : 2;
                txtmoreinfo.setText("جاري التحميل..");
                getProductlist(stubgrid, vtype, 0);

            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_billing);
        uiHandler = new Handler();
        stublist = findViewById(R.id.stub_list);
        stubgrid = findViewById(R.id.stub_grid);
        progress = findViewById(R.id.progressBar);
        // The three ViewStubs are inflated before the findViewById calls below, so any views their
        // layouts contain exist when the lookups run.
        stublist.inflate();
        stubgrid.inflate();
        offer_list = findViewById(R.id.offer_list);
        offer_list.inflate();
        frameamount = findViewById(R.id.frameamount);
        frameclass = findViewById(R.id.frameclass);
        // Defaults to 0 when the extra is absent, which switchView handles like the packages tab.
        int tab_no = getIntent().getIntExtra("tab_no", 0);
        frameamount.setVisibility(View.VISIBLE);
        frameclass.setVisibility(View.GONE);
        txtbalace = findViewById(R.id.txtbalance);
        txtname = findViewById(R.id.txtname);
        txtmobile_no = findViewById(R.id.txtmobile_no);
        txtcontact_name = findViewById(R.id.txtcontact_name);
        txtamount = findViewById(R.id.txtAmount);
        cmdpayment = findViewById(R.id.cmdpayment);
        lblmsg = findViewById(R.id.lblmsg);
        txtmobilenet = findViewById(R.id.txtmobilenet);
        cmdquerybal = findViewById(R.id.cmdquerybal);
        cboamount = findViewById(R.id.cboamount);
        lblborrow = findViewById(R.id.lblborrow);
        txtmoreinfo = findViewById(R.id.txtmoreinfo);
        listwiew = findViewById(R.id.expandableList);
        navigation = findViewById(R.id.navigation);
        // These ids match the cases in mOnNavigationItemSelectedListener; changing one means
        // changing the switch as well.
        navigation.getMenu().add(Menu.NONE, 1, Menu.NONE, "تسديد").setIcon(R.drawable.ic_paybill);
        navigation.getMenu().add(Menu.NONE, 2, Menu.NONE, "باقات").setIcon(R.drawable.ic_others);
        navigation.getMenu().add(Menu.NONE, 3, Menu.NONE, "عودة").setIcon(R.drawable.ic_home_black_24dp);
        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);
        cmlogo = findViewById(R.id.cmlogo);
        // RM_Counters holds payment_counter, read and written by the payment and query code.
        pref = getSharedPreferences("RM_Counters", MODE_PRIVATE);
        // Must run after every view used in switchView is bound, because the packages path reads
        // txtmobile_no and writes txtmoreinfo and the navigation menu.
        switchView(tab_no);
        // A balance of 0 is taken to mean not loaded yet, so the agent details are fetched;
        // otherwise the values already held in SecVar are shown without a request.
        if(SecVar.balance==0) {
            getbalance();
        } else {
            String temp = "  " + SecVar.balance;
            txtbalace.setText(temp);
            txtname.setText(SecVar.username);
        }
        // First tick immediately, then one every 1000 ms until onDestroy cancels the timer,
        // driving the progress bar through Timer_Tick.
        myTimer = new Timer();
        myTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                TimerMethod();
            }

        }, 0, 1000);

        // Keeps the number field to the prefixes 7, 9, 77, 78 and 97, and starts a balance query
        // as soon as a complete number is typed.
        txtmobile_no.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Space characters are removed before checking, so pasted numbers with separators
                // are judged on their digits.
                CharSequence number = s;
                number = number.toString().replace(" ", "").replace(" ", "").replace(" ", "");
                // The first character must be 7 or 9; anything else clears the field, for example
                // typing "5" leaves it empty.
                if ((number.toString().length() == 1 && !number.toString().equals("7")
                        && !number.toString().equals("9"))) {
                    txtmobile_no.setText("");
                }
                // The first two characters must be 77, 78 or 97. Otherwise the field is cut back
                // to its first digit, so "79" becomes "7" and "91" becomes "9", and the cursor is
                // put after it.
                if ((number.toString().length() == 2 && !number.toString().equals("77")
                        && !number.toString().equals("78") && !number.toString().equals("97"))) {
                    if (number.toString().startsWith("7")) {
                        txtmobile_no.setText("7");
                    }
                    else {
                        txtmobile_no.setText("9");
                    }
                    // setText moves the cursor to the start, so it is placed back after the single
                    // digit to let typing continue.
                    txtmobile_no.setSelection(1);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after onTextChanged, including after the resets above, so it sees the
                // corrected text.
                String number = s.toString().replace(" ", "").replace(" ", "").replace(" ", "");
                if (number.length() >= 1) {
                    // Back to one digit means a new number is being typed: the network, contact
                    // and picked-contact state is cleared, the current tab is reselected, and
                    // nothing else runs.
                    if (number.length() == 1) {
                        mobiletype = 0;
                        txtcontact_name.setText("");
                        txtmobilenet.setText("");
                        selcontact = 0;
                        navigation.setSelectedItemId(tabno);
                        cmdquerybal.setEnabled(true);
                        cmdpayment.setEnabled(true);
                        return;
                    }
                    // A number is complete when it has mobile_length (9) digits and starts with 7,
                    // or 10 digits and starts with 97; for example "771234567" and "9712345678"
                    // both pass.
                    boolean errormobile = !((number.length() == mobile_length && number.startsWith("7"))
                            || (number.length() == 10 && number.startsWith("97")));
                    if (!errormobile) {
                        cmdquerybal.setEnabled(true);
                        cmdpayment.setEnabled(true);
                    }
                    // The first time a 77, 78 or 97 prefix appears, mobiletype becomes 1 and the
                    // amount frame and query button are shown; later keystrokes skip this block
                    // because mobiletype is already 1.
                    if (number.startsWith("77") || number.startsWith("78") || number.startsWith("97")) {
                        if (number.length() < mobile_length) {
                            isPostpaid = -1;
                            cmdquerybal.setEnabled(true);
                            cmdpayment.setEnabled(true);
                        }
                        if(mobiletype != 1) {
                            mobiletype = 1;
                            isPostpaid = -1;
                            frameamount.setVisibility(View.VISIBLE);
                            frameclass.setVisibility(View.GONE);
                            cmdquerybal.setVisibility(View.VISIBLE);
                            cmdquerybal.setEnabled(true);
                            cmdpayment.setEnabled(true);
                        }
                    }
                    // A new Button that is not on screen is passed because querybalanceclick
                    // disables and re-enables the view it gets; this way no visible control is
                    // switched off. mobiletype must already be 1 here, or querybalanceclick
                    // returns at once.
                    if (!errormobile) {
                        Button throwawayButton = new Button(BillingAct.this);
                        querybalanceclick(throwawayButton);
                    }
                }
            }
        });
        // Before the paste menu appears, rewrites the clipboard so only the number's digits are
        // pasted.
        txtmobile_no.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                ClipboardManager myClipboard;
                ClipData myClip;
                myClipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                try {
                    CharSequence tt = myClipboard.getPrimaryClip().getItemAt(0).getText();
                    // Only text of 7 to 20 characters that contains 77, 78 or 97 is rewritten; any
                    // other clipboard text is pasted as it is.
                    if ((tt.toString().length() > 6 && tt.toString().length() < 21) && (tt.toString().contains("77")
                            || tt.toString().contains("78") || tt.toString().contains("97"))) {
                        // Keeps digits and dots only, for example "+967 77-123 4567" becomes
                        // "967771234567".
                        String digits = tt.toString().replaceAll("[^\\d.]", "");
                        myClip = ClipData.newPlainText("Copied Text", digits);
                        myClipboard.setPrimaryClip(myClip);
                        }
                    } catch (Exception e) {
                        Log.e("replace_spaces", Objects.requireNonNull(e.getMessage()));
                    }
                    // Returning false lets the field's own long-press handling, such as the paste
                    // menu, run after the clipboard was rewritten.
                    return false;
                }
            });
            // Returning false leaves normal touch handling, focus and cursor placement, to the
            // field.
            txtmobile_no.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    return false;
                }
            });
        }

    public void exit(View v) {
        finish();
    }

    /**
     * Returns "" when the contacts permission is not granted or nothing matches, so callers may
     * append the result to a message without further checks.
     */
    public String getContactName(String phoneNumber, Context context) {
        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            return "";
        }
        // PhoneLookup matches the number against stored numbers; Uri.encode keeps characters such
        // as + or spaces from breaking the path.
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
        String[] projection = new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME};
        String contactName = "";
        // Only the first match is used; the cursor is closed on both paths and a null cursor gives
        // "".
        Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                contactName = cursor.getString(0);
            }
            cursor.close();
        }
        return contactName;
    }

    /**
     * The type restricts the picker to phone-number rows, so the returned Uri points at a row that
     * has a NUMBER column; the result arrives in onActivityResult under REQUEST_CODE.
     */
    public void getContact(View view) {
        Uri uriContact = Uri.parse("content://contacts");
        Intent pickContactIntent = new Intent(Intent.ACTION_PICK, uriContact);
        pickContactIntent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
        startActivityForResult(pickContactIntent, REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Anything other than an OK result for REQUEST_CODE, such as the user backing out, leaves
        // the field untouched.
        super.onActivityResult(requestCode, resultCode, data);
        String cont = "";
        if (requestCode == REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            Uri uri = data.getData();
            String[] projection = {ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.Contacts.DISPLAY_NAME};
            Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
            cursor.moveToFirst();
            int columnIndexNumber = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
            // Strips spaces, parentheses, the +967 prefix and dashes, for example "+967 (77)
            // 123-4567" becomes "771234567", which has 9 digits and starts with 7.
            String phoneNo = cursor.getString(columnIndexNumber).replaceAll(" ", "").replace("(", "").replace(")", "").replace("+967", "").replace("-", "");
            // Uses the same complete-number rule as the text watcher.
            boolean numberOK = (phoneNo.length() == mobile_length && phoneNo.startsWith("7")) || (phoneNo.length() == 10 && phoneNo.startsWith("97"));
            if (numberOK) {
                cmdquerybal.setEnabled(true);
                cmdpayment.setEnabled(true);
                // A complete number must also start with 77, 78 or 97; otherwise the user is told
                // to choose another number and the field is cleared.
                numberOK = phoneNo.startsWith("77") || phoneNo.startsWith("78") || phoneNo.startsWith("97");
                if (numberOK) {
                    if (phoneNo.length() < mobile_length) {
                        isPostpaid = -1;
                        cmdquerybal.setEnabled(true);
                        cmdpayment.setEnabled(true);
                    }
                    // Same setup as the text watcher's first-time prefix branch, done here because
                    // the watcher only gets the text after the checks below.
                    if (mobiletype != 1) {
                        mobiletype = 1;
                        isPostpaid = -1;
                        frameamount.setVisibility(View.VISIBLE);
                        frameclass.setVisibility(View.GONE);
                        cmdquerybal.setVisibility(View.VISIBLE);
                        cmdquerybal.setEnabled(true);
                        cmdpayment.setEnabled(true);
                    }
                } else {
                    Toast.makeText(this, "يرجى اختيار رقم يمن موبايل", Toast.LENGTH_SHORT).show();
                    txtmobile_no.setText("");
                    cursor.close();
                    return;
                }
            } else {
                Toast.makeText(this, "يرجى اختيار رقم يمن موبايل", Toast.LENGTH_SHORT).show();
                txtmobile_no.setText("");
                cursor.close();
                return;
            }
            // The display name is read only after the number passed both checks; each earlier
            // return closes the cursor itself.
            cont = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
            cursor.close();
            // Setting the text fires the text watcher, which for a complete number starts a
            // balance query before the contact name is shown.
            txtmobile_no.setText(phoneNo.replaceAll(" ", ""));
            txtcontact_name.setText(cont);
            txtmobilenet.setText("");
            // Marks the number as coming from a picked contact, so the confirmations do not look
            // it up again in the contacts.
            selcontact = 1;
            mc = cont;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The timer is stopped before the activity is torn down, so no further tick is posted to
        // it.
        myTimer.cancel();
        super.onDestroy();
    }

    /**
     * Runs on the Timer thread, which may not touch views, so the tick is handed to the UI thread.
     */
    private void TimerMethod() {
        this.runOnUiThread(Timer_Tick);
    }

    /**
     * Animates the progress bar while a request is in flight and shows it full when idle.
     */
    private Runnable Timer_Tick = new Runnable() {
        public void run() {
            progressStatus++;
            // The tick counter was just incremented, so on the first tick of a request it is reset
            // to 0 and the bar shows 0; later ticks show counter × 4, for example 40 after ten
            // ticks.
            if (statprogress == 1) {
                if (statprogress_old == 0) {
                    statprogress_old = 1;
                    progressStatus = 0;
                }
                // Ticks 1 to 29 give 4 to 116, where values above the bar's maximum are clamped by
                // ProgressBar; from tick 30 on the bar drops to 0 until the request ends.
                if (progressStatus < 30) {
                    progress.setProgress(progressStatus * 4);
                } else {
                    progress.setProgress(0);
                }
            } else {
                // Clearing statprogress_old lets the next request restart the animation from 0.
                progress.setProgress(100);
                statprogress_old = 0;
            }
        }
    };


    /**
     * Fills the popup with the amounts for service index srvno, which callers pass as mobiletype;
     * the first call per service fetches them, later calls reuse the cached adapter.
     */
    @SuppressLint("SetTextI18n")
    private void LoadPopupMenu(final PopupMenu cbo, final int srvno) {
        // The service code for the request comes from mobiletypecode at the same index.
        final String srv = mobiletypecode[srvno];
        // For indexes 0 and 1 neither branch below adds items and the flag stays 0, so each call
        // sends the request again and the menu stays empty.
        if (cmflag[srvno] == 0) {
            new Thread(new Runnable() {
                public void run() {
                    ConnAdapter conn_ = new ConnAdapter();
                    final String res = conn_.SendRequest("106", "50", srv + "|0");
                    uiHandler.post(new Runnable() {
                        @SuppressLint("DefaultLocale")
                        public void run() {
                            // All fields except the last four become menu items with ids 1 to n,
                            // for example a reply of "a|b|c|d|e|f" gives items "a" and "b".
                            String[] result_ = res.split("\\|");
                            if (srvno == 4) {
                                mtnlist = new ArrayAdapter<>(BillingAct.this, android.R.layout.simple_spinner_item);
                                // The same loop fills the popup and the adapter, so the cached
                                // branch later rebuilds the same ids and titles.
                                for (int i = 0; i < result_.length - 4; i++) {
                                    int cnt = i + 1;
                                    cbo.getMenu().add(Menu.NONE, cnt, cnt, result_[i]);
                                    mtnlist.add(result_[i]);
                                }
                                // The flag is set only after a reply was parsed, so a failed or
                                // empty request leaves it 0 and the next call asks again.
                                cmflag[srvno] = 1;
                            } //// end srvno=4
                            if (srvno == 2) {
                                sflist = new ArrayAdapter<>(BillingAct.this, android.R.layout.simple_spinner_item);
                                for (int i = 0; i < result_.length - 4; i++) {
                                    int cnt = i + 1;
                                    cbo.getMenu().add(Menu.NONE, cnt, cnt, result_[i]);
                                    sflist.add(result_[i]);
                                }
                                cmflag[srvno] = 1;
                            } //// end srvno=2
                            if (srvno == 3) {
                                ylist = new ArrayAdapter<>(BillingAct.this, android.R.layout.simple_spinner_item);
                                for (int i = 0; i < result_.length - 4; i++) {
                                    int cnt = i + 1;
                                    cbo.getMenu().add(Menu.NONE, cnt, cnt, result_[i]);
                                    ylist.add(result_[i]);
                                }
                                cmflag[srvno] = 1;
                            } //// end of srvno=3
                            if (srvno == 5) {
                                mtnofferlist = new ArrayAdapter<>(BillingAct.this, android.R.layout.simple_spinner_item);
                                for (int i = 0; i < result_.length - 4; i++) {
                                    int cnt = i + 1;
                                    cbo.getMenu().add(Menu.NONE, cnt, cnt, result_[i]);
                                    mtnofferlist.add(result_[i]);
                                }
                                cmflag[srvno] = 1;
                            } //end of srvno=5
                        }
                    });
                }
            }).start();
        } else {
            // Rebuilds the popup from the cached adapter with the same 1-based ids used when it
            // was first filled.
            if (srvno == 4) {
                for (int i = 0; i < mtnlist.getCount(); i++) {
                    int cnt = i + 1;
                    cbo.getMenu().add(Menu.NONE, cnt, cnt, mtnlist.getItem(i));
                }
            }
            if (srvno == 2) {
                for (int i = 0; i < sflist.getCount(); i++) {
                    int cnt = i + 1;
                    cbo.getMenu().add(Menu.NONE, cnt, cnt, sflist.getItem(i));
                }
            }
            if (srvno == 3) {
                for (int i = 0; i < ylist.getCount(); i++) {
                    int cnt = i + 1;
                    cbo.getMenu().add(Menu.NONE, cnt, cnt, ylist.getItem(i));
                }
            }
            // Tests the code string rather than the index; in mobiletypecode "019" is found only
            // at index 5.
            if (srv.equals("019")) {
                for (int i = 0; i < mtnofferlist.getCount(); i++) {
                    int cnt = i + 1;
                    cbo.getMenu().add(Menu.NONE, cnt, cnt, mtnofferlist.getItem(i));
                }
            }

        }
    }

    /**
     * Opens the amount chooser anchored on the tapped view; the chosen title goes into cboamount,
     * which paymentclick reads as the amount when mobiletype is above 1.
     */
    public void dropclick(final View view) {
        try {
            // Nudges the progress counter by 5 and shows it at once, without waiting for the next
            // tick.
            progress.setProgress(progressStatus = progressStatus + 5);
            PopupMenu popup = new PopupMenu(getApplicationContext(), view);
            // The popup is shown right after this call; for a service not fetched yet the items
            // are added once the reply is posted.
            LoadPopupMenu(popup, mobiletype);
            popup.show();
            // The item title becomes the amount text as it stands, with no parsing.
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @SuppressLint("DefaultLocale")
                public boolean onMenuItemClick(MenuItem item) {
                    String descr = item.getTitle().toString();
                    cboamount.setText(descr);
                    return true;
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Pays the amount in txtamount, or in cboamount when mobiletype is above 1, to the entered
     * number after the user confirms in a blocking dialog.
     */
    public void paymentclick(final View view) {
        final Button n = (Button) view;
        // The button is disabled first so a second tap cannot send a second payment; each exit
        // path below enables it again.
        n.setEnabled(false);
        try {
            account = txtmobile_no.getText().toString().trim();
            amount = txtamount.getText().toString().trim();
            // Services other than index 0 and 1 take the amount from the chooser field instead of
            // the free text field.
            if (mobiletype > 1) {
                amount = cboamount.getText().toString();
            }

            // An amount above the known balance is refused, except when SecVar.balance is 0, which
            // is treated as unknown. A non-numeric or empty amount makes Double.valueOf throw,
            // which lands in the outer catch and re-enables the button.
            if (Double.valueOf(amount) > SecVar.balance && SecVar.balance != 0) {
                Toast.makeText(getApplicationContext(), "لا يمكنك تسديد مبلغ أقل من رصيدك الحالي", Toast.LENGTH_SHORT).show();
                n.setEnabled(true);
                return;
            }
            // The number must have 9 or 10 characters and the amount must exceed 20; for example
            // an amount of 20 goes to the else branch with the length-and-amount message.
            if ((account.length() == mobile_length || account.length() == 10) && Double.valueOf(amount) > 20) {
                if (Double.valueOf(amount) < 20) {
                    Toast.makeText(getApplicationContext(), "لا يمكنك تسديد مبلغ أقل من 20 ريال", Toast.LENGTH_SHORT).show();
                    lblmsg.setText("لا يمكنك تسديد مبلغ أقل من 20 ريال");
                    n.setEnabled(true);
                } else {
                    // Unless a contact was picked, the typed number is looked up so the name can
                    // be added to the confirmation text.
                    if (selcontact == 0) {
                        mc = getContactName(account, this);
                    }
                    String msgmsg = "هل تريد بالتأكيد تسديد مبلغ\n" + amount + "\nللرقم \n" + account;
                    if (!mc.equals("")) {
                        msgmsg = msgmsg + "\n  " + mc;
                    }
                    // showmsg blocks in a nested message loop until the user answers, so the code
                    // below sees the answer directly.
                    int ans = showmsg("طلب تأكيد ", msgmsg); // 1 -yes  2 - no
                    if (ans == 1) {
                        n.setEnabled(false);
                        // Starts the progress animation for the payment request.
                        statprogress = 1;
                        lblmsg.setText("جاري طلب التسديد ..");
                        new Thread(new Runnable() {
                            public void run() {
                                try {
                                    ConnAdapter q_conn = new ConnAdapter();
                                    // The request carries the number and the amount joined with
                                    // the service code of the current mobiletype.
                                    final String res = q_conn.SendRequest("31", account, amount + "|" + mobiletypecode[mobiletype]) + "|||";
                                    Log.e("res_pa", res);
                                    uiHandler.post(new Runnable() {
                                        public void run() {
                                            n.setEnabled(true);
                                            String[] result = res.split("\\|");
                                            // Field 2 of a success reply is read below, so replies
                                            // with fewer than three fields are reported as a
                                            // network failure.
                                            if (result.length > 2) {
                                                if (result[0].equals(SecVar.success)) {
                                                    String msg = "تم تسديد الرقم " + account + "بنجاح";
                                                    Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
                                                    // Field 2 of a success reply is the new
                                                    // SecVar.balance, shown at once in txtbalace.
                                                    SecVar.balance = Double.parseDouble(result[2]);
                                                    String balancestr = SecVar.balance + "";
                                                    txtbalace.setText(balancestr);

                                                    lblmsg.setText(msg);
                                                    // Each successful payment adds three to the query
                                                    // allowance checked in querybalanceclick.
                                                    pref.edit().putInt("payment_counter", (pref.getInt("payment_counter",0)+3)).apply();
                                                    n.setEnabled(true);

                                                } else {
                                                    // Fields 0 and 1 of the reply are appended to the
                                                    // failure text shown to the user.
                                                    String msg = "فشلت عملية السداد للرقم " + account + result[0] + result[1];
                                                    lblmsg.setText(msg);
                                                    Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
                                                    if (res == "wxyn" || res == "wxyz") {
                                                        lblmsg.setText("فشلت العملية  الشبكة غير متوفرة في الوقت الحالي");
                                                        Log.e("error_network", "problem_1");
                                                    }
                                                    n.setEnabled(true);
                                                }
                                            } else {
                                                // Short replies and exceptions also reset
                                                // statprogress so the bar returns to full.
                                                lblmsg.setText("فشلت العملية  الشبكة غير متوفرة في الوقت الحالي");
                                                Log.e("error_network", "problem_2");
                                                statprogress = 0;
                                                n.setEnabled(true);
                                            }
                                        }
                                    });
                                } catch (Exception e) {
                                    // Exceptions on the worker are reported through uiHandler
                                    // because views may only be changed on the UI thread.
                                    uiHandler.post(new Runnable() {
                                        public void run() {
                                            lblmsg.setText("فشلت العملية  الشبكة غير متوفرة في الوقت الحالي");
                                            Log.e("error_network", "problem_3");
                                            statprogress = 0;
                                            n.setEnabled(true);
                                        }
                                    });
                                }
                            }
                        }).start();
                    } else {
                        n.setEnabled(true);
                    }
                }
            } else {
                n.setEnabled(true);
                Toast.makeText(getApplicationContext(), "رقم التلفون يجب ان يتكون من " + mobile_length + " ارقام والمبلغ لا يقل عن 20", Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            // Reached by number-format errors in the amount as well as by other failures before
            // the thread starts.
            Toast.makeText(getApplicationContext(), "Payemnt faild, please try again later!", Toast.LENGTH_LONG).show();
            n.setEnabled(true);
            lblmsg.setText("فشلت العملية  الشبكة غير متوفرة في الوقت الحالي");
            Log.e("error_network", "problem_4");
        }
    }

    /**
     * For mobiletype 4 asks QueryAvlOffers for group 2 with i 0; for mobiletype 1 shows a popup
     * offering prepaid and billed package lists with ids 1 and 2.
     */
    public void retofferclick(View v) {
        try {
            // QueryAvlOffers turns i 0 into ispost 1, so this reads the cache key "offer2_1".
            if (mobiletype == 4) {
                QueryAvlOffers(v, 2, 0);
                return;
            }
            if (mobiletype == 1) {
                final PopupMenu popup = new PopupMenu(getApplicationContext(), v);
                popup.getMenu().add(Menu.NONE, 1, 1, "باقات الدفع المسبق");
                popup.getMenu().add(Menu.NONE, 2, 2, "باقات الفوترة ");
                popup.show();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Asks the server whether the current account has borrowed and sets has_borrowed, which adds
     * the advance amount to offer prices.
     */
    public void QueryBorrow(View view) {
        try {
            // The status text is set before the mobiletype check, so it is also shown when the
            // method returns without a request.
            txtmoreinfo.setText("جار فحص السلفة");
            // Only numbers of mobiletype 1 are checked.
            if (mobiletype != 1)
                return;
            if (account.length() != mobile_length && account.startsWith("7")) {
                txtmoreinfo.setText("الجوال يجب ان يتكون من " + mobile_length + " ارقام");
                return;
            }
            if (account.length() != 10 && account.startsWith("97")) {
                txtmoreinfo.setText("رقم الحساب يجب ان يتكون من 10 ارقام");
                return;
            }
            // Starts the progress animation; the worker clears it as soon as the reply arrives.
            statprogress = 1;
            new Thread(new Runnable() {
                public void run() {
                    try {
                        ConnAdapter q_conn = new ConnAdapter();
                        // The request sends the account followed by a fixed suffix to a fixed
                        // service pair.
                        final String res = q_conn.SendRequest("106", "71", account + "|202");
                        statprogress = 0;
                        progressStatus = 50;
                        uiHandler.post(new Runnable() {
                            @SuppressLint("DefaultLocale")
                            public void run() {
                                progressStatus = 50;
                                statprogress = 0;
                                String[] result = res.split("\\|");
                                // A success or E6666 reply means not borrowed, 0001 means
                                // borrowed, and any other code leaves has_borrowed as it was and
                                // shows a failure text.
                                if (result[0].equals(SecVar.success) || result[0].equals("E6666")) {
                                    borringflag = 0;
                                    txtmoreinfo.setText(" غير متسلف ");
                                    has_borrowed = false;
                                } else if (result[0].equals("0001")) {
                                    txtmoreinfo.setText("  متسلف ");
                                    has_borrowed = true;
                                } else {
                                    if (res == "wxyn" || res == "wxyz") {
                                        txtmoreinfo.setText("فشلت العملية  الشبكة غير متوفرة في الوقت الحالي");
                                        Log.e("error_network", "problem_5");
                                    } else {
                                        txtmoreinfo.setText("فشلت العملية ");
                                    }
                                }
                            }
                        });
                        statprogress = 0;
                    } catch (Exception e) {
                        uiHandler.post(new Runnable() {
                            @SuppressLint("DefaultLocale")
                            public void run() {
                                progressStatus = 50;
                                statprogress = 0;
                            }
                        });
                    }
                }
            }).start();
        } catch (Exception e) {
        }
    }

    /**
     * Queries the balance of account, sets isPostpaid and the borrow state from the reply, and
     * then reloads the package list for the number.
     */
    @SuppressLint("SetTextI18n")
    public void querybal(final View n) {
        try {
            // Only numbers of mobiletype 1 are queried.
            if (mobiletype != 1)
                return;
            // Setting the counter to 1 starts the bar's animation from the beginning.
            progressStatus = 1;
            if (account.length() != mobile_length && mobiletype != 1 && account.startsWith("7")) {
                lblmsg.setText("الجوال يجب ان يتكون من " + mobile_length + " ارقام");
                return;
            }
            if (account.length() != 10 && mobiletype != 1 && account.startsWith("97")) {
                lblmsg.setText("رقم الحساب يجب ان يتكون من 10 ارقام");
                return;
            }
            statprogress = 1;
            new Thread(new Runnable() {
                public void run() {
                    try {
                        ConnAdapter q_conn = new ConnAdapter();
                        // Same request as querybalanceclick: reply field 0 is the status, field 1
                        // the postpaid flag and field 2 the balance.
                        final String res = q_conn.SendRequest("314", account, "2222|0");
                        statprogress = 0;
                        progressStatus = 50;
                        uiHandler.post(new Runnable() {
                            @SuppressLint("SetTextI18n")
                            public void run() {
                                String[] result = res.split("\\|");
                                if (result[0].equals(SecVar.success)) {
                                    balance = Double.parseDouble(result[2]);
                                    // Postpaid is 1 only when field 1 is exactly "1"; any other
                                    // value counts as prepaid.
                                    isPostpaid = 0;
                                    if (result[1].equals("1")) {
                                        isPostpaid = 1;
                                    }
                                    borringflag = 0;
                                    statprogress = 0;
                                    txtmobilenet.setText(String.valueOf(balance));
                                    // A balance above 120 is taken as not borrowed; at 120 or less
                                    // the borrow link is shown for the user to check instead.
                                    if (balance > 120.0D) {
                                        txtmoreinfo.setText(Html.fromHtml("غير متسلف"));
                                        has_borrowed = false;
                                    } else {
                                        borringflag = 1;
                                        lblborrow.setText(Html.fromHtml("<a href='http://a.com'>فحص السلفة</a>"));
                                        txtmoreinfo.setText("");
                                    }
                                    // Storing the number lets switchView skip a repeat package
                                    // load for the same number.
                                    mobileno = txtmobile_no.getText().toString();
                                    getProductlist(stubgrid, mobiletype != 4 ? isPostpaid : 2, 0);
                                } else {
                                    if (res == "wxyn" || res == "wxyz") {
                                        txtmoreinfo.setText("فشلت العملية  الشبكة غير متوفرة في الوقت الحالي");
                                        Log.e("error_network", "problem_6");
                                    } else {
                                        txtmoreinfo.setText("فشلت العملية ");
                                    }
                                }
                                n.setEnabled(true);
                            }
                        });
                    } catch (Exception e) {
                        uiHandler.post(new Runnable() {
                            public void run() {
                                statprogress = 0;
                                n.setEnabled(true);
                            }
                        });
                    }
                }
            }).start();
        } catch (Exception e) {
            statprogress = 0;
            n.setEnabled(true);
            lblmsg.setText("فشلت العملية" + e.getMessage());
        }
    }

    /**
     * Validates the entered number, spends one query from payment_counter and requests its
     * balance; at 120 or less it goes on to QueryBorrow, and on the packages tab it reloads the
     * package list.
     */
    public void querybalanceclick(final View v) {
        // The keyboard is hidden first so the result messages are not covered.
        hide_keypd();
        // The old texts are kept before clearing them so the repeat check below can tell whether
        // the last attempt failed.
        String lastmsg = lblmsg.getText().toString();
        String lastinfo = txtmoreinfo.getText().toString();
        lblmsg.setText("");
        txtmobilenet.setText("");
        txtmoreinfo.setText("");
        // On the payment tab a query needs a positive payment_counter; the counter is then stored
        // as 0 in case it had gone negative.
        if ((tabno == 1) && (pref.getInt("payment_counter", 0) <= 0)) {
            Toast.makeText(this, "لقد استهلكت كافة الاستعلامات المتاحة", Toast.LENGTH_SHORT).show();
            Toast.makeText(this, "يرجى التسديد لكي تتمكن من الاستعلام", Toast.LENGTH_SHORT).show();
            pref.edit().putInt("payment_counter", 0).apply();
            return;
        }
            // Disabled for the whole request and enabled again when the reply or failure is
            // handled.
            v.setEnabled(false);
            try {
                Log.e("mobile_type", String.valueOf(mobiletype));
                if (mobiletype != 1)
                    return;
                // A repeat query for the same number returns at once unless both the previous
                // message and the previous info text contained the failure word.
                if (account.equals(txtmobile_no.getText().toString())
                        && (!lastmsg.contains("فشل")
                        || !lastinfo.contains("فشل"))) {
                    return;
                }
                // account is updated only after the repeat check, since that check compares the
                // old value with the field.
                account = txtmobile_no.getText().toString();
                progressStatus = 1;
                // For example "7712" starts with 7 but is not 9 digits long, so it is rejected
                // here with the length message.
                if (account.length() != mobile_length && account.startsWith("7")) {
                    lblmsg.setText("الجوال يجب ان يتكون من " + mobile_length + " ارقام");
                    txtmoreinfo.setText("الجوال يجب ان يتكون من " + mobile_length + " ارقام");
                    return;
                }
                if (account.length() != 10 && account.startsWith("97")) {
                    lblmsg.setText("رقم الحسبا يجب ان يتكون من 10 ارقام");
                    txtmoreinfo.setText("رقم الحساب يجب ان يتكون من 10 ارقام");
                    return;
                }
                // Only 77, 78 and 97 numbers are queried; other prefixes get the prompt to enter a
                // number of that network.
                if (!account.startsWith("77") && !account.startsWith("78") && !account.startsWith("97")) {
                    lblmsg.setText("يرجى ادخال هاتف يمن موبايل");
                    txtmoreinfo.setText("يرجى ادخال هاتف يمن موبايل");
                    return;
                }
                lblmsg.setText("جاري طلب الاستعلام ..");
                txtmoreinfo.setText("");
                // Starts the progress animation until the worker sets it back to 0.
                statprogress = 1;
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            ConnAdapter q_conn = new ConnAdapter();
                            // Reply field 0 is the status, field 1 the postpaid flag and field 2
                            // the balance.
                            final String res = q_conn.SendRequest("314", account, "2222|0");
                            statprogress = 0;
                            progressStatus = 50;
                            Log.e("res_result", res);
                            uiHandler.post(new Runnable() {
                                @SuppressLint("SetTextI18n")
                                public void run() {
                                    String[] result = res.split("\\|");
                                    if (result[0].equals(SecVar.success)) {
                                        balance = Double.parseDouble(result[2]);
                                        // On the packages tab the server is still queried when the
                                        // counter is used up, but the balance is not shown and the
                                        // counter is stored as 0.
                                        if ((tabno == 2)&&(pref.getInt("payment_counter",0)<=0)){
                                            Toast.makeText(BillingAct.this, "لقد استهلكت كافة الاستعلامات المتاحة", Toast.LENGTH_SHORT).show();
                                            Toast.makeText(BillingAct.this, "يرجى التسديد لكي تتمكن من الاستعلام", Toast.LENGTH_SHORT).show();
                                            pref.edit().putInt("payment_counter", 0).apply();
                                        } else {
                                            txtmobilenet.setText(Double.toString(balance));
                                            lblmsg.setText("تمت العملية ");
                                            txtmoreinfo.setText("تمت العملية");
                                        }
                                        // Postpaid is 1 only when field 1 is exactly "1".
                                        isPostpaid = 0;
                                        if (result[1].equals("1")) {
                                            isPostpaid = 1;
                                        }
                                        borringflag = 0;
                                        statprogress = 0;
                                        // A successful query spends one unit on either tab as long
                                        // as the counter is positive, for example 3 becomes 2; a
                                        // counter at 0 is not lowered further.
                                        if ((tabno == 1)&&(pref.getInt("payment_counter",0)>0)) {
                                            pref.edit().putInt("payment_counter", (pref.getInt("payment_counter", 1) - 1)).apply();
                                        }
                                        if ((tabno == 2)&&(pref.getInt("payment_counter",0)>0)) {
                                            pref.edit().putInt("payment_counter", (pref.getInt("payment_counter", 1) - 1)).apply();
                                        }
                                        // At 120 or less the borrow link is shown and QueryBorrow
                                        // runs a second request to set has_borrowed.
                                        if (balance > 120.0D) {
                                            txtmoreinfo.setText(Html.fromHtml("غير متسلف"));
                                            has_borrowed = false;
                                        } else {
                                            borringflag = 1;
                                            lblborrow.setText(Html.fromHtml("<a href='http://a.com'>فحص السلفة</a>"));
                                            // QueryBorrow is called on the UI thread and starts
                                            // its own worker, so this post does not wait for it.
                                            QueryBorrow(v);

                                        }
                                        // On the packages tab the list is reloaded for the
                                        // postpaid state just learned; mobiletype 4 uses view type
                                        // 2.
                                        if (tabno == 2) {
                                            getProductlist(stubgrid, mobiletype != 4 ? isPostpaid : 2, 0);

                                        }
                                    } else {
                                        if (res == "wxyn" || res == "wxyz") {
                                            lblmsg.setText("فشلت العملية  الشبكة غير متوفرة في الوقت الحالي");
                                            txtmoreinfo.setText("فشلت العملية  الشبكة غير متوفرة في الوقت الحالي");
                                            Log.e("error_network", "problem_7");
                                        } else {
                                            lblmsg.setText("فشلت العملية ");
                                            txtmoreinfo.setText("فشلت العملية  الشبكة غير متوفرة في الوقت الحالي");
                                            Log.e("error_network", "problem_8");
                                        }
                                    }
                                    // The button is enabled again on success and on failure
                                    // replies.
                                    v.setEnabled(true);
                                }
                            });
                        } catch (Exception e) {
                            // An exception on the worker also ends the progress animation and
                            // enables the button.
                            uiHandler.post(new Runnable() {
                                public void run() {
                                    lblmsg.setText("فشلت العملية");
                                    txtmoreinfo.setText("فشلت العملية");
                                    statprogress = 0;
                                    v.setEnabled(true);
                                }
                            });
                        }
                    }
                }).start();
            } catch (Exception e) {
                statprogress = 0;
                v.setEnabled(true);
                lblmsg.setText("فشلت العملية" + e.getMessage());
                txtmoreinfo.setText("فشلت العملية" + e.getMessage());
            }
    }
    /**
     * Blocks the caller until the user answers, while the UI thread keeps dispatching events.
     * Looper.loop() runs a nested message loop; each button, and dismissing with back, posts a
     * message to a Handler whose handleMessage throws, and that exception unwinds out of the
     * nested loop into the empty catch. Returns 1 for yes and 2 for no or back. nextStep is reset
     * to 0 first so an answer from an earlier dialog is never returned.
     */
    public int showmsg(String header, String msg) {
        nextStep = 0;
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message mesg) {
                throw new RuntimeException();
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(msg);
        builder.setTitle(header);
        builder.setPositiveButton("نعم", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                nextStep = 1;
                handler.sendMessage(handler.obtainMessage());
            }
        });
        builder.setNegativeButton("لا", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                nextStep = 2;
                handler.sendMessage(handler.obtainMessage());
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                nextStep = 2;
                handler.sendMessage(handler.obtainMessage());
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
        try {
            Looper.loop();
        } catch (RuntimeException e) {
        }
        return nextStep;
    }

    /**
     * Same blocking pattern as showmsg, with three outcomes: 1 add a new package, 2 renew, 3
     * cancel, also given by back. Only one of add or renew is offered. An offer whose expiry text
     * contains "مضافة" gets only the renew button; any other offer gets only the add button.
     */
    public int showmsgthree(String header, String msg, final OfferClass oc) {
        nextStep = 0;
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message mesg) {
                throw new RuntimeException();
            }
        };
        boolean alreadyAdded = oc.getOfferexp().contains("مضافة");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(msg);
        builder.setTitle(header);
        if (alreadyAdded == false)
            builder.setPositiveButton("اضافة باقة جديدة", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    nextStep = 1;
                    handler.sendMessage(handler.obtainMessage());
                }
            });
        if (alreadyAdded == true)
            builder.setNegativeButton("تجديد باقة", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    nextStep = 2;
                    handler.sendMessage(handler.obtainMessage());
                }
            });
        builder.setNeutralButton("الغاء الامر", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                nextStep = 3;
                handler.sendMessage(handler.obtainMessage());
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                nextStep = 3;
                handler.sendMessage(handler.obtainMessage());
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
        try {
            Looper.loop();
        } catch (RuntimeException e) {
        }
        return nextStep;
    }

    /**
     * Builds a new expandable adapter from the fields groups_list and product_list_of_lists, which
     * must have the same size and order; it sets a view adapter, so it must run on the UI thread.
     */
    private void setAdapter(List<OfferClass> plist) {
        ad = new OfferAdapter_Expandable(BillingAct.this, product_list_of_lists, groups_list);
        listwiew.setAdapter(ad);
        offer_list.refreshDrawableState();
    }

    /**
     * Confirms and sends a package request for ofr on the current account; optyp 1 asks add or
     * renew, 3 asks yes or no for a cancel, and the worker shows the result and updates the icon.
     */
    private void addoffer(final OfferClass ofr, final int optyp, String fee, final int oftype) {
        try {
            final String offername = ofr.getoffername();
            final String offerid = ofr.getofferid();
            String op = "";
            // op is the operation label used in the result messages; optyp 5 adds the advance
            // amount to the fee in its label.
            if (optyp == 1) {
                op = " تجديد او اضافة الباقة ";
            }
            if (optyp == 2) {
                op = "تجديد الباقة   " + fee;
            }
            if (optyp == 3) {
                op = "الغاء باقة ";
            }
            if (optyp == 5) {
                op = "اضافة باقة+تسديد السلفة  " + (Double.parseDouble(fee) + MainActivity.AdvancePaymentWithTax);
            }
            // Stored in the field so the worker thread and the success handler read the operation
            // the user chose.
            this.optyp = optyp;
            String msg = "";
            boolean alreadyAdded = ofr.getOfferexp().contains("مضافة");
            double price;
            // For example a fee of "500" with has_borrowed true and an advance of 110 gives 610.0;
            // getOfferfee must parse as a number or the catch below shows the error.
            if (has_borrowed) {
                price = Double.parseDouble(ofr.getOfferfee()) + MainActivity.AdvancePaymentWithTax;
            } else {
                price = Double.parseDouble(ofr.getOfferfee());
            }
            if (alreadyAdded == true) {
                msg = "هل تريد تجديد باقة ";
            } else {
                msg = "هل تريد إضافة باقة ";
            }
            msg = msg + "\n" + offername;
            msg = msg + "\nللرقم " + account;

            msg = msg + "\nوبمبلغ " + price;
            // The offer fee line is added only for renewals or for mobiletype 4.
            if (optyp == 2 || mobiletype == 4) {
                msg = msg + "\n تكلفة الباقة " + fee;
            }
            // Package requests are only sent for mobiletype 1 and 4; all other values return with
            // a message.
            if (mobiletype != 1 && mobiletype != 4) {
                Toast.makeText(getApplicationContext(), "الباقات متوفرة في يمن موبايل وام تي ان فقط  ", Toast.LENGTH_LONG).show();
                return;
            }
            // A number starting with 7 must have mobile_length digits.
            if ((account.length() != mobile_length && account.startsWith("7"))) {
                Toast.makeText(getApplicationContext(), "رقم التلفون يجب ان يتكون من " + mobile_length + " ارقام  ", Toast.LENGTH_LONG).show();
                return;
            }
            // Returns when the number starts with 97 and is not 10 digits long, for example
            // "97123456789" with 11 digits.
            if (!(account.length() == 10 || !account.startsWith("97"))) {
                Toast.makeText(getApplicationContext(), "رقم الحساب يجب ان يتكون من 10 ارقام  ", Toast.LENGTH_LONG).show();
                return;
            }
            int ans = 0;
            // With optyp 1 the three-way dialog answer becomes the operation: 1 adds, 2 renews and
            // ans is then set to 1 to proceed; 3 cancels and leaves ans at 3 so nothing is sent.
            if (this.optyp == 1) {
                ans = showmsgthree("تأكيد", msg, ofr);

                if (ans < 3) {
                    this.optyp = ans;
                    ans = 1;
                }
            }
            // A cancel asks yes or no; for optyp values other than 1 and 3, ans stays 0 and no
            // request is sent.
            if (this.optyp == 3) {
                ans = showmsg("تأكيد", msg);
            }
            // Only a confirmed operation starts the request; any other answer just resets
            // statprogress.
            if (ans == 1) {
                statprogress = 1;
                final String OpDesc2 = op;
                new Thread(new Runnable() {
                    public void run() {
                        ConnAdapter q_conn = new ConnAdapter();
                        // Default request: operation, offer id and offer type with a trailing 0,
                        // sent as service 311.
                        String adinf = BillingAct.this.optyp + "|" + offerid + "|" + oftype + "|0";
                        String packagereq = "311";
                        // For mobiletype 4 a different request and field layout are used, and
                        // offer type 3 returns without any request or message.
                        if (mobiletype == 4) {
                            if (oftype == 3) {
                                return;
                            }
                            adinf = offerid + "|018";
                            packagereq = "101";
                        }
                        final String res = q_conn.SendRequest(packagereq, account, adinf);
                        if (uiHandler == null) {
                            Log.e("package_result", res);
                        }
                        // On success the offer icon is changed in place and the adapter is
                        // notified, so the expandable list shows the new state without reloading.
                        uiHandler.post(new Runnable() {
                            public void run() {
                                Log.d("mytag1", "start run add offer thread");
                                statprogress = 0;
                                String[] result = res.split("\\|");
                                // On failure fields 1 and 2 of the reply are appended to the
                                // message.
                                if (result[0].equals(SecVar.success)) {
                                    OfferAdapter_Expandable ad1 = (OfferAdapter_Expandable) listwiew.getExpandableListAdapter();
                                    if (ad1 != null) {
                                        // After a cancel the offer gets the plain icon; after an
                                        // add or renew it gets the owned icon.
                                        if (BillingAct.this.optyp == 3) {
                                            ofr.setImageId(R.drawable.ic_others);
                                        } else
                                            ofr.setImageId(R.drawable.ic_owner);
                                        ad1.notifyDataSetChanged();
                                    }
                                    String msg2 = "تم " + OpDesc2 + offername + " الرقم ";
                                    msg2 = msg2 + account + "بنجاح\n" + result[1];
                                    Toast.makeText(getApplicationContext(), msg2, Toast.LENGTH_LONG).show();
                                    msg2 = "تم " + OpDesc2 + offername + " بنجاح";
                                    txtmoreinfo.setText(msg2);
                                    statprogress = 0;
                                } else {
                                    String msg2 = "فشلت عملية  " + OpDesc2;
                                    msg2 = msg2 + " للرقم " + account + " خطأ " + result[1] + result[2];
                                    Toast.makeText(getApplicationContext(), msg2, Toast.LENGTH_LONG).show();
                                    txtmoreinfo.setText(msg2);
                                }
                                statprogress = 0;
                            }
                        });
                    }
                }).start();
            } else
                statprogress = 0;
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "Opration faild, please try again later!" + e.getMessage(), Toast.LENGTH_LONG).show();
            statprogress = 0;
        }
    }

    /**
     * Appends cursor rows to pruduclist only when column 4 of the first row equals
     * SecVar.DataVersion. Returns 1 when rows were taken, otherwise 0. A cursor without columns
     * returns 0 at once.
     */
    private int loadcurcer(int viewtype, Cursor mCursor, View.OnClickListener addofferlistener,
                           View.OnClickListener prooductinfolistener) {
        // A cursor with no columns returns 0 before any row is read.
        int colcount = mCursor.getColumnCount();
        Log.d("mytag1", " Recod Count:" + colcount);
        if (colcount == 0)
            return 0;
        int flag = 0;
        try {
            boolean hasRow = mCursor.moveToFirst();
            if (hasRow == true) {
                // Column 4 of the first row is compared as text with SecVar.DataVersion; on a
                // mismatch no row is taken and 0 is returned.
                if (mCursor.getString(4).compareTo(SecVar.DataVersion) == 0) {
                    while (hasRow) {
                        // Each row gets the plain icon and an empty expiry text, so none of them
                        // counts as already added in the dialogs.
                        int imgid = R.drawable.ic_others;
                        pruduclist.add(new OfferClass(imgid, mCursor.getInt(4), mCursor.getString(0),
                                mCursor.getString(1), mCursor.getString(2), "", viewtype, addofferlistener,
                                prooductinfolistener));
                        hasRow = mCursor.moveToNext();
                    }
                    flag = 1;
                    // cmprodflag has seven entries, but only view types 0 to 2 are marked here.
                    if (viewtype < 3) {
                        cmprodflag[viewtype] = 1;
                    }
                }
            }
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
        }
        return flag;
    }

    /**
     * Starts a worker that requests the offers for the entered number, groups them by field 6, and
     * posts setAdapter to the UI thread. It returns 0 at once, before the list is loaded.
     */
    public int getProductlist(View view, final int viewtype, final int offtype) {
        this.viewtype = viewtype;
        statprogress = 1;
        // A negative view type, such as an unknown postpaid state of -1, is sent as 0.
        final int vtype = viewtype < 0 ? 0 : viewtype;
        // The flat list is replaced on the calling thread before the worker starts appending to
        // it.
        pruduclist = new ArrayList<>();
        statprogress = 1;
        new Thread(new Runnable() {
            public void run() {
                try {
                    // Handles the buy button of a grouped offer: checks the price against
                    // SecVar.balance, then shows a dialog that pays first and adds or renews the
                    // package afterwards.
                    View.OnClickListener click_offer = new View.OnClickListener() {
                        public void onClick(View v) {
                            try {
                                if (mobiletype == 4) {
                                    return;
                                }
                                // Tags encode group × 1000 + position, for example tag 2005 picks
                                // group 2, item 5; groups with 1000 or more items would not
                                // decode.
                                int pp = (int) v.getTag();
                                OfferClass ofr = (OfferClass) product_list_of_lists.get(pp / 1000).get(pp - pp / 1000 * 1000);
                                double price = Double.parseDouble(ofr.getOfferfee());
                                if (has_borrowed) {
                                    price = Double.parseDouble(ofr.getOfferfee()) + MainActivity.AdvancePaymentWithTax;
                                }
                                // A price above SecVar.balance is refused unless the balance is 0,
                                // which is treated as unknown.
                                if (price > SecVar.balance && SecVar.balance != 0) {
                                    Toast.makeText(BillingAct.this, "رصيدك لا يسمح بهذه العملية", Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                // Offers built from a reply with field 0 equal to 0 carry the text
                                // "الباقة مضافة", so this selects the renew-only dialog for them.
                                boolean alreadyAdded = ofr.getOfferexp().contains("مضافة");
                                String msg = "";
                                String offername = ofr.getoffername();
                                String cont = "";
                                if (selcontact == 0) {
                                    cont = getContactName(account, BillingAct.this);
                                }
                                if (alreadyAdded == true) {
                                    msg = "هل تريد تسديد وتجديد باقة";
                                } else {
                                    msg = "هل تريد تسديد وإضافة باقة";
                                }
                                msg = msg + "\n" + offername;
                                msg = msg + "\nللرقم " + account;
                                if (!cont.equals("")) {
                                    msg = msg + "\n  " + cont;
                                }
                                msg = msg + "\nوبمبلغ " + price;
                                if (mobiletype == 4) {
                                    msg = msg + "\n تكلفة الباقة " + price;
                                }

                                // The price, including any advance when has_borrowed, is both
                                // shown and passed as the payment amount.
                                double package_price = price;
                                AlertDialog.Builder builder = new AlertDialog.Builder(BillingAct.this);
                                builder.setMessage(msg);
                                builder.setTitle("تأكيد");
                                // Unlike showmsgthree this dialog does not block; each button
                                // starts the payment itself through payment_before_adding_package,
                                // passing 1 for add or 2 for renew.
                                if (alreadyAdded == false) {

                                    builder.setPositiveButton("تسديد واضافة باقة", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            nextStep = 1;
                                            payment_before_adding_package(String.valueOf(package_price), ofr, nextStep);
                                        }
                                    });

                                }
                                if (alreadyAdded == true) {
                                    builder.setNegativeButton("تسديد وتجديد باقة", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            nextStep = 2;
                                            payment_before_adding_package(String.valueOf(package_price), ofr, nextStep);
                                        }
                                    });
                                }
                                // Cancel only records 3; no request is sent.
                                builder.setNeutralButton("الغاء الامر", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        nextStep = 3;
                                    }
                                });
                                // show returns at once; the answer arrives later through the
                                // button listeners.
                                builder.show();
                                Log.e("offer_id", pp+" "+ofr.getoffername());
                                Log.e("price", String.valueOf(price));

                            } catch (Exception e) {
                            }
                        }
                    };

                    // Handles tapping the offer itself: decodes the same group × 1000 tag and
                    // opens addoffer with optyp 1, the blocking add-or-renew dialog.
                    View.OnClickListener show_offer_details = new View.OnClickListener() {
                        public void onClick(View v) {
                            try {
                                if (mobiletype == 4) {
                                    return;
                                }
                                int pposition = (int) v.getTag();
                                Log.e("pposition", String.valueOf(pposition));
                                OfferClass ofr = (OfferClass) product_list_of_lists.get(pposition/1000).get(pposition-pposition/1000*1000);
                                // Fee "0" and offer type 0 are passed, so the renew label shows a
                                // fee of 0.
                                addoffer(ofr, 1, "0",0);
                            } catch (Exception e) {
                            }
                        }
                    };

                    // The entered number is sent only when it has 9 or 10 characters; otherwise
                    // the fixed value "909" is sent.
                    String pno = txtmobile_no.getText().toString().length() == mobile_length
                            || txtmobile_no.getText().toString().length() == 10 ? txtmobile_no.getText().toString() :
                            "909";
                    ConnAdapter q_conn = new ConnAdapter();
                    // The request carries the clamped view type and the current postpaid state,
                    // which may still be -1.
                    String result_temp = q_conn.SendRequest("310", pno, vtype + "|" + isPostpaid);
                    Log.e("packages", result_temp);
                    statprogress = 0;
                    progressStatus = 50;
                    String[] result = result_temp.split("\\|");
                    startk = 0;
                    int vty1 = viewtype;
                    // Evaluated as (isPostpaid == -1 and viewtype < 2) or viewtype == 3. Then
                    // fields 1 and 2 are read as postpaid state and balance and the entries start
                    // at index 3; for example isPostpaid -1 and viewtype 0 take this branch.
                    if (isPostpaid == -1 && viewtype < 2 || viewtype == 3) {
                        isPostpaid = Integer.parseInt(result[1]);
                        balance = Double.parseDouble(result[2]);
                        startk = 3;
                        if (viewtype == 3) {
                            startk = 3;
                            simtype = Integer.parseInt(result[1]);
                        }
                        // The offers of this reply carry the postpaid state instead of the
                        // requested view type.
                        vty1 = isPostpaid;
                    }
                    groups_list = new ArrayList<>();
                    // Each entry is split on '#'; entries with more than six fields contribute
                    // their field 6 as a group name, and duplicate names are added once.
                    for (int i_groups = startk; i_groups < result.length; i_groups++) {
                        String[] prod = result[i_groups].split("\\#");
                        if (prod.length > 6) {
                            if (!groups_list.contains(prod[6])) {
                                groups_list.add(result[i_groups].split("\\#")[6]);
                            }
                            Log.e("packages_group_5", result[i_groups].split("\\#")[5]);
                        }

                    }
                    // Sorting fixes the group order, and the per-group lists below are created in
                    // that same order, so index j matches in both lists.
                    Collections.sort(groups_list);
                    product_list_of_lists = new ArrayList<>();
                    for (int i_groups = 0; i_groups < groups_list.size(); i_groups++) {
                        product_list_of_lists.add(new ArrayList());
                    }
                    // Second pass: each entry with more than six fields is added to the list of
                    // its group; entries with fewer fields are left out of the grouped view.
                    for (int i_ordered_items = startk; i_ordered_items < result.length; i_ordered_items++) {
                        String[] prod = result[i_ordered_items].split("\\#");
                        if (prod.length > 6) {
                            for (int j = 0; j < groups_list.size(); j++) {
                                if (groups_list.get(j).equals(prod[6])) {
                                    // Field 0 is parsed as an integer and 0 marks the offer as
                                    // already added, which sets the owned icon and the "الباقة
                                    // مضافة" expiry text; the listeners are passed in the same
                                    // order as in the flat list below.
                                    product_list_of_lists.get(j).add(new OfferClass(Integer.parseInt(prod[0]) == 0 ? R.drawable.ic_owner : R.drawable.ic_others,
                                            Integer.parseInt(prod[0]), prod[2], prod[1], prod[3], Integer.parseInt(prod[0]) == 0 ? "الباقة مضافة" : "",
                                            vty1, show_offer_details, click_offer));
                                    break;
                                }
                            }
                        }
                    }
                    // Logs every group and the type of each offer in it; nothing is changed.
                    for (int g = 0; g < groups_list.size(); g++) {
                        Log.e("ordered_groups_list", "List: " + groups_list.get(g));
                        for (int item = 0; item < product_list_of_lists.get(g).size(); item++) {
                            OfferClass product_inside_group = (OfferClass) product_list_of_lists.get(g).get(item);
                            Log.e("ordered_groups_list", "Item:" + product_inside_group.getOfferType());
                        }
                    }
                    // The flat list takes every entry with more than three fields, so it can hold
                    // entries that the grouped view leaves out.
                    for (int i = startk; i < result.length; i++) {
                        Log.e("package_item", result[i]);
                        String[] prod = result[i].split("\\#");
                        if (prod.length > 3) {
                            pruduclist.add(new OfferClass(Integer.parseInt(prod[0]) == 0 ? R.drawable.ic_owner : R.drawable.ic_others,
                                    Integer.parseInt(prod[0]), prod[2], prod[1], prod[3], Integer.parseInt(prod[0]) == 0 ? "الباقة مضافة" : "",
                                    vty1, show_offer_details, click_offer));
                        }
                    }
                    // cmprodflag is marked for view types up to 2 and cleared again for view type
                    // 3 just below.
                    if (vty1 <= 2) {
                        cmprodflag[vty1] = 1;
                    }
                    if (viewtype == 3) {
                        cmprodflag[viewtype] = 0;
                    }
                    // The adapter swap and text updates are posted because this code still runs on
                    // the worker thread.
                    uiHandler.post(new Runnable() {
                        public void run() {
                            statprogress = 0;
                            setAdapter(pruduclist);
                            // Balance and borrow texts are refreshed only when the reply carried
                            // its header fields.
                            if (startk > 0) {
                                String balancestr = Double.toString(balance);
                                txtmobilenet.setText(balancestr);
                                String msg = "";
                                if (simtype == 10 && startk == 3) {
                                    msg = "لا يوجد باقة اساسية";
                                }
                                borringflag = 0;
                                txtmoreinfo.setText(msg);
                                msg = "";
                                // The same 120 threshold as the balance queries decides between
                                // the not-borrowed text and showing the borrow link.
                                if (balance > 120.0D) {
                                    msg = " غير متسلف ";
                                } else {
                                    borringflag = 1;
                                    lblborrow.setText(Html.fromHtml("<a href='http://a.com'>فحص السلفة</a>"));
                                }
                                txtmoreinfo.setText(Html.fromHtml(msg));
                            }
                        }
                    });

                } catch (Exception e) {
                    // Any exception, such as a short reply or a field that does not parse as a
                    // number, ends in a failure text and a stopped animation.
                    uiHandler.post(new Runnable() {
                        public void run() {
                            txtmoreinfo.setText("فشلت العملية");
                            statprogress = 0;
                        }
                    });
                }
            }
        }).start();
        return 0;
    }

    /**
     * Builds the flat offer list from a cached or fresh reply whose entries start at index 0 and
     * calls setAdapter; the view tags here are plain indexes into pruduclist, not the group × 1000
     * form.
     */
    public int SetProductlist(String result_temp) {
        pruduclist = new ArrayList<>();
        // Tapping the buy button of a flat-list offer opens addoffer with optyp 3, the yes-or-no
        // cancel dialog.
        View.OnClickListener click_offer = new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    if (mobiletype == 4) {
                        return;
                    }
                    // A tag outside pruduclist throws and is swallowed by the catch, so the tap
                    // does nothing.
                    int pp = (int) v.getTag();
                    OfferClass ofr = pruduclist.get(pp);
                    addoffer(ofr, 3, "0",0);
                } catch (Exception e) {
                }
            }
        };

        View.OnClickListener clickiteminfo = new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    if (mobiletype == 4) {
                        return;
                    }
                    int pp = (int) v.getTag();
                    OfferClass ofr = pruduclist.get(pp);
                    addoffer(ofr, 1, "0",0);
                } catch (Exception e) {
                }
            }
        };
        // Every field with more than three '#'-separated parts becomes an offer with view type 0;
        // field 0 equal to 0 marks it as added.
        String[] result = result_temp.split("\\|");
        startk = 0;
        for (int i = 0; i < result.length; i++) {
            String[] prod = result[i].split("\\#");
            if (prod.length > 3) {
                pruduclist.add(new OfferClass(Integer.parseInt(prod[0]) == 0 ? R.drawable.ic_owner : R.drawable.ic_others,
                        Integer.parseInt(prod[0]), prod[2], prod[1], prod[3], Integer.parseInt(prod[0]) == 0 ? "الباقة مضافة" : "", 0,
                        clickiteminfo, click_offer));
            }
        }
        // Must run on the UI thread; both callers in QueryAvlOffers call it there.
        setAdapter(pruduclist);

        return 0;
    }


    /**
     * Shows an indeterminate progress dialog kept in prog, which QueryAvlOffers dismisses when its
     * cache hits or its reply arrives.
     */
    public void startProgress(View v, final String msg) {
        prog = new ProgressDialog(this);
        prog.setMessage(msg);
        prog.setProgressStyle(-3);
        prog.setIndeterminate(true);
        prog.setProgress(30);
        prog.show();
    }

    /**
     * The reply is cached in the UserManager1 prefs under "offer<y>_<ispost>"; e.g. y 2 and i 0
     * give "offer2_1". The cache is used only when the stored dataversion matches
     * SecVar.dataversion and the entry is not "01", the placeholder for no data.
     */
    public void QueryAvlOffers(View v, final int y, int i) {
        // ispost is one more than i, so i 0 reads and writes the key with suffix 1.
        final int ispost = 1 + i;
        startProgress(v, "جاري الاستعلام عن الباقات المتوفرة");
        final SharedPreferences sp = getSharedPreferences("UserManager1", MODE_PRIVATE);
        String dataverison = sp.getString("dataversion", "01");
        // The cache is read only while the stored data version equals SecVar.dataversion;
        // resetData writes the new version when it changes.
        if (SecVar.dataversion.equals(dataverison)) {
            String res = sp.getString("offer" + y + "_" + ispost, "01");
            if (!res.equals("01")) {
                prog.dismiss();
                SetProductlist(res);
                return;
            }
        }

        // On a cache miss the reply is fetched and stored under the same key the lookup used.
        new Thread(new Runnable() {
            public void run() {
                try {
                    ConnAdapter q_conn = new ConnAdapter();
                    final String res = q_conn.SendRequest("106", "70", Integer.toString(y) + "|" + ispost + "|");
                    uiHandler.post(new Runnable() {
                        public void run() {
                            prog.dismiss();
                            // commit writes synchronously on the UI thread, so the cache is on
                            // disk before the list is shown.
                            SharedPreferences.Editor editor = sp.edit();
                            editor.putString("dataversion", SecVar.dataversion);
                            editor.putString("offer" + y + "_" + ispost, res);
                            editor.commit();
                            SetProductlist(res);
                        }
                    });
                } catch (Exception e) {
                }
            }
        }).start();

    }

    /**
     * Hides the soft keyboard for the focused view; with no focused view nothing happens.
     */
    public void hide_keypd() {
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Pays price to the current account and, after a five-second pause on the same worker, sends
     * the package request for ofr with nextStep as the operation, 1 to add and 2 to renew.
     */
    public void payment_before_adding_package(String price,final OfferClass ofr,int nextStep) {
        Log.e("Payment_before_adding","Called");
        final String amount_value = price;
        final int nxt_Step = nextStep;
        try {
            // Requires a number of 9 or 10 characters and a non-empty amount; unlike paymentclick
            // there is no minimum amount here.
            if (!((account.length() == mobile_length || account.length() == 10) && (amount_value.length() != 0))) {
                Toast.makeText(getApplicationContext(), "رقم التلفون يجب ا يتكون من " + mobile_length + " ارقام والمبلغ لا يقل عن 20", Toast.LENGTH_LONG).show();
                return;
            } else {
                statprogress = 1;
                txtmoreinfo.setText("جاري طلب التسديد ..");
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            ConnAdapter q_conn = new ConnAdapter();
                            // Same payment request as paymentclick, with the package price as the
                            // amount.
                            final String res = q_conn.SendRequest("31", account, amount_value + "|" + mobiletypecode[mobiletype]) + "|||";
                            uiHandler.post(new Runnable() {
                                public void run() {
                                    String[] result = res.split("\\|");
                                    if (result[0].equals(SecVar.success)) {
                                        String msg = "تم تسديد الرقم " + account + "بنجاح";
                                        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
                                        // A successful payment updates SecVar.balance and adds
                                        // three to payment_counter, as paymentclick does.
                                        SecVar.balance = Double.parseDouble(result[2]);
                                        String balancestr = SecVar.balance + "";
                                        txtbalace.setText(balancestr);
                                        Toast.makeText(BillingAct.this, msg, Toast.LENGTH_SHORT).show();
                                        txtmoreinfo.setText(msg);
                                        pref.edit().putInt("payment_counter",(pref.getInt("payment_counter", 0) +3)).apply();
                                    } else {
                                        if (res=="wxyn" || res=="wxyz") {
                                            String msg = "فشلت عملية السداد للرقم " + account + result[0] + result[1];
                                            txtmoreinfo.setText(msg);
                                            Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
                                            txtmoreinfo.setText("فشلت العملية  الشبكة غير متوفرة في الوقت الحالي");
                                            Log.e("error_network", "problem_9");
                                        } else {
                                            String msg = "فشلت عملية السداد للرقم " + account + result[0] + result[1];
                                            txtmoreinfo.setText(msg);
                                            Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                            });
                            // The sleep runs on the worker thread, so the UI stays responsive
                            // during the pause before the package request.
                            Thread.sleep(5000);
                            Log.e("add_offer_a_pay",ofr.getoffername()+" "+ nxt_Step +" 0");
                            // Called on the worker thread, so addoffer_after_payment posts its
                            // text changes through uiHandler.
                            addoffer_after_payment(ofr, nxt_Step,"0",0);
                        } catch (final Exception e) {
                            uiHandler.post(new Runnable() {
                                public void run() {
                                    txtmoreinfo.setText("فشلت العملية  الشبكة غير متوفرة في الوقت الحالي");
                                    Log.e("error_network", "problem_10");
                                    Log.e("error_network", e.getMessage());
                                    statprogress = 0;
                                }
                            });
                        }
                    }
                }).start();
            }

        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "Payemnt faild, please try again later!", Toast.LENGTH_LONG).show();
            txtmoreinfo.setText("فشلت العملية  الشبكة غير متوفرة في الوقت الحالي");
            Log.e("error_network", "problem_11");
        }
    }

    /**
     * Sends the package request without asking again, because the user already confirmed in the
     * pay-and-add dialog.
     */
    private void addoffer_after_payment(final OfferClass ofr, final int optyp, String fee, final int oftype) {
        try {
            final String offername = ofr.getoffername();
            final String offerid = ofr.getofferid();
            String op = "";
            if (optyp == 1) {
                op = " تجديد او اضافة الباقة ";
            }
            if (optyp == 2) {
                op = "تجديد الباقة   " + fee;
            }
            if (optyp == 3) {
                op = "الغاء باقة ";
            }
            if (optyp == 5) {
                op = "اضافة باقة+تسديد السلفة  " + (Double.parseDouble(fee) + MainActivity.AdvancePaymentWithTax);
            }
            this.optyp = optyp;
            String msg = "";
            msg = "هل تريد بالتأكيد" + op;
            msg = msg + "\n" + offername;
            msg = msg + "\nللرقم";
            msg = msg + account;

            // Posted because this method runs on the worker thread started by
            // payment_before_adding_package.
            uiHandler.post(new Runnable() {
                public void run() {
                    txtmoreinfo.setText("جاري إضافة الباقة");
                }
            });
            statprogress = 1;
            final String OpDesc2 = op;
            new Thread(new Runnable() {
                public void run() {
                    ConnAdapter q_conn = new ConnAdapter();
                    // Same request layout as the default branch of addoffer, always sent as
                    // service 311.
                    String adinf = BillingAct.this.optyp + "|" + offerid + "|" + oftype + "|0";
                    Log.e("package_info", "311 "+account+" "+adinf);
                    final String res = q_conn.SendRequest("311", account, adinf);
                    if (uiHandler == null) {
                        Log.e("package_result", res);
                    }
                    // Success and failure handling match addoffer: the icon changes in place and
                    // fields 1 and 2 of a failure reply go into the message.
                    uiHandler.post(new Runnable() {
                        public void run() {
                            Log.e("mytag1", "start run add offer thread");
                            Log.e("mytag1", res);
                            statprogress = 0;
                            String[] result = res.split("\\|");
                            if (result[0].equals(SecVar.success)) {
                                OfferAdapter_Expandable ad1 = (OfferAdapter_Expandable) listwiew.getExpandableListAdapter();
                                if (ad1 != null) {
                                    if (BillingAct.this.optyp == 3) {
                                        ofr.setImageId(R.drawable.ic_others);
                                    } else
                                        ofr.setImageId(R.drawable.ic_owner);
                                    ad1.notifyDataSetChanged();
                                }
                                String msg2 = "تم " + OpDesc2 + offername + " الرقم ";
                                msg2 = msg2 + account + "بنجاح\n" + result[1];
                                Toast.makeText(getApplicationContext(), msg2, Toast.LENGTH_LONG).show();
                                msg2 = "تم " + OpDesc2 + offername + " بنجاح";
                                txtmoreinfo.setText(msg2);
                                statprogress = 0;
                            } else {
                                String msg2 = "فشلت عملية  " + OpDesc2;
                                msg2 = msg2 + " للرقم " + account + " خطأ " + result[1] + result[2];
                                Toast.makeText(getApplicationContext(), msg2, Toast.LENGTH_LONG).show();
                                txtmoreinfo.setText(msg2);
                            }
                            statprogress = 0;
                        }
                    });
                }
            }).start();
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "Opration faild, please try again later!" + e.getMessage(), Toast.LENGTH_LONG).show();
            statprogress = 0;
        }
    }
    /**
     * Fetches the agent's name, balance and advance amount, shows them, stores the name in the
     * Login preferences and then checks the offer cache version.
     */
    @SuppressLint("SetTextI18n")
    private void getbalance() {
        try {
            new Thread(new Runnable() {
                public void run() {
                    // The reply is split on '|': field 1 is the balance, field 2 the user name and
                    // field 4 MainActivity.AdvancePaymentWithTax.
                    String st1 = ConnAdapter.SendHTTPRequest("61|3994");
                    uiHandler.post(new Runnable() {
                        public void run() {
                            // Runs on the UI thread; a reply whose first field is not
                            // SecVar.success changes nothing.
                            String[] result = st1.split("\\|");
                            if (result[0].equals(SecVar.success)) {
                                SecVar.username = result[2];
                                SecVar.balance = Double.parseDouble(result[1]);
                                MainActivity.AdvancePaymentWithTax = Double.parseDouble(result[4]);
                                Log.e("AdvancePaymentWithTax", String.valueOf(MainActivity.AdvancePaymentWithTax));
                                SharedPreferences sessionPrefs = getSharedPreferences("Login", Context.MODE_PRIVATE);
                                SharedPreferences.Editor prefsEditor2 = sessionPrefs.edit();
                                prefsEditor2.putString("username", SecVar.username);
                                prefsEditor2.apply();
                                String balancestr = "  " + SecVar.balance;
                                txtbalace.setText(balancestr);
                                txtname.setText(SecVar.username);
                                // resetData runs only after a successful reply, when
                                // SecVar.dataversion may hold a new value.
                                resetData();
                            }
                        }
                    });
                }
            }).start();
        } catch (Exception e) {
            Log.d("mytag-aaa", "err " + e.getMessage());
        }
    }
    /**
     * When the stored data version differs from SecVar.dataversion, stores the new version and
     * marks a fixed set of cached offer entries empty with "01".
     */
    void resetData() {
        SharedPreferences sp = getSharedPreferences("UserManager1", MODE_PRIVATE);
        String id = "dataversion";
        String dataverison = sp.getString(id, "01");
        // With equal versions nothing is written, so cached lists survive restarts.
        if (!SecVar.dataversion.equals(dataverison)) {
            SharedPreferences.Editor editor = sp.edit();
            editor.putString(id, SecVar.dataversion);
            // y runs from 0 to 3, so it clears "offer0_0" to "offer0_3" and "offeri_0" to
            // "offeri_3"; for example y 2 gives "offer0_2" and "offeri_2".
            for (int y = 0; y < 4; y++) {
                id = "offer" + 0 + "_" + y;
                editor.putString(id, "01");
                id = "offeri" + "_" + y;
                editor.putString(id, "01");
            }
            editor.apply();
        }
    }
}
