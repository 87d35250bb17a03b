/*
 * Builds an IQ whose child is a "group" element in the com:im:group namespace. Callers fill the
 * optional string fields through setters. getBoby writes each non-null field as an escaped child
 * element in a fixed order, and getChildElementXML wraps that in the group element.
 * TestrrIQProvider fills the group list, the head-change user list, clearStatus, admin and
 * servername when it parses a reply. The lists, items, belongrRoom, node and clearStatus are read
 * back through getters and are never written into the outgoing XML.
 */
package org.jivesoftware.smackx.packet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

public class TestrrIQ extends IQ {


    // root element name
    public final static String ELEMENT = "group";
    // namespace
    public final static String NAMESPACE = "com:im:group";

    /**
     * Thread-safe list whose iterators see a snapshot; addItem and getItems also lock on it.
     */
    private final List<DiscoverItems.Item> items = new CopyOnWriteArrayList<DiscoverItems.Item>();

    private String userToken;
    private String boby;
    // belong to room list
    private String belongrRoom;
    private String node;
    //group list
    private List<String> glist;
    private List<String> ulist;

    private String servername;

    /**
     * Sent as a needClear element by getBoby; an incoming needClear element is instead stored in
     * clearStatus by TestrrIQProvider.
     */
    private String needClear;//(在xml中出现的名字为needClear)

    private String admin;
    /**
     * Written under the tag name head_timestamp, not timestamp.
     */
    private String timestamp;

    /**
     * Filled by TestrrIQProvider from the needClear element; getBoby does not write it.
     */
    private String clearStatus;

    /**
     * Written under the tag name "name".
     */
    private String remindName;

    private String opertionType;

    private String taskName;

    private String startDate;

    private String endDate;

    private String roomId;


    public String getNeedClear() {
        return needClear;
    }

    public void setNeedClear(String s) {
        this.needClear = s;
    }


    public String getRemindName() {
        return remindName;
    }
    public void setRemindName(String remind) {
        this.remindName = remind;
    }
    public String getServername() {
        return servername;
    }

    public void setServername(String servername) {
        this.servername = servername;
    }

    public String getAdmin() {
        return admin;
    }

    public void setAdmin(String admin) {
        this.admin = admin;
    }


    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }
    public String getClearStatus() {
        return clearStatus;
    }

    public void setClearStatus(String clearStatus) {
        this.clearStatus = clearStatus;
    }

    public String getOpertionType() {
        return opertionType;
    }

    public void setOpertionType(String opertionType) {
        this.opertionType = opertionType;
    }

    public String getTaskName() {
        return taskName;
    }

    public void setTaskName(String taskName) {
        this.taskName = taskName;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public String getRoomId() {
        return roomId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    /**
     * Returns null until addHeadChangeUserList has run once; the cast is valid because ulist is
     * only assigned an ArrayList.
     */
    public ArrayList<String> getHeadChangeUserList() {
        return (ArrayList<String>)ulist;
    }

    /**
     * Creates the list on first use. Duplicates and null values are kept as given; the provider
     * passes null when an item has no jid attribute.
     */
    public void addHeadChangeUserList(String gname) {
        if(null==ulist){
            ulist=new ArrayList<String>();
        }
        ulist.add(gname);

    }

    /**
     * Returns null until addGroupList has run once; for a belonggroup value of "g1,g2" the
     * provider leaves ["g1","g2"] here.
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
     * Null fields are skipped, but an empty string still produces an element. For example,
     * servername "s1" and admin "" give <servername>s1</servername><admin></admin>. The output
     * order is fixed: userToken, servername, name, needClear, admin, head_timestamp, opertionType,
     * taskName, startDate, endDate, roomId. When every field is null the result is "".
     */
    public String getBoby() {
        StringBuilder sb = new StringBuilder();
        if (userToken != null)
            sb.append("<userToken>").append(StringUtils.escapeForXML(userToken))
                    .append("</userToken>");

        if(servername!=null){
            sb.append("<servername>").append(StringUtils.escapeForXML(servername))
                    .append("</servername>");
        }
        if(remindName!=null){
            sb.append("<name>").append(StringUtils.escapeForXML(remindName))
                    .append("</name>");
        }
        if(needClear!=null){
            sb.append("<needClear>").append(StringUtils.escapeForXML(needClear))
                    .append("</needClear>");
        }
        if(admin!=null){
            sb.append("<admin>").append(StringUtils.escapeForXML(admin))
                    .append("</admin>");
        }
        if(timestamp!=null){
            sb.append("<head_timestamp>").append(StringUtils.escapeForXML(timestamp))
                    .append("</head_timestamp>");
        }
        if(opertionType!=null){
            sb.append("<opertionType>").append(StringUtils.escapeForXML(opertionType))
                    .append("</opertionType>");
        }
        if(taskName!=null){
            sb.append("<taskName>").append(StringUtils.escapeForXML(taskName))
                    .append("</taskName>");
        }
        if(startDate!=null){
            sb.append("<startDate>").append(StringUtils.escapeForXML(startDate))
                    .append("</startDate>");
        }
        if(endDate!=null){
            sb.append("<endDate>").append(StringUtils.escapeForXML(endDate))
                    .append("</endDate>");
        }
        if(roomId!=null){
            sb.append("<roomId>").append(StringUtils.escapeForXML(roomId))
                    .append("</roomId>");
        }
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
     * The iterator is an unmodifiable snapshot, so later addItem calls do not show up in it and
     * calling remove throws.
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
     * With only roomId "r1" set, this returns <group
     * xmlns="com:im:group"><roomId>r1</roomId></group>.
     */
    @Override
    public String getChildElementXML() {
        StringBuilder buf = new StringBuilder();
        buf.append("<").append(ELEMENT).append(" xmlns=\"");
        buf.append(NAMESPACE).append("\">").append(getBoby());
        buf.append("</").append(ELEMENT).append(">");
        return buf.toString();
    }

}
