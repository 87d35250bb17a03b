package com.selrelio.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.os.Environment;

import com.example.syim.R;
import com.example.syim.Screens;
import com.selrelio.db.ChatProvider;
import com.selrelio.smack.SmackImpl;
import com.selrelio.util.IdEntity;
import com.selrelio.util.IdEntityUtil;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/**
 * Accounts on the stand-in server for the settings tests: the main one bound through
 * LoginActivityTest.bindServer (chat.example), others registered with a domain's admin code, and
 * other clients of them.
 */
class Accounts {
	static final String OTHER = "im.example";

	/** The phone has its SD card in (the app keeps heads, downloads and backups there). */
	static void sdCard() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** A new account on the server, registered with its admin code. */
	static String register(String server, String prefix, String pwd) throws Exception {
		String qr = new String(Files.readAllBytes(new File("stubs/run/data/admin-" + server + ".txt").toPath()), "UTF-8").trim();
		String name = LoginActivityTest.newName(prefix);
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

	/** Another client of an account. */
	static XMPPConnection connect(String server, String name, String pwd) throws Exception {
		ConnectionConfiguration config = new ConnectionConfiguration(server, 5222);
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		XMPPConnection c = new XMPPConnection(config);
		c.connect();
		c.login(name, pwd, "other");
		return c;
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
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(ChatProvider.CONTENT_URI,
					new String[] { "read" }, "message = ?", new String[] { body }, null);
			try {
				if (c.moveToFirst()) {
					Screens.run(300);
					return c.getInt(0) == 1;
				}
			} finally {
				c.close();
			}
			assertTrue(body + " not stored", System.currentTimeMillis() < end);
			Screens.run(100);
		}
	}

	/** After a test: the service signed out (LoginActivityTest.leave), the screen gone off. */
	static void leave() {
		LoginActivityTest.leave();
		LockAct.INVOKING_OTHER_APP = false;
	}

	/** Runs the app until the toast shows, or fails. */
	static void toast(String text, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!text.equals(ShadowToast.getTextOfLatestToast())) {
			assertTrue("toast \"" + text + "\" not shown, last: " + ShadowToast.getTextOfLatestToast(), System.currentTimeMillis() < end);
			Screens.run(100);
		}
	}
}
