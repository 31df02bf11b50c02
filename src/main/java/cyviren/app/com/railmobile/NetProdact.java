/*
 * Client for the app's HTTPS backend. SendGetTocken posts form-encoded credentials to /token; on
 * success it stores the bearer token and a set of session defaults in SecVar and returns a numeric
 * status. SendHTTPRequest and SendRequest then post an AesCrypt-encrypted payload, quoted as a
 * JSON string, to /api/v1/Do with that token. The static sessionCounter links the two: login
 * returns it and copies it into SecVar.islogin, and SendRequest refuses to send unless islogin
 * holds the value the first login produces. Replies come back as pipe-separated text, with
 * failures shaped as E8888|code|message.
 */
package cyviren.app.com.railmobile;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class NetProdact {

    /**
     * Shared by all instances. It is bumped once, by the first SendGetTocken call in the process,
     * whatever that call's outcome.
     */
    private static int sessionCounter = 19000;
    /**
     * Copy of sessionCounter made by the latest SendGetTocken call.
     */
    public int lmn;
    public static String tokenstring;
    private AccessToken token;
    private String versionCode = "09";
    private static String clientCode = "004";
    public String error_str = "";

    public final String SOAP_ADDRESS = "https://10.76.20.24:3990";
    /**
     * Reads the stream line by line and joins the lines with no separator, so line breaks are
     * lost. Any exception yields an empty string, which then makes a caller's JSON parse throw
     * into that caller's catch.
     */
    private static String ReadStream(InputStream is)

    {

        try {

            BufferedReader bufReader = new BufferedReader(new

                    InputStreamReader(is));

            StringBuilder builder = new StringBuilder();

            String line;

            while ((line = bufReader.readLine()) != null) {

                builder.append(line);

            }


            return builder.toString();

        } catch (Exception ex) {

            return "";

        }

    }

    public int SendGetTocken(String useraccount, String userpass, String syskey, String actCode) {
        // Return values: the session value on success or pending activation, 19677 when the server
        // rejects the login, and 19679 when anything throws, including network and parse errors.
        int connectef = 19679;
        int loginRejected = 19677;
        try {
            // Worked case: from the initial 19000 this adds 19000/200 = 95 plus 583, giving 19678,
            // the value SendRequest checks for. Once the counter is at or above 19020 it no longer
            // changes, so later logins return the same value.
            if (sessionCounter < 19020)
                sessionCounter = sessionCounter + (sessionCounter / 200) + 583;
            lmn = sessionCounter;

            URL url = new URL(SOAP_ADDRESS + "/token");
            String Grant_type = "password";
            String mySysKey = Getserial();
            // The deviceid header carries syskey and the current time in milliseconds, joined by a
            // pipe and encrypted with AesCrypt. Newlines in the encrypted text become '#' so the
            // value fits on one header line.
            mySysKey = syskey + "|" + mySysKey;
            AesCrypt prx = new AesCrypt();
            String strBuff = prx.encrypt(mySysKey.getBytes());
            strBuff = strBuff.replaceAll("\n", "#");
            // Credentials are URL-encoded for the form body; grant_type is always password.
            String parametrs = "username=" + URLEncoder.encode(useraccount, "UTF-8") + "&password="	+ URLEncoder.encode(userpass, "UTF-8") + "&grant_type=" + Grant_type;
           // An activation code is sent only when it is exactly six characters long. Any other
           // length is silently left out.
           if (actCode.length() == 6) {
                parametrs = parametrs + "&actcode=" + actCode;
            }
            HttpURLConnection requestcon = (HttpURLConnection) url.openConnection();
            requestcon.addRequestProperty("Content-Type","application/x-www-form-urlencoded");
            requestcon.setRequestMethod("POST");
            requestcon.setRequestProperty("charset", "utf-8");
            requestcon.addRequestProperty("deviceid",strBuff);
            // Content-Length is the byte count of the form body in the default charset, the same
            // encoding used for the write that follows.
            requestcon.setRequestProperty("Content-Length", Integer.toString(parametrs.getBytes().length));
            OutputStream os = requestcon.getOutputStream();
            os.write(parametrs.getBytes());
            // getResponseCode sends the request and waits for the reply.
            int responce = requestcon.getResponseCode();
            if (responce == HttpURLConnection.HTTP_OK) {
                InputStream istr = requestcon.getInputStream();
                ObjectMapper mapper = new ObjectMapper();
                // The JSON body is mapped onto AccessToken, and only access_token is read from it.
                token = mapper.readValue(istr, AccessToken.class);
                SecVar.tokenString=token.access_token;
                // tokenExpir records the moment the token was received.
                SecVar.tokenExpir=System.currentTimeMillis();
                SecVar.verified=1;
                SecVar.useraccount=useraccount;
                SecVar.userpass=userpass;
                SecVar.balance=0.0;
                SecVar.loginno=1000;
                SecVar.mobtype=requestcon.getHeaderField("cxtheader");
                SecVar.comm=0.0;
                SecVar.username="";
                // islogin gets the session value, which lets SendRequest through when it equals
                // 19678.
                SecVar.islogin=sessionCounter;
                SecVar.mobpol = "111111111111111111111111";
                SecVar.DataVersion="06";
                os.close();
                istr.close();
                return lmn;

            } else {
                InputStream err = requestcon.getErrorStream();
                String resultMessage=ReadStream(err);
                ObjectMapper mapper = new ObjectMapper();
                final ErrorResponce errorResponce = mapper.readValue(resultMessage, ErrorResponce.class);
                // An error_description of "actrequest" marks activation as required. verified
                // becomes 10, the credentials are kept, and the call returns the same value as a
                // success.
                if (errorResponce.error_description.equals("actrequest")) {
                    SecVar.verified=10;
                    SecVar.useraccount=useraccount;
                    SecVar.userpass=userpass;
                    os.close();
                    err.close();
                    return lmn;
                }
                else
                {
                    os.close();
                    err.close();
                    return loginRejected;
                }

            }

        } catch (Exception e) {
            // Any failure lands here, including an error body that is not JSON.
            return connectef;
        }
    }

    public String SendHTTPRequest(String sData)
    {

        try
        {
            URL url = new URL(SOAP_ADDRESS +"/api/v1/Do");
            AesCrypt prx = new AesCrypt();
            // The payload is encrypted and wrapped in double quotes so the body is a JSON string
            // literal.
            String strBuff = prx.encrypt(sData.getBytes());
            strBuff = "\"" + strBuff + "\"";
            String authorH="Bearer " + SecVar.tokenString;
            HttpURLConnection requestcon = (HttpURLConnection) url.openConnection();
            requestcon.addRequestProperty("Authorization",authorH);
            requestcon.addRequestProperty("Content-Type","application/json");
            requestcon.setRequestMethod("POST");
            requestcon.setRequestProperty("charset", "utf-8");
            requestcon.setRequestProperty("Content-Length", Integer.toString(strBuff.length()));
            OutputStream os = requestcon.getOutputStream();
            os.write(strBuff.getBytes());
            int responce = requestcon.getResponseCode();
            if (responce == HttpURLConnection.HTTP_OK) {
                InputStream istr = requestcon.getInputStream();
                String result= ReadStream(istr);
                os.close();
                istr.close();
                // Removing every quote unwraps a JSON string reply, and also strips any quotes
                // inside the content.
                result=result.replace("\"", "");
                return result;

            } else {
                InputStream err = requestcon.getErrorStream();
                String result=ReadStream(err);
                ObjectMapper mapper = new ObjectMapper();

                final ErrorResponce errorResponce = mapper.readValue(result, ErrorResponce.class);
                os.close();
                err.close();
                    // Server errors become E8888|error|error_description, taken from the JSON
                    // error body.
                    return "E8888|" + errorResponce.error + "|" + errorResponce.error_description;
            }

        }
        catch (Exception e)
        {

            // Exceptions use code 9090 with the exception message. A null message appears as the
            // text null.
            return "E8888|9090|"+e.getMessage();
        }
    }

    /**
     * Current time in milliseconds as a decimal string; for example, 1000 ms after the epoch gives
     * "1000".
     */
    private static String Getserial() {
        return Long.valueOf(java.lang.System.currentTimeMillis())
                .toString();
    }

    /**
     * Builds the command serviceID|sData|uID, so "10", "abc" and "7" give "10|abc|7". It is sent
     * like SendHTTPRequest, but only after a login has set SecVar.islogin to 19678.
     */
    public String SendRequest(String serviceID,String sData,String uID) {
        int loggedIn = 19678;
        String cmd = serviceID+"|"+sData+"|"+uID;
        try {
            if (SecVar.islogin != loggedIn) {
                // When not logged in, returns the marker "lmnx" without any network traffic.
                return "lmnx";
            }

            Getserial();
            URL url = new URL(SOAP_ADDRESS +"/api/v1/Do");
            AesCrypt prx = new AesCrypt();
            String strBuff = prx.encrypt(cmd.getBytes());
            strBuff = "\"" + strBuff + "\"";
            String authorH="Bearer " + SecVar.tokenString;

            HttpURLConnection requestcon = (HttpURLConnection) url.openConnection();
            requestcon.addRequestProperty("Authorization",authorH);
            requestcon.addRequestProperty("Content-Type","application/json");
            requestcon.setRequestMethod("POST");
            requestcon.setRequestProperty("charset", "utf-8");
            requestcon.setRequestProperty("Content-Length", Integer.toString(strBuff.length()));

            OutputStream os = requestcon.getOutputStream();
            os.write(strBuff.getBytes());
            int responce = requestcon.getResponseCode();
            if (responce == HttpURLConnection.HTTP_OK) {
                String result="";
                InputStream istr = requestcon.getInputStream();
                result= ReadStream(istr);
                os.close();
                istr.close();
                result=result.replace("\"", "");
                return result;
            } else {
                String result="";
                InputStream err = requestcon.getErrorStream();
                result = ReadStream(err);
                os.close();
                err.close();
                // Unlike SendHTTPRequest, the error body is not parsed as JSON. It is unquoted,
                // trimmed and returned as is.
                result=result.replace("\"", "");result=result.trim();
                // Only an authorization denial is reshaped into the E8888 form; other error bodies
                // reach the caller unchanged.
                if (result.contains("Authorization has been denied"))
                {
                    result="E8888|error|"+result;
                }
                return result;
            }

        } catch (Exception e) {
            // Uses the same E8888|9090 form as SendHTTPRequest for any thrown exception, including
            // a failure while building the URL or encrypting.
            return "E8888|9090|"+e.getMessage();
        }
    }
}
