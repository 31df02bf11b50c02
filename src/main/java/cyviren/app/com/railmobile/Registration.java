/*
 * Shows the registration layout. Its exit handler closes this screen and then ends the whole app
 * process through System.exit(0), not just this activity.
 */
package cyviren.app.com.railmobile;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

public class Registration extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);
    }
    public void exit(View view){
        finish();
        System.exit(0);
    }
}
