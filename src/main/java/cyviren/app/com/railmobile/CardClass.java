/*
 * Holds the data for one card row, which CardAdapter displays, along with the click listener for
 * that row's action image. The values are set in the constructor; after that only the image id has
 * a setter, and facevalue is also a public field.
 */
package cyviren.app.com.railmobile;

import android.view.View;

public class CardClass {
    private int imageId;
    private String reqdate;
    private int rowno;
    private String cardno;
    private String cardserial;
    public int facevalue;
    private View.OnClickListener b1ClickListener;


    // Constructor
    public CardClass(int imageId, int rowno, String cardserial, String cardno, String reqdate, int facevalue , View.OnClickListener b1ClickListener) {
        this.imageId = imageId;
        this.cardserial = cardserial;
        this.reqdate = reqdate;
        this.cardno = cardno;
        this.facevalue = facevalue;
        this.rowno = rowno;
        this.b1ClickListener = b1ClickListener;
    }

    public int getImageId() {
        return imageId;
    }

    public void setImageId(int imageId) {
        this.imageId = imageId;
    }

    public String getCardSerial() {
        return cardserial;
    }

    public int getRowNo() {
        return rowno;
    }

    public String getCardNo() {
        return cardno;
    }

    /**
     * Returns the serial, the same value getCardSerial returns.
     */
    public String gettel_format() {
        return cardserial;
    }

    public String getReqdate() {
        return reqdate;
    }

    public int getFaceValue() {
        return facevalue;
    }

    public View.OnClickListener getClickListener() {return b1ClickListener;}

}
