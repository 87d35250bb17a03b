/*
 * Reads a reply by walking pull-parser events from the current one up to the first closing group
 * tag. It keeps the escaped text of the last text event as the body of a JoingroupInfo. It also
 * prints trace lines to standard output. A parse or I/O error is printed, and the partly filled
 * result is still returned.
 */
package org.jivesoftware.smackx.provider;

import java.io.IOException;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.packet.JoingroupInfo;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class JoingroupInfoProvider implements IQProvider {

    public JoingroupInfoProvider() {
    }

    /**
     * Starts from the event the parser is already on, so an opening tag at that position is
     * handled before the first call to next.
     */
    public IQ parseIQ(XmlPullParser parser) throws Exception {
        JoingroupInfo joingroupinfo = new JoingroupInfo();

        System.out.println("-----------------------------------------------");

        String getinfo=new String();

        StringBuilder sb = new StringBuilder();
        try {
            int event = parser.getEventType();
            while (true) {
                switch (event) {
                    case XmlPullParser.START_TAG:
                        sb.append('<').append(parser.getName()).append('>');
                        break;
                    case XmlPullParser.END_TAG:
                        sb.append("</").append(parser.getName()).append('>');
                        break;
                    case XmlPullParser.TEXT:
                        sb.append(StringUtils.escapeForXML(parser.getText()));
                        // Each text event replaces getinfo, so only the last one survives. For
                        // <group><a>x</a><b>y</b></group> the body becomes "y". Whitespace between
                        // tags, if the parser reports it as text, also replaces the value.
                        getinfo = StringUtils.escapeForXML(parser.getText());
                        break;
                    default:
                        break;
                }
                System.out.println("-----------------------------------------------"+"<"+parser.getName());
                // Stops before calling next, so the parser stays on the closing group tag.
                if (event == XmlPullParser.END_TAG && "group".equals(parser.getName())){
                    break;
                }
                event = parser.next();
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException ioo) {
            ioo.printStackTrace();
        }
        sb.toString();

        // The body is an empty string when no text event was seen before the loop ended.
        joingroupinfo.setBody(getinfo);

        return joingroupinfo;
    }


}
