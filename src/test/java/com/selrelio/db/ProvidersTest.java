/*
 * Exercises the roster, rooms (work) and chats content providers through the application's
 * ContentResolver, with selections and projections written as the app writes them. Robolectric
 * gives each test a fresh application, so every test fills its own tables with the helpers first.
 * The contact helper builds a roster row, count reads an aggregate through a count() projection,
 * and message stores chat rows with ChatMsg.addChatMessageToDB. The tests cover remind flags kept
 * per jid and port across a bulkInsert, the grouped roster URI with member counts, unread counts
 * and table change notifications.
 */
package com.selrelio.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * The providers as the app's code uses them: the SQL below is the app's own (BaseService,
 * MainActivity, NewFriendAdapter, ChatAdapter, XXService), reached through the manifest's
 * providers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ProvidersTest {
	private final ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();

	/**
	 * jid_and_port joins jid and port with '@', for example bob@host@5222, so the same contact on
	 * two ports makes two distinct rows.
	 */
	private static ContentValues contact(String jid, String owner, int port, String group, int statusMode) {
		ContentValues values = new ContentValues();
		values.put("jid", jid);
		values.put("owner_jid", owner);
		values.put("p5222", port);
		values.put("jid_and_port", jid + "@" + port);
		values.put("roster_group", group);
		values.put("status_mode", statusMode);
		values.put("Subscription", "both");
		return values;
	}

	/**
	 * count() always yields exactly one row, so moveToFirst succeeds even when nothing matches and
	 * the result is then 0.
	 */
	private int count(Uri uri, String column, String selection) {
		Cursor cursor = cr.query(uri, new String[] { "count(" + column + ")" }, selection, null, null);
		cursor.moveToFirst();
		int count = cursor.getInt(0);
		cursor.close();
		return count;
	}

	@Test
	public void remindFlagsArePerContactOrRoomAndPortAndSurviveARosterReload() {
		cr.insert(RosterProvider.CONTENT_URI, contact("bob@host", "a@host", 5222, "好友", 1));
		cr.insert(RosterProvider.CONTENT_URI, contact("bob@host", "a@host", 10255, "好友", 1));
		ContentValues room = contact("team_1", "a@host", 5222, "", 0);
		// Room rows carry no jid_and_port; the alias column names the room instead.
		room.remove("jid_and_port");
		room.put("alias", "team");
		cr.insert(WorkProvider.CONTENT_URI, room);

		// Flags are keyed by jid and port and by table. Setting 5222 leaves the 10255 row false,
		// and the room's flag in the work table is not seen through RosterProvider.
		RosterProvider.setRemindByRoster(cr, "bob@host", 5222, true);
		WorkProvider.setRemindByRoster(cr, "team_1", 5222, true);
		assertTrue(RosterProvider.getRemindByRoster(cr, "bob@host", 5222));
		assertFalse(RosterProvider.getRemindByRoster(cr, "bob@host", 10255));
		assertTrue(WorkProvider.getRemindByRoster(cr, "team_1", 5222));
		assertFalse(RosterProvider.getRemindByRoster(cr, "team_1", 5222));

		// the next login writes the roster again: still one row, the flag kept, the new alias in
		ContentValues again = contact("bob@host", "a@host", 5222, "好友", 1);
		again.put("alias", "Bob");
		// bulkInsert with an existing jid and port updates that row instead of adding one. The
		// count stays 2, one row per port, remind stays true and the new alias is taken.
		cr.bulkInsert(RosterProvider.CONTENT_URI, new ContentValues[] { again });
		assertEquals(2, count(RosterProvider.CONTENT_URI, "_id", "jid = 'bob@host'"));
		assertTrue(RosterProvider.getRemindByRoster(cr, "bob@host", 5222));
		assertEquals("Bob", RosterProvider.getAlias(cr, "bob@host", 5222));
		// no alias or nick: the jid, which VisitingCardAct takes as "no remark"
		assertEquals("bob@host", RosterProvider.getNickName(cr, "bob@host", "a@host", 5222));
		// For a jid with no row at all, getAlias falls back to the jid itself.
		assertEquals("carol@host", RosterProvider.getAlias(cr, "carol@host", 5222));

		// XXService's no-disturb map of rooms (TAG_WORK)
		Cursor cursor = cr.query(WorkProvider.CONTENT_URI, null, "remind = 1", null, null);
		assertTrue(cursor.moveToFirst());
		assertEquals("a@host", cursor.getString(cursor.getColumnIndexOrThrow("owner_jid")));
		cursor.close();
	}

	@Test
	public void groupsUriListsEachGroupOfAnAccountOnceWithItsMemberCounts() {
		cr.insert(RosterProvider.CONTENT_URI, contact("bob@host", "a@host", 5222, "好友", 1));
		cr.insert(RosterProvider.CONTENT_URI, contact("carol@host", "a@host", 5222, "好友", 0));
		cr.insert(RosterProvider.CONTENT_URI, contact("dave@host", "a@host", 5222, "同事", 1));
		cr.insert(RosterProvider.CONTENT_URI, contact("eve@host", "x@host", 5222, "其他", 1));

		// NewFriendAdapter.GROUPS_QUERY_COUNTED (offline taken as 0 here) and MainActivity's selection
		String countMembers = "SELECT COUNT() FROM roster inner_query WHERE inner_query.roster_group = main_result.roster_group";
		String[] projection = { "_id", "roster_group",
				"(" + countMembers + " AND inner_query.status_mode != 0) || '/' || (" + countMembers + ") AS members" };
		// GROUPS_URI yields one row per group. The owner filter drops eve's group, and ordering by
		// roster_group puts 同事 before 好友 in code-point order. 好友 holds bob (status 1) and carol
		// (status 0), giving "1/2".
		Cursor cursor = cr.query(RosterProvider.GROUPS_URI, projection, "owner_jid='a@host'", null, "roster_group");
		List<String> groups = new ArrayList<String>();
		while (cursor.moveToNext()) {
			groups.add(cursor.getString(1) + " " + cursor.getString(2));
		}
		cursor.close();
		assertEquals("[同事 1/1, 好友 1/2]", groups.toString());
	}

	/**
	 * from_jid is the owner account when fromMe is 1 and the peer otherwise; every message is on
	 * host port 5222, and the returned row URI ends with the new row id.
	 */
	private Uri message(String jid, int fromMe, int read, long date, String pid) {
		ChatProvider.ChatMsg msg = new ChatProvider.ChatMsg(fromMe, jid, "hi", read, date, pid,
				"a@host", fromMe == 1 ? "a@host" : jid, "host", 5222);
		return ChatProvider.ChatMsg.addChatMessageToDB(cr, msg);
	}

	@Test
	public void unreadCountsFollowMessagesStoredAndMarkedRead() {
		message("bob@host", 0, 0, 1000, "p1");
		Uri second = message("bob@host", 0, 0, 2000, "p2");
		message("room_1@conference.host", 0, 0, 3000, "p3");
		message("carol@host", 0, 1, 4000, "p4");
		message("carol@host", 1, 1, 5000, "p5");
		// a no-disturb message is stored as read (XXService.newMessage)
		ChatProvider.ChatMsg quiet = new ChatProvider.ChatMsg(0, "dave@host", "hi", 0, 6000, "p6",
				"a@host", "dave@host", "host", 5222);
		quiet.setDeliveryStatus(1);
		ChatProvider.ChatMsg.addChatMessageToDB(cr, quiet);

		// BaseService.notifyClient: conversations with unread messages, and unread messages
		String rosterWhere = "date in (select max(date) from chats where read = 0 group by jid_and_port having count(*)>0)";
		Cursor cursor = cr.query(ChatProvider.CONTENT_URI, null, rosterWhere, null, "server_name,date DESC");
		assertEquals(2, cursor.getCount());
		cursor.moveToFirst();
		assertEquals("room_1@conference.host@5222", cursor.getString(cursor.getColumnIndexOrThrow("jid_and_port")));
		cursor.close();
		// p1, p2 and p3 are unread. p4 and p5 were stored read, and p6 was stored read through its
		// delivery status.
		assertEquals(3, count(ChatProvider.CONTENT_URI, "pid", "read = 0"));

		// ChatAdapter.markAsRead through its literal row URI
		ContentValues values = new ContentValues();
		values.put("read", 1);
		// The row id from the second message's URI marks only that row, so unread drops from 3 to
		// 2.
		cr.update(Uri.parse("content://com.selrelio.imove.provider.Chats/chats/" + ContentUris.parseId(second)), values, null, null);
		assertEquals(2, count(ChatProvider.CONTENT_URI, "pid", "read = 0"));
	}

	@Test
	public void everyWriteReachesTheObserversOfItsTable() {
		final List<Integer> tags = new ArrayList<Integer>();
		ObserverUtil.OnObserverChange onChange = new ObserverUtil.OnObserverChange() {
			@Override
			public void onChange(int tag, boolean selfChange) {
				tags.add(tag);
			}
		};
		// The observers post to the main looper, so tags are recorded only after the looper is
		// idled.
		Handler handler = new Handler(Looper.getMainLooper());
		// Tags 0, 1 and 3 identify the roster, work and chats tables in the recorded list.
		cr.registerContentObserver(RosterProvider.CONTENT_URI, true, new ObserverUtil.AutoObserver(handler, onChange, 0));
		cr.registerContentObserver(WorkProvider.CONTENT_URI, true, new ObserverUtil.AutoObserver(handler, onChange, 1));
		cr.registerContentObserver(ChatProvider.CONTENT_URI, true, new ObserverUtil.AutoObserver(handler, onChange, 3));

		cr.insert(RosterProvider.CONTENT_URI, contact("bob@host", "a@host", 5222, "好友", 1));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[0]", tags.toString());
		// RoomSetupActivity marks the room administered through its literal URI
		ContentValues admin = new ContentValues();
		admin.put("is_admin", 1);
		// The work table is empty in this test, yet the update still notifies its observers, which
		// gives the 1 in the list.
		cr.update(Uri.parse("content://com.selrelio.imove.provider.Work/work"), admin, "alias = ? ", new String[] { "team" });
		message("bob@host", 0, 0, 1000, "p1");
		cr.delete(ChatProvider.CONTENT_URI, "jid = ?", new String[] { "bob@host" });
		shadowOf(Looper.getMainLooper()).idle();
		// The chat insert and the chat delete each notify once, giving the two 3s after the
		// roster's 0 and the work table's 1.
		assertEquals("[0, 1, 3, 3]", tags.toString());
	}
}
