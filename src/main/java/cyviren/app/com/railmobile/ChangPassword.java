/*
 * Screen that only shows the password layout; its exit button closes the screen and then ends the
 * whole app process with System.exit(0).
 */
package cyviren.app.com.railmobile;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

public class ChangPassword extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chang_password);
    }
    public void exit(View view) {
        finish();
        System.exit (0);
    }
}
