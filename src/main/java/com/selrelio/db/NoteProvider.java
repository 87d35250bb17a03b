package com.selrelio.db;

import android.net.Uri;

/**
 * Stores the projects (schedules) kept for the meeting rooms; jid is the room name. An insert of
 * a project already stored updates that row.
 */
public class NoteProvider extends TableProvider {

	public static final String AUTHORITY = "com.selrelio.imove.provider.Note";

	public static final String TABLE_NAME = "note";

	/** The content:// style URL for this table */
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);

	public NoteProvider() {
		// jid is the key column: per the class comment, a second insert for the same room name
		// updates that row. The columns up to startchat follow the roster table.
		super(AUTHORITY, TABLE_NAME, "CREATE TABLE note ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "jid TEXT," // 房间名
				+ "alias TEXT,"
				+ "status_mode INTEGER DEFAULT 0,"
				+ "status_message TEXT,"
				+ "roster_group TEXT,"
				+ "my_jid INTEGER DEFAULT 0,"
				+ "Subscription TEXT,"
				+ "startchat TEXT,"
				+ "start_date INTEGER,"
				+ "end_date INTEGER,"
				+ "note_type INTEGER DEFAULT 0,"
				+ "note_status INTEGER DEFAULT 0,"
				+ "create_date INTEGER,"
				+ "creator TEXT,"
				+ "note_property INTEGER DEFAULT 0);", null, new String[] { "jid" });
	}
}
