/*
 * Backs a content provider over one SQLite table of server entries, each holding a server address,
 * three port numbers, login details, status codes and a per-server reminder flag. Callers use
 * CONTENT_URI for the whole table or CONTENT_URI plus a numeric row id for one row; the static
 * matcher maps these two forms for query, update, delete and getType, while insert accepts only
 * the whole-table form. A nested open helper creates the schema and migrates older versions on
 * first open. Every write notifies observers of its URI, and two static helpers read and set the
 * reminder flag through a ContentResolver, keyed on server URL and the p5222 port.
 */
package com.selrelio.db;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.selrelio.util.L;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Stores the list of configured chat servers and their account settings.
 */
public class ServerProvider extends ContentProvider {
	private static final String TAG = "ServerProvider";

	public static final String AUTHORITY = "com.selrelio.imove.provider.Servers";

	public static final String TABLE_NAME = "servers";

	public static final String TRIGGER_NAME = "servers_insert";

	/**
	 * Column names, MIME types and integer codes shared by the provider and its callers; the
	 * private constructor keeps it from being instantiated.
	 */
	public static final class ServerConstants implements BaseColumns {
		private ServerConstants() {
		}

		/* table columns */
		public static final String SERVER_ID = "server_id";

		public static final String SERVER_NAME = "server_name";

		/**
		 * Stored as an integer; getRemindByRoster treats only 1 as on, and insert carries the
		 * value over from an existing row with the same URL and p5222 port.
		 */
		public static final String REMIND = "remind";// 消息提醒

		public static final String SERVER_URL = "server_url";

		public static final String USERNAME = "user_name";

		public static final String USERPASSWORD = "user_password";

		public static final String NICKNAME = "nick_name";

		public static final String P5222 = "p5222";

		public static final String P7777 = "p7777";

		public static final String P9090 = "p9090";

		public static final String CREATE_DATE = "date";

		/**
		 * The table declares this column DEFAULT 0, the same number as ACCOUNT_STATUS_LOGINED, so
		 * a row inserted without a status starts with that code.
		 */
		public static final String STATUS = "status";

		public static final String MAIN_SERVER = "main_server";

		public static final String MAIN_RUNNING = "main_running";

		public static final String CONNECT_TOKEN = "connect_token";

		/* sort order of query */
		public static final String DEFAULT_SORT_ORDER = "_id ASC";

		/* MIME types of single/multiple rows */
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.yaxim.server";

		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.yaxim.server";

		// 账号登陆状态
		public static final int ACCOUNT_STATUS_LOGINED = 0;// 已登录

		public static final int ACCOUNT_STATUS_LOGOUT = 1;// 未登录

		public static final int ACCOUNT_STATUS_REMOTELOGIN = 2;// 异地登录

		public static final int ACCOUNT_STATUS_LOGINERROR = 3;// 登录失败

		public static final int ACCOUNT_STATUS_ACC_NOTEXIST = 4;// 账号不存在

		public static final int ACCOUNT_STATUS_SERVER_CONNECTION_ERR = 5;// 连接到服务器出错

		// 主线状态
		public static final int MAIN_SERVER_OK = 1;// 主线

		public static final int MAIN_SERVER_NO = 0;// 备线

		// 线路状态
		public static final int MAIN_RUNNING_OK = 1;// 开通

		public static final int MAIN_RUNNING_NO = 0;// 关闭

		/**
		 * Lists the eleven columns that insert demands as keys in every new row; STATUS,
		 * SERVER_NAME, NICKNAME and REMIND are not required, so omitting them leaves the column
		 * default or null.
		 */
		public static ArrayList<String> getRequiredColumns() {
			ArrayList<String> tmpList = new ArrayList<String>();
			tmpList.add(SERVER_ID);
			tmpList.add(SERVER_URL);
			tmpList.add(P5222);
			tmpList.add(P7777);
			tmpList.add(P9090);
			tmpList.add(MAIN_SERVER);
			tmpList.add(MAIN_RUNNING);
			tmpList.add(CONNECT_TOKEN);
			tmpList.add(CREATE_DATE);
			tmpList.add(USERNAME);
			tmpList.add(USERPASSWORD);
			return tmpList;
		}

		/**
		 * Holds the same eleven names in the same order as getRequiredColumns, built as a new
		 * array on each call.
		 */
		public static String[] getRequiredColumnsWithArray() {
			String[] tmpList = {SERVER_ID,SERVER_URL,P5222,P7777,P9090,MAIN_SERVER,MAIN_RUNNING,CONNECT_TOKEN,CREATE_DATE,USERNAME,USERPASSWORD};
					
			return tmpList;
		}
	}

	/**
	 * Built in the static block at the end; it maps the table path to MESSAGES and the table path
	 * plus a number to MESSAGE_ID.
	 */
	private static final UriMatcher URI_MATCHER;

	private static final int MESSAGES = 1;

	private static final int MESSAGE_ID = 2;

	private static class ServerDatabaseHelper extends SQLiteOpenHelper {
		private static final String DATABASE_NAME = "server.db";

		/**
		 * When the stored version is lower, SQLiteOpenHelper calls onUpgrade with the old and this
		 * new number on the next open.
		 */
		private static final int DATABASE_VERSION = 11;

		public ServerDatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		// 创建表格
		@Override
		public void onCreate(SQLiteDatabase db) {
			infoLog("creating new server table");

			// server_id is UNIQUE ON CONFLICT REPLACE, so inserting an existing server_id deletes
			// the old row and adds a new one with a fresh _id instead of failing.
			db.execSQL("CREATE TABLE servers ("+
								"_id INTEGER PRIMARY KEY AUTOINCREMENT,"+
								"server_id TEXT UNIQUE ON CONFLICT REPLACE,"+
								"date INTEGER," +
								"status INTEGER DEFAULT 0,"+
								"p5222 INTEGER,"+
								"p7777 INTEGER,"+
								"p9090 INTEGER,"+
								"main_server INTEGER,"+
								"main_running INTEGER,"+
								"remind INTEGER DEFAULT 0,"+
								"server_url TEXT," + 
								"server_name TEXT,"+
								"user_name TEXT,"+
								"nick_name TEXT,"+
								"user_password TEXT,"+
								"connect_token TEXT);");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			infoLog("onUpgrade: from " + oldVersion + " to " + newVersion);
			// Cases 7, 8 and 9 have no break, so control falls through each later step; for
			// example, going from 8 to 11 adds nick_name, then server_name, then remind. Any old
			// version without its own case reaches default, which drops the table and recreates it
			// empty, so all stored rows are lost.
			switch (oldVersion) {
			case 3:
				db.execSQL("UPDATE " + TABLE_NAME + " SET READ=1");
				break;
			case 6:
				// From version 6, only targets 7 and 9 change anything; any other target leaves
				// the table unchanged.
				if (newVersion == 7) {
					db.execSQL("update servers set p5222 = 5222,p7777 =7777,p9090 =9090 where server_id ='server1.example'");
					db.execSQL("update servers set p5222 = 5222,p7777 =7777,p9090 =9090 where server_id ='server2.example'");
					db.execSQL("update servers set p5222 = 10255,p7777 =10256,p9090 =10257 where server_id ='proxy.example'");
				}else if(newVersion == 9){
					// Rebuilds the table: rename the old one, create the new layout, copy the
					// columns named in cols (keeping their _id values), then drop the renamed
					// copy. Columns outside cols are not carried over.
					db.execSQL("alter TABLE servers rename to servers_tmp");
					db.execSQL("CREATE TABLE servers ("+
								"_id INTEGER PRIMARY KEY AUTOINCREMENT,"+
								"server_id TEXT UNIQUE ON CONFLICT REPLACE,"+
								"date INTEGER," +
								"status INTEGER DEFAULT 0,"+
								"p5222 INTEGER,"+
								"p7777 INTEGER,"+
								"p9090 INTEGER,"+
								"main_server INTEGER,"+
								"main_running INTEGER,"+
								"server_url TEXT," + 
								"user_name TEXT,"+
								"user_password TEXT,"+
								"connect_token TEXT);");
					
					String cols = "_id,server_id,date,status,p5222,p7777,p9090,main_server," +
			    			"main_running,server_url,user_name,user_password,connect_token";
					String insertDB = "insert into servers("+cols+") select "+cols+" from servers_tmp";
					db.execSQL(insertDB);
					String dropTable = "DROP TABLE IF EXISTS servers_tmp";
					db.execSQL(dropTable);
					 // Adds nick_name as the version 8 step does, because this branch goes
					 // straight to version 9 without falling through.
					 String sql = "ALTER  table " + TABLE_NAME + " ADD COLUMN " + ServerConstants.NICKNAME + " TEXT ";
					 db.execSQL(sql);
					 
					db.execSQL("update servers set p5222 = 5222,p7777 =7777,p9090 =9090 where server_id ='server1.example'");
					db.execSQL("update servers set p5222 = 5222,p7777 =7777,p9090 =9090 where server_id ='server2.example'");
					db.execSQL("update servers set p5222 = 10255,p7777 =10256,p9090 =10257 where server_id ='proxy.example'");
				}
				break;
			case 7:
				// Same rebuild as the version 6 branch, after which control falls into the later
				// column additions.
				if (newVersion >= 8) {
					db.execSQL("alter TABLE servers rename to servers_tmp");
					db.execSQL("CREATE TABLE servers ("+
								"_id INTEGER PRIMARY KEY AUTOINCREMENT,"+
								"server_id TEXT UNIQUE ON CONFLICT REPLACE,"+
								"date INTEGER," +
								"status INTEGER DEFAULT 0,"+
								"p5222 INTEGER,"+
								"p7777 INTEGER,"+
								"p9090 INTEGER,"+
								"main_server INTEGER,"+
								"main_running INTEGER,"+
								"server_url TEXT," + 
								"user_name TEXT,"+
								"user_password TEXT,"+
								"connect_token TEXT);");
					
					String cols = "_id,server_id,date,status,p5222,p7777,p9090,main_server," +
			    			"main_running,server_url,user_name,user_password,connect_token";
					String insertDB = "insert into servers("+cols+") select "+cols+" from servers_tmp";
					db.execSQL(insertDB);
					String dropTable = "DROP TABLE IF EXISTS servers_tmp";
					db.execSQL(dropTable);
				}
			case 8:
				if(newVersion>=9){
					String sql = "ALTER  table " + TABLE_NAME + " ADD COLUMN " + ServerConstants.NICKNAME + " TEXT ";
					db.execSQL(sql);
				}
			case 9:
				if(newVersion>=10){
					String sql = "ALTER  table " + TABLE_NAME + " ADD COLUMN " + ServerConstants.SERVER_NAME + " TEXT ";
					db.execSQL(sql);
				}
			case 10:
				if(newVersion>=11){
					String sql = "ALTER  table " + TABLE_NAME + " ADD COLUMN " + ServerConstants.REMIND + " INTEGER DEFAULT 0";
					db.execSQL(sql);
				}
				break;
			default:
				db.execSQL("DROP TABLE IF EXISTS servers");
				onCreate(db);
				break;
			}
		}
	}

	/** The content:// style URL for this table */
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);

	private SQLiteOpenHelper mOpenHelper;

	@Override
	public boolean onCreate() {
		// Only builds the helper; the database file is created, opened or upgraded on the first
		// getReadableDatabase or getWritableDatabase call.
		mOpenHelper = new ServerDatabaseHelper(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri url, String[] projectionIn, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qBuilder = new SQLiteQueryBuilder();

		int match = URI_MATCHER.match(url);
		switch (match) {
		case MESSAGES:
			qBuilder.setTables(TABLE_NAME);
			break;
		case MESSAGE_ID:
			qBuilder.setTables(TABLE_NAME);
			qBuilder.appendWhere(ServerConstants._ID + "=");
			// The matcher's # pattern admits only digits in this segment, so the appended WHERE
			// text is a numeric comparison on _id; the builder ANDs the caller's selection onto
			// it.
			qBuilder.appendWhere(url.getPathSegments().get(1));
			break;
		default:
			throw new IllegalArgumentException("Unknown URL " + url);
		}

		String orderBy;
		if (TextUtils.isEmpty(sortOrder)) {
			orderBy = ServerConstants.DEFAULT_SORT_ORDER;
		} else {
			orderBy = sortOrder;
		}

		// Get the database and run the query
		SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		Cursor ret = qBuilder.query(db, projectionIn, selection, selectionArgs, null, null, orderBy);

		if (ret == null) {
			infoLog("ServerProvider.query: failed");
		} else {
			// Registers the cursor for this URI so the notifyChange calls in insert, update and
			// delete make its observers refresh.
			ret.setNotificationUri(getContext().getContentResolver(), url);
		}

		return ret;
	}

	@Override
	public String getType(Uri url) {
		int match = URI_MATCHER.match(url);
		switch (match) {
		case MESSAGES:
			return ServerConstants.CONTENT_TYPE;
		case MESSAGE_ID:
			return ServerConstants.CONTENT_ITEM_TYPE;
		default:
			throw new IllegalArgumentException("Unknown URL");
		}
	}

	@Override
	public Uri insert(Uri url, ContentValues initialValues) {
		if (URI_MATCHER.match(url) != MESSAGES) {
			throw new IllegalArgumentException("Cannot insert into URL: " + url);
		}

		// Works on a copy so that setting REMIND below leaves the caller's object unchanged.
		ContentValues values = (initialValues != null) ? (new ContentValues(initialValues)) : (new ContentValues());

		// Only the presence of each key is checked; a key mapped to null passes.
		for (String colName : ServerConstants.getRequiredColumns()) {
			if (values.containsKey(colName) == false) {
				throw new IllegalArgumentException("Missing column: " + colName);
			}
		}

		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		int remind = 0;
		
		// keep the reminder setting of an existing entry for the same server and port
		String selection = ServerConstants.SERVER_URL+" = ? and " 
						+ ServerConstants.P5222+" = ?";
		String[] selectionArgs = {String.valueOf(values.getAsString(ServerConstants.SERVER_URL)),
				String.valueOf(values.getAsInteger(ServerConstants.P5222))};
		Cursor queryCursor = db.query(TABLE_NAME, new String[]{ServerConstants.REMIND}, 
				selection,
				selectionArgs, null, null, null);
		// If several rows match, the last one read wins; with none, remind stays 0. Any REMIND the
		// caller supplied is replaced. Example: an existing row with this URL, p5222 = 5222 and
		// remind = 1 makes the new row start with remind = 1.
		while(queryCursor.moveToNext()){
			remind = queryCursor.getInt(queryCursor.getColumnIndexOrThrow(ServerConstants.REMIND));
		}
		queryCursor.close();
		values.put(ServerConstants.REMIND, remind);
		
		// Through the table's conflict rule, a server_id that already exists replaces that row, so
		// the returned row id is always a new one.
		long rowId = db.insert(TABLE_NAME, ServerConstants.SERVER_ID, values);
		if (rowId < 0) {
			throw new SQLException("Failed to insert row into " + url);
		}
		// Observers of CONTENT_URI are notified too, since the row URI lies beneath it.
		Uri noteUri = ContentUris.withAppendedId(CONTENT_URI, rowId);
		getContext().getContentResolver().notifyChange(noteUri, null);
		return noteUri;
	}

	@Override
	public int update(Uri url, ContentValues values, String where, String[] whereArgs) {
		int count = 0;
		long rowId = 0;
		int match = URI_MATCHER.match(url);
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();

		switch (match) {
		case MESSAGES:
			count = db.update(TABLE_NAME, values, where, whereArgs);
			break;
		case MESSAGE_ID:
			String segment = url.getPathSegments().get(1);
			rowId = Long.parseLong(segment);
			// For a single row, the caller's where and whereArgs are ignored, and only the _id
			// from the URI selects the row.
			count = db.update(TABLE_NAME, values, ServerConstants._ID + "=" + rowId, null);
			break;
		default:
			throw new UnsupportedOperationException("Cannot update URL: " + url);
		}

		// rowId stays 0 for whole-table updates, as it is parsed only in the single-row case.
		infoLog("*** notifyChange() rowId: " + rowId + " url " + url);

		getContext().getContentResolver().notifyChange(url, null);
		return count;
	}

	@Override
	public int delete(Uri url, String where, String[] whereArgs) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		int count;
		switch (URI_MATCHER.match(url)) {
		case MESSAGES:
			count = db.delete(ServerProvider.TABLE_NAME, where, whereArgs);
			break;

		case MESSAGE_ID:
			String segment = url.getPathSegments().get(1);
			// A caller's where is ANDed with the id test, so it can only narrow the deletion of
			// that one row.
			if (TextUtils.isEmpty(where)) {
				where = ServerConstants._ID + "=" + segment;
			} else {
				where = ServerConstants._ID + "=" + segment + " AND (" + where + ")";
			}

			count = db.delete(ServerProvider.TABLE_NAME, where, whereArgs);
			break;

		default:
			throw new IllegalArgumentException("Cannot delete from URL: " + url);
		}

		getContext().getContentResolver().notifyChange(url, null);
		return count;
	}

	private static void infoLog(String data) {
		L.i(TAG, data);
	}
	
	/**
	 * Reads REMIND from the first row matching server URL and p5222; it returns false when no row
	 * matches or the stored value is anything but 1. The port is passed as text, and SQLite's
	 * integer affinity on p5222 makes it compare as a number.
	 */
	public static boolean getRemindByRoster(ContentResolver contentResolver, String serverUrl, int port){
		int remind = 0;
		String[] projection = {ServerConstants.REMIND};
		String selection = ServerConstants.SERVER_URL +" = ? and " + ServerConstants.P5222+ " = ?"; 
		String[] selectionArgs = {serverUrl, port+""};
		Cursor queryCursor = contentResolver.query(ServerProvider.CONTENT_URI, 
				projection, 
				selection, 
				selectionArgs, 
				null);
		if (queryCursor.moveToFirst()) {
			remind = queryCursor.getInt(queryCursor.getColumnIndexOrThrow(ServerConstants.REMIND));
		}
		queryCursor.close();
		return (remind==1);
	}
	
	/**
	 * Writes 1 or 0 to every row matching server URL and p5222 via the whole-table update case,
	 * which notifies observers of CONTENT_URI; when nothing matches, no row is created.
	 */
	public static void setRemindByRoster(ContentResolver contentResolver, String serverUrl, int port, boolean remind){
		String selection = ServerConstants.SERVER_URL +" = ? and " + ServerConstants.P5222+ " = ?"; 
		String[] selectionArgs = {serverUrl, port+""};
		ContentValues values = new ContentValues();
		values.put(ServerConstants.REMIND, remind?1:0);
		contentResolver.update(ServerProvider.CONTENT_URI, values, selection, selectionArgs);
	}

	static {
		// With NO_MATCH, any URI not registered below matches neither code, so query, getType,
		// insert, update and delete each throw for it.
		URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
		URI_MATCHER.addURI(AUTHORITY, TABLE_NAME, MESSAGES);
		URI_MATCHER.addURI(AUTHORITY, TABLE_NAME + "/#", MESSAGE_ID);
	}
}
