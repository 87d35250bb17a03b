/*
 * Robolectric tests that drive MainActivity against an XMPP server at im.example, using extra
 * Smack connections to act as a contact or as the account's own second client. Each test registers
 * fresh accounts, logs in through Accounts, acts on views or on the peer's roster, and then polls
 * until the app or the server shows the effect. The polling helpers (row, until,
 * messageInTheBackground) check a condition, call Screens.run between checks, and fail once their
 * deadline passes. The only state the tests share is the peer field and the app-wide service,
 * which logout tears down around every test.
 */
package com.selrelio.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.syim.HostContext;
import com.example.syim.R;
import com.example.syim.Screens;
import com.selrelio.service.XXService;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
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
 * The main window against the stand-in server: a chat that runs both ways from the recent list,
 * the new-message notification, the contacts tree following the account's roster and its menus,
 * the status picker, the title-bar menus and the tabs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostContext.class)
public class MainActivityTest {
	static final String SERVER = "im.example";

	/**
	 * The one extra connection that logout closes. Tests that open a second extra connection, such
	 * as bobs, disconnect it themselves in a finally block.
	 */
	private XMPPConnection peer;

	/** the service outlives a test (of this class or an earlier one): log it out and take it off the app's listener lists */
	@Before
	@After
	public void logout() {
		// JUnit creates a new instance for each test, so peer is still null when this runs as
		// @Before. Only the @After run closes a connection, and only if the test set one.
		if (peer != null)
			peer.disconnect();
		LoginActivityTest.leave();
	}

	/** an account registered on the stand-in with its admin code */
	static String newAccount(String prefix) throws Exception {
		return Accounts.register(SERVER, prefix);
	}

	/** the main window, logged in as the login screen leaves an account */
	static MainActivity login(String user) throws Exception {
		return Accounts.login(SERVER, user);
	}

	/** another client of an account, from its own resource */
	static XMPPConnection connect(String user) throws Exception {
		return Accounts.connect(SERVER, user, "pw");
	}

	/**
	 * The recipient is a bare user name, and the domain is added here. sendPacket returns without
	 * waiting for delivery, so callers poll the screen afterwards.
	 */
	static void send(XMPPConnection from, String to, String body) {
		Message m = new Message(to + "@" + SERVER, Message.Type.chat);
		m.setBody(body);
		from.sendPacket(m);
	}

	/**
	 * getChildAt counts only laid-out children, so the flat position is shifted by the first
	 * visible one. For example, position 3 with first visible 1 uses child 2. The position must be
	 * on screen.
	 */
	private static void tap(ExpandableListView list, int position) {
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position,
				list.getItemIdAtPosition(position));
	}

	/** the row of the list showing the text (a group as "name (online/all)") */
	private static View row(ExpandableListView list, String text) throws Exception {
		// One 10 s deadline covers the whole search. Each pass scans the current children, then
		// lets the app run 100 ms so the list can refill.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			for (int i = 0; i < list.getChildCount(); i++) {
				// Returns the first child whose texts include the string. An exact-match group
				// label such as "同事 (0/1)" therefore also checks the counts.
				if (Screens.texts(list.getChildAt(i)).contains(text))
					return list.getChildAt(i);
			}
			assertTrue("no row \"" + text + "\": " + Screens.texts(list), System.currentTimeMillis() < end);
			Screens.run(100);
		}
	}

	/** opens the group of the tree */
	private static void expand(ExpandableListView tree, String group) throws Exception {
		// getExpandableListPosition packs the flat position, and getPackedPositionGroup extracts
		// its group index from that value.
		int position = tree.getPositionForView(row(tree, group));
		// Tapping a group toggles it, so an already open group is left alone rather than closed.
		if (!tree.isGroupExpanded(ExpandableListView.getPackedPositionGroup(tree.getExpandableListPosition(position))))
			tap(tree, position);
	}

	/** a long press on the row, then the item of the menu it opens */
	private static void longPress(ExpandableListView list, String text, String item) throws Exception {
		View v = row(list, text);
		int position = list.getPositionForView(v);
		// Calls the long-click listener directly with the row's view, position and id, instead of
		// simulating a held touch.
		list.getOnItemLongClickListener().onItemLongClick(list, v, position, list.getItemIdAtPosition(position));
		pick(item);
	}

	/** the item of the quick-action menu shown */
	private static void pick(String item) throws Exception {
		// Takes the most recent popup window. Each of its children is expected to be a TextView.
		ViewGroup menu = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		for (int i = 0; i < menu.getChildCount(); i++) {
			// Every child whose text equals the item is clicked. If none matches, nothing happens
			// and no assertion fails here.
			if (item.equals(((TextView) menu.getChildAt(i)).getText().toString()))
				menu.getChildAt(i).performClick();
		}
		Screens.run(100);
	}

	/** types into the dialog shown (if given) and confirms it */
	private static void confirm(String typed) throws Exception {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		if (typed != null) {
			// Text dialogs have editText. The move dialog has a different field instead, which is
			// used when editText is absent.
			View input = dialog.findViewById(R.id.editText);
			((EditText) (input != null ? input : dialog.findViewById(R.id.moverosterentrytogroupview_gv))).setText(typed);
		}
		// A null text, as in the delete confirmation, skips typing and only presses the positive
		// button.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screens.run(100);
	}

	/** waits for what the servers pass on to the other clients */
	private static void until(String what, Callable<Boolean> done) throws Exception {
		// Used for changes that reach the peer's roster from the server. The condition is
		// rechecked every 100 ms for up to 10 s.
		long end = System.currentTimeMillis() + 10000;
		while (!done.call()) {
			assertTrue(what, System.currentTimeMillis() < end);
			Screens.run(100);
		}
	}

	private static NotificationManager notifications() {
		return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private static Vibrator vibrator() {
		return (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
	}

	/** the contacts tab of the account, Bob added to 同事 from its other client */
	private ExpandableListView contactsWithBob(String me, String bob) throws Exception {
		// Switches to the contacts tab first, so the tree exists when the roster push arrives.
		MainActivity main = login(me);
		main.findViewById(R.id.rb_comment).performClick();
		// A second client of the same account, so the server forwards the new entry to the app.
		peer = connect(me);
		// Bob is not logged in, so his group first shows as "同事 (0/1)", meaning none of its one
		// contact is online.
		peer.getRoster().createEntry(bob + "@" + SERVER, "Bob", new String[] { "同事" });
		return (ExpandableListView) main.findViewById(R.id.iphone_tree_view);
	}

	/** the user leaves the main window for the home screen, then a message comes */
	private static Notification messageInTheBackground(MainActivity main, XMPPConnection from, String to, String body)
			throws Exception {
		// Two back presses take the main window to the home screen.
		main.onBackPressed();
		main.onBackPressed();
		long end = System.currentTimeMillis() + 10000;
		// A value of -1 counts as still in the foreground. The message is sent only after the
		// value changes, so the app handles it as a background arrival.
		while (LockAct.OUTTIME == -1) {
			assertTrue("still in the foreground", System.currentTimeMillis() < end);
			Screens.run(50);
		}
		// The second wait shares the same end time, so both waits together get 10 s.
		send(from, to, body);
		while (shadowOf(notifications()).getAllNotifications().isEmpty()) {
			assertTrue("no notification", System.currentTimeMillis() < end);
			Screens.run(100);
		}
		return shadowOf(notifications()).getAllNotifications().get(0);
	}

	@Test
	public void chatRunsBothWaysFromTheRecentList() throws Exception {
		String me = newAccount("me"), bob = newAccount("bob");
		peer = connect(bob);
		// The collector is made before login, so no message from the app can arrive before it is
		// listening.
		PacketCollector inbox = peer.createPacketCollector(new PacketTypeFilter(Message.class));
		MainActivity main = login(me);

		send(peer, me, "你好");
		Accounts.runUntilShown("你好", 10000);
		send(peer, me, "在吗");
		// the conversation with the newest message, its unread count beside it, and (counted a moment
		// later) the count on the tab
		Accounts.runUntilShown("在吗", 10000);
		List<String> recent = Screens.texts(Screens.run(300));
		// In the recent list the unread count is the text just before the contact's name. Two
		// messages give "2".
		assertEquals("2", recent.get(recent.indexOf(bob) - 1));
		// The last text on screen is the tab's total count, which is updated a moment after the
		// row.
		assertEquals("2", recent.get(recent.size() - 1));

		// Opens the conversation at flat position 1 of the recent list.
		tap((ExpandableListView) main.findViewById(R.id.content).findViewById(R.id.recent_listview), 1);
		ChatActivity chat = Screens.runUntil(ChatActivity.class, 5000);
		((EditText) chat.findViewById(R.id.chat_input)).setText("收到");
		chat.findViewById(R.id.chat_send_btn).performClick();
		// nextResult waits up to 10 s. A timeout returns null and fails here with an exception.
		assertEquals("收到", ((Message) inbox.nextResult(10000)).getBody());
		send(peer, me, "再见");
		List<String> shown = Accounts.runUntilShown("再见", 10000);
		// The reply appears below the first incoming message, so the chat keeps the order in which
		// messages were sent and received.
		assertTrue(shown.indexOf("你好") < shown.indexOf("收到"));

		chat.findViewById(R.id.chat_back_btn).performClick();
		Screens.runUntil(MainActivity.class, 5000);
		send(peer, me, "还在吗");
		recent = Accounts.runUntilShown("还在吗", 10000);
		// what was read in the chat no longer counts
		assertEquals("1", recent.get(recent.indexOf(bob) - 1));
	}

	@Test
	public void contactsTreeFollowsTheRoster() throws Exception {
		String me = newAccount("me"), bob = newAccount("bob");
		MainActivity main = login(me);
		main.findViewById(R.id.rb_comment).performClick();
		Accounts.runUntilShown("还没有联系人", 5000);

		// the account adds Bob from another client; the server tells the app
		peer = connect(me);
		peer.getRoster().createEntry(bob + "@" + SERVER, "Bob", new String[] { "同事" });
		// Labels read "name (online/all)". Bob is offline, so the group shows 0/1.
		Accounts.runUntilShown("同事 (0/1)", 10000);
		// Position 0 is the only group, and tapping it opens the group to show Bob.
		tap((ExpandableListView) main.findViewById(R.id.iphone_tree_view), 0);
		Accounts.runUntilShown("Bob", 5000);

		// Bob accepts and comes online
		XMPPConnection bobs = connect(bob);
		// accept_all makes Bob's client approve the pending subscription request. Once Bob is
		// online, the label turns to 1/1.
		bobs.getRoster().setSubscriptionMode(Roster.SubscriptionMode.accept_all);
		try {
			Accounts.runUntilShown("同事 (1/1)", 10000);
		} finally {
			bobs.disconnect();
		}

		// a server's own address (no "@") added to the roster; the main window still opens
		peer.getRoster().createEntry("chat.example", "服务器", new String[] { "同事" });
		// Waits until the app has stored an entry whose jid is the bare server address.
		Accounts.runUntilRow("jid = ?", "chat.example");
		assertTrue(Screens.start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)) instanceof MainActivity);
	}

	@Test
	public void newMessageInTheBackgroundNotifiesAndItsClickOpensTheRecentList() throws Exception {
		String me = newAccount("me"), bob = newAccount("bob");
		peer = connect(bob);
		MainActivity main = login(me);
		Notification n = messageInTheBackground(main, peer, me, "在吗");
		assertEquals("有 1 个联系人给你发来 1 条新消息", n.extras.getString(Notification.EXTRA_TEXT));
		// vibration on by default
		assertArrayEquals(new long[] { 0, 200, 100, 200 }, shadowOf(vibrator()).getPattern());

		// the click goes to ClickNotificationReceiver, which opens the main window
		HostContext.broadcast(shadowOf(n.contentIntent).getSavedIntent());
		List<String> recent = Accounts.runUntilShown("在吗", 5000);
		// The notification click starts a new MainActivity instance rather than returning to the
		// old one.
		assertTrue(Screens.top() instanceof MainActivity && Screens.top() != main);
		assertEquals("1", recent.get(recent.indexOf(bob) - 1));
		// Opening the recent list clears the new-message notification.
		assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
	}

	@Test
	public void newMessageNoticeSwitchesSilenceTheNotification() throws Exception {
		String me = newAccount("me"), bob = newAccount("bob");
		peer = connect(bob);
		MainActivity main = login(me);
		main.findViewById(R.id.rb_mylist).performClick();
		Screens.run(200);
		main.findViewById(R.id.rel_info_news).performClick();
		NewMsgNotice notice = Screens.runUntil(NewMsgNotice.class, 5000);
		// Both switches start on, so one click each turns sound and vibration off.
		notice.findViewById(R.id.an_sw_vioce).performClick();
		notice.findViewById(R.id.an_sw_vibrate).performClick();
		notice.findViewById(R.id.show_left_fragment_btn).performClick();
		Screens.runUntil(MainActivity.class, 5000);

		Notification n = messageInTheBackground(main, peer, me, "在吗");
		assertEquals("有 1 个联系人给你发来 1 条新消息", n.extras.getString(Notification.EXTRA_TEXT));
		// With vibration off, no pattern was ever set.
		assertNull(shadowOf(vibrator()).getPattern());
	}

	@Test
	public void unsentMessageIsNotCountedAsUnread() throws Exception {
		String me = newAccount("me"), bob = newAccount("bob");
		peer = connect(bob);
		MainActivity main = login(me);
		send(peer, me, "你好");
		Accounts.runUntilShown("你好", 10000);
		tap((ExpandableListView) main.findViewById(R.id.content).findViewById(R.id.recent_listview), 1);
		ChatActivity chat = Screens.runUntil(ChatActivity.class, 5000);

		// the connection is lost: what is written waits to be sent
		XXService.mXxService.logout();
		((EditText) chat.findViewById(R.id.chat_input)).setText("稍后");
		chat.findViewById(R.id.chat_send_btn).performClick();
		// The message is still shown in the chat while it waits for the connection.
		Accounts.runUntilShown("稍后", 5000);
		Screens.run(300);
		// The unread badge stays hidden, because the app's own message waiting to be sent does not
		// count.
		assertEquals(View.GONE, main.findViewById(R.id.new_wx_btn).getVisibility());
	}

	@Test
	public void titleButtonsOpenTheMenusAndTheTabsSwitch() throws Exception {
		MainActivity main = login(newAccount("me"));
		View left = main.findViewById(R.id.main_left_fragment), right = main.findViewById(R.id.main_right_fragment);
		View content = main.findViewById(R.id.content);
		// the left menu: the recent chats; the right one: the saved servers
		main.findViewById(R.id.show_left_fragment_btn).performClick();
		Screens.run(300);
		// Opening one side menu leaves the other closed.
		assertTrue(left.isShown() && !right.isShown());
		assertTrue(Screens.texts(left).contains("还没有会话"));
		main.findViewById(R.id.show_right_fragment_btn).performClick();
		Screens.run(300);
		assertTrue(right.isShown() && !left.isShown());
		// The right menu lists the server the account logged in to.
		assertTrue(Screens.texts(right).contains(SERVER));

		main.findViewById(R.id.rb_comment).performClick();
		Screens.run(200);
		assertEquals("好友", Screens.texts(content).get(0));
		main.findViewById(R.id.rb_mylist).performClick();
		Screens.run(200);
		assertEquals("设置", Screens.texts(content).get(0));
		main.findViewById(R.id.rb_attention).performClick();
		Screens.run(200);
		assertEquals(Arrays.asList("还没有会话"), Screens.texts(content));
	}

	@Test
	public void statusPickerSendsTheChosenPresence() throws Exception {
		String me = newAccount("me");
		MainActivity main = login(me);
		// the account's other client hears its presence
		peer = connect(me);
		// Presences the app sends reach the account's other resource through the server.
		PacketCollector presences = peer.createPacketCollector(new PacketTypeFilter(Presence.class));
		main.findViewById(R.id.ivTitleName).performClick();
		pick("离开");
		Presence p;
		// Earlier presences, such as the initial available one, are skipped until the away one
		// arrives.
		do {
			p = (Presence) presences.nextResult(10000);
		} while (p.getMode() != Presence.Mode.away);
		// The status text sent is the label picked from the menu.
		assertEquals("离开", p.getStatus());
		assertEquals(R.drawable.status_leave,
				shadowOf(((ImageView) main.findViewById(R.id.ivTitleStatus)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void groupMenuRenamesAGroupButNotTheUngroupedOne() throws Exception {
		ExpandableListView tree = contactsWithBob(newAccount("me"), newAccount("bob"));
		final Roster roster = peer.getRoster();
		// A null group list puts Carl under "未分组", the row that cannot be renamed.
		roster.createEntry(newAccount("carl") + "@" + SERVER, "Carl", null);

		// The ungrouped row's rename is refused with a toast, and no dialog is confirmed.
		longPress(tree, "未分组 (0/1)", "重命名");
		assertEquals("分组名称不能为空", ShadowToast.getTextOfLatestToast());
		longPress(tree, "同事 (0/1)", "重命名");
		confirm("同学");
		Accounts.runUntilShown("同学 (0/1)", 10000);
		// The rename must also reach the server: the new group exists and the old one is gone from
		// the peer's roster.
		until("group not renamed on the server", () -> roster.getGroup("同学") != null && roster.getGroup("同事") == null);
	}

	@Test
	public void contactMenuRenamesAndMovesButNotAContactGone() throws Exception {
		String bob = newAccount("bob");
		ExpandableListView tree = contactsWithBob(newAccount("me"), bob);
		final Roster roster = peer.getRoster();
		final String jid = bob + "@" + SERVER;
		expand(tree, "同事 (0/1)");

		longPress(tree, "Bob", "重命名");
		confirm("老鲍");
		// Waits for the renamed row in the tree before checking the server.
		row(tree, "老鲍");
		until("not renamed on the server", () -> "老鲍".equals(roster.getEntry(jid).getName()));
		longPress(tree, "老鲍", "移动");
		confirm("朋友");
		expand(tree, "朋友 (0/1)");
		until("not moved on the server", () -> roster.getGroup("朋友") != null && roster.getGroup("朋友").contains(jid));

		// removed from the other client while the rename dialog is open
		longPress(tree, "老鲍", "重命名");
		// Removed from the second client while the dialog still holds the old entry.
		roster.removeEntry(roster.getEntry(jid));
		Accounts.runUntilShown("还没有联系人", 10000);
		confirm("鲍勃");
		// Confirming the rename after the removal shows the failure toast instead of renaming.
		assertEquals("修改备注失败", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void contactMenuAsksForTheSubscriptionAgainAndDeletes() throws Exception {
		String me = newAccount("me"), bob = newAccount("bob");
		XMPPConnection bobs = connect(bob);
		// With manual mode, Bob's client does not answer subscription requests on its own, so the
		// test answers them.
		bobs.getRoster().setSubscriptionMode(Roster.SubscriptionMode.manual);
		// Collects every presence that Bob's client receives, including subscription requests.
		PacketCollector asks = bobs.createPacketCollector(new PacketTypeFilter(Presence.class));
		try {
			ExpandableListView tree = contactsWithBob(me, bob);
			final Roster roster = peer.getRoster();
			final String jid = bob + "@" + SERVER;
			// Bob turns the first request down
			while (((Presence) asks.nextResult(10000)).getType() != Presence.Type.subscribe)
				;
			// An unsubscribed reply turns the request down.
			Presence no = new Presence(Presence.Type.unsubscribed);
			no.setTo(me + "@" + SERVER);
			bobs.sendPacket(no);
			// A null status means no request is pending any more, while the entry itself stays on
			// the roster.
			until("not turned down", () -> roster.getEntry(jid) != null && roster.getEntry(jid).getStatus() == null);
			expand(tree, "同事 (0/1)");

			longPress(tree, "Bob", "添加");
			Presence p;
			// Presences other than a new subscribe request are skipped.
			do {
				p = (Presence) asks.nextResult(10000);
			} while (p.getType() != Presence.Type.subscribe);
			// The request comes from the account's bare address.
			assertEquals(me + "@" + SERVER, p.getFrom());

			longPress(tree, "Bob", "删除");
			// The delete dialog has no field, so only the positive button is pressed.
			confirm(null);
			Accounts.runUntilShown("还没有联系人", 10000);
			until("not deleted on the server", () -> roster.getEntry(jid) == null);
		} finally {
			bobs.disconnect();
		}
	}

	@Test
	public void pullToRefreshLogsInAgain() throws Exception {
		MainActivity main = login(newAccount("me"));
		main.findViewById(R.id.rb_comment).performClick();
		// the connection is lost
		XXService.mXxService.logout();
		Screens.run(300);
		assertFalse(XXService.mXxService.isAuthenticated());

		View pull = main.findViewById(R.id.pull_refresh_scrollview);
		long t = SystemClock.uptimeMillis();
		// All events share one time. The finger goes down near the top at y=1.
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 1, 0));
		// Twenty moves in 20-pixel steps pull from y=20 down to y=400.
		for (int y = 20; y <= 400; y += 20)
			pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, y, 0));
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 400, 0));
		long end = System.currentTimeMillis() + 20000;
		// Logging in again can take longer than the other waits, so this one gets 20 s. It ends
		// when the success toast appears.
		while (!"刷新成功!".equals(ShadowToast.getTextOfLatestToast())) {
			assertTrue("not refreshed", System.currentTimeMillis() < end);
			Screens.run(100);
		}
		assertTrue(XXService.mXxService.isAuthenticated());
	}
}
