/*
 * Binds a list of product items to rows built from the list_item1 layout. Each row shows the
 * item's image resource, its title, and its description.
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

public class ProductAdapter extends ArrayAdapter<product> {
    public ProductAdapter(Context context, int resource, List<product> items) {
         super(context, resource, items);
     }
    /**
     * Reuses the row view the list passes back when there is one, and inflates a new row only when
     * it is null. Inflating with a null parent means the layout attributes on the XML root are not
     * applied.
     */
    @Override
     public View getView(int position, View convertView, ViewGroup parent) {
         View v = convertView;
         if (v == null) {
             LayoutInflater vi;
             vi = LayoutInflater.from(getContext());
             v = vi.inflate(R.layout.list_item1, null);
         }
         product card = getItem(position);
         // All four views are looked up again on every call, so list_item1 must contain each id. A
         // missing one comes back null and the setter below it throws.
         ImageView image = v.findViewById(R.id.imageView);
         TextView title = v.findViewById(R.id.txtTitel);
         TextView description = v.findViewById(R.id.txtDescription);
         TextView description2 = v.findViewById(R.id.txtDescription2);
         image.setImageResource(card.getImageId());
         title.setText(card.getTitle());
         description.setText(card.getDescription()); 
         description2.setText(card.getDescription());
         return v;
     } 
 }
