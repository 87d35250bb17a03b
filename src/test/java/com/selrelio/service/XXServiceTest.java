/*
 * Runs XXService end to end under Robolectric with HostContext as a shadow, against an XMPP server
 * at im.example with client port 5222 and web port 9090. Each test registers fresh random accounts
 * using the admin code read from a file. It logs the main account in by writing a servers row,
 * setting the server info and starting the core service by intent. The tests then drive the
 * service and watch the chats, roster, work and servers tables. Disconnect reasons reach the
 * reasons list through a callback, and waitFor polls a condition while advancing the main looper.
 */
package com.selrelio.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;

import com.example.syim.HostContext;
import com.selrelio.activity.LockAct;
import com.selrelio.app.XXBroadcastReceiver;
import com.selrelio.db.ChatProvider;
import com.selrelio.db.RosterProvider;
import com.selrelio.db.ServerProvider;
import com.selrelio.db.WorkProvider;
import com.selrelio.smack.SmackImpl;
import com.selrelio.util.PreferenceUtils;
import com.selrelio.util.T;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Scanner;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smackx.muc.Affiliate;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The XMPP service as the app drives it (accounts, login, messages, contacts, rooms), against the
 * stand-in server of stubs/ (domain im.example, ports 5222 and 9090).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostContext.class)
public class XXServiceTest {

	private static final String SERVER = "im.example";
	private static final int P5222 = 5222;
	private static final int P9090 = 9090;

	private final Context context = RuntimeEnvironment.getApplication();
	private final ContentResolver cr = context.getContentResolver();
	/**
	 * Extra accounts logged in beside the service, kept so logoutAll can close each one.
	 */
	private final List<SmackImpl> others = new ArrayList<SmackImpl>();
	/**
	 * Reasons of each change to DISCONNECTED, in arrival order, filled by the callback registered
	 * in startService; tests clear it before waiting for a new one.
	 */
	private final List<String> reasons = new ArrayList<String>();
	private XXService service;

	@Before
	public void freshHost() {
		// Static state outlives a test in the same JVM, so the shadowed host and the receiver's
		// listener list are reset before each test.
		HostContext.reset();
		XXBroadcastReceiver.mListeners.clear();
		// no screen of the app is showing
		LockAct.OUTTIME = 0;
	}

	@After
	public void logoutAll() {
		// Null when a test never started the service.
		if (service != null)
			service.logout();
		for (SmackImpl other : others)
			other.logout();
	}

	/**
	 * "t" plus the first ten hex digits of a random UUID, for example t3f2a9c01b4, so each run
	 * registers names the server has not seen.
	 */
	private static String newName() {
		return "t" + UUID.randomUUID().toString().replace("-", "").substring(0, 10);
	}

	/** the admin registration code the stand-in writes at its start, as the server shows it */
	private static String adminCode() throws Exception {
		// The code is the part after the last '/' in the file's text.
		String qr = new String(Files.readAllBytes(new File("stubs/run/data/admin-" + SERVER + ".txt").toPath()), "UTF-8");
		return qr.trim().substring(qr.lastIndexOf('/') + 1);
	}

	/** an account registered with the admin code (the setup for the jobs below) */
	private String newAccount() throws Exception {
		String user = newName();
		// register reports success as the string "true"; the trailing true and the admin code
		// register the account as an administrator.
		assertEquals("true", new SmackImpl(cr, SERVER, user, "pw", P5222, P9090, null).register(user, "pw", true, adminCode()));
		return user;
	}

	/** another account of the app, logged in beside the main one, as XXService does after a push */
	private SmackImpl other(String user) throws Exception {
		// Logged in with the resource SERVER:5222, so it is a second session separate from the
		// service's own connection.
		SmackImpl smack = new SmackImpl(cr, SERVER, user, "pw", P5222, P9090, service);
		others.add(smack);
		assertTrue(smack.login(user, "pw", SERVER + ":" + P5222));
		return smack;
	}

	/** the servers row the login screen keeps for an account */
	private void addServerRow(String user, String password, int port) {
		// Fills every column ServerProvider requires, since leaving one out makes the insert
		// throw. The port goes into both server_id and p5222, which lets a test point the account
		// at a port with no server.
		ContentValues v = new ContentValues();
		v.put("server_id", SERVER + "@" + port);
		v.put("server_url", SERVER);
		v.put("p5222", port);
		v.put("p7777", 7777);
		v.put("p9090", P9090);
		v.put("main_server", 1);
		v.put("main_running", 1);
		v.put("connect_token", "");
		v.put("date", System.currentTimeMillis());
		v.put("user_name", user);
		v.put("user_password", password);
		cr.insert(ServerProvider.CONTENT_URI, v);
	}

	private void startService() throws Exception {
		// Started by its implicit action. The callback is attached only once HostContext reports
		// the running instance, so reasons reported before that are not recorded.
		context.startService(new Intent("android.intent.action.syim.CoreService"));
		waitFor(() -> (service = HostContext.running(XXService.class)) != null);
		service.registerConnectionStatusCallback(new IConnectionStatusCallback() {
			public void connectionStatusChanged(int connectedState, String reason) {
				if (connectedState == XXService.DISCONNECTED)
					reasons.add(reason);
			}

			public void sendfileStatusChanged(int connectedState, String user, String filepath, int percentage) {
			}

			public void downloadPic(String picUrl) {
			}
		});
	}

	/** logs in as the app's main account: the server made current, then the core service started */
	private void login(String user, String password, int port) throws Exception {
		// Writes what the login screen writes before the service starts: the servers row first,
		// then the current server info.
		addServerRow(user, password, port);
		T.setupServerInfoFromFile(context, cr, SERVER, port, P9090, user, password);
		startService();
	}

	private void loginAndWait(String user) throws Exception {
		login(user, "pw", P5222);
		// Waits for CONNECTED specifically, not only for the service to exist.
		waitFor(() -> service.mConnectedState == XXService.CONNECTED);
	}

	/** delivers a system broadcast to the receivers the manifest declares for it, as Android does */
	private void systemBroadcast(String action) throws Exception {
		// Resolves the receivers the manifest declares for the action, then instantiates each by
		// class name and calls onReceive directly, so only manifest-declared receivers are
		// reached.
		Intent intent = new Intent(action);
		for (ResolveInfo receiver : context.getPackageManager().queryBroadcastReceivers(intent, 0))
			((BroadcastReceiver) Class.forName(receiver.activityInfo.name).newInstance()).onReceive(context, intent);
	}

	/**
	 * Polls every 50 ms for up to 20 s. Each pass sleeps to let other threads work, then advances
	 * the main looper by 50 ms so posted and delayed runnables run; a pass past the deadline fails
	 * with "timed out".
	 */
	private static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
		}
	}

	/**
	 * The first matching row's value of one column, or null when no row matches.
	 */
	private String query(Uri uri, String column, String selection, String... args) {
		Cursor c = cr.query(uri, new String[] { column }, selection, args, null);
		String value = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return value;
	}

	/**
	 * A null value means the condition holds once no row matches the selection.
	 */
	private Callable<Boolean> hasRow(Uri uri, String column, String value, String selection, String... args) {
		return () -> value == null ? query(uri, column, selection, args) == null
				: value.equals(query(uri, column, selection, args));
	}

	/**
	 * -1 when the user has no servers row, as after the service deletes an unknown account's rows.
	 */
	private int status(String user) {
		String s = query(ServerProvider.CONTENT_URI, "status", "user_name = ?", user);
		return s == null ? -1 : Integer.parseInt(s);
	}

	@Test
	public void registerWithAnInvitationCodeThenLogIn() throws Exception {
		String admin = newAccount();
		loginAndWait(admin);
		assertTrue(service.getNowUser().startsWith(admin + "@" + SERVER + "/"));
		// Status 0 after a successful login, and an account registered with the admin code reports
		// IsAdmin 1.
		assertEquals(0, status(admin));
		assertEquals(1, service.IsAdmin());
		// an invitation code, as the nickname screen asks the web port for it
		InputStream in = new URL("http://" + SERVER + ":" + P9090 + "/plugins/sample/servlet?action=getRegCode&jid="
				+ admin + "@" + SERVER + "&sessionId=" + service.getSessionId()).openStream();
		String json = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		String code = new org.json.JSONObject(json).getString("regCode");
		service.logout();

		String user = newName();
		// false registers an ordinary account with the invitation code; the service reports
		// completion through mConnectedState.
		service.register(user, "secret", SERVER, false, code, null);
		waitFor(() -> service.mConnectedState == XXService.REGISTERSUCCESS);
		login(user, "secret", P5222);
		waitFor(() -> service.mConnectedState == XXService.CONNECTED);
		assertTrue(service.getNowUser().startsWith(user + "@" + SERVER + "/"));
		assertEquals(0, service.IsAdmin());

		// a used code is refused
		assertTrue(new SmackImpl(cr, SERVER, "x", "pw", P5222, P9090, null).register(newName(), "pw", false, code)
				.startsWith("not-acceptable"));
	}

	@Test
	public void startedAtBootAndLoggedInAgainWhenTheNetworkReturns() throws Exception {
		String me = newAccount();
		addServerRow(me, "pw", P5222);
		T.setupServerInfoFromFile(context, cr, SERVER, P5222, P9090, me, "pw");
		// The boot broadcast alone must start the service and log it in from the stored row and
		// server info.
		systemBroadcast(Intent.ACTION_BOOT_COMPLETED);
		waitFor(() -> (service = HostContext.running(XXService.class)) != null
				&& service.mConnectedState == XXService.CONNECTED);
		service.logout();
		// After logout, the connectivity broadcast must bring the service back to an authenticated
		// state.
		systemBroadcast(ConnectivityManager.CONNECTIVITY_ACTION);
		waitFor(() -> service.isAuthenticated());
	}

	@Test
	public void failedLoginsSetTheAccountStatus() throws Exception {
		String user = newAccount();
		login(user, "wrong", P5222);
		waitFor(() -> !reasons.isEmpty());
		// The first line of the reason names the account and the wrong-password error, and the
		// account's status becomes 3.
		assertEquals("账号 " + user + " 登录密码错误", reasons.get(0).split("\n")[0]);
		assertEquals(3, status(user));

		// unknown account: its rows are deleted
		reasons.clear();
		String nobody = newName();
		// Logging out before each new login keeps the next reason from mixing with the service's
		// earlier attempt.
		service.logout();
		login(nobody, "pw", P5222);
		// An unknown account's servers row is removed, so status reads -1.
		waitFor(() -> !reasons.isEmpty() && status(nobody) == -1);
		assertTrue(reasons.get(0).startsWith("SASL authentication DIGEST-MD5 failed: user-notfind"));

		// no server on the port: connection error
		reasons.clear();
		service.logout();
		// Old rows are deleted so status(user) reads only the new port-1 row; with nothing
		// listening there, the result is a connection error, status 5.
		cr.delete(ServerProvider.CONTENT_URI, null, null);
		login(user, "pw", 1);
		waitFor(() -> !reasons.isEmpty());
		assertEquals(5, status(user));
	}

	@Test
	public void messageFromAnotherAccountIsStoredAndNotified() throws Exception {
		String me = newAccount();
		String friend = newAccount();
		loginAndWait(me);
		SmackImpl other = other(friend);
		other.sendMessage(me + "@" + SERVER, "你好", false);

		String from = friend + "@" + SERVER;
		waitFor(hasRow(ChatProvider.CONTENT_URI, "message", "你好", "jid = ? and from_me = 0 and from_jid = ?", from,
				me + "@" + SERVER));
		assertEquals("0", query(ChatProvider.CONTENT_URI, "read", "jid = ?", from));
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The incoming message must also post a notification with id 2748.
		assertNotNull(shadowOf(nm).getNotification(2748));

		// the sender recalls it
		String pid = query(ChatProvider.CONTENT_URI, "pid", "jid = ?", from);
		assertTrue(other.sendCancelMessage(me + "@" + SERVER, pid, false));
		// The recall rewrites the row that has the same pid in place: file_type becomes 183 and
		// the message becomes the recall text quoting the sender.
		waitFor(hasRow(ChatProvider.CONTENT_URI, "file_type", "183", "pid = ?", pid));
		assertEquals("\"" + friend + "\"撤回了一条消息", query(ChatProvider.CONTENT_URI, "message", "pid = ?", pid));
	}

	@Test
	public void loginElsewhereSignsThisDeviceOut() throws Exception {
		String me = newAccount();
		loginAndWait(me);
		// Logging the same account in from a second session makes the service report "conflict".
		other(me);
		waitFor(() -> reasons.contains("conflict"));
		// the account is forgotten on this device
		assertEquals(-1, status(me));
		// The stored password preference is emptied as well as the servers row.
		assertEquals("", PreferenceUtils.getPrefString(context, "password", ""));
		assertFalse(service.isAuthenticated());
	}

	@Test
	public void messagesWrittenOfflineAreSentAfterLogin() throws Exception {
		String me = newAccount();
		String friend = newAccount();
		SmackImpl other = other(friend);
		// no password stored yet: the service starts without logging in
		T.setupServerInfoFromFile(context, cr, SERVER, P5222, P9090, me, "");
		startService();
		service.sendMessage(friend + "@" + SERVER, "稍后发出", false);
		// Stored with read 0 while it waits to be sent.
		assertEquals("0", query(ChatProvider.CONTENT_URI, "read", "message = ?", "稍后发出"));

		loginAndWait(me);
		// Both accounts write to this device's database, so the friend's received copy appears
		// here with from_me 0; the sender's own row turns read 1 once sent.
		waitFor(hasRow(ChatProvider.CONTENT_URI, "from_me", "0", "message = ? and from_jid = ?", "稍后发出",
				friend + "@" + SERVER));
		waitFor(hasRow(ChatProvider.CONTENT_URI, "read", "1", "message = ? and from_me = 1", "稍后发出"));
	}

	@Test
	public void contactAddedRenamedAndRemoved() throws Exception {
		String me = newAccount();
		String friend = newAccount();
		loginAndWait(me);
		String friendJid = friend + "@" + SERVER;
		String meJid = me + "@" + SERVER;
		SmackImpl other = other(friend);
		other.changeNickName(friend, "小王");
		assertTrue(service.addRosterItem(friendJid, friend, "好友"));
		// The subscription moves from to on my side and from on the friend's side, then to both
		// once the friend adds me back.
		waitFor(hasRow(RosterProvider.CONTENT_URI, "Subscription", "to", "jid = ? and owner_jid = ?", friendJid, meJid));

		// the friend sees the request and agrees
		waitFor(hasRow(RosterProvider.CONTENT_URI, "Subscription", "from", "jid = ? and owner_jid = ?", meJid, friendJid));
		other.addRosterItem(meJid, me, "好友");
		waitFor(hasRow(RosterProvider.CONTENT_URI, "Subscription", "both", "jid = ? and owner_jid = ?", friendJid, meJid));
		assertEquals("好友", query(RosterProvider.CONTENT_URI, "roster_group", "jid = ? and owner_jid = ?", friendJid, meJid));
		waitFor(hasRow(RosterProvider.CONTENT_URI, "nick_name", "小王", "jid = ? and owner_jid = ?", friendJid, meJid));

		service.renameRosterItem(friendJid, "老王");
		waitFor(hasRow(RosterProvider.CONTENT_URI, "alias", "老王", "jid = ? and owner_jid = ?", friendJid, meJid));
		// The rename also sets startchat on the contact's row, which must read L after renaming to
		// 老王.
		assertEquals("L", query(RosterProvider.CONTENT_URI, "startchat", "jid = ?", friendJid));

		service.moveRosterItemToGroup(friendJid, "同事");
		waitFor(hasRow(RosterProvider.CONTENT_URI, "roster_group", "同事", "jid = ? and owner_jid = ?", friendJid, meJid));

		service.removeRosterItem(friendJid);
		// Waits until my row for the friend is gone.
		waitFor(hasRow(RosterProvider.CONTENT_URI, "jid", null, "jid = ? and owner_jid = ?", friendJid, meJid));
		// the friend no longer has me as a contact
		waitFor(hasRow(RosterProvider.CONTENT_URI, "Subscription", "none", "jid = ? and owner_jid = ?", meJid, friendJid));
	}

	@Test
	public void roomCreatedListedAtNextLoginAndMemberKicked() throws Exception {
		String me = newAccount();
		String member = newAccount();
		loginAndWait(me);
		String meJid = me + "@" + SERVER;
		String memberJid = member + "@" + SERVER;
		// Creates a room with one invited member. The room must exist, and its local part is the
		// given name, an underscore and 32 lowercase hex digits.
		MultiUserChat room = service.createRoomMy("项目", "", new HashMap<String, String>(), new String[] { memberJid },
				false, "", "");
		assertNotNull(room);
		String roomName = room.getRoom().split("@")[0];
		assertTrue(roomName.matches("项目_[0-9a-f]{32}"));
		// The creator's work row is marked as admin.
		assertEquals("1", query(WorkProvider.CONTENT_URI, "is_admin", "jid = ? and owner_jid = ?", roomName, meJid));

		// the member's next login lists the room and joins it
		SmackImpl other = other(member);
		// The member's login alone lists the room, with the room's local part as its alias, and
		// joins it.
		assertEquals(roomName, query(WorkProvider.CONTENT_URI, "alias", "owner_jid = ?", memberJid));
		assertTrue(other.isJoin(room.getRoom()));
		service.sendMessage(room.getRoom(), "开会了", true);
		// The member's received copy is the row whose from_jid is the member and whose owner_jid
		// is me; my own copy turns read 1 once sent.
		waitFor(hasRow(ChatProvider.CONTENT_URI, "owner_jid", meJid, "message = ? and from_jid = ?", "开会了", memberJid));
		waitFor(hasRow(ChatProvider.CONTENT_URI, "read", "1", "message = ? and from_jid = ?", "开会了", meJid));

		// After the kick, the member's work row is deleted, the room's member list no longer holds
		// the member and the member's session has left the room.
		assertTrue(service.kickUserFromRoom(new String[] { member }, "不知道", room.getRoom(), 0));
		waitFor(hasRow(WorkProvider.CONTENT_URI, "jid", null, "owner_jid = ?", memberJid));
		for (Affiliate affiliate : service.getRoomConnect(roomName, "").getMembers())
			assertFalse(affiliate.getJid().startsWith(member + "@"));
		assertFalse(other.isJoin(room.getRoom()));
		assertNull(query(WorkProvider.CONTENT_URI, "jid", "owner_jid = ?", memberJid));
	}
}
