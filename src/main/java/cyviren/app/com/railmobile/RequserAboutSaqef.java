/*
 * Displays the act_slash layout. Its public exit(View) handler finishes the activity and then ends
 * the whole process with System.exit(0).
 */
package cyviren.app.com.railmobile;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

public class RequserAboutSaqef extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_slash);
    }
    public void exit(View view){
        finish();
        System.exit(0);
    }
}
