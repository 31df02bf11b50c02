/*
 * Sends one text message to a SOAP web service and returns the reply as a string, either over
 * HTTPS with a three-minute timeout (Call) or over plain HTTP (CallNoTimeOut). Both methods wrap
 * the message in a single "message" property of a YMRequest element and send it in a SOAP 1.1
 * envelope in ksoap2's .NET mode. Both turn any exception into an error string instead of
 * throwing. Before the HTTPS call, the nested class replaces the process-wide HttpsURLConnection
 * defaults with a hostname check limited to a few host patterns and a TLS context whose server
 * check goes to ConnAdapter's trust manager.
 */
package cyviren.app.com.railmobile;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.ksoap2.transport.HttpsTransportSE;

public class NetProdact_ssl0 {

    /**
     * Shared by both methods: SOAP_ACTION is the action sent with each call, and the other two
     * name the request element.
     */
    public final String SOAP_ACTION = "http://tempuri.org/YMRequest";
    public final String OPERATION_NAME = "YMRequest";
    public final String WSDL_TARGET_NAMESPACE = "http://tempuri.org/";
    /**
     * Used only by CallNoTimeOut; Call builds its HTTPS endpoint from HOST, port 8443 and SERVICE
     * instead.
     */
    public final String SOAP_ADDRESS = "http://192.168.174.1:7777/YMSERV.asmx";

    private static final String SERVICE = "ymLogin/YMSERV.asmx";
    /**
     * Also used by the hostname verifier, which accepts this host by exact match.
     */
    private static final String HOST = "203.0.113.10";


    public String  Call(String msg)
    {

        SoapObject request = new SoapObject(WSDL_TARGET_NAMESPACE,
                OPERATION_NAME);

        // The message goes out as a string-typed property named message, the request's only
        // parameter.
        PropertyInfo pi = new PropertyInfo();
        pi.setName("message");


        pi.setValue(msg);

        pi.setType(String.class);

        request.addProperty(pi);
        // Begin HTTP transport code
        final SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        // dotNet mode makes ksoap2 write the request in the encoding .NET services use.
        soapEnvelope.dotNet = true;
        soapEnvelope.setOutputSoapObject(request);
        // The last argument is the timeout in milliseconds: 180000 ms is 180 seconds, so three
        // minutes.
        HttpsTransportSE aht = new HttpsTransportSE(HOST, 8443, SERVICE, 180000);

        Object response = null;

        try {
            // Runs before each call so that the HttpsURLConnection opened inside aht.call is
            // created with the verifier and socket factory installed here; these defaults are
            // process-wide and also apply to HTTPS connections the app opens later.
            PlatformX509TrustManager.installTrustChecks();
            aht.call(SOAP_ACTION, soapEnvelope);
            response = soapEnvelope.getResponse();
        } catch (Exception ex) {
            // Failures are returned, not thrown: an exception with message "timeout" yields
            // "E8888|9090|timeout", and a null message puts the text null after the prefix.
            response = "E8888|9090|" + ex.getMessage();
        }
          // A null response becomes an empty string, so callers get a non-null String on every
          // path.
          return response == null ? "" : response.toString();
    }


    public String  CallNoTimeOut(String msg)
    {

        SoapObject request = new SoapObject(WSDL_TARGET_NAMESPACE,
                OPERATION_NAME);

        PropertyInfo pi = new PropertyInfo();
        pi.setName("message");


        pi.setValue(msg);

        pi.setType(String.class);

        request.addProperty(pi);
        // Begin HTTP transport code
        final SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        soapEnvelope.dotNet = true;
        soapEnvelope.setOutputSoapObject(request);
        // Plain HTTP with no timeout argument, unlike Call, so installTrustChecks is not called
        // here.
        HttpTransportSE  aht = new HttpTransportSE(SOAP_ADDRESS);

        Object response = null;

        try {
            aht.call(SOAP_ACTION, soapEnvelope);
            response = soapEnvelope.getResponse();
        } catch (Exception ex) {
            response = "E8888|9090|" + ex.getMessage();
        }
        return response == null ? "" : response.toString();
    }





    // for ssl
    static class PlatformX509TrustManager implements X509TrustManager {

        /**
         * Created on the first install and reused by every later SSLContext.
         */
        private static TrustManager[] trustManagers;
        /**
         * Captured when the class is initialised, which happens before installTrustChecks first
         * replaces the default, so it keeps the platform's original verifier; reading the default
         * inside verify instead would find the replacement and call itself.
         */
        private static final HostnameVerifier platformVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
        private final X509Certificate[] _AcceptedIssuers = new X509Certificate[] {};

        @Override
        public void checkClientTrusted(
                X509Certificate[] x509Certificates, String s)
                throws CertificateException {

        }

        @Override
        public void checkServerTrusted(
                X509Certificate[] x509Certificates, String s)
                throws CertificateException {
            // the platform's trusted certificates decide, as for ConnAdapter
            new ConnAdapter.PlatformX509TrustManager().checkServerTrusted(x509Certificates, s);
        }

        /**
         * Not declared by X509TrustManager, so the TLS handshake uses checkServerTrusted rather
         * than these.
         */
        public boolean isClientTrusted(X509Certificate[] cert) {

            return true;

        }

        public boolean isServerTrusted(X509Certificate[] cert) {

            return true;

        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {

            return _AcceptedIssuers;

        }

        public static void installTrustChecks() {

            javax.net.ssl.HttpsURLConnection
                    .setDefaultHostnameVerifier(new HostnameVerifier() {

                        @Override
                        public boolean verify(String hostname, SSLSession session)
                        {

                            // A host passes only if it equals HOST or begins with firebase,
                            // rm-test or 10.76, and the platform verifier also accepts the session
                            // for it; for example, a host beginning rm-test still fails if the
                            // platform verifier rejects it.
                            return  (hostname.equals(HOST)|| hostname.startsWith("firebase")|| hostname.startsWith("rm-test")|| hostname.startsWith("10.76"))
                                    && platformVerifier.verify(hostname, session);

                        }

                    });

            SSLContext context = null;

            if (trustManagers == null) {

                trustManagers = new TrustManager[] { new PlatformX509TrustManager() };

            }

            try {

                // Each call builds a new context with a fresh SecureRandom, sharing the cached
                // trust manager array.
                context = SSLContext.getInstance("TLS");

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
