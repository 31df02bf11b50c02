/*
 * Shows the activity_mony_pulling layout and provides an exit handler.
 */
package cyviren.app.com.railmobile;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

public class MonyPulling extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mony_pulling);
    }

    public void exit(View v){
        // finish closes this screen, then System.exit(0) ends the whole process.
        finish();
        System.exit(0);
    }
}
