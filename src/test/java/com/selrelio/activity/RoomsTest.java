package com.selrelio.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Checkable;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.example.projectmanager.FlingTest;
import com.example.projectmanager.TimelineAdapter;
import com.example.syim.HostContext;
import com.example.syim.R;
import com.example.syim.Screens;
import com.selrelio.app.XXBroadcastReceiver;
import com.selrelio.db.NotesubProvider;
import com.selrelio.db.WorkProvider;
import com.selrelio.db.WorkUserProvider;
import com.selrelio.service.XXService;
import com.selrelio.util.IdEntityUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smackx.muc.Affiliate;
import org.jivesoftware.smackx.muc.MultiUserChat;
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
 * Group rooms, their settings, and the projects and tasks kept in them, driven through the screens
 * against the stand-in server with several accounts. Account names stay within 8 characters: the
 * room screens cut longer names.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostContext.class)
public class RoomsTest {
	private static final String SERVER = "im.example";
	private static final long DAY = 24 * 3600 * 1000L;

	private final List<XMPPConnection> peers = new ArrayList<XMPPConnection>();

	/** a service left by an earlier test is signed out first, this test's at its end */
	@Before
	@After
	public void freshHost() {
		for (XMPPConnection peer : peers)
			peer.disconnect();
		XXService service = XXService.mXxService;
		if (service != null) {
			service.logout();
			XXBroadcastReceiver.mListeners.remove(service);
			BaseActivity.mListeners.remove(service);
		}
		LoginActivityTest.leave();
	}

	private static String newAccount(String prefix) throws Exception {
		return Accounts.register(SERVER, prefix);
	}

	/** another client of an account */
	private XMPPConnection connect(String user, String resource) throws Exception {
		ConnectionConfiguration config = new ConnectionConfiguration(SERVER, 5222);
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		XMPPConnection c = new XMPPConnection(config);
		c.connect();
		c.login(user, "pw", resource);
		peers.add(c);
		return c;
	}

	/** friend is in user's contacts: added from another client of user and accepted by friend */
	private void befriend(String user, String friend) throws Exception {
		connect(friend, "other").getRoster().setSubscriptionMode(Roster.SubscriptionMode.accept_all);
		Roster roster = connect(user, friend).getRoster();
		roster.createEntry(friend + "@" + SERVER, friend, new String[] { "同事" });
		long end = System.currentTimeMillis() + 10000;
		RosterEntry entry;
		while ((entry = roster.getEntry(friend + "@" + SERVER)) == null || entry.getType() != RosterPacket.ItemType.to) {
			assertTrue("not accepted", System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}

	/** the main window, logged in as the login screen leaves an account */
	private static MainActivity login(String user) throws Exception {
		return Accounts.login(SERVER, user);
	}

	/** the next login on this device is another account's: this one logs out, the other logs in */
	private static MainActivity switchTo(String user) throws Exception {
		XXService.mXxService.logout();
		IdEntityUtil.resetInfoAll(RuntimeEnvironment.getApplication());
		return login(user);
	}

	private static List<String> runUntilShown(String text, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!Screens.texts(Screens.top()).contains(text)) {
			assertTrue("\"" + text + "\" not shown: " + Screens.texts(Screens.top()), System.currentTimeMillis() < end);
			Screens.run(100);
		}
		return Screens.texts(Screens.top());
	}

	/** the row (or grid cell) of a list that shows the text, once shown */
	private static View row(AbsListView list, String text) throws Exception {
		long end = System.currentTimeMillis() + 5000;
		while (true) {
			for (int i = 0; i < list.getChildCount(); i++) {
				if (Screens.texts(list.getChildAt(i)).contains(text))
					return list.getChildAt(i);
			}
			assertTrue("no row " + text + " in " + Screens.texts(list) + " of " + list.getCount(),
					System.currentTimeMillis() < end);
			Screens.run(100);
		}
	}

	private static ListView list(int id) {
		return (ListView) Screens.top().findViewById(id);
	}

	private static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** answers the dialog showing with its positive button */
	private static void confirm() throws Exception {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screens.run(300);
	}

	/** the rooms list: contacts tab, address book page, its 群聊 row */
	private static WorkActivity rooms(MainActivity main) throws Exception {
		main.findViewById(R.id.rb_comment).performClick();
		Screens.run(200);
		main.findViewById(R.id.contacts_tab_book).performClick();
		runUntilShown("群聊", 5000);
		row((ListView) main.findViewById(R.id.roster_listview), "群聊").performClick();
		return Screens.runUntil(WorkActivity.class, 5000);
	}

	/** a room made on the rooms list with the contacts ticked, back on the list */
	private static void createRoom(WorkActivity work, String name, String... members) throws Exception {
		work.findViewById(R.id.ll_createGroup).performClick();
		CreateRoomActivity create = Screens.runUntil(CreateRoomActivity.class, 5000);
		for (String member : members)
			row(list(R.id.roster_listview), member).findViewById(R.id.front).performClick();
		((EditText) create.findViewById(R.id.edit_create_room_name)).setText(name);
		create.findViewById(R.id.search_user_btn).performClick();
		Screens.runUntil(WorkActivity.class, 20000);
		runUntilShown(name, 5000);
	}

	/** a room of the rooms list opened, its chat showing */
	private static ChatActivity chat(String name) throws Exception {
		row(list(R.id.roster_listview), name).performClick();
		return Screens.runUntil(ChatActivity.class, 5000);
	}

	/** the room's members as the server keeps them */
	private List<String> members(String owner, String roomJid) throws Exception {
		List<String> names = new ArrayList<String>();
		for (Affiliate a : new MultiUserChat(connect(owner, "members"), roomJid).getMembers())
			names.add(a.getJid().split("@")[0]);
		return names;
	}

	@Test
	public void roomMadeOnTheRoomsListIsListedForItsMemberAtLogin() throws Exception {
		String me = newAccount("me"), bob = newAccount("bo");
		befriend(me, bob);
		WorkActivity work = rooms(login(me));
		assertTrue(Screens.texts(work).contains("还没有群聊"));
		work.findViewById(R.id.ll_createGroup).performClick();
		CreateRoomActivity create = Screens.runUntil(CreateRoomActivity.class, 5000);
		View createButton = create.findViewById(R.id.search_user_btn);
		EditText name = (EditText) create.findViewById(R.id.edit_create_room_name);

		// no member chosen
		createButton.performClick();
		assertEquals("至少选择一个联系人", toast());
		// ticking a contact names the room after it, until a name is typed
		row(list(R.id.roster_listview), bob).findViewById(R.id.front).performClick();
		assertEquals(bob.substring(0, 5) + "等人的群聊", name.getText().toString());
		name.requestFocus();
		name.setText("");
		createButton.performClick();
		assertEquals("注意：只能输入中文，数字，小写字母，长度1-10,无空格", toast());
		name.setText("周会");
		row(list(R.id.roster_listview), bob).findViewById(R.id.front).performClick();
		row(list(R.id.roster_listview), bob).findViewById(R.id.front).performClick();
		assertEquals("周会", name.getText().toString());

		createButton.performClick();
		Screens.runUntil(WorkActivity.class, 20000);
		runUntilShown("周会", 5000);
		assertEquals("创建成功！！！", toast());

		// the member's next login lists the room
		rooms(switchTo(bob));
		runUntilShown("周会", 5000);
	}

	@Test
	public void roomChatRunsBothWaysWithAnAtMention() throws Exception {
		String me = newAccount("me"), bob = newAccount("bo");
		befriend(me, bob);
		createRoom(rooms(login(me)), "周会", bob);
		ChatActivity chat = chat("周会");
		MultiUserChat bobs = new MultiUserChat(connect(bob, "phone"), chat.getIntent().getDataString());
		bobs.join(bob);

		EditText input = (EditText) chat.findViewById(R.id.chat_input);
		input.getText().append("@");
		AtSelectContacts at = Screens.runUntil(AtSelectContacts.class, 5000);
		runUntilShown(bob, 5000);
		ListView people = (ListView) at.findViewById(R.id.aas_lv_contacts);
		assertEquals("(我)", Screens.texts(row(people, me)).get(1));
		people.performItemClick(row(people, me), people.indexOfChild(row(people, me)), 0);
		assertEquals("不可以@自己噢！", toast());
		people.performItemClick(row(people, bob), people.indexOfChild(row(people, bob)), 0);
		Screens.runUntil(ChatActivity.class, 5000);
		assertEquals("@" + bob + " ", input.getText().toString());
		input.getText().append("开会了");
		chat.findViewById(R.id.chat_send_btn).performClick();
		Message heard;
		do {
			heard = bobs.nextMessage(10000);
		} while (heard != null && heard.getBody() == null);
		assertEquals("@" + bob + " 开会了", heard.getBody());

		bobs.sendMessage("收到");
		runUntilShown("收到", 10000);
	}

	@Test
	public void roomSettingsShowMembersAndMuteInviteKickAndDissolve() throws Exception {
		String me = newAccount("me"), bob = newAccount("bo"), carol = newAccount("cy");
		befriend(me, bob);
		befriend(me, carol);
		createRoom(rooms(login(me)), "周会", bob);
		chat("周会").findViewById(R.id.chat_setup_btn).performClick();
		RoomSetupActivity setup = Screens.runUntil(RoomSetupActivity.class, 5000);
		String roomJid = setup.getIntent().getDataString();
		String room = roomJid.split("@")[0];
		List<String> shown = runUntilShown("邀请", 10000);
		assertTrue(shown.toString(), shown.containsAll(java.util.Arrays.asList("周会", "im.example(我)", "解散群聊", bob, me)));

		// mute: the server is told, and the switch stays on when the screen opens again
		setup.findViewById(R.id.switch_screen_msg).performClick();
		assertTrue(WorkProvider.getRemindByRoster(setup.getContentResolver(), room, 5222));
		setup.findViewById(R.id.linear_left_btn).performClick();
		Screens.runUntil(ChatActivity.class, 5000).findViewById(R.id.chat_setup_btn).performClick();
		setup = Screens.runUntil(RoomSetupActivity.class, 5000);
		runUntilShown("邀请", 10000);
		assertTrue(((Checkable) setup.findViewById(R.id.switch_screen_msg)).isChecked());

		// invite another contact
		row((AbsListView) setup.findViewById(R.id.head_pic_list), "邀请").findViewById(R.id.group_user_image).performClick();
		CreateRoomActivity invite = Screens.runUntil(CreateRoomActivity.class, 5000);
		row(list(R.id.roster_listview), carol).findViewById(R.id.front).performClick();
		invite.findViewById(R.id.search_user_btn).performClick();
		setup = Screens.runUntil(RoomSetupActivity.class, 20000);
		assertEquals("邀请成功！！！", toast());
		runUntilShown(carol, 10000);

		// kick a member in edit mode
		setup.findViewById(R.id.show_right_fragment_btn).performClick();
		Screens.run(300);
		row((AbsListView) setup.findViewById(R.id.head_pic_list), bob).findViewById(R.id.delete_user_iv).performClick();
		Screens.run(300);
		assertFalse(Screens.texts(setup).contains(bob));
		List<String> members = members(me, roomJid);
		assertTrue(members.toString(), members.contains(carol) && !members.contains(bob));

		// dissolve
		setup.findViewById(R.id.set_del_task).performClick();
		Screens.run(300);
		confirm();
		Screens.runUntil(MainActivity.class, 10000);
		assertEquals(0, setup.getContentResolver().query(WorkProvider.CONTENT_URI, null, "jid = ?", new String[] { room }, null).getCount());
		try {
			MultiUserChat.getRoomInfo(connect(bob, "check"), roomJid);
			throw new AssertionError("room still there");
		} catch (XMPPException expected) {
		}
	}

	@Test
	public void memberLeavesTheRoomForGood() throws Exception {
		String me = newAccount("me"), bob = newAccount("bo");
		befriend(me, bob);
		createRoom(rooms(login(me)), "周会", bob);
		rooms(switchTo(bob));
		runUntilShown("周会", 5000);
		chat("周会").findViewById(R.id.chat_setup_btn).performClick();
		RoomSetupActivity setup = Screens.runUntil(RoomSetupActivity.class, 5000);
		String roomJid = setup.getIntent().getDataString();
		runUntilShown("(我)" + bob, 10000);

		setup.findViewById(R.id.set_del_task).performClick();
		Screens.run(300);
		assertTrue(Screens.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("退出群聊？"));
		confirm();
		Screens.runUntil(MainActivity.class, 10000);
		assertFalse(members(me, roomJid).contains(bob));
		// not listed at the next login either
		WorkActivity work = rooms(switchTo(bob));
		Screens.run(1000);
		assertTrue(Screens.texts(work).contains("还没有群聊"));
	}

	/** drags the add-task button onto a row of the timeline and lets go there */
	private static void dragOnto(FlingTest fling, View row) {
		int[] at = new int[2];
		row.getLocationOnScreen(at);
		// the screen coordinates of a phone, whose status bar the timeline counts as 20dp; the host
		// draws none
		float y = at[1] + row.getHeight() / 2 + 20 * fling.getResources().getDisplayMetrics().density;
		View add = fling.findViewById(R.id.rightbuttom);
		long down = SystemClock.uptimeMillis();
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP }) {
			MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, 10, action == MotionEvent.ACTION_DOWN ? 0 : y, 0);
			add.dispatchTouchEvent(e);
			e.recycle();
		}
	}

	/** a finger put down and lifted at the same place of the view */
	private static void touch(View v) {
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
			MotionEvent e = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 5, 5, 0);
			v.dispatchTouchEvent(e);
			e.recycle();
		}
	}

	/** a task named on the task screen, saved, back on the timeline */
	private static FlingTest saveTask(String name) throws Exception {
		CreateTaskActivity task = Screens.runUntil(CreateTaskActivity.class, 5000);
		Screens.run(300);
		((EditText) task.findViewById(R.id.edit_create_room_name)).setText(name);
		task.findViewById(R.id.search_user_btn).performClick();
		return Screens.runUntil(FlingTest.class, 5000);
	}

	/** picks a date in the date field's picker */
	private static void pickDate(EditText field, long date) throws Exception {
		MotionEvent e = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0);
		field.dispatchTouchEvent(e);
		e.recycle();
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(date);
		((DatePicker) ShadowDialog.getLatestDialog().findViewById(R.id.date_picker)).updateDate(c.get(Calendar.YEAR),
				c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		confirm();
	}

	/** the projects page: a server of the right-hand menu tapped */
	private static void projects(MainActivity main) throws Exception {
		main.findViewById(R.id.show_right_fragment_btn).performClick();
		ListView servers = list(R.id.server_listview);
		View server = row(servers, SERVER);
		servers.performItemClick(server, servers.getPositionForView(server), 0);
		runUntilShown("新建项目", 5000);
	}

	/** a task of the project list's "given to me" part */
	private static View myTask(String name) throws Exception {
		ViewGroup tasks = (ViewGroup) row(list(R.id.note_listview), name).findViewById(R.id.to_my_task_list);
		for (int i = 0; i < tasks.getChildCount(); i++) {
			if (Screens.texts(tasks.getChildAt(i)).contains(name))
				return tasks.getChildAt(i);
		}
		throw new AssertionError("no task " + name);
	}

	@Test
	public void projectTimelineTasksReachTheMemberWhoMarksThem() throws Exception {
		String me = newAccount("me"), bob = newAccount("bo"), carol = newAccount("cy"), dan = newAccount("dn");
		befriend(me, bob);
		befriend(me, carol);
		befriend(me, dan);
		MainActivity main = login(me);
		SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat day = new SimpleDateFormat("MM/dd");
		long today = date.parse(date.format(System.currentTimeMillis())).getTime();
		// a new project: a room with two members and a schedule, listed with its days left
		projects(main);
		main.findViewById(R.id.note_create).performClick();
		CreateRoomActivity create = Screens.runUntil(CreateRoomActivity.class, 5000);
		pickDate((EditText) create.findViewById(R.id.et_end_time), today + 3 * DAY);
		row(list(R.id.roster_listview), bob).findViewById(R.id.front).performClick();
		row(list(R.id.roster_listview), carol).findViewById(R.id.front).performClick();
		((EditText) create.findViewById(R.id.edit_create_room_name)).setText("项目");
		create.findViewById(R.id.search_user_btn).performClick();
		Screens.runUntil(MainActivity.class, 20000);
		runUntilShown("剩余2天", 10000);
		row(list(R.id.note_listview), "项目").findViewById(R.id.front).performClick();
		FlingTest fling = Screens.runUntil(FlingTest.class, 5000);
		List<String> timeline = Screens.texts(fling);
		assertEquals(day.format(today), timeline.get(timeline.indexOf("开始") - 1));
		assertEquals(day.format(today + 3 * DAY), timeline.get(timeline.indexOf("结束") - 1));

		// the schedule edited: a week long, with another member
		fling.findViewById(R.id.search_user_btn).performClick();
		CreateRoomActivity edit = Screens.runUntil(CreateRoomActivity.class, 5000);
		assertEquals(date.format(today), ((EditText) edit.findViewById(R.id.et_start_time)).getText().toString());
		pickDate((EditText) edit.findViewById(R.id.et_end_time), today + 7 * DAY);
		row(list(R.id.roster_listview), dan).findViewById(R.id.front).performClick();
		edit.findViewById(R.id.search_user_btn).performClick();
		Screens.runUntil(FlingTest.class, 20000).onKeyDown(KeyEvent.KEYCODE_BACK, null);
		runUntilShown("剩余6天", 10000);
		row(list(R.id.note_listview), "项目").findViewById(R.id.front).performClick();
		fling = Screens.runUntil(FlingTest.class, 5000);
		timeline = Screens.texts(fling);
		assertEquals(day.format(today + 7 * DAY), timeline.get(timeline.indexOf("结束") - 1));

		// tasks on the 2nd, 3rd and 4th day, for the room's members
		ListView rows = (ListView) fling.findViewById(R.id.listView1);
		dragOnto(fling, rows.getChildAt(2));
		// the task screen shows the room's members beside its invite and delete tiles
		View members = Screens.runUntil(CreateTaskActivity.class, 5000).findViewById(R.id.head_pic_list);
		for (long end = System.currentTimeMillis() + 5000; !Screens.texts(members).containsAll(java.util.Arrays.asList(bob, carol, dan)); Screens.run(100))
			assertTrue(Screens.texts(members).toString(), System.currentTimeMillis() < end);
		Screens.top().findViewById(R.id.search_user_btn).performClick();
		assertEquals("注意：只能输入中文，数字，字母，(长度1-20)!!!", toast());
		fling = saveTask("写报告");
		dragOnto(fling, rows.getChildAt(3));
		fling = saveTask("开会");
		dragOnto(fling, rows.getChildAt(4));
		fling = saveTask("聚餐");
		timeline = Screens.texts(fling);
		assertEquals(day.format(today + 2 * DAY), timeline.get(timeline.indexOf("写报告") - 1));
		assertEquals(day.format(today + 4 * DAY), timeline.get(timeline.indexOf("聚餐") - 1));
		// the first renamed, the last deleted
		row(rows, "写报告").performClick();
		fling = saveTask("写总结");
		row(rows, "聚餐").performClick();
		Screens.runUntil(CreateTaskActivity.class, 5000).findViewById(R.id.del_task).performClick();
		fling = Screens.runUntil(FlingTest.class, 5000);
		timeline = Screens.texts(fling);
		assertTrue(timeline.toString(), timeline.contains("写总结") && timeline.contains("开会") && !timeline.contains("聚餐"));
		assertEquals(day.format(today + 2 * DAY), timeline.get(timeline.indexOf("写总结") - 1));
		// the project list shows the tasks given out
		fling.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		List<String> notes = runUntilShown("我分派的任务", 5000);
		assertTrue(notes.toString(), notes.contains("写总结") && notes.contains("开会") && !notes.contains("聚餐"));

		// the member's next login: the project with the tasks given to him, which he marks
		main = switchTo(bob);
		projects(main);
		long end = System.currentTimeMillis() + 10000;
		while (!(notes = Screens.texts(main)).contains("写总结") || notes.contains("聚餐")) {
			assertTrue(notes.toString(), System.currentTimeMillis() < end);
			Screens.run(100);
		}
		assertTrue(notes.toString(), notes.containsAll(java.util.Arrays.asList("项目", "剩余6天", "分给我的任务", "开会")));
		myTask("写总结").findViewById(R.id.button_project_item_completed).performClick();
		confirm();
		myTask("开会").findViewById(R.id.button_project_item_stop).performClick();
		confirm();
		notes = runUntilShown("强制结束", 5000);
		assertEquals("完成", notes.get(notes.indexOf("写总结") + 1));
		assertEquals("强制结束", notes.get(notes.indexOf("开会") + 1));
		// the chat button of the finished task, its question answered yes, leaves it finished
		myTask("写总结").findViewById(R.id.button_project_item_insert_chat).performClick();
		confirm();
		Screens.runUntil(ChatActivity.class, 5000).finish();
		Cursor status = RuntimeEnvironment.getApplication().getContentResolver().query(NotesubProvider.CONTENT_URI,
				new String[] { "task_status" }, "task_name = ?", new String[] { "写总结" }, null);
		assertTrue(status.moveToFirst());
		assertEquals(1, status.getInt(0));
		status.close();
		main = Screens.runUntil(MainActivity.class, 5000);

		// the tab that was checked shows again
		main.findViewById(R.id.rb_attention).performClick();
		Screens.run(300);
		View content = main.findViewById(R.id.content);
		assertFalse(Screens.texts(content).contains("新建项目"));
		assertTrue(content.findViewById(R.id.recent_listview) != null);
	}

	@Test
	public void timelineShowsTheServersMembersEachDayOnceAndAddsATaskPerGesture() throws Exception {
		String me = newAccount("me"), bob = newAccount("bo"), carol = newAccount("cy");
		befriend(me, bob);
		befriend(me, carol);
		// Carol's contact name, given on another client, is her full address
		connect(me, "names").getRoster().getEntry(carol + "@" + SERVER).setName(carol + "@" + SERVER);
		MainActivity main = login(me);
		// a project over a leap day and into the next month, on a device that has not stored its members
		XXService.mXxService.createRoomMy("项目", "", new HashMap<String, String>(), new String[] { bob }, true,
				"2028-02-27", "2028-03-02");
		RuntimeEnvironment.getApplication().getContentResolver().delete(WorkUserProvider.CONTENT_URI, null, null);
		projects(main);
		runUntilShown("项目", 10000);
		row(list(R.id.note_listview), "项目").findViewById(R.id.front).performClick();
		FlingTest fling = Screens.runUntil(FlingTest.class, 5000);
		ListView rows = (ListView) fling.findViewById(R.id.listView1);
		List<Object> days = new ArrayList<Object>();
		for (int i = 0; i < rows.getAdapter().getCount(); i++)
			days.add(((TimelineAdapter) rows.getAdapter()).get(i).get("day"));
		assertEquals("[02/27, 02/28, 02/29, 2028年03月, 03/01, 03/02, 03/02]", days.toString());
		// the member the server lists joins the grid before the invite and delete tiles
		GridView grid = (GridView) fling.findViewById(R.id.head_pic_list);
		for (long end = System.currentTimeMillis() + 5000; !bob.equals(grid.getAdapter().getItem(0)); Screens.run(100))
			assertTrue(grid.getAdapter().getCount() + " members", System.currentTimeMillis() < end);
		assertEquals(grid.getAdapter().getCount(), grid.getNumColumns());

		// a tap on the add-task button opens the task screen once; the next touch of the list opens nothing
		touch(fling.findViewById(R.id.rightbuttom));
		CreateTaskActivity task = Screens.runUntil(CreateTaskActivity.class, 5000);
		// Carol ticked stays ticked when her row is drawn again
		ListView contacts = list(R.id.roster_listview);
		contacts.setSelection(contacts.getCount() - 1);
		Screens.run(100);
		row(contacts, carol).findViewById(R.id.isselect_cb).performClick();
		contacts.invalidateViews();
		Screens.run(100);
		assertTrue(((Checkable) row(contacts, carol).findViewById(R.id.isselect_cb)).isChecked());
		task.finish();
		fling = Screens.runUntil(FlingTest.class, 5000);
		touch(rows);
		assertTrue(Screens.run(500) instanceof FlingTest);
	}

	@Test
	public void taskNotSentIsNotAddedToTheTimeline() throws Exception {
		String me = newAccount("me"), bob = newAccount("bo");
		befriend(me, bob);
		MainActivity main = login(me);
		SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd");
		XXService.mXxService.createRoomMy("项目", "", new HashMap<String, String>(), new String[] { bob }, true,
				date.format(System.currentTimeMillis()), date.format(System.currentTimeMillis() + 3 * DAY));
		projects(main);
		runUntilShown("项目", 10000);
		row(list(R.id.note_listview), "项目").findViewById(R.id.front).performClick();
		FlingTest fling = Screens.runUntil(FlingTest.class, 5000);
		ListView rows = (ListView) fling.findViewById(R.id.listView1);
		int count = rows.getAdapter().getCount();

		// the network is lost while the task is written
		shadowOf((ConnectivityManager) fling.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		XXService.mXxService.logout();
		dragOnto(fling, rows.getChildAt(2));
		saveTask("写报告");
		Screens.run(500);
		assertEquals("创建任务失败!!!", toast());
		assertEquals(count, rows.getAdapter().getCount());
		assertFalse(Screens.texts(fling).contains("写报告"));
	}
}
