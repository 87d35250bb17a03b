package com.selrelio.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;

import com.example.syim.R;
import com.example.syim.Screens;
import com.selrelio.db.ChatProvider;
import com.selrelio.db.RosterProvider;
import com.selrelio.service.XXService;
import com.selrelio.smack.SmackImpl;
import com.selrelio.util.IdEntity;
import com.selrelio.util.IdEntityUtil;
import com.selrelio.util.T;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.RosterPacket;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Accounts on the stand-in server for the tests: the main one bound through
 * LoginActivityTest.bindServer (chat.example), others registered with a domain's admin code, signed
 * in to the app as the login screen leaves one, and other clients (devices) of them.
 */
class Accounts {
	static final String OTHER = "im.example";
	/**
	 * Every connection made by connect is kept here so tearDown can sign each one out.
	 */
	private static final List<XMPPConnection> devices = new ArrayList<XMPPConnection>();

	/** The phone has its SD card in (the app keeps heads, downloads and backups there). */
	static void sdCard() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** A new account on the server, registered with its admin code. */
	static String register(String server, String prefix, String pwd) throws Exception {
		String qr = serverCode(server);
		String name = LoginActivityTest.newName(prefix);
		// Only the code's last '/' segment goes to the server: "a/b/XYZ" sends "XYZ", and a code
		// without '/' is sent whole. An answer of "true" means success.
		assertEquals("true", new SmackImpl(RuntimeEnvironment.getApplication().getContentResolver(), server, name,
				pwd, 5222, 9090, null).register(name, pwd, true, qr.substring(qr.lastIndexOf('/') + 1)));
		return name;
	}

	/** A sub account (a friend's server) on this device, filed as LoginActivity files one. */
	static IdEntity sub(String prefix) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		String name = register(OTHER, prefix, "secret9");
		IdEntityUtil.addBarInfo(app.getContentResolver(), name, OTHER, "secret9", 0, 0, 5222, 7777, 9090, name, OTHER, 0);
		return IdEntityUtil.getIdEntityByServerPort(app.getContentResolver(), OTHER, 5222);
	}

	static void send(XMPPConnection from, String to, String body) {
		Message m = new Message(to, Message.Type.chat);
		m.setBody(body);
		from.sendPacket(m);
	}

	/** The main window's settings tab (设置). */
	static MainActivity settingsTab() throws Exception {
		MainActivity main = Screens.runUntil(MainActivity.class, 5000);
		main.findViewById(R.id.rb_mylist).performClick();
		Screens.run(300);
		return main;
	}

	/** 设置 → 服务器和账号设置 */
	static MyServerSettingAct accountSettings() throws Exception {
		settingsTab().findViewById(R.id.rel_info_account).performClick();
		MyServerSettingAct settings = Screens.runUntil(MyServerSettingAct.class, 2000);
		Screens.run(300);
		return settings;
	}

	/** Waits until a message with this text is stored; whether it is stored as read. */
	static boolean stored(String body) throws Exception {
		// Polls every 100 ms for up to 10 s. Once the message is found, 300 ms more lets the app's
		// screens catch up before returning.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(ChatProvider.CONTENT_URI,
					new String[] { "read" }, "message = ?", new String[] { body }, null);
			try {
				if (c.moveToFirst()) {
					Screens.run(300);
					// "read" is 1 for a message stored as read.
					return c.getInt(0) == 1;
				}
			} finally {
				// Closed on the return path as well.
				c.close();
			}
			assertTrue(body + " not stored", System.currentTimeMillis() < end);
			Screens.run(100);
		}
	}

	/** After a test: the service signed out (LoginActivityTest.leave), the screen gone off. */
	static void leave() {
		LoginActivityTest.leave();
		// This is a static flag, so if left set it would carry into the next test.
		LockAct.INVOKING_OTHER_APP = false;
	}

	/** Runs the app until the toast shows, or fails. */
	static void toast(String text, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		// Only the latest toast counts, so one replaced by a later toast before this check is
		// missed.
		while (!text.equals(ShadowToast.getTextOfLatestToast())) {
			assertTrue("toast \"" + text + "\" not shown, last: " + ShadowToast.getTextOfLatestToast(), System.currentTimeMillis() < end);
			Screens.run(100);
		}
	}
	/** The code the server's terminal shows (its admin registration). */
	static String serverCode(String server) throws Exception {
		// The path is relative to the working directory: stubs/run/data/admin-<server>.txt, with
		// whitespace trimmed.
		return new String(Files.readAllBytes(new File("stubs/run/data/admin-" + server + ".txt").toPath()), "UTF-8").trim();
	}

	/** A new account (password "pw") registered on the server. */
	static String register(String server, String prefix) throws Exception {
		return register(server, prefix, "pw");
	}

	/** The main window, signed in as the login screen leaves an account. */
	static MainActivity login(String server, String user) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Filed as user@server, with the password "pw" that register(server, prefix) gives.
		IdEntityUtil.addBarInfo(app.getContentResolver(), user + "@" + server, server, "pw", 1, 1, 5222, 7777, 9090,
				user, server, 0);
		T.setupServerInfoFromFile(app, app.getContentResolver(), server, 5222, 9090, user, "pw");
		MainActivity main = (MainActivity) Screens.start(new Intent(app, MainActivity.class));
		long end = System.currentTimeMillis() + 20000;
		// Signed in means the service exists and is authenticated, and it must happen within 20 s.
		while (XXService.mXxService == null || !XXService.mXxService.isAuthenticated()) {
			assertTrue("not logged in", System.currentTimeMillis() < end);
			Screens.run(100);
		}
		return main;
	}

	/** The account on another device (signed out at the test's end). */
	static XMPPConnection connect(String server, String user, String pwd) throws Exception {
		ConnectionConfiguration config = new ConnectionConfiguration(server, 5222);
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		XMPPConnection c = new XMPPConnection(config);
		// Listed before connecting, so a connection whose connect or login throws is still
		// disconnected by tearDown.
		devices.add(c);
		c.connect();
		c.login(user, pwd, "other");
		return c;
	}

	/** Around a test: the other devices signed out, this one as new (a service an earlier test left signed out). */
	static void tearDown() {
		for (XMPPConnection c : devices)
			c.disconnect();
		devices.clear();
		newDevice();
	}

	/** Ann and Bob on the server, friends both ways; Ann's other device, still signed in. */
	static XMPPConnection friends(String server, String ann, final String bob, String pwd) throws Exception {
		final XMPPConnection a = connect(server, ann, pwd), b = connect(server, bob, pwd);
		a.getRoster().createEntry(bob + "@" + server, null, new String[] { "好友" });
		b.getRoster().createEntry(ann + "@" + server, null, new String[] { "好友" });
		// Both created entries must settle into a two-way subscription before Bob signs out.
		waitFor("not friends", () -> {
			RosterEntry e = a.getRoster().getEntry(bob + "@" + server);
			return e != null && e.getType() == RosterPacket.ItemType.both;
		});
		// Only Ann's device stays signed in. Bob's stays in the list and is disconnected again at
		// tearDown.
		b.disconnect();
		return a;
	}

	static void waitFor(String what, Callable<Boolean> done) throws Exception {
		// Polls in 50 ms runs of the app for up to 10 s.
		long end = System.currentTimeMillis() + 10000;
		while (!done.call()) {
			assertTrue(what, System.currentTimeMillis() < end);
			Screens.run(50);
		}
	}

	/** This device as new: the service logged out and nothing stored. */
	static void newDevice() {
		LoginActivityTest.leave();
		// After signing out, every stored account is reset.
		IdEntityUtil.resetInfoAll(RuntimeEnvironment.getApplication());
	}

	/** The main window's address book (联系人, 通讯录). */
	static ListView addressBook(MainActivity main) throws Exception {
		main.findViewById(R.id.rb_comment).performClick();
		Screens.run(200);
		main.findViewById(R.id.contacts_tab_book).performClick();
		Screens.run(300);
		return (ListView) main.findViewById(R.id.roster_listview);
	}

	static List<String> runUntilShown(String text, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!Screens.texts(Screens.top()).contains(text)) {
			assertTrue("\"" + text + "\" not shown: " + Screens.texts(Screens.top()), System.currentTimeMillis() < end);
			Screens.run(100);
		}
		return Screens.texts(Screens.top());
	}

	/** Waits until the app's roster has a row the selection picks. */
	static void runUntilRow(String selection, String... args) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(RosterProvider.CONTENT_URI, null,
					selection, args, null);
			int n = c.getCount();
			c.close();
			if (n > 0)
				return;
			assertTrue("no roster row " + selection, System.currentTimeMillis() < end);
			Screens.run(100);
		}
	}

	/** Taps the list's row that shows the text, scrolling down to it. */
	static View tapRow(ListView list, String text) throws Exception {
		// Each page starts one row before the previous page's end, so 8 rows shown steps by 7. The
		// step is at least 1, so a list showing 0 or 1 rows still moves on.
		for (int first = 0; first < list.getCount(); first += Math.max(1, list.getChildCount() - 1)) {
			list.setSelection(first);
			Screens.run(50);
			for (int i = 0; i < list.getChildCount(); i++) {
				if (Screens.texts(list.getChildAt(i)).contains(text)) {
					list.getChildAt(i).performClick();
					return list.getChildAt(i);
				}
			}
		}
		throw new AssertionError("no row \"" + text + "\" in " + Screens.texts(list));
	}
}
