/*
 * Declares the operations that an XMPP client connection built on Smack offers the app: login and
 * logout, pings and presence, roster item and group management, account registration, sending
 * text, file, voice and work messages, and creating a multi-user chat room. Several of these
 * methods declare XXException, while others report their outcome as a boolean or return nothing.
 */
package com.selrelio.smack;

import com.selrelio.exception.XXException;

import java.util.HashMap;

import org.jivesoftware.smackx.muc.MultiUserChat;

/**
 * Exposed interface to the Smack functionality.
 */
public interface Smack {

    public boolean login(String account, String password) throws XXException;

    /**
     * Overload with an extra number argument; like the two-argument form, it reports the outcome
     * as a boolean and may throw XXException.
     */
    public boolean login(String newAccount, String newPassword, String number) throws XXException;

    int getPort();

    public void sendServerPing();

    public void setStatusFromConfig();

    public boolean isAuthenticated();

    public boolean logout();

    public String getNameForJID(String jid);

    public void addRosterItem(String user, String alias, String group)
            throws XXException;

    public void addRosterGroup(String group);

    public void renameRosterGroup(String group, String newGroup);

    public void renameRosterItem(String user, String newItemName)
            throws XXException;

    public void removeRosterItem(String user) throws XXException;

    public void moveRosterItemToGroup(String user, String group)
            throws XXException;

    public void requestAuthorizationForRosterItem(String user);

    public String register(String account, String password, boolean isReset,
                           String serialid) throws XXException;

    public void sendMessage(String user, String message, boolean isGroup);

    public void sendOfflineFileMessage(String fromWho, String toWho, String fileType, String fileName, String fileSize, boolean isGroup);

    public void sendFileBack(String to, String filename);

    public void sendVoiceMessage(String user, String filename, String type, boolean isGroup);

    public String sendWorkMessage1(String user, String message, String type, boolean isGroup);

    public boolean sendCancelMessage(String user, String message, boolean isGroup);

    /**
     * Overload of logout that takes a number argument.
     */
    public boolean logout(String number);

    /**
     * Returns the Smack MultiUserChat for the room it creates and may throw XXException.
     */
    public MultiUserChat createRoomMy(final String room, String password, final HashMap<String, String> map, String[] max, final boolean isOFDate, final String tel, String nickName) throws XXException;

}
