/*
 * Drives the friend card screen end to end under Robolectric, with HostContext shadowing the host.
 * Each test registers fresh accounts, makes them mutual friends and logs one in through
 * MainActivity. It then taps the other's address-book row to reach VisitingCardAct. The first test
 * follows the remark dialog, the chat button and removal, and checks each against the other
 * account's roster on the server. The second test checks that the mute switch changes what the
 * push endpoint holds for this device.
 */
package com.selrelio.activity;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.example.syim.HostContext;
import com.example.syim.R;
import com.example.syim.Screens;
import com.selrelio.app.XXApp;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.packet.VCard;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

/**
 * A friend's card, opened from the address book: a remark name, the chat, removing the friend,
 * and muting him.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostContext.class)
public class VisitingCardActTest {
	private static final String SERVER = "openfire.im-server.example";

	/**
	 * Runs both before and after each test, so no login, screen or connection from one test is
	 * left for the next.
	 */
	@Before
	@After
	public void freshHost() {
		Accounts.tearDown();
	}

	/** Ann's card of Bob, from her address book. */
	private static VisitingCardAct card(String ann, String bob) throws Exception {
		MainActivity main = Accounts.login(SERVER, ann);
		// Waits for the roster row with a mutual subscription, because the address book has no row
		// to tap before it exists.
		Accounts.runUntilRow("jid = ? and Subscription = 'both'", bob + "@" + SERVER);
		android.widget.ListView book = Accounts.addressBook(main);
		Accounts.tapRow(book, bob);
		return Screens.runUntil(VisitingCardAct.class, 10000);
	}

	@Test
	public void remarkChatAndRemove() throws Exception {
		String ann = Accounts.register(SERVER, "a"), bob = Accounts.register(SERVER, "b");
		final XMPPConnection other = Accounts.friends(SERVER, ann, bob, "pw");
		final String bobJid = bob + "@" + SERVER;
		VisitingCardAct card = card(ann, bob);

		card.findViewById(R.id.av_btn_xgbz).performClick();
		Dialog input = ShadowDialog.getLatestDialog();
		((EditText) input.findViewById(R.id.id_et_input)).setText("老同学");
		input.findViewById(R.id.id_right).performClick();
		assertEquals("修改成功！", ShadowToast.getTextOfLatestToast());
		assertEquals("老同学", ((TextView) card.findViewById(R.id.av_tv_remark)).getText().toString());
		// Read from the friend's own connection, so it proves the rename reached the server's
		// roster and not only the local view.
		Accounts.waitFor("remark not on the server", () -> "老同学".equals(other.getRoster().getEntry(bobJid).getName()));

		card.findViewById(R.id.av_btn_msg).performClick();
		ChatActivity chat = Screens.runUntil(ChatActivity.class, 10000);
		assertEquals(bobJid, chat.getIntent().getDataString());
		chat.findViewById(R.id.chat_back_btn).performClick();
		Screens.runUntil(VisitingCardAct.class, 10000);

		card.findViewById(R.id.av_btn_delete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Screens.runUntil(MainActivity.class, 10000);
		Accounts.waitFor("still in the roster", () -> other.getRoster().getEntry(bobJid) == null);
	}

	/** What the push service holds for this device (its alias), fetched as the device's push SDK does. */
	private static String pushes() throws Exception {
		InputStream in = new URL("http://push.example:9090/push?alias=" + XXApp.JPUSH_REGISTRATION_ID).openStream();
		try {
			return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		} finally {
			in.close();
		}
	}

	/**
	 * Sends a plain message from the given connection to the named account on SERVER, returning
	 * only after a vCard load has been answered, so the following pushes() call sees its effect.
	 */
	private static void send(XMPPConnection from, String to) throws Exception {
		Message m = new Message(to + "@" + SERVER);
		m.setBody("在吗");
		from.sendPacket(m);
		new VCard().load(from); // a round trip: the message is through
	}

	@Test
	public void mutingAFriendStopsOnlyHisPushes() throws Exception {
		String ann = Accounts.register(SERVER, "a"), bob = Accounts.register(SERVER, "b");
		String cat = Accounts.register(SERVER, "c");
		Accounts.friends(SERVER, ann, bob, "pw").disconnect();
		VisitingCardAct card = card(ann, bob);
		pushes();
		((CompoundButton) card.findViewById(R.id.msg_screen)).setChecked(true);
		Accounts.toast("设置成功", 10000);

		// the phone is off: Bob's message is not pushed to it, Cat's is
		Accounts.newDevice();
		send(Accounts.connect(SERVER, bob, "pw"), ann);
		// After the muted friend's message the list is empty, and after the third account's
		// message it holds one entry, so muting filters per friend and not for the whole account.
		assertEquals("{\"messages\":[]}", pushes());
		send(Accounts.connect(SERVER, cat, "pw"), ann);
		assertEquals("{\"messages\":[\"" + SERVER + ":5222\"]}", pushes());
	}
}
