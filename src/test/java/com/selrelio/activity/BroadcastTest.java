/*
 * Drives two broadcast flows through the app against a live XMPP server: the admin broadcast
 * screen, and the address book's mass message. Accounts are registered and made friends over Smack
 * connections outside the app. The app then signs in one account, and the test taps through the
 * screens, checking toasts and counts. In the admin flow, each chosen contact's own connection
 * must also receive the message body. Host state is reset around every test so that registrations
 * and logins do not carry over.
 */
package com.selrelio.activity;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.example.syim.HostContext;
import com.example.syim.R;
import com.example.syim.Screens;
import com.selrelio.util.IdEntityUtil;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * Broadcasts: the admin's broadcast screen with the contacts chosen for it, and the mass message
 * from the address book's 消息群发 with its limit of 50 recipients.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostContext.class)
public class BroadcastTest {
	/**
	 * Host that every account in both tests registers on; contact JIDs are built as name@SERVER.
	 */
	private static final String SERVER = "openfire.im-server.example";

	/**
	 * Annotated both ways, so the host is reset on entry to and on exit from every test, whatever
	 * the previous test left behind.
	 */
	@Before
	@After
	public void freshHost() {
		Accounts.tearDown();
	}

	@Test
	public void adminBroadcastReachesTheChosenContacts() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		String ann = Accounts.register(SERVER, "a"), bob = Accounts.register(SERVER, "b"), cat = Accounts.register(SERVER, "c");
		// The connection handed back is closed at once; only the friendship set up on the server
		// is needed later.
		Accounts.friends(SERVER, ann, bob, "pw").disconnect();
		Accounts.friends(SERVER, ann, cat, "pw").disconnect();
		// Collectors are created before ann signs in and broadcasts, so each recipient is already
		// listening. There is one per recipient, in the order bob, cat.
		List<PacketCollector> inboxes = new ArrayList<PacketCollector>();
		for (String to : new String[] { bob, cat }) {
			inboxes.add(Accounts.connect(SERVER, to, "pw").createPacketCollector(new PacketTypeFilter(Message.class)));
		}
		Accounts.login(SERVER, ann);
		// Blocks until the app's local roster holds cat with a mutual subscription, so the contact
		// picker opened below has rows to tap.
		Accounts.runUntilRow("jid = ? and Subscription = 'both'", cat + "@" + SERVER);

		// The admin screen gets the signed-in account, looked up by server and port 5222, as its
		// now_user extra.
		AdminBroadcastAct admin = (AdminBroadcastAct) Screens.start(new Intent(app, AdminBroadcastAct.class)
				.putExtra("now_user", IdEntityUtil.getIdEntityByServerPort(app.getContentResolver(), SERVER, 5222)));
		Screens.run(300);
		((EditText) admin.findViewById(R.id.aab_cet_content)).setText("明天放假");
		admin.findViewById(R.id.aab_btn_send).performClick();
		// Sending text with no contacts chosen is refused with this toast.
		assertEquals("请选择需要广播的联系人……", ShadowToast.getTextOfLatestToast());

		admin.findViewById(R.id.aab_btn_addroster).performClick();
		BroadcastSelectedAct select = Screens.runUntil(BroadcastSelectedAct.class, 10000);
		Screens.run(300);
		ListView list = (ListView) select.findViewById(R.id.roster_listview);
		// Clicking a row's front view toggles that contact. Two contacts give the count of 2
		// checked below.
		Accounts.tapRow(list, bob).findViewById(R.id.front).performClick();
		Accounts.tapRow(list, cat).findViewById(R.id.front).performClick();
		select.findViewById(R.id.btn_next).performClick();
		// Next returns to the same admin instance, whose count label now reflects the selection.
		Screens.runUntil(AdminBroadcastAct.class, 10000);
		assertEquals("已选：2 联系人", ((TextView) admin.findViewById(R.id.aav_tv_count)).getText().toString());

		admin.findViewById(R.id.aab_btn_send).performClick();
		assertEquals("已广播成功！", ShadowToast.getTextOfLatestToast());
		// Each recipient's collector must receive the body within 10 s.
		for (PacketCollector inbox : inboxes)
			assertEquals("明天放假", ((Message) inbox.nextResult(10000)).getBody());
	}

	@Test
	public void massMessageTakesAtMostFifty() throws Exception {
		String ann = Accounts.register(SERVER, "a");
		XMPPConnection other = Accounts.connect(SERVER, ann, "pw");
		// Creates 51 roster entries, u101 to u151 in group 同事, one more than the limit. They come
		// from a second connection of ann, so the app's login pulls them in.
		for (int i = 1; i <= 51; i++)
			other.getRoster().createEntry("u" + (100 + i) + "@" + SERVER, null, new String[] { "同事" });
		MainActivity main = Accounts.login(SERVER, ann);
		// u151 is the last entry created; its row, owned by ann, shows that the roster has synced.
		Accounts.runUntilRow("jid = ? and owner_jid = ?", "u151@" + SERVER, ann + "@" + SERVER);
		Accounts.tapRow(Accounts.addressBook(main), "消息群发");
		BroadcastSelectedAct select = Screens.runUntil(BroadcastSelectedAct.class, 10000);
		Screens.run(300);

		// no one chosen: nothing to go on with
		select.findViewById(R.id.btn_next).performClick();
		Screens.run(300);
		// With nothing chosen, Next opens no other screen and the picker stays on top.
		assertEquals(select, Screens.top());

		// Select-all ticks all 51; Next is then refused with a toast naming both the limit and the
		// count.
		select.findViewById(R.id.selected_all_cb).performClick();
		select.findViewById(R.id.btn_next).performClick();
		assertEquals("最多选择50人，已选择51人", ShadowToast.getTextOfLatestToast());
		Screens.run(300);
		assertEquals(select, Screens.top());

		// Unticking u151 leaves exactly 50, the most allowed, so Next now opens MassMessageAct
		// with 50 recipients.
		Accounts.tapRow((ListView) select.findViewById(R.id.roster_listview), "u151").findViewById(R.id.front).performClick();
		select.findViewById(R.id.btn_next).performClick();
		MassMessageAct mass = Screens.runUntil(MassMessageAct.class, 10000);
		assertEquals("收信人：50 人", ((TextView) mass.findViewById(R.id.amm_tv_count)).getText().toString());
	}
}
