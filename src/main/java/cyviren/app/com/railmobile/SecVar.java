/*
 * Process-wide settings and session values held in static fields, plus three helpers. One turns a
 * whole amount into words, one maps a currency code to a display name, and one shows an HTML
 * message dialog. The static fields live only in memory, so any value written at runtime is lost
 * when the process ends.
 */
package cyviren.app.com.railmobile;

import android.app.AlertDialog;
import android.content.Context;
import android.text.Html;

/**
 * Every field is static, so all screens read and write one shared copy; the numeric flags and
 * counters start at zero.
 */
public class SecVar {
    public static String comymn = "COMYMN_PLACEHOLDER";
    public static String logkey = "1455";
    public static String userkey = "0900";
    public static String enk1 = "by";
    public static String key1;
    public static String baseurl = "https://203.0.113.10:8443/rm.api/api/v1/Do";
    public static String syskey;
    public static String syskey2;
    public static String userpass = "";
    public static String useraccount = "";
    public static String sysver = "01";
    public static String dataversion = "01";
    public static String success = "00";
    public static String mobtype = "1000";
    public static String mobpol = "0000000000000000";
    public static int verified=0;
    public static int islogin=0;
    public static int loginno =0;
    public static String loginstr ="";
    public static String username="";
    public static String tokenString;
    public static String DataVersion;

    public static int notfcation_count=0;

    public static String mobile_no;
    public static double balance=0.0D;
    public static double comm=0.0D;
    public static Long tokenExpir;
    public static String tempvar="";
    public static String devid;
    /**
     * Spells out the integer part of tot1 in words, followed by a currency suffix. The fraction is
     * dropped by the int cast, and the amount is expected to be non-negative. Groups of three
     * digits are processed from the highest group down, and each nonzero group adds a scale word
     * from develver. For 1234567 the groups are digit[0]="567", digit[1]="234" and digit[2]="1".
     * They are joined, each with the connector " و ", as the words for 1 plus develver[2], then
     * 234 plus develver[1], then 567.
     */
    public String ConvertToArabicAlpha(double tot1) {

        String[] digit = new String[50];
        String[] dig1 = {"", "واحد", "اثنان", "ثلاثة", "اربعة", "خمسة", "ستة ", "سبعة", "ثمانية", "تسعة", "عشرة", " احدى عشر", "اثنى عشر", " ثلاثة عشر", " اربعة عشر", "خمسة عشر", "ستة عشر", "سبعة عشر", "ثمانية عشر", "تسعة عشر"};
        String[] dig10 = {"", "", "عشرون", "ثلاثون", " اربعون", "خمسون", "ستون", "سبعون", "ثمانون", "تسعون"};
        String[] dig100 = {"", "مئة", "مئتين", "ثلاثمائة", "اربعمائة ", "خمسمائة", "ستمائة", "سبعمائة", "ثمانمائة", "تسعمائة"};
        String[] develver = {"", " الف ", " مليون ", " مليار "};
        String[] dual = {"", " الف ", " الفين "};
        String tot3 = "";
        String tot = Integer.toString((int) tot1);
        int cn = 0;
        String st1 = tot;
        int z = st1.length();
        // split the number into groups of three digits, lowest group first
        while (z > 3) {
            z = z - 3;
            digit[cn] = st1.substring(z, z + 3);

            cn = cn + 1;
        }
        // The leftmost group can be one to three digits; it goes in the highest slot and cn stays
        // on that slot's index.
        digit[cn] = st1.substring(0, z);

        while (cn >= 0) {
            String mm = digit[cn];

            // Left-pads the group to three characters so the substrings below always pick the
            // hundreds, tens and units digits. For example, "5" becomes "005".
            while (mm.length() < 3) {
                mm = "0" + mm;
            }
            String tot5 = "";
            String tot2 = "";
            String tot4 = "";
            // A tens digit of 0 or 1 means the last two digits are 0 to 19, so they index dig1
            // directly. Otherwise the units word comes from dig1 and the tens word from dig10, and
            // the units word is placed first.
            if (mm.substring(1, 2).compareTo("1") <= 0) {
                tot2 = dig1[Integer.parseInt(mm.substring(1, 3))];
                tot4 = dig100[Integer.parseInt(mm.substring(0, 1))];

            } else {
                tot2 = dig1[Integer.parseInt(mm.substring(2, 3))];
                tot5 = dig10[Integer.parseInt(mm.substring(1, 2))];
                tot4 = dig100[Integer.parseInt(mm.substring(0, 1))];

            }
            if (tot2 != "") {
                if (tot5 != "") {
                    tot5 = tot2 + " و " + tot5;
                } else {
                    tot5 = tot2;
                }
            }

            if (tot5 != "") {
                if (tot4 != "") {
                    tot4 = tot4 + " و " + tot5;
                } else {
                    tot4 = tot5;
                }
            }

            // In the thousands group, a value of 1 or 2 is replaced whole by dual[value] and gets
            // no separate scale word. For example, 2000 yields dual[2] alone, while a value of 0
            // gives an empty string and is skipped.
            if ((cn == 1) && (Double.parseDouble(digit[cn]) <= 2.0)) {
                tot4 = dual[Integer.parseInt(digit[cn])];
                mm = "";
            } else {
                mm = develver[cn];
            }
            // An all-zero group produces no words and is left out entirely, so 1000005 gets no
            // thousands part. An input of 0 returns only the suffix.
            if (tot4 != "") {
                if (tot3 == "") {
                    tot3 = tot4 + mm;
                } else {
                    tot3 = tot3 + " و " +tot4+ mm;
                }
            }
            cn = cn - 1;
        }
        tot3 = tot3 + " ريال يمني ";
        return tot3;
    }

    /**
     * Returns a fixed name for YER, SAR, USD and AED, and echoes any other code unchanged. A null
     * curid throws at the first equals call.
     */
    public static String getCurrName(String curid ){
        if(curid.equals("YER") ){
            return "ريال يمني";
        }
        if(curid.equals("SAR")){
            return "ريال سعودي";
        }
        if(curid.equals("USD")){
            return "دولار امريكي";
        }
        if(curid.equals("AED")){
            return "درهم اماراتي";
        }
        return curid;
    }


    /**
     * Builds a cancelable alert whose message is text parsed as HTML. The OK button has no
     * listener, so it only dismisses the dialog.
     */
    public  static void msgbox(Context context,String title,String text) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(Html.fromHtml(text));
        builder.setTitle(title);
        builder.setPositiveButton("OK", null);
        builder.setCancelable(true);
        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
