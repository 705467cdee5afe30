/*
 * Content provider that keeps holidays in one SQLite table, holidays, inside holiday.db, with
 * columns in the order of Holiday.HolidayColumns. Uris under the package name plus ".holiday"
 * match either the whole table (path holiday) or one row (holiday/#). Each call builds a fresh
 * matcher from the context and throws on any other Uri. getContentUri builds the collection Uri
 * that HolidayMgr uses and that insert appends row ids to. The provider never sends change
 * notifications itself, but query registers each cursor on the requested Uri.
 */
package com.evdafen.libaray.holiday;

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
import android.text.TextUtils;

/**
 * Schedule of Holiday provider.
 */
public class HolidayProvider extends ContentProvider {
	/**
	 * Codes returned by HolidayUriMatcher: the whole table or a single row.
	 */
	private static final int HOLIDAYS = 1;
	private static final int HOLIDAYS_ID = 2;

	private SQLiteOpenHelper openHelper;

	private static class DatabaseHelper extends SQLiteOpenHelper {
		private static final int DATABASE_VERSION = 1;
		private static final String DATABASE_NAME = "holiday.db";

		public DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// _id INTEGER PRIMARY KEY aliases SQLite's rowid, so the row id returned by insert is
			// the _id.
			db.execSQL("CREATE TABLE holidays (" + "_id INTEGER PRIMARY KEY,"
					+ "enabled INTEGER, " + "date TEXT, " + "name TEXT, "
					+ "country TEXT, " + "language TEXT, " +  "itemid TEXT);");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	private static class HolidayUriMatcher extends UriMatcher {
		public HolidayUriMatcher(Context context) {
			super(UriMatcher.NO_MATCH);
			// This authority must equal the one in getContentUri, or the Uris HolidayMgr sends
			// will not match.
			String auth = context.getPackageName() + ".holiday";
			this.addURI(auth, "holiday", HOLIDAYS);
			this.addURI(auth, "holiday/#", HOLIDAYS_ID);
		}
	}

	@Override
	public boolean onCreate() {
		openHelper = new DatabaseHelper(getContext());
		return true;
	}

	@Override
	public String getType(Uri uri) {
		HolidayUriMatcher holidayUriMatcher = new HolidayUriMatcher(getContext());
		
		switch (holidayUriMatcher.match(uri)) {
		case HOLIDAYS:
			return "vnd.android.cursor.dir/holidays";
		case HOLIDAYS_ID:
			return "vnd.android.cursor.item/holidays";
		default:
			throw new IllegalArgumentException("Unknown URL");
		}
	}

	@Override
	public int delete(Uri url, String where, String[] whereArgs) {
		int count;
		long rowId;

		SQLiteDatabase db = openHelper.getWritableDatabase();
		HolidayUriMatcher holidayUriMatcher = new HolidayUriMatcher(getContext());

		switch (holidayUriMatcher.match(url)) {
		case HOLIDAYS:
			count = db.delete("holidays", where, whereArgs);
			break;

		case HOLIDAYS_ID:
			// Path segment 0 is holiday and segment 1 is the numeric id that the # pattern
			// matched.
			String holidaysId = url.getPathSegments().get(1);
			rowId = Long.parseLong(holidaysId);

			// The caller's clause goes inside parentheses after an AND, so an OR in it cannot
			// reach rows other than this id. Example: "enabled=1" on row 5 gives _id=5 AND
			// (enabled=1).
			if (TextUtils.isEmpty(where)) {
				where = "_id=" + holidaysId;
			} else {
				where = "_id=" + holidaysId + " AND (" + where + ")";
			}

			count = db.delete("holidays", where, whereArgs);
			break;

		default:
			throw new IllegalArgumentException("Cannot delete from URL: " + url);
		}

		return count;
	}

	@Override
	public Uri insert(Uri url, ContentValues initialValues) {
		SQLiteDatabase db;
		long rowId;
		HolidayUriMatcher holidayUriMatcher = new HolidayUriMatcher(getContext());

		switch (holidayUriMatcher.match(url)) {
		case HOLIDAYS: {
			db = openHelper.getWritableDatabase();
			rowId = db.insert("holidays", null, initialValues);

			// SQLiteDatabase.insert returns -1 on failure, which is raised here as SQLException.
			if (rowId < 0) {
				throw new SQLException("Failed to insert row into " + url);
			}

			// Example: new row 5 comes back as the collection Uri with /5 appended.
			return ContentUris.withAppendedId(getContentUri(getContext()), rowId);
		}

		default: {
			throw new IllegalArgumentException("Cannot insert into URL: " + url);
		}
		}
	}

	@Override
	public Cursor query(Uri url, String[] projectionIn, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		HolidayUriMatcher holidayUriMatcher = new HolidayUriMatcher(getContext());

		switch (holidayUriMatcher.match(url)) {
		case HOLIDAYS:
			qb.setTables("holidays");
			break;

		case HOLIDAYS_ID:
			qb.setTables("holidays");
			// SQLiteQueryBuilder joins this clause with the caller's selection by AND, so the
			// cursor covers only that row.
			qb.appendWhere("_id=");
			qb.appendWhere(url.getPathSegments().get(1));
			break;

		default:
			throw new UnsupportedOperationException("Cannot query URL: " + url);
		}

		SQLiteDatabase db = openHelper.getReadableDatabase();

		Cursor ret = qb.query(db, projectionIn, selection,
				selectionArgs, null, null, sortOrder);
		if (ret != null) {
			// A notifyChange on this Uri then reaches observers registered on the cursor.
			ret.setNotificationUri(getContext().getContentResolver(), url);
		}

		return ret;
	}

	@Override
	public int update(Uri url, ContentValues values, String where, String[] whereArgs) {
		int count = 0;
		SQLiteDatabase db = openHelper.getWritableDatabase();
		HolidayUriMatcher holidayUriMatcher = new HolidayUriMatcher(getContext());

		switch (holidayUriMatcher.match(url)) {
		case HOLIDAYS:
			count = db.update("holidays", values, where, whereArgs);
			break;

		case HOLIDAYS_ID:
			String holidaysId = url.getPathSegments().get(1);
			long rowId = Long.parseLong(holidaysId);

			// A single-row update uses only the id. The where and whereArgs passed in are not
			// applied.
			count = db.update("holidays", values, "_id=" + rowId, null);
			break;

		default:
			throw new UnsupportedOperationException("Cannot update URL: " + url);
		}

		return count;
	}

	public static Uri getContentUri(Context context) {
		// Same authority and path as HolidayUriMatcher's collection pattern.
		return Uri.parse("content://" + context.getPackageName() +  ".holiday" + "/" + "holiday");
	}
}
