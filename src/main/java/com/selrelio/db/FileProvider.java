package com.selrelio.db;

import android.net.Uri;

/**
 * Stores the list of documents on the servers' file library and which of them are downloaded.
 */
public class FileProvider extends TableProvider {

	public static final String AUTHORITY = "com.selrelio.imove.provider.Files";

	public static final String TABLE_NAME = "files";

	/** The content:// style URL for this table */
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);

	public FileProvider() {
		// f_status defaults to 1, so a listed file counts as not downloaded until it is set to 0.
		// f_type includes the dot, as in ".pdf".
		super(AUTHORITY, TABLE_NAME, "CREATE TABLE files ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "fid TEXT," // 服务器上的文件 id
				+ "fname TEXT,"
				+ "f_url TEXT,"
				+ "f_type TEXT," // 扩展名，含 "."
				+ "create_time INTEGER,"
				+ "f_property INTEGER DEFAULT 0,"
				+ "f_status INTEGER DEFAULT 1," // 1 = 未下载, 0 = 已下载
				+ "creator TEXT,"
				+ "server_url TEXT" // 服务器地址
				+ ");", null, null);
	}
}
