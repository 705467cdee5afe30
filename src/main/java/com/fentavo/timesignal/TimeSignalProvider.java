/*
 * Stores hourly time-signal settings in one SQLite table and serves them through a
 * ContentProvider. A UriMatcher sorts each request URI into either the whole collection or a
 * single row, and each query, insert, update and delete branches on that match. Any other URI gets
 * an exception. The nested DatabaseHelper creates the table seeded with one row per hour. It also
 * upgrades older schemas by adding the label and tts columns, and insert fills in defaults for
 * every column the caller leaves out.
 */
package com.fentavo.timesignal;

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

import com.fentavo.timesignal.util.TSCustomization;

public class TimeSignalProvider extends ContentProvider
{
  private SQLiteOpenHelper openHelper;
  /**
   * Maps "timesignals" under the authority to TIME_SIGNAL and "timesignals/#" (a numeric id) to
   * TIME_SIGNAL_ID; any other URI matches as NO_MATCH.
   */
  private static final UriMatcher URL_MATCHER;
  private static final int TIME_SIGNAL = 1;
  private static final int TIME_SIGNAL_ID = 2;
  static final String TABLE_TIMESIGNALS = "timesignals";

  public boolean onCreate()
  {
    // Only the helper is built here; each CRUD call opens the database through it when needed.
    this.openHelper = new DatabaseHelper(getContext());
    return true;
  }

  public String getType(Uri uri)
  {
    int match = URL_MATCHER.match(uri);
    String type;
    switch (match) {
    case TIME_SIGNAL:
      // The dir type describes the collection URI and the item type a single-row URI.
      type = "vnd.android.cursor.dir/timesignals";
      break;
    case TIME_SIGNAL_ID:
      type = "vnd.android.cursor.item/timesignals";
      break;
    default:
      throw new IllegalArgumentException("Unknown URL");
    }

    return type;
  }

  public Uri insert(Uri uri, ContentValues initialValues)
  {
    int match = URL_MATCHER.match(uri);
    ContentValues values;
    switch (match) {
    // Only the collection URI accepts inserts; an id URI falls through to the
    // IllegalArgumentException below.
    case TIME_SIGNAL:
      if (initialValues != null) {
        // Copying keeps the defaults added below out of the caller's object.
        values = new ContentValues(initialValues);
      } else {
        values = new ContentValues();
      }
      // Missing columns get defaults: 00:00, disabled, type 1, an empty label, tts as the string
      // "-1", and -1 for the rest; inserting only hour=7 yields a disabled 07:00 row.
      if (!values.containsKey("hour")) {
        values.put("hour", Integer.valueOf(0));
      }

      if (!values.containsKey("minutes")) {
        values.put("minutes", Integer.valueOf(0));
      }

      if (!values.containsKey("daysofweek")) {
        values.put("daysofweek", Integer.valueOf(-1));
      }

      if (!values.containsKey("holiday")) {
        values.put("holiday", Integer.valueOf(-1));
      }

      if (!values.containsKey("enabled")) {
        values.put("enabled", Integer.valueOf(0));
      }

      if (!values.containsKey("type")) {
        values.put("type", Integer.valueOf(1));
      }

      if (!values.containsKey("ringtone")){
        values.put("ringtone", Integer.valueOf(-1));
      }

      if(!values.containsKey("volume")){
          values.put("volume", Integer.valueOf(-1));
      }

      if(!values.containsKey("correction"))
          values.put("correction", Integer.valueOf(-1));

      if(!values.containsKey("replay"))
          values.put("replay", Integer.valueOf(-1));

      if(!values.containsKey("manner")) {
        values.put("manner", Integer.valueOf(-1));
      }
      if(!values.containsKey("vibrate")) {
        values.put("vibrate", Integer.valueOf(-1));
      }
      if(!values.containsKey("label"))
          values.put("label", "");
      if(!values.containsKey("tts"))
          values.put("tts","-1");

      SQLiteDatabase db = this.openHelper.getWritableDatabase();
      // SQLiteDatabase.insert returns -1 on failure, which is turned into an SQLException.
      long rowId = db.insert(TABLE_TIMESIGNALS, null, values);
      if (rowId < 0L) {
        throw new SQLException("Failed to insert row into " + uri);
      }
      // The returned URI is built from TimeSignal.TimeSignalColumns.CONTENT_URI and the new row
      // id, not from the request URI.
      return ContentUris.withAppendedId(TimeSignal.TimeSignalColumns.CONTENT_URI, rowId);
    }
    throw new IllegalArgumentException("Unknown URL");
  }

  public Cursor query(Uri uri, String[] projectionIn, String selection, String[] selectionArgs, String sort)
  {
    SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
    int match = URL_MATCHER.match(uri);
    switch (match) {
    case TIME_SIGNAL:
      qb.setTables(TABLE_TIMESIGNALS);
      break;
    case TIME_SIGNAL_ID:
      qb.setTables(TABLE_TIMESIGNALS);
      // Limits rows to the id in the second path segment, so .../timesignals/5 gives _id=5; the
      // builder ANDs this with any caller selection.
      qb.appendWhere("_id=");
      qb.appendWhere(uri.getPathSegments().get(1));
      break;
    default:
      throw new IllegalArgumentException("Unknown URI " + uri);
    }

    SQLiteDatabase db = this.openHelper.getReadableDatabase();
    Cursor ret = qb.query(db, projectionIn, selection, selectionArgs, null, null, sort);

    if (ret != null) {
      // Ties the cursor to this URI so it is told about changes notified on it.
      ret.setNotificationUri(getContext().getContentResolver(), uri);
    }

    return ret;
  }

  public int update(Uri uri, ContentValues values, String where, String[] whereArgs)
  {
    int match = URL_MATCHER.match(uri);
    SQLiteDatabase db = this.openHelper.getWritableDatabase();
    int count;
    switch (match) {
    case TIME_SIGNAL:
      count = db.update(TABLE_TIMESIGNALS, values, where, whereArgs);
      return count;
    case TIME_SIGNAL_ID:
      String segment = uri.getPathSegments().get(1);
      // parseLong throws NumberFormatException for a non-numeric segment; for id URIs the caller's
      // where and whereArgs are ignored.
      long rowId = Long.parseLong(segment);
      count = db.update(TABLE_TIMESIGNALS, values, "_id=" + rowId, null);
      return count;
    }
    throw new UnsupportedOperationException("Cannot update URL: " + uri);
  }

  public int delete(Uri uri, String where, String[] whereArgs)
  {
    SQLiteDatabase db = this.openHelper.getWritableDatabase();
    int count;
    switch (URL_MATCHER.match(uri)) {
    case TIME_SIGNAL:
      count = db.delete(TABLE_TIMESIGNALS, where, whereArgs);
      break;
    case TIME_SIGNAL_ID:
      String segment = uri.getPathSegments().get(1);
      // rejects a segment that is not a number
      Long.parseLong(segment);
      // The caller's clause is wrapped in parentheses so an OR inside it stays within the id
      // limit, e.g. "enabled=1" becomes "_id=5 AND (enabled=1)".
      if (!TextUtils.isEmpty(where)){
        where = "_id=" + segment + " AND (" + where + ")";
      }
      else{
        where = "_id=" + segment;
      }

      count = db.delete(TABLE_TIMESIGNALS, where, whereArgs);
      break;
    default:
      throw new IllegalArgumentException("Cannot delete from URL: " + uri);
    }

    return count;
  }

  static {
    // Every switch above rejects NO_MATCH through its default case.
    URL_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    URL_MATCHER.addURI(TSCustomization.URI_AUTHORITY, "timesignals", TIME_SIGNAL);

    URL_MATCHER.addURI(TSCustomization.URI_AUTHORITY, "timesignals/#", TIME_SIGNAL_ID);
  }

  private static class DatabaseHelper extends SQLiteOpenHelper
  {

    private static final String DATABASE_NAME = "timesignal.db";
    /**
     * Opening an existing database with a lower stored version runs onUpgrade.
     */
    private static final int DATABASE_VERSION = 2;
    private final Context mContext;

    public DatabaseHelper(Context context)
    {
      super(context, DATABASE_NAME, null, DATABASE_VERSION);
      this.mContext = context;
    }

    public void onCreate(SQLiteDatabase db)
    {
      // The columns match the keys insert defaults; _id INTEGER PRIMARY KEY lets SQLite assign
      // ids.
      db.execSQL("CREATE TABLE timesignals (_id INTEGER PRIMARY KEY,hour INTEGER, minutes INTEGER, daysofweek INTEGER, holiday INTEGER, enabled INTEGER, type INTEGER, ringtone INTEGER, volume INTEGER, correction INTEGER, replay INTEGER, manner INTEGER, vibrate INTEGER, label TEXT, tts TEXT);");

      String insertMe = "INSERT INTO timesignals (hour, minutes, daysofweek, holiday, enabled, type, ringtone, volume, correction, replay, manner, vibrate, label, tts) VALUES ";

      // Seeds 24 rows, one for each hour 0 to 23 at minute 0; hours 9 to 18 (ten rows) start
      // enabled and the rest disabled, all of type TimeSignalMgr.TYPE_EVERY_HOUR.
      for(int i = 0 ;i<=23;i++){
          if( i>=9 && i<=18)
              db.execSQL(insertMe + "(" + i + ", 0, -1, -1, 1, " + TimeSignalMgr.TYPE_EVERY_HOUR + ", -1, -1, -1, -1, -1, -1, '', '-1');");
          else
              db.execSQL(insertMe + "(" + i + ", 0, -1, -1, 0," + TimeSignalMgr.TYPE_EVERY_HOUR + ", -1, -1, -1, -1, -1, -1, '', '-1');");
      }

    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int currentVersion)
    {
        // Any version below 2 gains the label and tts columns. Existing rows get tts '-1' to match
        // the insert default, while their label stays null.
        if(oldVersion < DATABASE_VERSION) {
            db.execSQL("alter table timesignals add column label TEXT;");
            db.execSQL("alter table timesignals add column tts TEXT;");
            db.execSQL("update timesignals set tts='-1';");
        }
    }
  }
}
