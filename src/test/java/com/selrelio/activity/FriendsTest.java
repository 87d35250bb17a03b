/*
 * Drives two accounts on one server through a friend request from start to finish, then checks
 * that an empty search finds no one. The first test registers Bob directly and signs Ann up
 * through LoginActivity with the server's code. Ann searches for Bob and sends him a request. It
 * then switches to a fresh device, signs in as Bob and accepts. Last, it confirms the friendship
 * is mutual both in Bob's app and on Ann's own Smack connection. Accounts and Screens keep the
 * host state the tests share, so each test is wrapped by Accounts.tearDown.
 */
package com.selrelio.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.example.syim.HostContext;
import com.example.syim.R;
import com.example.syim.Screens;

import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.RosterPacket;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Friends on the server with user search (BookFragment's 新的朋友 row): one account finds
 * another and asks, the other sees the request among its new friends and agrees.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostContext.class)
public class FriendsTest {
	private static final String SERVER = "openfire.im-server.example";

	/**
	 * Running the teardown both before and after keeps a service or stored account left by one
	 * test out of the next, whatever order JUnit picks.
	 */
	@Before
	@After
	public void freshHost() {
		Accounts.tearDown();
	}

	/**
	 * Presses the positive button (button1) of the latest dialog and fails if that dialog is not
	 * showing.
	 */
	private static void okDialog() throws Exception {
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		d.findViewById(android.R.id.button1).performClick();
	}

	@Test
	public void foundUserAsksAndTheOtherAgrees() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Bob exists on the server before the screens start, so Ann's search has someone to find.
		final String bob = Accounts.register(SERVER, "b");

		// a new user binds the server and looks for Bob from the address book's 新的朋友
		Activity login = Screens.start(new Intent(app, LoginActivity.class).putExtra("type", 1)
				.putExtra("result", Accounts.serverCode(SERVER)));
		// Gives LoginActivity time to take in the server code before the form is filled.
		Screens.run(500);
		String ann = LoginActivityTest.newName("a");
		LoginActivityTest.fill(login, ann, "secret1");
		// Registration and login go over the network, hence the long wait.
		MainActivity main = Screens.runUntil(MainActivity.class, 30000);
		Accounts.tapRow(Accounts.addressBook(main), "邀请新用户");
		Screens.runUntil(NewFriendActivity.class, 2000).findViewById(R.id.search_user_btn).performClick();
		SearchUserActivity search = Screens.runUntil(SearchUserActivity.class, 10000);
		Screens.run(300);
		((EditText) search.findViewById(R.id.search_value_tx)).setText(bob);
		search.findViewById(R.id.search_user_btn).performClick();
		ListView found = (ListView) search.findViewById(R.id.search_result_listview);
		Screens.run(100);
		// tapRow hands back Bob's row view; its agree image sends the request.
		Accounts.tapRow(found, bob).findViewById(R.id.agree_image).performClick();
		// The dialog's visible texts in order: title, the message naming Bob, and the OK button.
		assertEquals("[操作信息, 添加[" + bob + "]为好友成功！！！, OK]", Screens.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).toString());
		okDialog();
		Screens.runUntil(NewFriendActivity.class, 10000);

		// Bob, on his own phone, sees the request and agrees
		Accounts.newDevice();
		main = Accounts.login(SERVER, bob);
		// Waits until Bob's local roster holds Ann with subscription "from", so her request has
		// reached his device.
		Accounts.runUntilRow("jid = ? and Subscription = 'from'", ann + "@" + SERVER);
		// the address book's invite row counts the request waiting for him
		View invite = Accounts.tapRow(Accounts.addressBook(main), "邀请新用户");
		assertTrue(Screens.texts(invite).toString(), Screens.texts(invite).contains("1"));
		NewFriendActivity requests = Screens.runUntil(NewFriendActivity.class, 10000);
		Screens.run(300);
		ListView list = (ListView) requests.findViewById(R.id.roster_listview);
		Accounts.tapRow(list, ann).findViewById(R.id.agreeAdd_btn).performClick();
		okDialog();
		main = Screens.runUntil(MainActivity.class, 10000);

		// once Ann is online the friendship is mutual: Bob's roster shows her online, hers him
		final XMPPConnection other = Accounts.connect(SERVER, ann, "secret1");
		main.findViewById(R.id.contacts_tab_roster).performClick();
		Accounts.runUntilShown("好友 (1/1)", 10000);
		// Polls Ann's server-side roster until Bob is there with type both; the null check covers
		// the time before the roster arrives.
		Accounts.waitFor("not in Ann's roster", () -> {
			RosterEntry e = other.getRoster().getEntry(bob + "@" + SERVER);
			return e != null && e.getType() == RosterPacket.ItemType.both;
		});
	}

	@Test
	public void searchWithNoNameFindsNoOne() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Accounts.login(SERVER, Accounts.register(SERVER, "a"));
		// The "adduser" data URI opens the search screen directly, without going through the
		// address book.
		Activity search = Screens.start(new Intent(app, SearchUserActivity.class).setData(android.net.Uri.parse("adduser")));
		Screens.run(500);
		// The name field is left empty, which must give the not-found toast and an empty result
		// list.
		search.findViewById(R.id.search_user_btn).performClick();
		assertEquals("没有找到相关的信息!!!", ShadowToast.getTextOfLatestToast());
		assertEquals(0, ((ListView) search.findViewById(R.id.search_result_listview)).getCount());
	}
}
