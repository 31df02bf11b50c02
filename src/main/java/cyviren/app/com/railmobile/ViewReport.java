/*
 * Shows the HTML held in the static reportstring inside a WebView and offers three actions. It can
 * send the report as text, share a rendered image of it, or close the screen. Image sharing first
 * checks storage permissions, then renders the whole WebView content to a bitmap, stores it in the
 * media store, and offers the resulting content Uri to other apps.
 */
package cyviren.app.com.railmobile;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Picture;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Html;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class ViewReport extends AppCompatActivity {
    /**
     * The caller must set this before starting the activity, because onCreate reads it only once
     * when loading the page.
     */
    public static String reportstring = "";
    private WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_report);

        mWebView = findViewById(R.id.repwebview);
        // Loads the HTML with no base URL, so any relative links or images in the report have
        // nothing to resolve against.
        mWebView.loadDataWithBaseURL(null, reportstring, "text/html", "UTF-8", null);

        mWebView.setPadding(0, 0, 0, 0);
        // Overview mode combined with a wide viewport fits the whole report width on screen at
        // first.
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.getSettings().setDisplayZoomControls(true);
    }
        /**
         * Runs when a configuration change is delivered to this live activity. It switches to a
         * normal-width viewport with built-in pinch zoom and leaves the already-loaded page as it
         * is.
         */
        @Override
        public void onConfigurationChanged(final Configuration newConfig) {
            super.onConfigurationChanged(newConfig);
            WebView mWebView = findViewById(R.id.repwebview);
            mWebView.getSettings().setBuiltInZoomControls(true);
            mWebView.getSettings().setLoadWithOverviewMode(false);
            mWebView.getSettings().setUseWideViewPort(false);
            mWebView.getSettings().setDisplayZoomControls(true);
        }
    /**
     * Sends the report as styled text produced from the HTML, with no image. The rfc822 type
     * steers the chooser toward mail apps.
     */
    public void ShareReport0(View view){
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(reportstring));
        this.startActivity(Intent.createChooser(emailIntent, "ارسال بواسطة"));
    }
    /**
     * Returns true only when both storage permissions are already granted. Otherwise it asks for
     * the missing ones with request code 7 and returns false at once, without waiting for the
     * user's answer.
     */
    public boolean checkAndRequestPermissions() {
        int writePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int ReadPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);

        List<String> listPermissionsNeeded = new ArrayList<>();

        if (writePermission != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (ReadPermission != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }

        if (!listPermissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(this,
                    listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), 7);
            return false;
        }

        return true;
    }
    /**
     * On a first tap without permissions, nothing is shared and the toast appears even while the
     * permission prompt is showing. Sharing only happens on a later tap once access is granted.
     */
    public void ShareReport(View view){
        if (checkAndRequestPermissions()) {
            shareResultAsImage(mWebView);
            } else {
                Toast.makeText(getApplicationContext(), " لا توجد صلاحية للوصول الى الملفات لغرض حفظ التقرير لتجهيزه للارسال", Toast.LENGTH_LONG).show();
            }
    }
       /**
        * Any exception here is caught and shown as a toast. This covers a failed media-store
        * insert, which yields a null string for Uri.parse, and a zero-sized capture.
        */
       private void shareResultAsImage(WebView v) {
        try {
            // created bitmap from virtual view
            Bitmap bitmap = getBitmapOfWebView(v);
            // store bitmap in the media store
            Uri bmpUri = Uri.parse(MediaStore.Images.Media.insertImage(getContentResolver(), bitmap, "data", null));

            // share your file to another application
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setType("image/png");
            // NEW_TASK lets the chooser start as its own task.
            emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
             emailIntent.putExtra(Intent.EXTRA_STREAM, bmpUri);
            startActivity(Intent.createChooser(emailIntent, "ارسال بواسطة"));

        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "تعذر مشاركة التقرير قد تكون الاذونات غير كافية ", Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Captures the full content of the WebView, not just the visible part, at the picture's own
     * width and height.
     */
    private Bitmap getBitmapOfWebView(WebView webView) {
        Picture picture = webView.capturePicture();
        Bitmap b = Bitmap.createBitmap(picture.getWidth(),
                picture.getHeight(), Bitmap.Config.RGB_565);
        Canvas c = new Canvas(b);
        c.drawColor(Color.WHITE);
        picture.draw(c);
        return b;
    }
    /**
     * Closes only this screen; the process keeps running.
     */
    public void CloseReport(View view){
        finish();
    }
}
