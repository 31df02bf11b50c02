/*
 * Sends the app's requests to the backend over HTTPS. SendGetTocken posts a form log-in to the
 * token endpoint and fills SecVar with the session. SendRequest then posts AES-encrypted,
 * pipe-joined messages carrying the bearer token and a hash, and SendHTTPRequest makes the same
 * post without the session check, serial or hash. State passes through static fields: SecVar holds
 * the URL, token and log-in marker, and sessionCounter must have advanced in SendGetTocken before
 * SendRequest accepts a call. Each request first calls installTrustChecks, and failures come back
 * as numeric codes or strings starting E8888 instead of exceptions.
 */
package cyviren.app.com.railmobile;

import android.util.Log;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyManagementException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class ConnAdapter  {
    public static String grd = "rm";
    private static String cm = "004";
    private AccessToken token;
    /**
     * Static, so one advance covers every instance. From 19000 the first log-in raises it to 19678
     * (19000 + 19000/200 + 583 = 19000 + 95 + 583), and after that the guard below 19020 keeps it
     * there.
     */
    private  static int sessionCounter = 19000;
    /**
     * Copy of sessionCounter taken at the start of each SendGetTocken call; it is returned both
     * for a granted token and for an activation request.
     */
    public int lmn;
    /**
     * Static; it is cleared at each log-in attempt and set to the exception message when the
     * attempt throws.
     */
    public static String errormsg;
    private String v1 = "09";
    public String error_str = "";

    /**
     Read the content of an InputStream and returns it as a String.
     */
    private static String ReadStream(InputStream inStream)

    {
        // Joins the lines without their line breaks. Any read failure, including a null stream
        // rejected by InputStreamReader, gives an empty string.
        try{
            BufferedReader streamReader = new BufferedReader(new InputStreamReader(inStream));
            StringBuilder responseStrBuilder = new StringBuilder();
            String inputStr;
            while ((inputStr = streamReader.readLine()) != null)
                responseStrBuilder.append(inputStr);
            return responseStrBuilder.toString();
        } catch (Exception ex) {
            return ("");
        }
    }


    /**
     * Returns lmn (19678 after the first call) both for a granted token and for an activation
     * request, and SecVar.verified (1 or 10) tells the two apart. Returns 19677 for any other
     * refusal and 19679 when an exception stops it.
     */
    public int SendGetTocken(String username, String password,String devieinfo,String actcode) {
        //--------------------------
        // prepare message
        //--------------------------

        try{

            // advance the session counter only once; SendRequest expects the resulting value
            if (sessionCounter<19020)sessionCounter=sessionCounter+sessionCounter/200+583;
            lmn=sessionCounter;
            errormsg="";
            PlatformX509TrustManager.installTrustChecks();
            // The token endpoint sits on the same base URL, with api/v1/Do replaced by token.
            URL url = new URL(SecVar.baseurl.replace("api/v1/Do", "token"));
            // The millisecond time used as serial makes the device value differ on each call, even
            // for the same device info.
            String devieinfo2 = devieinfo+"|"+Getserial()+ "|6" ;
            final AesCrypt tt=new AesCrypt();
            String dev2 = tt.encrypt(devieinfo2.getBytes());
            Log.e("mytag21",dev2);
            // The Base64 text contains line breaks, which a header value cannot hold, so they are
            // turned into #.
            String dev=dev2.replaceAll("\n","#" );

            String message="";
            // An activation code is sent only when it is exactly 6 characters long; any other
            // length sends the plain password grant.
            if (actcode.length()==6){ message = "username=" + URLEncoder.encode(username, "UTF-8")+ "&password=" + URLEncoder.encode(password, "UTF-8")+ "&grant_type=password&actcode="+actcode;}
            else{
                message = "username=" + URLEncoder.encode(username, "UTF-8")+ "&password=" + URLEncoder.encode(password, "UTF-8")+ "&grant_type=password";
            }
            //---------------------------
            // send request and read respond
            //---------------------------
            HttpsURLConnection httpConn = (HttpsURLConnection) url.openConnection();
            httpConn.addRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            httpConn.setRequestProperty("deviceid",dev);
            httpConn.setRequestMethod("POST");
            // 125 seconds for both connecting and reading.
            httpConn.setReadTimeout(125000);
            httpConn.setConnectTimeout(125000);
            httpConn.setRequestMethod("POST");

            httpConn.setDoInput(true);
            httpConn.setDoOutput(true);
            byte[] outputBytes = message.getBytes();
            httpConn.setRequestProperty("charset", "utf-8");
            // The body is URL-encoded ASCII, so its byte count equals its character count.
            httpConn.setRequestProperty("Content-Length", Integer.toString(outputBytes.length));


            OutputStream os = httpConn.getOutputStream();
            os.write(outputBytes);
            os.flush();
            os.close();
            // Response Code
            int statusCode = httpConn.getResponseCode();
            if (statusCode == 200) {
                InputStream responseStream = httpConn.getInputStream();
                ObjectMapper mapper = new ObjectMapper();
                // AccessToken ignores unknown JSON fields, so extra fields in the reply are
                // skipped.
                token=mapper.readValue(responseStream, AccessToken.class);
                // update secvar
                SecVar.tokenString= token.access_token;
                // Records the time the token arrived, not when it expires; expires_in is not read.
                SecVar.tokenExpir= System.currentTimeMillis();

                SecVar.verified=1;
                SecVar.useraccount=username;
                SecVar.userpass=password;
                SecVar.balance=0.0;
                SecVar.loginno=1000;
                SecVar.mobtype=httpConn.getHeaderField("cxtheader");
                SecVar.comm=0.0;
                SecVar.username="";
                // SendRequest checks this marker, so only a granted token lets later requests
                // through.
                SecVar.islogin=sessionCounter;
                SecVar.mobpol="111111111111111111111111";
                SecVar.DataVersion="06";

                os.close();
                responseStream.close();
                return lmn;
            }
            else{

                InputStream responseStream = httpConn.getErrorStream();
                String returnvalue=ReadStream(responseStream);
                // An error body mentioning actrequest marks the account as awaiting activation,
                // and the credentials are kept for the retry.
                if (returnvalue.contains("actrequest")){
                    //	update secvar
                    SecVar.verified=10;
                    SecVar.useraccount=username;
                    SecVar.userpass=password;
                    os.close();
                    responseStream.close();
                    return lmn;
                }
                else	{
                    responseStream.close();
                    return 19677;

                }}

        } catch(Exception ex) {
            Log.e("ConnAdapter", ex.getMessage());
            errormsg=ex.getMessage();
            // Any exception in the steps above ends here with 19679.
            return 19679;}
    }


    /**
     * Static and without the islogin check, so it can run before log-in. On 200 it returns the
     * reply with every double quote removed, on other statuses the raw error body, and on an
     * exception E8888|9090| followed by the message.
     */
    public static String SendHTTPRequest(String message) {

        //--------------------------
        // prepare message
        //--------------------------

        String retval="";


        try{


            PlatformX509TrustManager.installTrustChecks();
            URL url = new URL(SecVar.baseurl);

            final AesCrypt tt=new AesCrypt();
            // Uses the SecVar-based default key, as SendRequest does.
            String encstring = tt.encrypt(message.getBytes());

            // The quotes turn the Base64 text into a JSON string body.
            encstring="\""+encstring+"\"";
            //---------------------------
            // send request and read respond
            //---------------------------
            HttpURLConnection httpConn= (HttpURLConnection)url.openConnection();
            String bearer = "Bearer " + SecVar.tokenString;

            byte[] outputBytes = encstring.getBytes();

            httpConn.addRequestProperty("Authorization", bearer);
            httpConn.addRequestProperty("Content-Type", "application/json");

            httpConn.setRequestMethod("POST");
            httpConn.setDoOutput(true);

            httpConn.setRequestProperty("charset", "utf-8");
            // The character count equals the byte count because Base64 text and quotes are ASCII.
            httpConn.setRequestProperty("Content-Length", Integer.toString(encstring.length()));

            OutputStream os = httpConn.getOutputStream();
            os.write(outputBytes);


            // Response Code
            int statusCode = httpConn.getResponseCode();
            if (statusCode == 200) {
                InputStream responseStream = httpConn.getInputStream();

                retval=ReadStream(responseStream);
                responseStream.close();
                os.close();
                // Strips the quotes of the JSON string and any quote inside the text.
                return retval.replace("\"","");
            }
            else{
                InputStream responseStream = httpConn.getErrorStream();
                retval=ReadStream(responseStream);
                os.close();
                responseStream.close();
                return retval;
            }}


            // store error mesage in the return string if have exception
        catch(Exception ex) {
            return "E8888|9090|"+ex.getMessage();}

    }



    //serial number generation

    private static String Getserial(){
        // Current time in milliseconds as a decimal string; two calls in the same millisecond give
        // the same serial.
        Long tsLong = System.currentTimeMillis();
        return tsLong.toString();
    }

    /**
     * Writes two lowercase hex digits per byte, high nibble first, because the do-while runs
     * twice. For byte -1 (0xFF), the unsigned shift and the mask both give 15, so the output is
     * ff.
     */
    private static String convertToHex(byte[] data)
    {
        StringBuilder buf = new StringBuilder();
        for (byte aData : data) {
            int halfbyte = (aData >>> 4) & 0x0F;
            int two_halfs = 0;
            do {
                if ((0 <= halfbyte) && (halfbyte <= 9))
                    buf.append((char) ('0' + halfbyte));
                else
                    buf.append((char) ('a' + (halfbyte - 10)));
                halfbyte = aData & 0x0F;
            } while (two_halfs++ < 1);
        }

        return buf.toString();

    }


    /**
     * Forty hex characters of the SHA-1 of the UTF-8 text, or an empty string on failure.
     */
    public static String SHA1(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            return convertToHex(digest.digest(text.getBytes("UTF8")));
        } catch (Exception e) {
            return "";
        }
    }

    // the calls made before log-in: no token yet, and no serial or hash
    public String getLogin(String service, String data, String id) {
        return SendHTTPRequest(service + "|" + data + "|" + id);
    }

    /**
     * Keeps hex characters 1 to 9 of the SHA-1 digest and drops the first. A digest beginning
     * 0123456789ab gives 123456789, and any failure gives an empty string.
     */
    public  String getHashKey(String key)
    {
        try{
            MessageDigest digest = MessageDigest.getInstance("SHA-1");

            byte[] bytes = key.getBytes("UTF8");


            digest.update(bytes, 0, bytes.length);

            String shakey = convertToHex(digest.digest());



            return shakey.substring(1, 10);
        }catch (Exception e)
        {
            return  "";
        }


    }

    /**
     * Joins the message, tid and version with pipes, then adds a serial and a hash before
     * encrypting and posting. On 200 it returns the reply without quotes. Otherwise it returns the
     * trimmed error body without quotes, or an E8888 string.
     */
    public String SendRequest(String messagei,String tid,String tversion) {
        //--------------------------
        // prepare message
        //--------------------------

        String retval="";

        String message=messagei+"|"+tid+"|"+tversion;

        try{

            // Returns lmnx, with no network traffic, unless SendGetTocken has set the log-in
            // marker to 19678.
            if(SecVar.islogin!=19678)return "lmnx";


            String serial=Getserial();
            // The hash covers message + |2 + serial, while the text sent has | + serial. For
            // message A|B|C and serial 12345 it hashes A|B|C|212345 and sends A|B|C|12345, then |
            // and the nine hash characters.
            String message2= message+ "|"+  serial+ "|"+
                    getHashKey(message+"|2"+serial);


            final AesCrypt tt=new AesCrypt();

            // get base url from secvar
            PlatformX509TrustManager.installTrustChecks();
            URL url = new URL(SecVar.baseurl);


            String encstring = tt.encrypt(message2.getBytes());
            encstring="\""+encstring+"\"";

            //---------------------------
            // send request and read respond
            //---------------------------
            HttpsURLConnection httpConn= (HttpsURLConnection)url.openConnection();
            String bearer = "Bearer " + SecVar.tokenString;

            byte[] outputBytes = encstring.getBytes();

            httpConn.addRequestProperty("Authorization", bearer);
            httpConn.addRequestProperty("Content-Type", "application/json");

            httpConn.setRequestMethod("POST");
            httpConn.setDoOutput(true);

            httpConn.setRequestProperty("charset", "utf-8");

            httpConn.setRequestProperty("Content-Length", Integer.toString(encstring.length()));

            OutputStream os = httpConn.getOutputStream();
            os.write(outputBytes);


            //---------------------------
            // read under stream and return content
            //---------------------------

            // Response Code
            int statusCode = httpConn.getResponseCode();
            if (statusCode == 200) {
                InputStream responseStream = httpConn.getInputStream();

                retval= ReadStream(responseStream);
                os.close();
                responseStream.close();
                return  retval.replace("\"","");

            }
            else{

                InputStream responseStream = httpConn.getErrorStream();
                retval= ReadStream(responseStream);

                os.close();
                responseStream.close();


                String v_res=retval.replace("\"","").trim();

                // A refused token gets the E8888|error| prefix, while other error bodies are
                // returned as they are.
                if(v_res.contains("Authorization has been denied")){
                    retval="E8888|error|"+v_res;
                } else{
                    retval= v_res;
                }

            }
        }

        // store error mesage in the return string if have exception
        catch(Exception ex) {
            return "E8888|9090|"+ex.getMessage();}

        // Reached only on the error path; success returns inside the try.
        return retval;

    }

    // for ssl
    static class PlatformX509TrustManager implements X509TrustManager {

        /**
         * Created on the first installTrustChecks call and reused by every later one.
         */
        private static TrustManager[] trustManagers;
        /**
         * Read when the class loads, before installTrustChecks replaces the default verifier. The
         * custom verifier therefore always delegates to the platform's own, and repeated installs
         * do not nest.
         */
        private static final HostnameVerifier platformVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
        private final X509Certificate[] _AcceptedIssuers = new X509Certificate[] {};

        @Override
        public void checkClientTrusted(
                X509Certificate[] x509Certificates, String s)
                throws CertificateException {

        }

        /**
         * A null KeyStore makes the factory use the platform's default trusted certificates. Its
         * first manager is cast to X509TrustManager, and a CertificateException from it passes
         * straight to the caller.
         */
        @Override
        public void checkServerTrusted(
                X509Certificate[] x509Certificates, String s)
                throws CertificateException {
            // the platform's trusted certificates decide
            try {
                TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                factory.init((KeyStore) null);
                ((X509TrustManager) factory.getTrustManagers()[0]).checkServerTrusted(x509Certificates, s);
            } catch (NoSuchAlgorithmException | KeyStoreException e) {
                throw new CertificateException(e);
            }
        }

        public boolean isClientTrusted(X509Certificate[] cert) {

            return true;

        }

        public boolean isServerTrusted(X509Certificate[] cert) {

            return true;

        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {

            // An empty array, so no accepted issuers are reported.
            return _AcceptedIssuers;

        }

        /**
         * Sets the defaults for every HttpsURLConnection the process opens afterwards, and builds
         * a fresh TLS context on each call.
         */
        public static void installTrustChecks() {

            javax.net.ssl.HttpsURLConnection
                    .setDefaultHostnameVerifier(new HostnameVerifier() {

                        @Override
                        public boolean verify(String hostname, SSLSession session)
                        {

                            // A host passes only if it equals the fixed address or starts with one
                            // of three fixed prefixes, and the platform verifier also accepts it
                            // for the session.
                            return  (hostname.equals("203.0.113.10")|| hostname.startsWith("firebase")|| hostname.startsWith("rm-test")|| hostname.startsWith("10.76"))
                                    && platformVerifier.verify(hostname, session);

                        }

                    });

            SSLContext context = null;

            if (trustManagers == null) {

                trustManagers = new TrustManager[] { new PlatformX509TrustManager() };

            }

            try {

                context = SSLContext.getInstance("TLS");

                // No key managers are given, so no client certificate is offered.
                context.init(null, trustManagers, new SecureRandom());

            } catch (NoSuchAlgorithmException e) {

                e.printStackTrace();

            } catch (KeyManagementException e) {

                e.printStackTrace();

            }

            HttpsURLConnection.setDefaultSSLSocketFactory(context

                    .getSocketFactory());

        }

    }

}
