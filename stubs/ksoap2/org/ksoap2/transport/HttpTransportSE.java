/*
 * Stand-in for the ksoap2 SOAP client (see org.ksoap2.SoapEnvelope).
 */
package org.ksoap2.transport;

import org.ksoap2.SoapEnvelope;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class HttpTransportSE {
    final String url;
    final int timeout;

    public HttpTransportSE(String url) {
        this(url, 20000);
    }

    HttpTransportSE(String url, int timeout) {
        this.url = url;
        this.timeout = timeout;
    }

    /** Posts the envelope as SOAP 1.1 and hands the reply back to it. */
    public void call(String soapAction, SoapEnvelope envelope) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(timeout);
        conn.setReadTimeout(timeout);
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
        // The action is always quoted here, and null sends "null"; ksoap2 sends it unchanged and
        // sends "" only for null.
        conn.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
        try (OutputStream os = conn.getOutputStream()) {
            os.write(envelope.toXml().getBytes(StandardCharsets.UTF_8));
        }
        InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
        try (InputStream body = in) {
            envelope.parse(new String(body.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
