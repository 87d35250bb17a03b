package com.selrelio.db;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

/**
 * Stores the contacts of every account, and the bars shown above them (新的朋友, 消息群发, ...).
 * An insert of a contact already stored for the same account and port updates that row.
 */
public class RosterProvider extends TableProvider {

	public static final String AUTHORITY = "com.selrelio.imove.provider.Roster";

	public static final String TABLE_NAME = "roster";

	/** The content:// style URL for this table */
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);

	/** One row per roster_group */
	public static final Uri GROUPS_URI = Uri.parse("content://" + AUTHORITY + "/groups");

	public static final class RosterConstants implements BaseColumns {
		private RosterConstants() {
		}

		public static final String JID = "jid";

		public static final String ALIAS = "alias";// 备注名

		public static final String NICKNAME = "nick_name";

		public static final String STATUS_MODE = "status_mode";// StatusMode.ordinal()

		public static final String STATUS_MESSAGE = "status_message";

		public static final String GROUP = "roster_group";

		public static final String MY_JID = "my_jid";

		public static final String SUBSCRIPTION = "Subscription";// both/from/to, headbar ...

		public static final String STARTCHAT = "startchat";// 索引字母

		public static final String OWNER_JID = "owner_jid";// 本地账号 user@server

		public static final String P5222 = "p5222";

		public static final String JID_AND_PORT = "jid_and_port";// jid@p5222

		public static final String REMIND = "remind";// 1 = 消息免打扰
	}

	public RosterProvider() {
		// RosterConstants.GROUP drives the per-group rows of GROUPS_URI. Per the class comment,
		// jid, owner_jid and p5222 together identify one contact.
		super(AUTHORITY, TABLE_NAME, "CREATE TABLE roster ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "jid TEXT,"
				+ "alias TEXT,"
				+ "nick_name TEXT,"
				+ "status_mode INTEGER DEFAULT 0,"
				+ "status_message TEXT,"
				+ "roster_group TEXT,"
				+ "my_jid INTEGER DEFAULT 0,"
				+ "Subscription TEXT,"
				+ "startchat TEXT,"
				+ "owner_jid TEXT,"
				+ "p5222 INTEGER,"
				+ "jid_and_port TEXT,"
				+ "remind INTEGER DEFAULT 0);", RosterConstants.GROUP,
				new String[] { RosterConstants.JID, RosterConstants.OWNER_JID, RosterConstants.P5222 });
	}

	/** the column of the first row matching, or the jid when it is empty or no row matches */
	private static String getColumn(ContentResolver contentResolver, String column, String selection,
			String[] selectionArgs) {
		// Precondition: selectionArgs[0] must be the jid, because it is the fallback value. Every
		// caller here puts the jid first.
		String value = null;
		Cursor cursor = contentResolver.query(CONTENT_URI, new String[] { column }, selection, selectionArgs, null);
		if (cursor.moveToFirst()) {
			value = cursor.getString(0);
		}
		cursor.close();
		// A null column, an empty column and no matching row all return the jid.
		return TextUtils.isEmpty(value) ? selectionArgs[0] : value;
	}

	/** 备注名，没有时为 jid */
	public static String getAlias(ContentResolver contentResolver, String jid, int port) {
		// Without owner_jid, the first row with this jid and port from any account is used.
		return getColumn(contentResolver, RosterConstants.ALIAS, "jid = ? and p5222 = ?",
				new String[] { jid, port + "" });
	}

	/** 昵称，没有时为 jid */
	public static String getNickName(ContentResolver contentResolver, String jid, int port) {
		return getColumn(contentResolver, RosterConstants.NICKNAME, "jid = ? and p5222 = ?",
				new String[] { jid, port + "" });
	}

	/** 某账号好友的昵称，没有时为 jid */
	public static String getNickName(ContentResolver contentResolver, String jid, String ownerJid, int port) {
		return getColumn(contentResolver, RosterConstants.NICKNAME, "jid = ? and owner_jid = ? and p5222 = ?",
				new String[] { jid, ownerJid, port + "" });
	}

	public static boolean getRemindByRoster(ContentResolver contentResolver, String jid, int port) {
		return getRemind(contentResolver, CONTENT_URI, jid, port);
	}

	public static void setRemindByRoster(ContentResolver contentResolver, String jid, int port, boolean remind) {
		setRemind(contentResolver, CONTENT_URI, jid, port, remind);
	}

	/** remind of the first row with this jid and port (roster or work) */
	static boolean getRemind(ContentResolver contentResolver, Uri uri, String jid, int port) {
		// Works on any table with jid, p5222 and remind columns. No matching row counts as false.
		int remind = 0;
		Cursor cursor = contentResolver.query(uri, new String[] { RosterConstants.REMIND },
				"jid = ? and p5222 = ?", new String[] { jid, port + "" }, null);
		if (cursor.moveToFirst()) {
			remind = cursor.getInt(0);
		}
		cursor.close();
		// Only the value 1 counts as do-not-disturb.
		return (remind == 1);
	}

	static void setRemind(ContentResolver contentResolver, Uri uri, String jid, int port, boolean remind) {
		ContentValues values = new ContentValues();
		values.put(RosterConstants.REMIND, remind ? 1 : 0);
		// Updates every row with this jid and port, across all accounts. When no row matches,
		// nothing is inserted.
		contentResolver.update(uri, values, "jid = ? and p5222 = ?", new String[] { jid, port + "" });
	}
}
