/*
 * Displays the activity_request_about_transfer layout. Its exit handler finishes the activity and
 * then terminates the entire process with System.exit(0).
 */
package cyviren.app.com.railmobile;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

public class RequestAboutTransfer extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_request_about_transfer);
    }
    public void exit(View view){
        finish();
        System.exit(0);
    }
}
