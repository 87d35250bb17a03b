package com.selrelio.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import cn.jpush.android.api.JPushInterface;

import com.example.syim.HostContext;
import com.example.syim.Screens;
import com.selrelio.activity.BaseActivity;
import com.selrelio.activity.GuideActivity;
import com.selrelio.activity.LockAct;
import com.selrelio.activity.MainActivity;
import com.selrelio.app.XXApp;
import com.selrelio.app.XXBroadcastReceiver;
import com.selrelio.db.ChatProvider;
import com.selrelio.db.ServerProvider;
import com.selrelio.smack.SmackImpl;
import com.selrelio.util.IdEntityUtil;
import com.selrelio.util.T;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;

/**
 * The chat service in the background, against the stand-ins of stubs/: it keeps its connection
 * through a server restart, the watchdogs start it again when it is gone, and a push for another
 * account of the device logs that account in to fetch what waits for it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostContext.class)
public class ReconnectAndPushTest {

	private static final String IM = "im.example";
	private static final String CHAT = "chat.example";
	private static final String RECONNECT_ALARM = "com.selrelio.xx.RECONNECT_ALARM";

	private final Context context = RuntimeEnvironment.getApplication();
	private final ContentResolver cr = context.getContentResolver();
	private final List<Service> started = new ArrayList<Service>();
	private final List<String> reasons = new ArrayList<String>();
	private XMPPConnection friend;

	@Before
	public void freshHost() {
		HostContext.reset();
		XXBroadcastReceiver.mListeners.clear();
		// no screen of the app is showing
		LockAct.OUTTIME = 0;
	}

	/** what the test started outlives it: the connections go and the watchdogs' loops end */
	@After
	public void stopAll() {
		if (friend != null)
			friend.disconnect();
		for (Service s : started) {
			if (s instanceof XXService) {
				((XXService) s).logout();
				BaseActivity.mListeners.remove(s);
			} else {
				s.onDestroy();
			}
		}
	}

	/** an account registered on the domain with its admin code */
	private String newAccount(String domain) throws Exception {
		String qr = new String(Files.readAllBytes(new File("stubs/run/data/admin-" + domain + ".txt").toPath()), "UTF-8").trim();
		String user = "t" + UUID.randomUUID().toString().replace("-", "").substring(0, 10);
		assertEquals("true", new SmackImpl(cr, domain, user, "pw", 5222, 9090, null).register(user, "pw", true,
				qr.substring(qr.lastIndexOf('/') + 1)));
		return user;
	}

	/** the account kept on the device as the login screen keeps it (main = 1 for the main one) */
	private void addToDevice(String user, String domain, int main) {
		IdEntityUtil.addBarInfo(cr, user + "@" + domain, domain, "pw", main, main, 5222, 7777, 9090, user, domain, 0);
		if (main == 1)
			T.setupServerInfoFromFile(context, cr, domain, 5222, 9090, user, "pw");
	}

	/** the account's client on another device (the app's resource) or beside the app */
	private static XMPPConnection connect(String domain, String user, String resource) throws Exception {
		ConnectionConfiguration config = new ConnectionConfiguration(domain, 5222);
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		XMPPConnection c = new XMPPConnection(config);
		c.connect();
		c.login(user, "pw", resource);
		return c;
	}

	private static void send(XMPPConnection from, String to, String body) {
		Message m = new Message(to, Message.Type.chat);
		m.setBody(body);
		from.sendPacket(m);
	}

	/** the running chat service once it is logged in as the user; a new one is kept for the clean-up */
	private XXService loggedIn(String user, String domain) throws Exception {
		XXService[] service = new XXService[1];
		waitFor(() -> (service[0] = HostContext.running(XXService.class)) != null && service[0].isAuthenticated()
				&& service[0].getNowUser().startsWith(user + "@" + domain + "/")
				&& service[0].mConnectedState == XXService.CONNECTED);
		if (!started.contains(service[0]))
			started.add(service[0]);
		return service[0];
	}

	/** the alarm manager goes off for the alarm whose intent has the action */
	private void alarm(String action) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		for (ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
			if (action.equals(shadowOf(a.operation).getSavedIntent().getAction())) {
				shadowOf(am).fireAlarm(a);
				return;
			}
		}
		fail("no alarm for " + action);
	}

	/** the XMPP stand-in hangs, goes down or comes back (xmpp-pause, xmpp-stop, xmpp-start), keeping its accounts */
	private static void server(String command) throws Exception {
		Process p = new ProcessBuilder("bash", "stubs/start.sh", command).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), "UTF-8");
		assertEquals(out, 0, p.waitFor());
	}

	/** the system ends the app's process: its services go without onDestroy */
	private void processEnds(XXService service) {
		service.logout();
		BaseActivity.mListeners.remove(service);
		XXBroadcastReceiver.mListeners.remove(service);
		HostContext.reset();
	}

	private static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Screens.run(50);
		}
	}

	/** a column of the first chat row that matches */
	private String chat(String column, String selection, String... args) {
		Cursor c = cr.query(ChatProvider.CONTENT_URI, new String[] { column }, selection, args, null);
		String value = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return value;
	}

	/** the login status the device keeps for its account on im.example */
	private int status() {
		return IdEntityUtil.getIdEntityByServerPort(cr, IM, 5222).getStatus();
	}

	@Test
	public void serverRestartIsSeenOnTheAlarmAndWhatWasWrittenMeanwhileIsSent() throws Exception {
		String me = newAccount(IM), pal = newAccount(IM);
		addToDevice(me, IM, 1);
		context.startService(new Intent("android.intent.action.syim.CoreService"));
		XXService service = loggedIn(me, IM);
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

		// the server hangs: the keep-alive ping of the alarm goes unanswered
		server("xmpp-pause");
		try {
			alarm(RECONNECT_ALARM);
			waitFor(() -> reasons.contains(XXService.PONG_TIMEOUT));
			assertEquals(XXService.DISCONNECTED, service.mConnectedState);
			service.sendMessage(pal + "@" + IM, "服务器停了", false);
			assertEquals("0", chat("read", "message = ?", "服务器停了"));

			// it is down at the next alarm: the login fails
			server("xmpp-stop");
			reasons.clear();
			alarm(RECONNECT_ALARM);
			waitFor(() -> !reasons.isEmpty());
			assertEquals(5, status());
		} finally {
			server("xmpp-stop");
			server("xmpp-start");
		}
		alarm(RECONNECT_ALARM);
		loggedIn(me, IM);
		waitFor(() -> "1".equals(chat("read", "message = ?", "服务器停了")));
		assertEquals(0, status());

		// the friend finds it waiting
		SmackImpl other = new SmackImpl(cr, IM, pal, "pw", 5222, 9090, null);
		assertTrue(other.login(pal, "pw", IM + ":5222"));
		try {
			waitFor(() -> chat("_id", "message = ? and from_jid = ?", "服务器停了", pal + "@" + IM) != null);
		} finally {
			other.logout();
		}
	}

	@Test
	public void loginElsewhereIsShownAndLeadsBackToTheServerChoice() throws Exception {
		String me = newAccount(IM);
		addToDevice(me, IM, 1);
		Screens.start(new Intent(context, MainActivity.class));
		loggedIn(me, IM);
		// the same account logs in on another device
		friend = connect(IM, me, SmackImpl.XMPP_RESOURCE);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// the device forgot its accounts: the server choice opens with its first-run guide
		Screens.runUntil(GuideActivity.class, 5000);
	}

	@Test
	public void watchdogsStartTheServiceAgainWhenItIsGone() throws Exception {
		String me = newAccount(IM);
		addToDevice(me, IM, 1);
		Screens.start(new Intent(context, MainActivity.class));
		XXService first = loggedIn(me, IM);
		// the main window started MoniterService too
		assertNotNull(HostContext.running(MoniterService.class));

		processEnds(first);
		alarm("android.intent.action.syim.NotificationService");
		waitFor(() -> HostContext.running(NotificationService.class) != null);
		started.add(HostContext.running(NotificationService.class));
		XXService second = loggedIn(me, IM);
		assertTrue(second != first);

		// MoniterService, which Android starts again after the process as it is sticky, does the same
		processEnds(second);
		context.startService(new Intent(context, MoniterService.class));
		waitFor(() -> HostContext.running(MoniterService.class) != null);
		started.add(HostContext.running(MoniterService.class));
		assertTrue(loggedIn(me, IM) != second);
	}

	@Test
	public void pushLogsTheOtherAccountInToFetchItsMessages() throws Exception {
		String me = newAccount(IM), sub = newAccount(CHAT), pal = newAccount(CHAT);
		addToDevice(sub, CHAT, 0);
		addToDevice(me, IM, 1);
		Screens.start(new Intent(context, MainActivity.class));
		XXService service = loggedIn(me, IM);
		// pushes come for this device's own id, which no other device shares
		assertEquals(Screens.DEVICE_ID, XXApp.JPUSH_REGISTRATION_ID);

		// the account on the other server is used, then the main one again
		new Thread(() -> service.changeUser(IdEntityUtil.getIdEntityByServerPort(cr, CHAT, 5222))).start();
		loggedIn(sub, CHAT);
		new Thread(() -> service.changeUser(IdEntityUtil.getIdEntityByServerPort(cr, IM, 5222))).start();
		loggedIn(me, IM);
		// the user leaves the app (BaseActivity.onStop notes the time)
		LockAct.OUTTIME = System.currentTimeMillis();

		friend = connect(CHAT, pal, "other");
		send(friend, sub + "@" + CHAT, "在吗");
		waitFor(() -> "在吗".equals(chat("message", "from_jid = ? and from_me = 0", sub + "@" + CHAT)));
		assertEquals(CHAT, chat("server_name", "message = ?", "在吗"));
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNotNull(shadowOf(nm).getNotification(2748));
		assertTrue(service.getNowUser().startsWith(me + "@" + IM + "/"));
	}

	@Test
	public void pushForTheMainServerLogsTheServiceBackIn() throws Exception {
		String me = newAccount(IM), pal = newAccount(IM);
		addToDevice(me, IM, 1);
		Screens.start(new Intent(context, MainActivity.class));
		XXService service = loggedIn(me, IM);
		server("xmpp-stop");
		try {
			waitFor(() -> service.mConnectedState == XXService.DISCONNECTED);
		} finally {
			server("xmpp-start");
		}
		// the receivers of a push take no other app's broadcast: only holders of the app's own permission reach them
		List<String> guarded = new ArrayList<String>();
		for (ShadowApplication.Wrapper w : shadowOf((Application) context).getRegisteredReceivers()) {
			for (String action : new String[] { "com.syim.notify.newMessage", JPushInterface.ACTION_MESSAGE_RECEIVED }) {
				if (w.intentFilter.hasAction(action)) {
					assertEquals(action, context.getPackageName() + ".permission.JPUSH_MESSAGE", w.broadcastPermission);
					guarded.add(action);
				}
			}
		}
		assertTrue(guarded.toString(), guarded.contains("com.syim.notify.newMessage") && guarded.contains(JPushInterface.ACTION_MESSAGE_RECEIVED));
		// no alarm goes off: the push of the message waiting on the server brings the account back
		friend = connect(IM, pal, "other");
		send(friend, me + "@" + IM, "回来了");
		waitFor(() -> chat("_id", "message = ? and from_jid = ?", "回来了", me + "@" + IM) != null);
		loggedIn(me, IM);
	}

	@Test
	public void doNotDisturbServerStaysQuietFromTheStart() throws Exception {
		String me = newAccount(IM), pal = newAccount(IM);
		addToDevice(me, IM, 1);
		ServerProvider.setRemindByRoster(cr, IM, 5222, true);
		friend = connect(IM, pal, "other");
		send(friend, me + "@" + IM, "免打扰");
		// a new process: nothing read yet
		XXService.rosterRemindMap.clear();
		XXService.workRemindMap.clear();
		XXService.serverRemindMap.clear();
		context.startService(new Intent("android.intent.action.syim.CoreService"));
		loggedIn(me, IM);
		// the message waiting at login is kept as seen, with no notification
		waitFor(() -> chat("read", "message = ?", "免打扰") != null);
		assertEquals("1", chat("read", "message = ?", "免打扰"));
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNull(shadowOf(nm).getNotification(2748));
	}
}
