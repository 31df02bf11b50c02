/*
 * Feeds an expandable list in which each group is a list of OfferClass items, headed by the name
 * at the same index in list_names. Group rows use card_header and show only that name. Child rows
 * use card_item and bind an offer as OfferAdapter does, except that the pay and remove buttons are
 * tagged with one number encoding both group and child position. Both lists are held by reference,
 * not copied.
 */
package cyviren.app.com.railmobile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class OfferAdapter_Expandable extends BaseExpandableListAdapter
{
    /**
     * Raw inner lists: getChildView casts each element to OfferClass, so any other type there
     * throws ClassCastException.
     */
    List<List> list_items;
    Context context;
    /**
     * Needs at least one name per group, or getGroupView throws IndexOutOfBoundsException.
     */
    List<String> list_names;

    public OfferAdapter_Expandable(Context contextarg, List<List> list_itemsarg, ArrayList<String> list_namesArg)
    {
        list_items = list_itemsarg;
        context = contextarg;
        list_names = list_namesArg;
    }
    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return list_items.get(groupPosition).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        OfferClass offerclass = (OfferClass) getChild(groupPosition, childPosition);
        View view = convertView;
        if (view == null) {
            LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = li.inflate(R.layout.card_item, null);
        }
        ImageView img = view.findViewById(R.id.imageView);
        TextView titel_txt = view.findViewById(R.id.txtTitel);
        TextView description_txt = view.findViewById(R.id.txtDescription);
        TextView description2_txt = view.findViewById(R.id.txtDescription2);
        ImageView cmd_paytrx = view.findViewById(R.id.cmdpaytrx);
        // Tag = group * 1000 + child: group 2, child 5 gives 2005, which splits back as 2005 /
        // 1000 = 2 and 2005 % 1000 = 5. The split is unambiguous only while a group has fewer than
        // 1000 children.
        int tag_val = (groupPosition*1000)+childPosition;
        cmd_paytrx.setTag(tag_val);

        ImageView btn_removeOffer = view.findViewById(R.id.cmdRemoveOffer);
        btn_removeOffer.setTag(tag_val);

        // Listeners are reassigned on each bind because convertView may be a recycled row from
        // another offer.
        cmd_paytrx.setOnClickListener(offerclass.getClickListener());
        btn_removeOffer.setOnClickListener(offerclass.getRemoveClickListener());

        img.setImageResource(offerclass.getImageId());
        titel_txt.setText(offerclass.getoffername());

        description2_txt.setText(offerclass.getOfferfee());
        description_txt.setText(offerclass.getOfferexp());

        return view;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return list_items.get(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return list_items.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return list_items.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null)
        {
            LayoutInflater layoutInflater =(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = layoutInflater.inflate(R.layout.card_header, null);
        }
        TextView tv_header = view.findViewById(R.id.tv_header);
        // The header text comes from list_names, not from the group list returned by getGroup.
        tv_header.setText(list_names.get(groupPosition));
        return view;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
