/*
 * Forwards a text message by picking an account and then a contact, confirms in the dialog, and
 * checks that the contact receives it on the server. Two accounts are bound on one server and made
 * friends; the test waits for the mutual roster row before starting, so the contact picker has
 * him. Accounts.tearDown runs before and after the test, so sessions do not carry over.
 */
package com.selrelio.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.ListView;

import com.example.syim.HostContext;
import com.example.syim.R;
import com.example.syim.Screens;
import com.selrelio.util.ForwardInfo;
import com.selrelio.util.IdEntity;

import org.jivesoftware.smack.packet.Message;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * Forwarding a chat message (ChatAdapter's extras) through the pickers: account, then contact,
 * confirmed in ForwardDialog; the contact gets it and the chat with him opens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostContext.class)
public class ShareSelectedServerActTest {

	/**
	 * Taps a row of roster_listview, building its view from the adapter and using the position as
	 * the id.
	 */
	private static void tap(Activity a, int position) {
		ListView list = (ListView) a.findViewById(R.id.roster_listview);
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	@Before
	@After
	public void logout() {
		Accounts.tearDown();
	}

	@Test
	public void forwardedTextReachesThePickedContact() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		String to = LoginActivityTest.newName("c");
		LoginActivityTest.bindServer(to);
		IdEntity me = LoginActivityTest.bindServer(LoginActivityTest.newName("s"));
		// friends on the server: the roster the service syncs at login has him
		Accounts.friends(LoginActivityTest.SERVER, me.getName(), to, "secret1");
		// Waits until the synced roster row exists with subscription 'both' for this owner.
		Accounts.runUntilRow("jid = ? and owner_jid = ? and Subscription = 'both'", to + "@" + LoginActivityTest.SERVER, me.getNameServer());

		// The forward type and content ride as extras on the picker's starting intent.
		Activity servers = Screens.start(new Intent(app, ShareSelectedServerAct.class).putExtra("SHIM_FORWARD", 1)
				.putExtra(ForwardInfo.FORWARD_TYPE, ForwardInfo.TYPE_TEXT).putExtra(ForwardInfo.CONTENT, "转给你看"));
		tap(servers, 0);
		Activity rosters = Screens.runUntil(ShareSelectRosterAct.class, 2000);
		// row 0 is the group chat entry, then the contact
		tap(rosters, 1);
		// send is the confirm button of the latest dialog.
		ShadowDialog.getLatestDialog().findViewById(R.id.send).performClick();
		Activity chat = Screens.runUntil(ChatActivity.class, 5000);
		assertEquals(to + "@" + LoginActivityTest.SERVER, chat.getIntent().getDataString());
		// The account picker must be cleared or finishing once the chat opens.
		assertTrue(ShareSelectedServerAct.SSSA == null || ShareSelectedServerAct.SSSA.isFinishing());

		// The contact signs in with its own password and reads the first message waiting for it.
		Message got = LoginActivityTest.firstMessage(to, "secret1");
		assertEquals("转给你看", got.getBody());
	}
}
