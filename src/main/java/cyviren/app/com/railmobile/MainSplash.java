/*
 * Splash screen that prepares shared key values before moving on. It derives SecVar.enk1 and
 * ConnAdapter.grd from their current values and the activity title, and loads syskey2 from the
 * "Login" preferences. When only the default "01" is there, it fetches syskey2 on a background
 * thread. Separately, after four seconds it opens Main2Activity and finishes itself, whether or
 * not the fetch has completed. It also appends the app's version name to the version label.
 */
package cyviren.app.com.railmobile;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class MainSplash extends AppCompatActivity {
    private Handler uiHandler;
    SharedPreferences loginPrefs;
    /**
     * Delay in milliseconds before the switch to Main2Activity.
     */
    private final int SPLASH_DISPLAY_LENGTH = 4000;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created on the main thread, so the posts from the worker in getsyskey2 run on the UI
        // thread.
        uiHandler = new Handler();
        // Only an enk1 of exactly two characters is replaced. It becomes the result of
        // ConnAdapter.SHA1 on grd plus the title, and that value then gets the trailing "0" below.
        if (SecVar.enk1.length() == 2)
            SecVar.enk1 = ConnAdapter.SHA1(ConnAdapter.grd+getTitle().toString());

        loginPrefs =  getSharedPreferences("Login", Context.MODE_PRIVATE);
        SecVar.syskey2= loginPrefs.getString("syskey2","01");
        SecVar.syskey2=SecVar.syskey2.trim();
        setContentView(R.layout.act_slash);
        // Runs on every onCreate, so enk1 gains one more "0" each time the splash is created in
        // the same process. The value passed to getsyskey2 includes it.
        SecVar.enk1 = SecVar.enk1 + "0";
        // grd is rehashed only while it is shorter than ten characters. substring(1,6) takes
        // characters two through six of the title, so the title needs at least six characters.
        if (ConnAdapter.grd.length() < 10)
            ConnAdapter.grd = ConnAdapter.SHA1(ConnAdapter.grd+getTitle().toString().substring(1,6));
        // "01" is both the default read above and the sign that no key has been stored yet.
        if (SecVar.syskey2.equals("01"))
            getsyskey2(SecVar.enk1);

        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                // This method will be executed once the timer is over
                // Start your app main activity
                if (Main2Activity.stuf2[4] != 0) {
                    // Any non-zero value in stuf2[4] is replaced by 5 before Main2Activity starts;
                    // zero stays zero.
                    Main2Activity.stuf2[4] = 5;
                }
                Intent i = new Intent(MainSplash.this, Main2Activity.class);
                startActivity(i);

                // close this activity
                finish();
            }
        }, SPLASH_DISPLAY_LENGTH);

        try {
            PackageManager manager = this.getPackageManager();
            PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
            String version = info.versionName;
            TextView v=findViewById(R.id.tv_version_no);
            // append keeps the label's existing text and adds the version name after it.
            v.append(version);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

    }

    private void getsyskey2(final String key)
    {
        new Thread(new Runnable()
        {
            public void run()
            {
                try
                {
                    ConnAdapter conn = new ConnAdapter();
                    // Runs on the worker thread. Any exception is swallowed by the empty catch,
                    // which leaves syskey2 at "01", so the fetch runs again on the next splash.
                    final String res = conn.getLogin("707",key,"1000");
                    uiHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // The response is pipe separated, and only a first field of "0000"
                            // counts as success. The second field is then stored both in SecVar
                            // and in preferences, so later launches skip the fetch.
                            String[] stuf = res.split("\\|");
                            if (stuf[0].equals("0000")){
                                SecVar.syskey2 = stuf[1];
                                SharedPreferences.Editor editor = loginPrefs.edit();
                                editor.putString("syskey2", SecVar.syskey2);
                                editor.apply();
                            }
                        }
                    });
                }       catch (Exception e)
                {
                }

            }
        }).start();
    }



}
