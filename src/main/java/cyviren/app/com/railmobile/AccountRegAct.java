/*
 * Registers a new account in three steps: it checks the entered fields, asks for confirmation in a
 * dialog that blocks the caller, then sends the fields on a worker thread as request "708". Worker
 * threads hand results back through uiHandler, which runs them on the main thread. A "0000" reply
 * hides the send button, shows a message and opens a dialog for a confirmation code, which is sent
 * as request "709". SecVar supplies sysver and syskey and receives the verified flag.
 */
package cyviren.app.com.railmobile;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;

public class AccountRegAct extends AppCompatActivity {
	private ProgressDialog progress;
	private TextView txtlbl;
	private EditText txtaccmobile_no;
	private EditText txtuser_email;
	private EditText txtuser_address;
	private EditText txtuser_name;
	private EditText txtuserpass;
	private Button cmdSendTrx;

    /**
     * Answer of the current showmsg dialog: 0 while waiting, 1 for the positive button, 2 for the
     * negative button or a cancel.
     */
    private int nextStep;
	private AlertDialog ad=null;

    /**
     * Created in onCreate on the main thread, so runnables posted to it from worker threads run
     * where views and dialogs may be touched.
     */
    private Handler uiHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		uiHandler=new Handler();
		// Each id looked up below must exist in this layout, or the field stays null and SendTrx
		// fails when it first reads it.
		setContentView(R.layout.activity_transfer);
		txtuser_name = findViewById(R.id.txtuser_name);
		txtaccmobile_no = findViewById(R.id.txtaccmobile_no);
		txtuserpass = findViewById(R.id.txtuserpass);
		txtuser_address = findViewById(R.id.txtuser_address);
		txtuser_email = findViewById(R.id.txtuser_email);
		txtlbl = findViewById(R.id.lblmsg);
		cmdSendTrx = findViewById(R.id.cmdSendTrx);
		
	}

	/**
	 * Checks name, account or mobile number, and password in that order, and stops at the first
	 * empty one with an error on that field; address and email may be empty.
	 */
	public void SendTrx(View view) {

		if (txtuser_name.getText().toString().length()==0) {
			txtuser_name.setError("اسم المستفيد يجب ان يكون ثلاثا مع  اللقب" );
			return;
		}
		if (txtaccmobile_no.getText().toString().length()==0) {
			txtaccmobile_no.setError("اسم المرسل يجب ان يكون ثلاثا مع  اللقب" );
			return;
		}
		if (txtuserpass.getText().toString().length()==0) {
			txtuserpass.setError("المبلغ يجب ان يكون اكبر من الصفر" );
			return;
		}

		String msg = "<h1>رقم الحساب : " + txtaccmobile_no.getText() + "</h1><br>";
		msg = msg + "<h1> صاحب الحساب : " + txtuser_name.getText() + "</h1><br>";
		msg = msg + "<h1>العنوان : " + txtuser_address.getText() + "</h1><br>";
		// showmsg returns only after the dialog is answered, so the request is sent only when the
		// answer is the positive button.
		int i = showmsg("تأكيد تسجيل طلب فتح حساب جديد " , msg + "<h1>البريد الاليكتروني : " + txtuser_email.getText() + "</h1>");
		if  ( i==1) {
			startProgress(view, "جارس ارسال طلب التسجيل");
			// Every value is read here on the main thread before the worker starts, so the thread
			// never reads views.
			String ssysver=SecVar.sysver;
			String susername = txtuser_name.getText().toString() ;
			String suser_address = txtuser_address.getText().toString();
			String suser_email = txtuser_email.getText().toString();
			String saccmobile_no = txtaccmobile_no.getText().toString();
			String suserpass = txtuserpass.getText().toString();
			new Thread(new Runnable() {
				public void run() {
					try{
						// The payload joins the fields with pipes in a fixed order: account or
						// mobile number, password, name, address, email, for example
						// "123|pw|N|A|E".
						String retMsg = new ConnAdapter().getLogin("708", saccmobile_no + "|" + suserpass + "|" + susername + "|" + suser_address + "|" + suser_email, ssysver);

						uiHandler.post(new Runnable(){
							@Override
							public void run() { // start of run for  later Part
								progress.dismiss(); // stope progress bar
								// The reply splits on pipes: the first part is a status code, with
								// "0000" meaning success, and the second part, if any, is detail;
								// "0000|500" gives msg[1] = "500" in the success text.
								String msg[] =retMsg.split("\\|");
								if (msg[0].equals("0000")) {
									cmdSendTrx.setVisibility(View.GONE);
									String re = "<h1> تم تسجيل الحساب يمكن تفعيل الحساب بعد تغذيه للرصيد "+ msg[1] +" </h1>";
									txtlbl.setText(Html.fromHtml(re));
									// showing dialog to input code
									confirmOtp();
								} else {
									// The length check covers a reply with no pipe: "E1" splits to
									// a single element, so only the code is shown.
									String errmsg = "فشلت عملية انشاء الحساب" + msg[0] + (msg.length > 1 ? msg[1] : "");
									progress.dismiss(); // stope progress bar
									Toast.makeText(getApplicationContext(), errmsg,
											Toast.LENGTH_LONG).show();
								}
							} //end of run for later part

						});

					}catch(Exception e){
					}

				} // end of run
			}).start();
		}
	}

	public 	void startProgress(View view, String msgs)
	{
		// A new dialog is made on each call and kept in progress so the posted result runnable can
		// dismiss it.
		progress=new ProgressDialog(this);
		progress.setMessage(msgs);
		progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progress.setIndeterminate(true);
		progress.setProgress(30);
		progress.show();

	}
	/**
	 * Ends this screen and opens a fresh one, so every field starts empty.
	 */
	public void NewTrx(View view) {
		finish();
		startActivityForResult(new Intent(view.getContext(), AccountRegAct.class), 0);
	}

	public void exit(View view) {
		finish();
	}

	/**
	 * Returns 1 for the positive button and 2 for the negative one, back or a tap outside. It must
	 * be called on a thread that has a Looper, normally the main thread.
	 */
	public int showmsg(String Hdr, String msg) {
		// Reset so an answer left from an earlier dialog is not returned.
		nextStep=0;
		final Handler handler = new Handler()
		{
			@Override
			public void handleMessage(Message mesg)
			{
				throw new RuntimeException();
			}
		};
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setMessage(Html.fromHtml(msg));
		alert.setTitle(Hdr);
		alert.setPositiveButton("نعم",new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog, int which) {
										// nextStep is set before the message is sent, so the value
										// is in place when the nested loop ends.
										nextStep = 1;
										handler.sendMessage(handler.obtainMessage());
									}
								}
		);

		alert.setNegativeButton("لا",new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog, int which) {
										nextStep = 2;
										handler.sendMessage(handler.obtainMessage());
									}
								}
		);
		// Back or a tap outside answers as the negative button does.
		alert.setOnCancelListener(new DialogInterface.OnCancelListener()
								{
									public void onCancel(DialogInterface dialog) {
										nextStep = 2;
										handler.sendMessage(handler.obtainMessage());
									}
								}
		);

		alert.create().show();

		try{
			// A nested message loop keeps the dialog responsive while this method waits. A button
			// or cancel listener ends it through the throwing handler.
			Looper.loop();
		}
		catch(RuntimeException e){}

		// For example, the negative button sets 2, the handler throws, the catch ends the loop,
		// and 2 is returned.
		return nextStep;
	}
	/**
	 * Unlike showmsg, this returns at once, and OK only closes the dialog.
	 */
	public void msgbox(String hdr, String msg)

	{
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setMessage(Html.fromHtml(msg));
		alert.setTitle(hdr);
		alert.setPositiveButton("OK", null);
		alert.setCancelable(true);
		alert.create().show();
	}

	/**
	 * Shows a dialog for entering the six-digit confirmation code.
	 */
	private void confirmOtp(){
		// The root is null because the AlertDialog gives the view its parent.
		View viewInflate = LayoutInflater.from(this).inflate(R.layout.dialog_confirm, null);
		AppCompatButton buttonConfirm= viewInflate.findViewById(R.id.buttonConfirm);
		EditText editTextConfirmOtp = viewInflate.findViewById(R.id.editTextOtp);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(viewInflate);
		final AlertDialog alertDialog = builder.create();
		alertDialog.show();

		buttonConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//Getting the user entered otp from edittext
				if (editTextConfirmOtp.getText().toString().trim().length() == 6) {
					// Not cancelable, so only the posted result runnable closes it.
					final ProgressDialog loading = ProgressDialog.show(AccountRegAct.this, "Authenticating", "Please wait while we check the entered code", false, false);

					String susername = txtaccmobile_no.getText().toString() ;
					String ssyskey = SecVar.syskey ;
					String scode = editTextConfirmOtp.getText().toString();

					new Thread(new Runnable() {
						public void run() {
							try{
								// The request carries the account or mobile number and the code,
								// and passes syskey where registration passed sysver.
								String retMsg = new ConnAdapter().getLogin("709", susername + "|" + scode, ssyskey);

								uiHandler.post(new Runnable(){
									@Override
									public void run() { // start of run for  later Part
										loading.dismiss(); // stope progress bar
										String msg[] =retMsg.split("\\|");
										if (msg[0].equals("0000")) {
											// verified is set and the code dialog closed only on
											// "0000"; on failure the dialog stays open and another
											// code can be entered.
											SecVar.verified = 1 ;
											alertDialog.dismiss();
											Toast.makeText(getApplicationContext(), " تم التحقق من  الحساب يمكن تفعيل الحساب بعد تغذيه للرصيد ",
													Toast.LENGTH_LONG).show();
										} else {
											String errmsg = "فشلت عملية التحقق من الحساب" + msg[0] + (msg.length > 1 ? msg[1] : "");
											loading.dismiss(); // stope progress bar
											Toast.makeText(getApplicationContext(), errmsg,
													Toast.LENGTH_LONG).show();
										}
									} //end of run for later part

								});

							}catch(Exception e){
							}

						} // end of run
					}).start();
				}
			}
		});
	}
	
}
