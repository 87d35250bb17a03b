/*
 * Serializes a "filter" element in the vcard-temp-filter namespace whose only possible child is an
 * escaped userToken element. getChildElementXML builds the markup through getBoby, while toXML
 * writes the same markup inline, so both return identical strings. The other fields (items,
 * belongrRoom, node, the group list) are only stored and read through accessors and never reach
 * the XML. getBoby builds its text from userToken, not from the value given to setBoby.
 */
package org.jivesoftware.smackx.packet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;

public class FilterIQ implements PacketExtension {

    // root element name
    public final static String ELEMENT = "filter";
    // namespace
    public final static String NAMESPACE = "vcard-temp-filter";

    /**
     * A CopyOnWriteArrayList, so each iterator works on a snapshot taken when it is created;
     * addItem and getItems also lock on this list.
     */
    private final List<DiscoverItems.Item> items = new CopyOnWriteArrayList<DiscoverItems.Item>();

    private String userToken;
    private String boby;
    // belong to room list
    private String belongrRoom;
    private String node;
    //group list
    private List<String> glist;

    /**
     * Returns null until addGroupList has been called once; the cast holds because glist is only
     * ever assigned an ArrayList.
     */
    public ArrayList<String> getGroupList() {
        return (ArrayList<String>)glist;
    }

    public void addGroupList(String gname) {
        if(null==glist){
            glist=new ArrayList<String>();
        }
        glist.add(gname);

    }
    /**
     * Returns an empty string when userToken is null; otherwise returns one escaped userToken
     * element.
     */
    public String getBoby() {
        StringBuilder sb = new StringBuilder();
        if (userToken != null)
            sb.append("<userToken>").append(StringUtils.escapeForXML(userToken))
                    .append("</userToken>");
        return sb.toString();
    }

    public void setBoby(String boby) {
        this.boby = boby;
    }

    public void addItem(DiscoverItems.Item item) {
        synchronized (items) {
            items.add(item);
        }
    }

    /**
     * The iterator runs over an unmodifiable view, so calling remove on it throws
     * UnsupportedOperationException; items added after this call are not seen.
     */
    public Iterator<DiscoverItems.Item> getItems() {
        synchronized (items) {
            return Collections.unmodifiableList(items).iterator();
        }
    }

    /**
     * 获取所属房间号
     */
    public String getBelongrRoom() {
        return belongrRoom;
    }

    /**
     *  设置 所属房间号
     * @param belongrRoom
     */
    public void setBelongrRoom(String belongrRoom) {
        this.belongrRoom = belongrRoom;
    }

    public String getUserToken() {
        return userToken;
    }

    public void setUserToken(String userToken) {
        this.userToken = userToken;
    }


    public String getNode() {
        return node;
    }

    public void setNode(String node) {
        this.node = node;
    }

    /**
     * For userToken "a&b" this yields <filter
     * xmlns="vcard-temp-filter"><userToken>a&amp;b</userToken></filter>; with a null token it
     * yields an empty filter element.
     */
    public String getChildElementXML() {
        StringBuilder buf = new StringBuilder();
        buf.append("<").append(ELEMENT).append(" xmlns=\"");
        buf.append(NAMESPACE).append("\">").append(getBoby());
        buf.append("</").append(ELEMENT).append(">");
        return buf.toString();
    }
    public String getElementName() {
        return ELEMENT;
    }

    public String getNamespace() {
        return NAMESPACE;
    }

    /**
     * getElementName and getNamespace return the same constants used by getChildElementXML, so any
     * change to the userToken markup has to be made in both places.
     */
    public String toXML() {
        StringBuilder buf = new StringBuilder();
        buf.append("<").append(this.getElementName()).append(" xmlns=\"").append(this.getNamespace())
                .append("\">");
        if (this.getUserToken() != null) {
            buf.append("<userToken>").append(StringUtils.escapeForXML(this.getUserToken())).append("</userToken>");
        }
        buf.append("</").append(this.getElementName()).append(">");
        return buf.toString();
    }


}
