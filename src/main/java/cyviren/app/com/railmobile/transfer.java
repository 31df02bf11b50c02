/*
 * Data for one transfer row: an image id, a row number, two names, a currency code, an amount kept
 * as a string, and the click listener a row control should use. It is set once through the
 * constructor and read back through getters.
 */
package cyviren.app.com.railmobile;

import android.view.View;

public class transfer {
    private int imageId;
    private String bn_name;
    private String s_name;
    private String trx_amount;
    private String curr_id;
    private int row_no;
    private View.OnClickListener b1ClickListener;

    /**
     * Arguments arrive as image, row number, beneficiary name, sender name, currency, amount and
     * listener. Callers must keep this order, since the four names and codes are all plain
     * strings.
     */
    public transfer(int imageId,int row_no, String bnname, String sname , String currid, String amount, View.OnClickListener b1ClickListener) {
        this.imageId = imageId;
        this.bn_name = bnname;
        this.s_name = sname;
        this.curr_id=currid;
        this.trx_amount=amount;
        this.row_no=row_no;
        this.b1ClickListener = b1ClickListener;
    }

    public int getImageId() {
        return imageId;
    }

    public void setImageId(int imageId) {
        this.imageId = imageId;
    }

    public String getBnfName() {
        return bn_name;
    }


    public int getRow_no() {
        return row_no;
    }

    public String getSenderName() {
        return s_name;
    }
    public String getamt() {
        return trx_amount;
    }
    public String getCurr_id() {
        return curr_id;
    }
    /**
     * Hands back the listener given at construction, which may be null if the caller passed none.
     */
    public View.OnClickListener getClickListener() {
        return b1ClickListener;
    }
}
