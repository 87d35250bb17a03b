package com.selrelio.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ExpandableListView;

import com.example.syim.HostContext;
import com.example.syim.R;
import com.example.syim.Screens;
import com.selrelio.app.XXBroadcastReceiver;
import com.selrelio.service.XXService;
import com.selrelio.smack.SmackImpl;
import com.selrelio.util.IdEntityUtil;
import com.selrelio.util.T;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The main window against the stand-in server: a chat that runs both ways from the recent list,
 * and the contacts tree following the account's roster.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostContext.class)
public class MainActivityTest {
	static final String SERVER = "im.example";

	private XMPPConnection peer;

	/** the service outlives the test: log it out and take it off the app's listener lists */
	@After
	public void logout() {
		if (peer != null)
			peer.disconnect();
		XXService service = HostContext.running(XXService.class);
		if (service != null) {
			service.logout();
			XXBroadcastReceiver.mListeners.remove(service);
			BaseActivity.mListeners.remove(service);
		}
		HostContext.reset();
	}

	private static String newName(String prefix) {
		return prefix + Long.toString(System.nanoTime() % 100000000L, 36);
	}

	/** an account registered on the stand-in with its admin code */
	static String newAccount(String prefix) throws Exception {
		return newAccount(prefix, SERVER);
	}

	static String newAccount(String prefix, String server) throws Exception {
		String qr = new String(Files.readAllBytes(new File("stubs/run/data/admin-" + server + ".txt").toPath()), "UTF-8").trim();
		String user = newName(prefix);
		assertEquals("true", new SmackImpl(RuntimeEnvironment.getApplication().getContentResolver(), server, user,
				"pw", 5222, 9090, null).register(user, "pw", true, qr.substring(qr.lastIndexOf('/') + 1)));
		return user;
	}

	/** the main window, logged in as the login screen leaves an account */
	static MainActivity login(String user) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		IdEntityUtil.addBarInfo(app.getContentResolver(), user + "@" + SERVER, SERVER, "pw", 1, 1, 5222, 7777, 9090,
				user, SERVER, 0);
		T.setupServerInfoFromFile(app, app.getContentResolver(), SERVER, 5222, 9090, user, "pw");
		MainActivity main = (MainActivity) Screens.start(new Intent(app, MainActivity.class));
		long end = System.currentTimeMillis() + 20000;
		while (XXService.mXxService == null || !XXService.mXxService.isAuthenticated()) {
			assertTrue("not logged in", System.currentTimeMillis() < end);
			Screens.run(100);
		}
		return main;
	}

	/** another client of an account, from its own resource */
	static XMPPConnection connect(String user) throws Exception {
		return connect(user, SERVER);
	}

	static XMPPConnection connect(String user, String server) throws Exception {
		ConnectionConfiguration config = new ConnectionConfiguration(server, 5222);
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		XMPPConnection c = new XMPPConnection(config);
		c.connect();
		c.login(user, "pw", "other");
		return c;
	}

	static void send(XMPPConnection from, String to, String body) {
		Message m = new Message(to + "@" + SERVER, Message.Type.chat);
		m.setBody(body);
		from.sendPacket(m);
	}

	static List<String> runUntilShown(String text, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!Screens.texts(Screens.top()).contains(text)) {
			assertTrue("\"" + text + "\" not shown: " + Screens.texts(Screens.top()), System.currentTimeMillis() < end);
			Screens.run(100);
		}
		return Screens.texts(Screens.top());
	}

	private static void tap(ExpandableListView list, int position) {
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position,
				list.getItemIdAtPosition(position));
	}

	@Test
	public void chatRunsBothWaysFromTheRecentList() throws Exception {
		String me = newAccount("me"), bob = newAccount("bob");
		peer = connect(bob);
		PacketCollector inbox = peer.createPacketCollector(new PacketTypeFilter(Message.class));
		MainActivity main = login(me);

		send(peer, me, "你好");
		runUntilShown("你好", 10000);
		// the conversation, its unread count beside it, and (counted a moment later) the count on the tab
		List<String> recent = Screens.texts(Screens.run(300));
		assertEquals("1", recent.get(recent.indexOf(bob) - 1));
		assertEquals("1", recent.get(recent.size() - 1));

		tap((ExpandableListView) main.findViewById(R.id.recent_listview), 1);
		ChatActivity chat = Screens.runUntil(ChatActivity.class, 5000);
		((EditText) chat.findViewById(R.id.chat_input)).setText("收到");
		chat.findViewById(R.id.chat_send_btn).performClick();
		assertEquals("收到", ((Message) inbox.nextResult(10000)).getBody());
		send(peer, me, "再见");
		List<String> shown = runUntilShown("再见", 10000);
		assertTrue(shown.indexOf("你好") < shown.indexOf("收到"));

		chat.findViewById(R.id.chat_back_btn).performClick();
		Screens.runUntil(MainActivity.class, 5000);
		send(peer, me, "还在吗");
		recent = runUntilShown("还在吗", 10000);
		// what was read in the chat no longer counts
		assertEquals("1", recent.get(recent.indexOf(bob) - 1));
	}

	@Test
	public void contactsTreeFollowsTheRoster() throws Exception {
		String me = newAccount("me"), bob = newAccount("bob");
		MainActivity main = login(me);
		main.findViewById(R.id.rb_comment).performClick();
		runUntilShown("还没有联系人", 5000);

		// the account adds Bob from another client; the server tells the app
		peer = connect(me);
		peer.getRoster().createEntry(bob + "@" + SERVER, "Bob", new String[] { "同事" });
		runUntilShown("同事 (0/1)", 10000);
		tap((ExpandableListView) main.findViewById(R.id.iphone_tree_view), 0);
		runUntilShown("Bob", 5000);

		// Bob accepts and comes online
		XMPPConnection bobs = connect(bob);
		bobs.getRoster().setSubscriptionMode(Roster.SubscriptionMode.accept_all);
		try {
			runUntilShown("同事 (1/1)", 10000);
		} finally {
			bobs.disconnect();
		}
	}
}
