package com.selrelio.db;

import android.net.Uri;

/**
 * Stores the tasks of the projects; jid is the full room jid (room@conference.host), pid the
 * packet id of the room message that announced the task.
 */
public class NotesubProvider extends TableProvider {

	public static final String AUTHORITY = "com.selrelio.imove.provider.Notesub";

	public static final String TABLE_NAME = "notesub";

	/** The content:// style URL for this table */
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);

	public NotesubProvider() {
		// The create_date default converts julianday to Unix milliseconds: (2440588.5 − 2440587.5)
		// × 86400000 = 86400000, which is one day after the epoch. transactor holds a
		// comma-separated list.
		super(AUTHORITY, TABLE_NAME, "CREATE TABLE notesub ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "jid TEXT," // room@conference.host
				+ "task_name TEXT,"
				+ "task_status INTEGER DEFAULT 0," // 0 进行中, 1 完成, 2 取消
				+ "task_type INTEGER DEFAULT 0,"
				+ "start_date INTEGER,"
				+ "end_date INTEGER,"
				+ "create_date INTEGER DEFAULT (CAST((julianday('now') - 2440587.5) * 86400000 AS INTEGER))," // 插入时间 (ms)
				+ "creator TEXT,"
				+ "pid TEXT," // 宣布该任务的消息的 packet id
				+ "transactor TEXT" // 执行人，逗号分隔
				+ ");", null, null);
	}
}
