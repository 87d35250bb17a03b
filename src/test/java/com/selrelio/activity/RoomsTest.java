package com.selrelio.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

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
import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.RosterPacket;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostContext.class)
public class RoomsTest {
	private static final String SERVER = "im.example";

	private final List<XMPPConnection> peers = new ArrayList<XMPPConnection>();

	@After
	public void logout() {
		for (XMPPConnection peer : peers)
			peer.disconnect();
		XXService service = HostContext.running(XXService.class);
		if (service != null) {
			service.logout();
			XXBroadcastReceiver.mListeners.remove(service);
			BaseActivity.mListeners.remove(service);
		}
		HostContext.reset();
	}

	private static String newAccount(String prefix) throws Exception {
		String qr = new String(Files.readAllBytes(new File("stubs/run/data/admin-" + SERVER + ".txt").toPath()), "UTF-8").trim();
		String user = prefix + Long.toString(System.nanoTime() % 100000000L, 36);
		assertEquals("true", new SmackImpl(RuntimeEnvironment.getApplication().getContentResolver(), SERVER, user,
				"pw", 5222, 9090, null).register(user, "pw", true, qr.substring(qr.lastIndexOf('/') + 1)));
		return user;
	}

	private XMPPConnection connect(String user) throws Exception {
		ConnectionConfiguration config = new ConnectionConfiguration(SERVER, 5222);
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		XMPPConnection c = new XMPPConnection(config);
		c.connect();
		c.login(user, "pw", "other");
		peers.add(c);
		return c;
	}

	/** friend is in user's contacts (added from another client of user, accepted by friend) */
	private void befriend(String user, String friend) throws Exception {
		XMPPConnection f = connect(friend);
		f.getRoster().setSubscriptionMode(Roster.SubscriptionMode.accept_all);
		Roster roster = connect(user).getRoster();
		roster.createEntry(friend + "@" + SERVER, friend, new String[] { "同事" });
		long end = System.currentTimeMillis() + 10000;
		while (roster.getEntry(friend + "@" + SERVER) == null
				|| roster.getEntry(friend + "@" + SERVER).getType() != RosterPacket.ItemType.to) {
			assertTrue("not accepted", System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}

	private static MainActivity login(String user) throws Exception {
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

	private static List<String> runUntilShown(String text, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!Screens.texts(Screens.top()).contains(text)) {
			assertTrue("\"" + text + "\" not shown: " + Screens.texts(Screens.top()), System.currentTimeMillis() < end);
			Screens.run(100);
		}
		return Screens.texts(Screens.top());
	}

	/** the row of a list that shows the text */
	private static View row(android.widget.AbsListView list, String text) {
		for (int i = 0; i < list.getChildCount(); i++) {
			if (Screens.texts(list.getChildAt(i)).contains(text))
				return list.getChildAt(i);
		}
		throw new AssertionError("no row " + text + " in " + Screens.texts(list));
	}

	/** the rooms list: contacts tab, address book page, its 会议室 row */
	private static WorkActivity rooms(MainActivity main) throws Exception {
		main.findViewById(R.id.rb_comment).performClick();
		Screens.run(200);
		main.findViewById(R.id.contacts_tab_book).performClick();
		runUntilShown("群聊", 5000);
		ListView book = (ListView) main.findViewById(R.id.roster_listview);
		row(book, "群聊").performClick();
		return Screens.runUntil(WorkActivity.class, 5000);
	}

	/** a room made on the rooms list with the contacts ticked, back on the list */
	private static WorkActivity createRoom(WorkActivity work, String name, String... members) throws Exception {
		work.findViewById(R.id.ll_createGroup).performClick();
		CreateRoomActivity create = Screens.runUntil(CreateRoomActivity.class, 5000);
		ListView contacts = (ListView) create.findViewById(R.id.roster_listview);
		for (String member : members)
			row(contacts, member).findViewById(R.id.front).performClick();
		((EditText) create.findViewById(R.id.edit_create_room_name)).setText(name);
		create.findViewById(R.id.search_user_btn).performClick();
		work = Screens.runUntil(WorkActivity.class, 20000);
		runUntilShown(name, 5000);
		return work;
	}

	private static void touch(View v, int action, float rawY) {
		android.view.MotionEvent e = android.view.MotionEvent.obtain(0, android.os.SystemClock.uptimeMillis(), action, 10, rawY, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	@Test
	public void projectTasks() throws Exception {
		String me = newAccount("me"), bob = newAccount("bo");
		befriend(me, bob);
		MainActivity main = login(me);
		java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyyy-MM-dd");
		long day = 24 * 3600 * 1000L;
		XXService.mXxService.createRoomMy("项目", "", new java.util.HashMap<String, String>(), new String[] { bob + "@" + SERVER }, true,
				f.format(System.currentTimeMillis()), f.format(System.currentTimeMillis() + 5 * day));
		main.showServerInfo();
		runUntilShown("项目", 5000);
		System.out.println("NOTES " + Screens.texts(main));
		ListView notes = (ListView) main.findViewById(R.id.note_listview);
		row(notes, "项目").findViewById(R.id.front).performClick();
		com.example.projectmanager.FlingTest fling = Screens.runUntil(com.example.projectmanager.FlingTest.class, 5000);
		Screens.run(2000);
		System.out.println("FLING " + Screens.texts(fling));
		ListView timeline = (ListView) fling.findViewById(R.id.listView1);
		View target = timeline.getChildAt(2);
		int[] loc = new int[2];
		target.getLocationOnScreen(loc);
		int[] lloc = new int[2];
		timeline.getLocationOnScreen(lloc);
		for (int k = 0; k < timeline.getChildCount(); k++) System.out.println("CHILD " + k + " top " + timeline.getChildAt(k).getTop() + " h " + timeline.getChildAt(k).getHeight());
		ViewGroup r0 = (ViewGroup) timeline.getChildAt(0);
		for (int k = 0; k < r0.getChildCount(); k++) System.out.println("R0 " + k + " top " + r0.getChildAt(k).getTop() + " h " + r0.getChildAt(k).getHeight() + " pad " + r0.getPaddingTop() + " " + r0.getLayoutParams().height);
		System.out.println("ROW3 at " + loc[1] + " list at " + lloc[1] + " h " + target.getHeight() + " density " + fling.getResources().getDisplayMetrics().density);
		View add = fling.findViewById(R.id.rightbuttom);
		touch(add, android.view.MotionEvent.ACTION_DOWN, 0);
		float y = loc[1] + target.getHeight() / 2 + 20 * fling.getResources().getDisplayMetrics().density;
		touch(add, android.view.MotionEvent.ACTION_MOVE, y);
		touch(add, android.view.MotionEvent.ACTION_UP, y);
		CreateTaskActivity task = Screens.runUntil(CreateTaskActivity.class, 5000);
		Screens.run(1000);
		System.out.println("TASK " + Screens.texts(task));
		((EditText) task.findViewById(R.id.edit_create_room_name)).setText("写报告");
		task.findViewById(R.id.search_user_btn).performClick();
		fling = Screens.runUntil(com.example.projectmanager.FlingTest.class, 5000);
		Screens.run(2000);
		System.out.println("FLING " + Screens.texts(fling));
		android.database.Cursor c = fling.getContentResolver().query(com.selrelio.db.NotesubProvider.CONTENT_URI, null, null, null, null);
		while (c.moveToNext()) System.out.println("NOTESUB " + android.database.DatabaseUtils.dumpCurrentRowToString(c).replace("\n", " "));
	}

	@Test
	public void memberLeaves() throws Exception {
		String me = newAccount("me"), bob = newAccount("bo");
		befriend(me, bob);
		createRoom(rooms(login(me)), "周会", bob);
		XXService.mXxService.logout();
		WorkActivity work = rooms(login(bob));
		runUntilShown("周会", 5000);
		row((ListView) work.findViewById(R.id.roster_listview), "周会").performClick();
		ChatActivity chat = Screens.runUntil(ChatActivity.class, 5000);
		chat.findViewById(R.id.chat_setup_btn).performClick();
		RoomSetupActivity setup = Screens.runUntil(RoomSetupActivity.class, 5000);
		Screens.run(3000);
		System.out.println("SETUP " + Screens.texts(setup) + " TOAST " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		setup.findViewById(R.id.set_del_task).performClick();
		Screens.run(300);
		android.app.AlertDialog d = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
		System.out.println("DIALOG " + Screens.texts(d.getWindow().getDecorView()));
		d.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		Screens.run(3000);
		System.out.println("TOP " + Screens.top() + Screens.texts(Screens.top()));
		org.jivesoftware.smackx.muc.MultiUserChat muc = new org.jivesoftware.smackx.muc.MultiUserChat(connect(me), setup.getIntent().getDataString());
		for (org.jivesoftware.smackx.muc.Affiliate a : muc.getMembers()) System.out.println("MEMBER " + a.getJid());
	}

	@Test
	public void roomSettings() throws Exception {
		String me = newAccount("me"), bob = newAccount("bo"), carol = newAccount("cy");
		befriend(me, bob);
		befriend(me, carol);
		org.robolectric.shadows.ShadowLog.stream = System.out;
		WorkActivity work = createRoom(rooms(login(me)), "周会", bob);
		row((ListView) work.findViewById(R.id.roster_listview), "周会").performClick();
		ChatActivity chat = Screens.runUntil(ChatActivity.class, 5000);
		chat.findViewById(R.id.chat_setup_btn).performClick();
		RoomSetupActivity setup = Screens.runUntil(RoomSetupActivity.class, 5000);
		Screens.run(3000);
		System.out.println("SETUP " + Screens.texts(setup));
		setup.findViewById(R.id.switch_screen_msg).performClick();
		Screens.run(1000);
		System.out.println("REMIND " + com.selrelio.db.WorkProvider.getRemindByRoster(setup.getContentResolver(), setup.getIntent().getDataString().split("@")[0], 5222) + " " + ((android.widget.Checkable) setup.findViewById(R.id.switch_screen_msg)).isChecked());
		android.widget.GridView grid = (android.widget.GridView) setup.findViewById(R.id.head_pic_list);
		row(grid, "邀请").findViewById(R.id.group_user_image).performClick();
		CreateRoomActivity invite = Screens.runUntil(CreateRoomActivity.class, 5000);
		Screens.run(500);
		System.out.println("INVITE " + Screens.texts(invite) + " count " + ((ListView) invite.findViewById(R.id.roster_listview)).getAdapter().getCount() + " h " + invite.findViewById(R.id.roster_listview).getHeight());
		android.database.Cursor c = invite.getContentResolver().query(com.selrelio.db.RosterProvider.CONTENT_URI, null, null, null, null);
		while (c.moveToNext()) System.out.println("ROSTER " + android.database.DatabaseUtils.dumpCurrentRowToString(c).replace("\n", " "));
		row((ListView) invite.findViewById(R.id.roster_listview), carol).findViewById(R.id.front).performClick();
		invite.findViewById(R.id.search_user_btn).performClick();
		setup = Screens.runUntil(RoomSetupActivity.class, 20000);
		System.out.println("TOAST " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		Screens.run(3000);
		System.out.println("SETUP " + Screens.texts(setup));
		setup.findViewById(R.id.show_right_fragment_btn).performClick();
		Screens.run(300);
		grid = (android.widget.GridView) setup.findViewById(R.id.head_pic_list);
		row(grid, bob).findViewById(R.id.delete_user_iv).performClick();
		Screens.run(3000);
		System.out.println("SETUP " + Screens.texts(setup));
		setup.findViewById(R.id.set_del_task).performClick();
		Screens.run(300);
		android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		System.out.println("DIALOG " + Screens.texts(d.getWindow().getDecorView()));
	}

	@Test
	public void roomCreatedWithChosenContacts() throws Exception {
		String me = newAccount("me"), bob = newAccount("bo");
		befriend(me, bob);
		MainActivity main = login(me);
		WorkActivity work = rooms(main);
		work.findViewById(R.id.ll_createGroup).performClick();
		CreateRoomActivity create = Screens.runUntil(CreateRoomActivity.class, 5000);
		Screens.run(1000);
		System.out.println("CREATE " + Screens.texts(create) + " focus " + create.hasWindowFocus() + " svc " + org.robolectric.util.ReflectionHelpers.getField(create, "mXxService"));
		row((ListView) create.findViewById(R.id.roster_listview), bob).findViewById(R.id.front).performClick();
		System.out.println("CREATE " + Screens.texts(create));
		((EditText) create.findViewById(R.id.edit_create_room_name)).setText("周会");
		create.findViewById(R.id.search_user_btn).performClick();
		org.robolectric.shadows.ShadowLog.stream = System.out;
		Screens.runUntil(WorkActivity.class, 20000);
		runUntilShown("周会", 5000);
		System.out.println("WORK " + Screens.texts(Screens.top()));
		XXService.mXxService.logout();
		main = login(bob);
		work = rooms(main);
		runUntilShown("周会", 5000);
		row((ListView) work.findViewById(R.id.roster_listview), "周会").performClick();
		ChatActivity chat = Screens.runUntil(ChatActivity.class, 5000);
		Screens.run(1000);
		System.out.println("CHAT " + Screens.texts(chat));
		((EditText) chat.findViewById(R.id.chat_input)).setText("大家好");
		chat.findViewById(R.id.chat_send_btn).performClick();
		Screens.run(2000);
		System.out.println("CHAT " + Screens.texts(chat));
		((EditText) chat.findViewById(R.id.chat_input)).setText("@");
		Screens.run(3000);
		System.out.println("TOP " + Screens.texts(Screens.top()));
	}
}
