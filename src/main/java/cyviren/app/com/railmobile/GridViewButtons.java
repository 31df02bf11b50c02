/*
 * Renders ExtButton items as real buttons in a grid. Each cell copies the label of the item's
 * stored button and attaches the item's own click listener, so clicks are handled by whatever
 * listener the caller put in each ExtButton.
 */
package cyviren.app.com.railmobile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;

import java.util.List;

public class GridViewButtons extends ArrayAdapter<ExtButton> {

    public GridViewButtons(Context context, int resource, List<ExtButton> items) {
        super(context, resource, items);
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            LayoutInflater vi;
            vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.buttons, null);
        }

        Button mybutton = v.findViewById(R.id.button2);
        ExtButton p = getItem(position);
        // Both text and listener are set on every bind, so a recycled cell never keeps the
        // previous item's label or handler.
        mybutton.setText(p.getButton().getText());
        mybutton.setOnClickListener(p.getClickListener());
        return v;
    }
}
