/*
 * Shows a list of notifications that a Firebase Realtime Database root holds as one JSON string.
 * onCreate attaches a value listener that hides the progress bar and parses the string for a
 * Notifications array. When that array has entries, the listener gives the list a new adapter; an
 * empty array only shows a short toast. The listener fires again on each change of the root, so
 * the list is rebuilt from current data, and onDestroy detaches it. Each array element is read for
 * Content and Date strings, one row per element.
 */
package cyviren.app.com.railmobile;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Notification_Act extends AppCompatActivity {
    Firebase firebase;
    ValueEventListener listener;
    ListView list_notif ;
    ProgressBar bar;



    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.notification_act);
        list_notif = findViewById(R.id.list_notification);
        bar = findViewById(R.id.notifi_Bar);


        firebase = new Firebase("https://project-placeholder.firebaseio.com/");
        listener = firebase.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // Hidden only here, so if the read is cancelled the bar stays visible.
                bar.setVisibility(View.GONE);

                String value = snapshot.getValue(String.class);
                try
                {
                    // A root with no value holds no notifications.
                    JSONObject j_obj = new JSONObject(value == null ? "{\"Notifications\":[]}" : value);
                    // A string that is not valid JSON, or has no Notifications array, throws here
                    // and is only logged, and the list keeps its previous adapter.
                    JSONArray j_array = j_obj.getJSONArray("Notifications");

                    if (j_array.length() > 0)
                    {
                        Notification_Adapter notifiAdapter = new Notification_Adapter(j_array);
                        list_notif.setAdapter(notifiAdapter);
                    }
                    else
                    {
                        Toast.makeText(Notification_Act.this,"لا توجد إشعارات جديدة",Toast.LENGTH_SHORT).show();
                    }

                }
                catch (JSONException js)
                {
                    js.printStackTrace();
                    Log.e("json_error",js.getMessage());
                }

            }

            @Override
            public void onCancelled(FirebaseError firebaseError)
            {
                Log.e("firebase_realtime",firebaseError.toException().toString());
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Without this, the listener would keep receiving updates after the activity is gone and
        // would write to its views.
        firebase.removeEventListener(listener);
        super.onDestroy();
    }

    /**
     * Reads rows straight from the JSONArray it was given, which is not copied; a later update
     * replaces the whole adapter rather than changing this one.
     */
    private class Notification_Adapter extends BaseAdapter
    {

        JSONArray j_array;
        public Notification_Adapter (JSONArray j_array_arg)
        {
            j_array =j_array_arg;
        }
        @Override
        public int getCount() {
            return j_array.length();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself rather than the JSON element, so callers needing the
            // element must read j_array.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            if (convertView == null)
            {
                LayoutInflater layoutInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Inflated without a parent, so layout parameters set on the row's root in XML are
                // not applied.
                convertView = layoutInflater.inflate(R.layout.notification_row,null);
            }
            try
            {
                JSONObject json_obj = j_array.getJSONObject(position);

                TextView tv_content = convertView.findViewById(R.id.tv_content);
                TextView tv_date = convertView.findViewById(R.id.tv_date);
                RelativeLayout rl = convertView.findViewById(R.id.relative_row);
                // Even positions get the dark background with white content text, so rows 0, 2 and
                // 4 are dark and rows 1 and 3 are plain.
                if (position%2==0)
                {
                    rl.setBackgroundResource(R.color.colorPrimaryDark);
                    tv_content.setTextColor(getResources().getColor(R.color.white));
                }
                else
                {
                    // A reused row may come from an even position: back to the plain look.
                    rl.setBackgroundResource(0);
                    // Odd rows take the date view's colours for the content text, so both lines
                    // match.
                    tv_content.setTextColor(tv_date.getTextColors());
                }

                // If Content or Date is missing, the exception skips the remaining setText calls,
                // so a reused row can keep an earlier row's text.
                tv_content.setText(json_obj.getString("Content"));
                tv_date.setText(json_obj.getString("Date"));
            }
            catch (JSONException js)
            {
                js.printStackTrace();
            }

            return convertView;
        }
    }
}
