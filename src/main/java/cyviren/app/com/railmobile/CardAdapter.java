/*
 * Binds CardClass items to rows of the lookup_offer layout for a list view, showing each card's
 * image, serial, number and face value. Rows are reused when the list passes back an old view, and
 * each row's action image gets the card's own click listener.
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

public class CardAdapter extends ArrayAdapter<CardClass> {
    public CardAdapter(Context context, int textViewResourceId, List<CardClass> cards) {
        super(context, textViewResourceId, cards);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        // A layout is inflated only when no recycled row is passed in; reused rows have every
        // field overwritten below, so no old data stays.
        if (v == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(R.layout.lookup_offer, null);
        }

        CardClass card = getItem(position);

        ImageView cardImageView = v.findViewById(R.id.imageView);

        TextView cardName = v.findViewById(R.id.txtTitel);

        TextView cardNameType = v.findViewById(R.id.txtDescription);
        TextView cardDescription2 = v.findViewById(R.id.txtDescription2);

        ImageView b1 = v.findViewById(R.id.cmdpaytrx);
        // The position is put in the tag so that a listener shared by several cards can tell which
        // row was tapped.
        b1.setTag(position);
        b1.setImageResource(R.drawable.ic_share);
        b1.setOnClickListener(card.getClickListener());
        cardImageView.setImageResource(card.getImageId());

        cardName.setText(card.getCardSerial());
        // The face value is an int, so it is turned into text before being set; passing the int
        // directly would be read as a resource id.
        cardDescription2.setText(Integer.toString(card.getFaceValue()));
        cardNameType.setText(card.getCardNo());
        return v;
    }
}
