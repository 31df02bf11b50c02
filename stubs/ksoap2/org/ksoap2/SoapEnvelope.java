/*
 * Stand-in for the ksoap2 SOAP client, which no registry serves here: a small SOAP 1.1 client
 * with just the members NetProdact_ssl0 calls. Written for this project.
 */
package org.ksoap2;

public abstract class SoapEnvelope {
    public static final int VER11 = 110;
    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    /** The whole request document. */
    public abstract String toXml();

    /** Reads the reply document, keeping its result or fault. */
    public abstract void parse(String xml) throws Exception;
}
