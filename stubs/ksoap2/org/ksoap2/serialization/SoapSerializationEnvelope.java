/*
 * Stand-in for the ksoap2 SOAP client (see org.ksoap2.SoapEnvelope).
 */
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

public class SoapSerializationEnvelope extends SoapEnvelope {
    /** .NET services read the parameters in the request's namespace. */
    public boolean dotNet;
    private SoapObject request;
    private Object response;

    /**
     * The version is ignored and SOAP 1.1 is always written, unlike ksoap2, which picks the
     * envelope namespaces from it.
     */
    public SoapSerializationEnvelope(int version) {
    }

    public void setOutputSoapObject(Object request) {
        this.request = (SoapObject) request;
    }

    /**
     * Gives the result as a String and a fault as a plain Exception, where ksoap2 gives
     * SoapPrimitive or SoapObject and throws SoapFault.
     */
    public Object getResponse() throws Exception {
        if (response instanceof Exception) {
            throw (Exception) response;
        }
        return response;
    }

    @Override
    public String toXml() {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
                .append("<soap:Envelope xmlns:soap=\"").append(ENV).append("\"><soap:Body>")
                .append("<n:").append(request.name).append(" xmlns:n=\"").append(request.namespace).append("\">");
        for (PropertyInfo p : request.properties) {
            String tag = dotNet ? "n:" + p.name : p.name;
            xml.append('<').append(tag).append('>').append(escape(String.valueOf(p.value)))
                    .append("</").append(tag).append('>');
        }
        return xml.append("</n:").append(request.name).append("></soap:Body></soap:Envelope>").toString();
    }

    @Override
    public void parse(String xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Element body = (Element) factory.newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)))
                .getElementsByTagNameNS(ENV, "Body").item(0);
        Element answer = firstElement(body);
        if ("Fault".equals(answer.getLocalName())) {
            Node text = answer.getElementsByTagName("faultstring").item(0);
            response = new Exception(text == null ? answer.getTextContent() : text.getTextContent());
            return;
        }
        Element result = firstElement(answer);
        response = result == null ? null : result.getTextContent();
    }

    private static Element firstElement(Node parent) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                return (Element) n;
            }
        }
        return null;
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
