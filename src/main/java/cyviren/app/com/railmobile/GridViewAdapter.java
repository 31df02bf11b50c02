/*
 * Shows product items in a grid with one image per cell, filling each cell from the grid_item
 * layout with the item's image resource.
 */
package cyviren.app.com.railmobile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import java.util.List;

public class GridViewAdapter extends ArrayAdapter<product> {
    public GridViewAdapter(Context context, int resource, List<product> items) {
        super(context, resource, items);
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            LayoutInflater vi;
            vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated only when the grid passes no recycled view. Otherwise the old cell is
            // reused and simply re-bound below.
            v = vi.inflate(R.layout.grid_item, null);
        }
        product p = getItem(position);
        ImageView img = v.findViewById(R.id.imageView);
        img.setImageResource(p.getImageId());
        return v;
    }
}
