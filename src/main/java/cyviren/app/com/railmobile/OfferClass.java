/*
 * Holds one offer's display values plus the two click listeners that its row's pay and remove
 * buttons use, and the adapters read it through the getters. Apart from the image id, every field
 * is fixed at construction.
 */
package cyviren.app.com.railmobile;

import android.view.View;

import java.util.ArrayList;

public class OfferClass
{

    private int imageId;
    private int row_no;
    private String offerid;
    private String offername;
    private String offerexp;
    private String offerfee;

    private int offer_type;
    private View.OnClickListener b1ClickListener;
    private View.OnClickListener RemoveClickListener;
    /**
     * Argument order differs from field order: the fifth argument is the fee, and the sixth, named
     * description, is stored as the expiry text that getOfferexp returns.
     */
    public OfferClass(int image, int row_no_arg,String offerid_arg, String title, String offerfee_arg,String description,int offer_type_arg, View.OnClickListener click, View.OnClickListener removeClickListener)
    {
        this.imageId = image;
        this.offerid = offerid_arg;
        this.offername = title;
        this.offerfee = offerfee_arg;
        this.offerexp = description;
        this.row_no = row_no_arg;
        this.offer_type = offer_type_arg;
        this.b1ClickListener = click;
        this.RemoveClickListener = removeClickListener;
    }

    public int getImageId() {
        return imageId;
    }

    public void setImageId(int imageId) {
        this.imageId = imageId;
    }

    public String getofferid() {
        return offerid;
    }

    public int getRow_no() {
        return row_no;
    }

    public String getoffername() {
        return offername;
    }

    public String getOfferfee() {
        return offerfee;
    }

    public String getOfferexp() {
        return offerexp;
    }

    public int getOfferType()
    {
        return offer_type;
    }

    public View.OnClickListener getClickListener()
    {
        return b1ClickListener;
    }

    public View.OnClickListener getRemoveClickListener() {
        return RemoveClickListener;
    }

    /**
     * Returns the fields as strings in a fixed order: 0 image id, 1 offer id, 2 name, 3 fee, 4
     * expiry, 5 row number, 6 offer type. Numbers become decimal text, so row 3 appears as "3".
     */
    public ArrayList getAllDetails()
    {
        ArrayList ar = new ArrayList();
        ar.add(String.valueOf(imageId));
        ar.add(offerid);
        ar.add(offername);
        ar.add(offerfee);
        ar.add(offerexp);
        ar.add(String.valueOf(row_no));
        ar.add(String.valueOf(offer_type));
        return ar;

    }

}
