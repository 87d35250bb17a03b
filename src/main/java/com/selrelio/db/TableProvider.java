package com.selrelio.db;

import android.content.ContentProvider;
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

/**
 * Common part of the providers that keep one table each in a database of their own
 * (<table>.db): content://AUTHORITY/table, content://AUTHORITY/table/# and, where a group
 * column is given, content://AUTHORITY/groups (one row per group). Projections, selections and
 * sort orders are passed to SQLite as they are, since callers use count(...) and sub-selects.
 * Every write notifies the URI written to.
 */
abstract class TableProvider extends ContentProvider {

	/** Alias of the table in queries; the counted group projections refer to it */
	public static final String QUERY_ALIAS = "main_result";

	public static final String DEFAULT_SORT_ORDER = BaseColumns._ID + " ASC";

	private static final int MESSAGES = 1;

	private static final int MESSAGE_ID = 2;

	private static final int GROUPS = 3;

	private final String mTable;

	private final String mCreateSql;

	private final String mGroupBy;

	private final String[] mKeyColumns;

	private final Uri mContentUri;

	private final UriMatcher mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	private SQLiteOpenHelper mOpenHelper;

	/**
	 * @param groupBy column the groups URI groups by, or null for no groups URI
	 * @param keyColumns columns naming one entry: an insert of an entry already stored updates
	 *            that row and keeps the columns it doesn't give (remind ...); null for none
	 */
	protected TableProvider(String authority, String table, String createSql, String groupBy,
			String[] keyColumns) {
		mTable = table;
		mCreateSql = createSql;
		mGroupBy = groupBy;
		mKeyColumns = keyColumns;
		mContentUri = Uri.parse("content://" + authority + "/" + table);
		mUriMatcher.addURI(authority, table, MESSAGES);
		mUriMatcher.addURI(authority, table + "/#", MESSAGE_ID);
		if (groupBy != null) {
			mUriMatcher.addURI(authority, "groups", GROUPS);
		}
	}

	private static class TableDatabaseHelper extends SQLiteOpenHelper {
		private static final int DATABASE_VERSION = 1;

		private final String mTable;

		private final String mCreateSql;

		public TableDatabaseHelper(Context context, String table, String createSql) {
			super(context, table + ".db", null, DATABASE_VERSION);
			mTable = table;
			mCreateSql = createSql;
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(mCreateSql);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL("DROP TABLE IF EXISTS " + mTable);
			onCreate(db);
		}
	}

	@Override
	public boolean onCreate() {
		mOpenHelper = new TableDatabaseHelper(getContext(), mTable, mCreateSql);
		return true;
	}

	@Override
	public Cursor query(Uri url, String[] projectionIn, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qBuilder = new SQLiteQueryBuilder();
		qBuilder.setTables(mTable + " " + QUERY_ALIAS);
		String groupBy = null;

		switch (mUriMatcher.match(url)) {
		case MESSAGES:
			break;
		case MESSAGE_ID:
			qBuilder.appendWhere(BaseColumns._ID + "=");
			qBuilder.appendWhere(url.getPathSegments().get(1));
			break;
		case GROUPS:
			groupBy = mGroupBy;
			break;
		default:
			throw new IllegalArgumentException("Unknown URL " + url);
		}

		String orderBy = TextUtils.isEmpty(sortOrder) ? DEFAULT_SORT_ORDER : sortOrder;

		SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		Cursor ret = qBuilder.query(db, projectionIn, selection, selectionArgs, groupBy, null, orderBy);
		// the groups follow the table's rows, so a cursor listens to the whole table
		ret.setNotificationUri(getContext().getContentResolver(), mContentUri);
		return ret;
	}

	@Override
	public String getType(Uri url) {
		switch (mUriMatcher.match(url)) {
		case MESSAGES:
		case GROUPS:
			return "vnd.android.cursor.dir/vnd.yaxim." + mTable;
		case MESSAGE_ID:
			return "vnd.android.cursor.item/vnd.yaxim." + mTable;
		default:
			throw new IllegalArgumentException("Unknown URL");
		}
	}

	@Override
	public Uri insert(Uri url, ContentValues initialValues) {
		Uri rowUri = insertRow(url, initialValues);
		getContext().getContentResolver().notifyChange(rowUri, null);
		return rowUri;
	}

	@Override
	public int bulkInsert(Uri url, ContentValues[] values) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			for (ContentValues value : values) {
				insertRow(url, value);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		getContext().getContentResolver().notifyChange(url, null);
		return values.length;
	}

	private Uri insertRow(Uri url, ContentValues initialValues) {
		if (mUriMatcher.match(url) != MESSAGES) {
			throw new IllegalArgumentException("Cannot insert into URL: " + url);
		}
		ContentValues values = (initialValues != null) ? (new ContentValues(initialValues)) : (new ContentValues());
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();

		long rowId = findEntry(db, values);
		if (rowId >= 0) {
			db.update(mTable, values, BaseColumns._ID + "=" + rowId, null);
		} else {
			rowId = db.insert(mTable, BaseColumns._ID, values);
		}
		if (rowId < 0) {
			throw new SQLException("Failed to insert row into " + url);
		}
		return ContentUris.withAppendedId(mContentUri, rowId);
	}

	/** _id of the stored row for the entry the values name, -1 if none */
	private long findEntry(SQLiteDatabase db, ContentValues values) {
		if (mKeyColumns == null) {
			return -1;
		}
		String selection = "";
		String[] selectionArgs = new String[mKeyColumns.length];
		for (int i = 0; i < mKeyColumns.length; i++) {
			selectionArgs[i] = values.getAsString(mKeyColumns[i]);
			if (selectionArgs[i] == null) {
				return -1;
			}
			selection += (i == 0 ? "" : " and ") + mKeyColumns[i] + " = ?";
		}
		long rowId = -1;
		Cursor cursor = db.query(mTable, new String[] { BaseColumns._ID }, selection, selectionArgs, null, null, null);
		if (cursor.moveToFirst()) {
			rowId = cursor.getLong(0);
		}
		cursor.close();
		return rowId;
	}

	@Override
	public int update(Uri url, ContentValues values, String where, String[] whereArgs) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		int count = db.update(mTable, values, rowWhere(url, where), whereArgs);
		getContext().getContentResolver().notifyChange(url, null);
		return count;
	}

	@Override
	public int delete(Uri url, String where, String[] whereArgs) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		int count = db.delete(mTable, rowWhere(url, where), whereArgs);
		getContext().getContentResolver().notifyChange(url, null);
		return count;
	}

	/** the where clause of an update or delete, limited to the row a table/# URL names */
	private String rowWhere(Uri url, String where) {
		switch (mUriMatcher.match(url)) {
		case MESSAGES:
			return where;
		case MESSAGE_ID:
			String segment = url.getPathSegments().get(1);
			if (TextUtils.isEmpty(where)) {
				return BaseColumns._ID + "=" + segment;
			}
			return BaseColumns._ID + "=" + segment + " AND (" + where + ")";
		default:
			throw new UnsupportedOperationException("Cannot update URL: " + url);
		}
	}
}
