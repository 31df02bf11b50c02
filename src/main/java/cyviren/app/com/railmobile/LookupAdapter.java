/*
 * Lists transfer records. Each row shows the beneficiary, the sender, and the amount with its
 * currency, plus a pay button wired to the record's own click listener.
 */
package cyviren.app.com.railmobile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class LookupAdapter extends ArrayAdapter<transfer> {
    public LookupAdapter(Context context, int resource, List<transfer> items) {
        super(context, resource, items);
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        if (v == null) {
            LayoutInflater vi;
            vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.lookup_item, null);
        }
        transfer p = getItem(position);
        ImageView img = v.findViewById(R.id.imageView);
        TextView Titel = v.findViewById(R.id.txtTitel);
        TextView Desc = v.findViewById(R.id.txtDescription);
        TextView Desc2 = v.findViewById(R.id.txtDescription2);
        Button payTrx=v.findViewById(R.id.cmdpaytrx);
        // The row position is stored as the button's tag so the listener can tell which transfer
        // was tapped. It is reset on every bind because rows are recycled.
        payTrx.setTag(position);
        payTrx.setOnClickListener(p.getClickListener());

        img.setImageResource(p.getImageId());
        // The text is plain concatenation of fixed Arabic labels with the transfer's fields, so a
        // null field shows up as the word null.
        Titel.setText("المستفيد:"+p.getBnfName());
        Desc.setText("المرسل : "+p.getSenderName());
        Desc2.setText(" المبلغ :"+p.getamt()+" العملة "+p.getCurr_id());
        return v;
    }
}
