/*
 * Plain holder for a response: a numeric id plus a type and a data string, all public with no
 * behaviour.
 */
package cyviren.app.com.railmobile;

public class ResponseMessage {
    public int respId;
    public String respType;
    public String respData;
}
