/*
 * Turns an EditText into a date field. Construction registers this object as the field's click
 * listener and fills in today's date. Each tap opens a DatePickerDialog, and the chosen date is
 * written back as year/month/day text.
 */
package cyviren.app.com.railmobile;

import android.app.DatePickerDialog;
import android.content.Context;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;

import java.util.Calendar;

class setDate implements View.OnClickListener, DatePickerDialog.OnDateSetListener {

    EditText editText;
    Context context;

    public setDate(EditText editText, Context context) {
        this.editText = editText;
        this.context = context;
        editText.setOnClickListener(this);

        Calendar calendar = Calendar.getInstance();
        // Calendar months are zero-based, so 1 is added; for example, MONTH 2 prints as 3. No
        // values are zero-padded, so day 5 prints as 5.
        String output = calendar.get(Calendar.YEAR)+"/" + (calendar.get(Calendar.MONTH) + 1) + "/"+ calendar.get(Calendar.DAY_OF_MONTH) ;

        editText.setText(output);
    }

    @Override
    public void onClick(View v) {

        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog datePickerDialog = new DatePickerDialog(context, this, year, month, day);
        datePickerDialog.show();
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        // The picker also reports months starting at 0, so the same +1 shift keeps this text
        // consistent with the constructor's.
        month = month + 1;
        String date = year +"/"+ month + "/" + day;
        editText.setText(date);
    }
}
