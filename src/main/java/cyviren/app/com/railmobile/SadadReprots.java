/*
 * Activity that only inflates the activity_sadad_reprots layout; it has no handlers or state of
 * its own.
 */
package cyviren.app.com.railmobile;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class SadadReprots extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sadad_reprots);
    }
}
