package com.selrelio.db;

import android.content.ContentResolver;
import android.net.Uri;

/**
 * Stores the meeting rooms (会议室) every account belongs to. jid is the room name without the
 * conference domain. An insert of a room already stored for the same account and port updates
 * that row.
 */
public class WorkProvider extends TableProvider {

	public static final String AUTHORITY = "com.selrelio.imove.provider.Work";

	public static final String TABLE_NAME = "work";

	/** The content:// style URL for this table */
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);

	public WorkProvider() {
		super(AUTHORITY, TABLE_NAME, "CREATE TABLE work ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "jid TEXT," // 房间名 name_<hash>，不带域名
				+ "alias TEXT,"
				+ "status_mode INTEGER DEFAULT 0,"
				+ "status_message TEXT,"
				+ "roster_group TEXT,"
				+ "my_jid INTEGER DEFAULT 0,"
				+ "Subscription TEXT,"
				+ "startchat TEXT,"
				+ "is_admin INTEGER DEFAULT 0," // 1 = 本账号是管理员
				+ "owner_jid TEXT," // 本地账号 user@server
				+ "p5222 INTEGER,"
				+ "remind INTEGER DEFAULT 0" // 1 = 消息免打扰
				+ ");", null,
				new String[] { "jid", "owner_jid", "p5222" });
	}

	public static boolean getRemindByRoster(ContentResolver contentResolver, String roomName, int port) {
		return RosterProvider.getRemind(contentResolver, CONTENT_URI, roomName, port);
	}

	public static void setRemindByRoster(ContentResolver contentResolver, String roomName, int port, boolean remind) {
		RosterProvider.setRemind(contentResolver, CONTENT_URI, roomName, port, remind);
	}
}
