/*
 * Shows the help menu; openHelp starts the help screen that matches the id of the pressed button.
 */
package cyviren.app.com.railmobile;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Help: one button for each help screen.
 */
public class FAQ extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faq);
    }

    public void openHelp(View view) {
        Class<?> screen;
        // Any id not listed here opens SadadReprots. Each case label must be a compile-time
        // constant resource id.
        switch (view.getId()) {
            case R.id.cmdRegistration:
                screen = Registration.class;
                break;
            case R.id.cmdChangPassword:
                screen = ChangPassword.class;
                break;
            case R.id.cmdMonyPulling:
                screen = MonyPulling.class;
                break;
            case R.id.cmdRequestAboutRaseed:
                screen = RequestAboutRaseed.class;
                break;
            case R.id.cmdRequestAboutTransfer:
                screen = RequestAboutTransfer.class;
                break;
            case R.id.cmdRequserAboutSaqef:
                screen = RequserAboutSaqef.class;
                break;
            default:
                screen = SadadReprots.class;
        }
        // An explicit Intent naming the target class.
        startActivity(new Intent(this, screen));
    }
}
