/*
 * Row model for ProductAdapter, holding an image resource id, a title and a description. It also
 * has a list position and two counters that start at zero.
 */
package cyviren.app.com.railmobile;

public class product {
    private int imageId;
    private String title;
    private String description;
    private int item_count= 0;
    private int pos = 0;
    private int hidden = 0;


    /**
     * Records itempos, which getItemPos later returns; the other constructor leaves pos at 0.
     */
    public product(int imageId, String title,String description,int itempos) {
          this.imageId = imageId;
          this.title = title;
          this.description = description;
          this.pos = itempos;
    }
    /**
     * Leaves pos at its default of 0, and hidden is set to 0 explicitly, which matches its initial
     * value.
     */
    public product(int imageId,  String title,String description) {
         this.imageId = imageId;
         this.title = title;
         this.description = description;
        this.hidden = 0;

     }
    public int getImageId() {
        return imageId;
    }
    /**
     * Returns item_count; the constructors do not take a value for it, so it holds its initial 0.
     */
    public int getItemcount() {
        return item_count;
    }

    public int getItemPos() {
        return pos;
    }

    public void setImageId(int imageId) {
         this.imageId = imageId;
    }
     public String getTitle() {
         return title;
    }
    public void setTitle(String title) {
        this.title = title;
     }
    public String getDescription() {
        return description;
     }
    public void setDescription(String description) {
         this.description = description;
    }
}
