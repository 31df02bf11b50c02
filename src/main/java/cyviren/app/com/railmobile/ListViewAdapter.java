/*
 * Binds product items to list_item1 rows showing an image, title, description and a count badge.
 * The badge is shown only when the item's count is positive.
 */
package cyviren.app.com.railmobile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class ListViewAdapter extends ArrayAdapter<product> {
    public ListViewAdapter(Context context, int resource, List<product> items) {
        super(context, resource, items);
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            LayoutInflater vi;
            vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.list_item1, null);
        }
        product p = getItem(position);
        ImageView img = v.findViewById(R.id.imageView);
        TextView Titel = v.findViewById(R.id.txtTitel);
        TextView Desc = v.findViewById(R.id.txtDescription);
        TextView txtbadge = v.findViewById(R.id.txtbadge);

        // Every field is set again on each call because convertView may still hold another
        // product's values.
        img.setImageResource(p.getImageId());
        Titel.setText(p.getTitle());
        Desc.setText(p.getDescription());
        // A zero or negative count hides the badge with INVISIBLE, which keeps the badge's space
        // in the row.
        int cont=p.getItemcount();
        if (cont>0) {
            // Concatenating with an empty string turns the count into text. Calling setText with
            // an int would instead treat the number as a resource id.
            txtbadge.setText(""+cont);
            // a recycled view may have had its badge hidden
            txtbadge.setVisibility(View.VISIBLE);
        }
        else
            txtbadge.setVisibility(View.INVISIBLE);

        return v;
    }
}
