package org.jivesoftware.smackx.packet;

import org.jivesoftware.smack.packet.IQ;

/**
 * Answer parsed by JoingroupInfoProvider: the text of the <group> child, kept as body.
 */
public class JoingroupInfo extends IQ {

    // root element name
    public final static String ELEMENT = "group";
    // namespace
    public final static String NAMESPACE = "com:im:joingroup";

    private String body;

    public JoingroupInfo() {
    }

    public String getBody() {
        return body;
    }

    /** the text, already escaped for XML by the provider */
    public void setBody(String body) {
        this.body = body;
    }

    @Override
    public String getChildElementXML() {
        StringBuilder buf = new StringBuilder();
        buf.append("<").append(ELEMENT).append(" xmlns=\"").append(NAMESPACE).append("\">");
        // A null body still gives an empty element with the namespace.
        if (body != null) {
            buf.append(body);
        }
        buf.append("</").append(ELEMENT).append(">");
        return buf.toString();
    }
}
