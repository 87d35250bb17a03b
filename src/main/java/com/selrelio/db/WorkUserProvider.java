package com.selrelio.db;

import android.net.Uri;

/**
 * Stores the members of the meeting rooms, as the accounts learn them.
 */
public class WorkUserProvider extends TableProvider {

	public static final String AUTHORITY = "com.selrelio.imove.provider.WorkUser";

	public static final String TABLE_NAME = "workuser";

	/** The content:// style URL for this table */
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);

	public WorkUserProvider() {
		super(AUTHORITY, TABLE_NAME, "CREATE TABLE workuser ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "jid TEXT," // 房间名
				+ "user_jid TEXT," // 成员用户名（不带域名）
				+ "owner_jid TEXT" // 本地账号
				+ ");", null, null);
	}
}
