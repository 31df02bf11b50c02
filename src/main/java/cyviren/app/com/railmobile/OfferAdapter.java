/*
 * Binds a list of OfferClass items to card_item rows. Each row shows the offer's image, title,
 * expiry and fee, and its pay and remove buttons are wired to that offer's own listeners. Both
 * buttons carry the row position as their tag, so one listener shared across rows can tell which
 * offer was clicked.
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

public class OfferAdapter  extends ArrayAdapter<OfferClass>
{
    public OfferAdapter(Context context, int resource, List<OfferClass> objects){
        super(context, resource, objects);
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent){

        View view = convertView;
        if(view == null){
            LayoutInflater layoutInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = layoutInflater.inflate(R.layout.card_item, null);

        }
        OfferClass offer = getItem(position);
        ImageView img = view.findViewById(R.id.imageView);
        TextView offername = view.findViewById(R.id.txtTitel);
        TextView offerexpire = view.findViewById(R.id.txtDescription);
        TextView offerfee = view.findViewById(R.id.txtDescription2);
        ImageView b1 = view.findViewById(R.id.cmdpaytrx);
        // Tags and listeners are set on every bind because convertView may be a recycled row that
        // still holds another position's values.
        b1.setTag(position);

        ImageView btn_removeOffer = view.findViewById(R.id.cmdRemoveOffer);
        btn_removeOffer.setTag(position);

        b1.setOnClickListener(offer.getClickListener());
        btn_removeOffer.setOnClickListener(offer.getRemoveClickListener());

        img.setImageResource(offer.getImageId());
        offername.setText(offer.getoffername());
        // Fee goes to txtDescription2 and expiry to txtDescription, the same mapping
        // OfferAdapter_Expandable uses.
        offerfee.setText(offer.getOfferfee());
        offerexpire.setText(offer.getOfferexp());

        return view;
    }
}
