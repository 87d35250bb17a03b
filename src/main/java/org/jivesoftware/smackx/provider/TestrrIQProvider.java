/*
 * Turns a group reply into a TestrrIQ by advancing the parser until the first closing group tag.
 * Each opening tag is handled by name. A belonggroup value is kept whole and also split on commas
 * into the group list. needClear goes to clearStatus, and admin and servername go to their
 * matching fields. The jid attribute of each item element is added to the head-change user list.
 * Any other tag, including friend, changes nothing.
 */
package org.jivesoftware.smackx.provider;

import android.util.Log;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smackx.packet.TestrrIQ;
import org.xmlpull.v1.XmlPullParser;

public class TestrrIQProvider implements IQProvider {

    public TestrrIQProvider() {
    }

    public IQ parseIQ(XmlPullParser parser) throws Exception {
        boolean done = false;
        TestrrIQ testriq = new TestrrIQ();

        // The first next call moves past the event the parser is on when parseIQ is entered.
        do {
            switch (parser.next()) {
                case XmlPullParser.START_TAG:
                    if ("belonggroup".equals(parser.getName())) {
                       String s= parser.nextText();
                       testriq.setBelongrRoom(s);//群列表用逗号隔开,需要解析
                        // An empty value still adds one entry, because "".split(",") returns [""].
                        // For "a,,b" the list gets "a", "", "b"; for "a,b," the trailing empty
                        // piece is dropped, leaving "a", "b".
                        if(s==null||s.length()==0){
                            s="";
                        }
                       String[]  r=s.split(",");
                        for(int i=0;i<r.length;i++){
                            testriq.addGroupList(r[i]);
                        }
                        break;
                    }
                    if ("needClear".equals(parser.getName())) {
                        String s= parser.nextText();
                        // The needClear element is stored in clearStatus, not in needClear, so it
                        // is not echoed back by getBoby.
                        testriq.setClearStatus(s);
                        break;
                    }
                   if("admin".equals(parser.getName())){
                       String s= parser.nextText();
                       testriq.setAdmin(s);
                       break;
                   }
                if("servername".equals(parser.getName())){
                    String s= parser.nextText();
                    testriq.setServername(s);
                    break;
                }
                if("friend".equals(parser.getName())){
                    parser.getNamespace();
                    break;
                }
                    // Only the jid attribute is read. Any elements nested inside item are passed
                    // over by the main loop and are handled only if their names match a case
                    // above.
                    if (parser.getName().equals("item")) {
                        String jid = parseItem(parser);
                       testriq.addHeadChangeUserList(jid);

                    }
                    break;
                case XmlPullParser.END_TAG:

                    // The first closing group tag ends parsing, even when it belongs to a nested
                    // group element.
                    if ("group".equals(parser.getName())) {

                        done = true;
                    }
                    break;
            }
        } while (!done);
        return testriq;
    }


    private String parseItem(XmlPullParser parser) throws Exception {
        // Returns null when the attribute is absent; the value is also logged at error level, with
        // "null" printed in that case.
        String jid =parser.getAttributeValue("", "jid");
        Log.e("xml", String.valueOf(jid));
        return  jid;
    }

}
