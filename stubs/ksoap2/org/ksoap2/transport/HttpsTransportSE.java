/*
 * Stand-in for the ksoap2 SOAP client (see org.ksoap2.SoapEnvelope).
 */
package org.ksoap2.transport;

public class HttpsTransportSE extends HttpTransportSE {
    public HttpsTransportSE(String host, int port, String file, int timeout) {
        super("https://" + host + ":" + port + (file.startsWith("/") ? file : "/" + file), timeout);
    }
}
