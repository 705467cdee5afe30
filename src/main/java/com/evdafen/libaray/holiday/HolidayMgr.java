/*
 * Reads and writes holiday rows through the ContentResolver at HolidayProvider's content Uri, and
 * keeps three process-wide caches of date strings for fast lookups. Query methods build SQL
 * selection text on the fly, escape country and date values with DatabaseUtils.sqlEscapeString,
 * and return cursors sorted by date. Most writers notify observers and call refreshCache(true) to
 * rebuild the caches. isHoliday and isEnableHoliday call refreshCache(false), which rebuilds only
 * after the stored refresh time (the next local midnight) has passed, and which first disables
 * rows dated before today. The caches and refreshTime are static, so all instances share them, and
 * rebuilds run under CACHE_LOCK.
 */
package com.evdafen.libaray.holiday;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;

import com.evdafen.libaray.holiday.Holiday.HolidayColumns;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * ダイヤ改正のCRUD
 */
public class HolidayMgr {
	private static final Object CACHE_LOCK = new Object();
	/**
	 * Epoch millis after which refreshCache(false) rebuilds. Starting at 0 makes the first call in
	 * the process always rebuild.
	 */
	private static volatile long refreshTime = 0;
	/**
	 * Each set holds yyyy-MM-dd strings. A rebuild swaps in whole new sets and never edits the old
	 * ones, so readers outside the lock see either the old set or the new one. The sets stay null
	 * until the first rebuild.
	 */
	private static volatile Set<String> holidayCacheSet;
	private static volatile Set<String> enablePublicHolidayCacheSet;
	private static volatile Set<String> enablePrivateHolidayCacheSet;

	private Context mContext;
	private SimpleDateFormat mDateFormat;
	private Uri mContentUri;

	/**
	 * Constructor
	 * @param context
	 */
	public HolidayMgr(Context context) {
		mContext = context;
		// Locale.US keeps the digits ASCII, so formatted dates compare as text with the stored
		// date strings.
		mDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		mContentUri = HolidayProvider.getContentUri(mContext);
	}

	/**
	 * ダイヤ改正のカーソルを取得する
	 * @return ダイヤ改正のカーソル
	 */
	public Cursor getHolidayCursor() {
		// The caller owns the returned cursor and must close it. ContentResolver.query may return
		// null.
		ContentResolver cr = mContext.getContentResolver();
		// Sort the entries by date, ascending
		Cursor cursor = cr.query(mContentUri,
				Holiday.HolidayColumns.QUERY_COLUMNS,
				null,
				null,
				Holiday.HolidayColumns.DEFAULT_SORT_ORDER);
		return cursor;
	}

	/**
	 * ダイヤ改正のカーソルを取得する
	 * @return ダイヤ改正のカーソル
	 */
	public Cursor getAllHolidayCursor() {
		ContentResolver cr = mContext.getContentResolver();
		// Sort the entries by date, ascending
		Cursor cursor = cr.query(mContentUri,
				Holiday.HolidayColumns.QUERY_COLUMNS,
				null,
				null,
				Holiday.HolidayColumns.DEFAULT_SORT_ORDER);
		return cursor;
	}

	/**
	 * 有効なダイヤ改正のカーソルを取得する
	 * @param onlyEnabled
	 * @param country or private holiday if null
	 * @param onlyPrivate
	 * @param dateFrom
	 * @return ダイヤ改正のカーソル
	 */
	public Cursor getHolidayCursor(boolean onlyEnabled, String country, boolean onlyPrivate, Calendar dateFrom) {
		ContentResolver cr = mContext.getContentResolver();
		// Sort the entries by date, ascending
		StringBuilder builder = new StringBuilder();
		// Private rows are always included. Example: with country "JP", onlyPrivate false,
		// dateFrom set and onlyEnabled true, the selection becomes (country='private' OR
		// country='JP') AND date>='<dateFrom>' AND enabled=1. A null country or onlyPrivate true
		// leaves only the private clause.
		builder.append("(");
		builder.append(Holiday.HolidayColumns.WHERE_PRIVATE);
		if (!onlyPrivate && country != null) {
			builder.append(" OR ");
			builder.append(Holiday.HolidayColumns.COUNTRY);
			builder.append("=");
			builder.append(DatabaseUtils.sqlEscapeString(country));

		}
		// The closing parenthesis makes the date and enabled conditions apply to both branches of
		// the OR, not only the country branch.
		builder.append(")");
		if (dateFrom != null) {
			builder.append(" AND ");
			builder.append(Holiday.HolidayColumns.DATE);
			builder.append(">='");
			// The comparison is on text. It orders dates correctly only because stored dates use
			// the same yyyy-MM-dd form.
			builder.append(mDateFormat.format(dateFrom.getTime()));
			builder.append("'");
		}
		if (onlyEnabled) {
			builder.append(" AND ");
			builder.append(Holiday.HolidayColumns.WHERE_ENABLED);
		}

		Cursor cursor = cr.query(mContentUri,
				Holiday.HolidayColumns.QUERY_COLUMNS,
				builder.toString(),
				null,
				Holiday.HolidayColumns.DEFAULT_SORT_ORDER);
		return cursor;
	}

	/**
	 * 特定のダイヤ改正名を取得するカーソルを取得する
	 * @param country
	 * @param dateString
	 * @return ダイヤ改正のカーソル
	 */
	public Cursor getHolidayCursor(String country, String dateString) {
		// String.valueOf turns a null argument into the text null before escaping. The query then
		// compares with that literal text, not with SQL NULL. Private rows for the date are
		// matched whatever country is given.
		ContentResolver cr = mContext.getContentResolver();
		// Sort the entries by date, ascending
		Cursor cursor = cr.query(mContentUri,
				Holiday.HolidayColumns.QUERY_COLUMNS,
				"(" + Holiday.HolidayColumns.COUNTRY + "='" + Holiday.PRIVATE + "'"
				+ " OR " + Holiday.HolidayColumns.COUNTRY + "=" + DatabaseUtils.sqlEscapeString(String.valueOf(country)) + ") AND "
				+ Holiday.HolidayColumns.DATE + "=" + DatabaseUtils.sqlEscapeString(String.valueOf(dateString)),
				null,
				Holiday.HolidayColumns.DEFAULT_SORT_ORDER);
		return cursor;
	}

	/**
	 * 特定のダイヤ改正名を取得するカーソルを取得する
	 * @param country
	 * @param cal
	 * @return ダイヤ改正のカーソル
	 */
	public Cursor getHolidayNameCursor(String country, Calendar cal) {
		// Formats cal as yyyy-MM-dd and reuses the date-string query, so the cursor holds the
		// private rows and the given country's rows for that day.
		return getHolidayCursor(country, mDateFormat.format(cal.getTime()));
	}

	/**
	 * ダイヤ改正を追加する
	 * @param holiday owns data
	 * @return content Uri
	 */
	public Uri addHoliday(Holiday holiday) {
		ContentResolver resolver = mContext.getContentResolver();
		// The id field is not written, so the provider assigns _id.
		ContentValues values = new ContentValues();
		values.put(Holiday.HolidayColumns.COUNTRY, holiday.country);
		values.put(Holiday.HolidayColumns.ENABLED, holiday.enabled);
		values.put(Holiday.HolidayColumns.DATE, holiday.date);
		values.put(Holiday.HolidayColumns.NAME, holiday.name);
		values.put(Holiday.HolidayColumns.LANGUAGE, holiday.language);
		values.put(Holiday.HolidayColumns.ITEMID, holiday.itemid);
		Uri uri = resolver.insert(mContentUri, values);
		// Observers are notified on the new row's Uri. The cache rebuild then makes isHoliday see
		// the new date at once.
		resolver.notifyChange(uri, null);
		refreshCache(true);
		return uri;
	}

	/**
	 * ダイヤ改正を追加する(Resolverの変更なし)
	 * @param holiday owns data
	 * @return content Uri
	 */
	public Uri addHolidayOnly(Holiday holiday) {
		ContentResolver resolver = mContext.getContentResolver();
		ContentValues values = new ContentValues();
		values.put(Holiday.HolidayColumns.COUNTRY, holiday.country);
		values.put(Holiday.HolidayColumns.ENABLED, holiday.enabled);
		values.put(Holiday.HolidayColumns.DATE, holiday.date);
		values.put(Holiday.HolidayColumns.NAME, holiday.name);
		values.put(Holiday.HolidayColumns.LANGUAGE, holiday.language);
		values.put(Holiday.HolidayColumns.ITEMID, holiday.itemid);
		// Nothing is notified or rebuilt here. Callers that need fresh cached lookups must call
		// refreshCache(true) afterwards.
		return resolver.insert(mContentUri, values);
	}

	/**
	 * update public holiday list
	 * @param holidays new list. will be modified
	 * @param country
	 * @return true if updated
	 */
	public boolean updatePublicHolidays(Map<String, Holiday> holidays, String country) {
		boolean updated = false;
		// A null or empty map returns false before any database access, so stored rows are left as
		// they are.
		if (holidays == null || holidays.size() == 0) {
			return false;
		}
		ContentResolver resolver = mContext.getContentResolver();

		// The cutoff is one year before now. Rows dated earlier are removed below.
		Calendar cal = Calendar.getInstance();
		// 1年前のデータを削除する
		cal.add(Calendar.YEAR, -1);
		StringBuilder builder = new StringBuilder();
		// The selection reads country<>'private' AND country<>'<country>' OR date<'<cutoff>'. AND
		// binds tighter than OR, so it deletes non-private rows of other countries plus every row
		// older than the cutoff, private rows included.
		builder.append(Holiday.HolidayColumns.WHERE_NOT_PRIVATE).append(" AND ")
		.append(Holiday.HolidayColumns.COUNTRY).append("<>").append(DatabaseUtils.sqlEscapeString(String.valueOf(country)));
		builder.append(" OR ");
		builder.append(Holiday.HolidayColumns.DATE).append("<'");
		builder.append(mDateFormat.format(cal.getTime())).append("'");
		int deleteCount = resolver.delete(mContentUri, builder.toString(), null);
		if (deleteCount > 0) {
			updated = true;
		}

		List<Holiday> deleteHolidays = new ArrayList<Holiday>();
		List<Holiday> updateHolidays = new ArrayList<Holiday>();
		// After the delete, the remaining non-private rows are matched one by one against the map,
		// which is keyed by itemid.
		Cursor cursor = resolver.query(mContentUri,
				Holiday.HolidayColumns.QUERY_COLUMNS,
				Holiday.HolidayColumns.WHERE_NOT_PRIVATE,
				null,
				Holiday.HolidayColumns.DEFAULT_SORT_ORDER);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					Holiday dbHoliday = new Holiday(cursor);
					Holiday h = holidays.get(dbHoliday.itemid);
					if (h != null) {
						// データが存在していれば update
						if (!dbHoliday.date.equals(h.date)
								|| !dbHoliday.name.equals(h.name)
								|| !dbHoliday.country.equals(h.country)
								|| !dbHoliday.language.equals(h.language)
								) {
							// データに変更があれば update (更新対象の行idを引き継ぐ)
							h.id = dbHoliday.id;
							// Only rows whose date, name, country or language differ are queued.
							// enabled is neither compared nor written later, so the stored enabled
							// flag of a public holiday survives the refresh.
							updateHolidays.add(h);
						}
						// Removing each matched entry leaves only new holidays in the map for the
						// insert loop below. This is why the caller's map is changed.
						holidays.remove(dbHoliday.itemid);
					} else {
						// データが削除されているので、我々のデータベースからデータを削除する
						deleteHolidays.add(dbHoliday);
					}
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		// データベースデータを削除する
		if (deleteHolidays.size() > 0) {
			// The builder is reused. Example: two stale itemids a and b give itemid in ('a', 'b').
			builder.setLength(0);
			builder.append(Holiday.HolidayColumns.ITEMID).append(" in (");
			boolean first = true;
			for (Holiday holiday : deleteHolidays) {
				if (first) {
					first = false;
				} else {
					builder.append(", ");
				}
				builder.append(DatabaseUtils.sqlEscapeString(String.valueOf(holiday.itemid)));
			}
			builder.append(")");
			resolver.delete(mContentUri, builder.toString(), null);
			updated = true;
		}
		// データベースデータを変更する
		for (Holiday holiday : updateHolidays) {
			// The update targets the row Uri built from the _id copied in during matching.
			Uri uri = ContentUris.withAppendedId(mContentUri, holiday.id);
			ContentValues values = new ContentValues();
			values.put(Holiday.HolidayColumns.NAME, holiday.name);
			values.put(Holiday.HolidayColumns.LANGUAGE, holiday.language);
			values.put(Holiday.HolidayColumns.COUNTRY, holiday.country);
			values.put(Holiday.HolidayColumns.DATE, holiday.date);
			resolver.update(uri, values, null, null);
			updated = true;
		}
		// 残ったデータを挿入する
		for (Holiday holiday : holidays.values()) {
			ContentValues values = new ContentValues();
			values.put(Holiday.HolidayColumns.COUNTRY, holiday.country);
			values.put(Holiday.HolidayColumns.ENABLED, holiday.enabled);
			values.put(Holiday.HolidayColumns.DATE, holiday.date);
			values.put(Holiday.HolidayColumns.NAME, holiday.name);
			values.put(Holiday.HolidayColumns.LANGUAGE, holiday.language);
			values.put(Holiday.HolidayColumns.ITEMID, holiday.itemid);
			resolver.insert(mContentUri, values);
			updated = true;
		}
		// One notification on the collection Uri and one cache rebuild cover all the deletes,
		// updates and inserts together.
		if (updated) {
			resolver.notifyChange(mContentUri, null);
			refreshCache(true);
		}
		return updated;
	}

	/**
	 * ダイヤ改正を有効・無効化する
	 * @param id ダイヤ改正id
	 * @param enabled true if enale, false otherwise
	 */
	public void enableHoliday(int id, boolean enabled) {
		ContentResolver resolver = mContext.getContentResolver();
		ContentValues values = new ContentValues(1);
		// The flag is stored as 1 or 0 so that WHERE_ENABLED (enabled=1) matches.
		values.put(HolidayColumns.ENABLED, enabled ? 1 : 0);
		Uri uri = ContentUris.withAppendedId(mContentUri, id);
		resolver.update(uri, values, null, null);
		resolver.notifyChange(uri, null);
		refreshCache(true);
	}

	/**
	 * ダイヤ改正を有効・無効化する
	 * @param enable
	 * @param country
	 */
	public void enableHolidays(boolean enable, String country) {
		ContentResolver resolver = mContext.getContentResolver();
		ContentValues values = new ContentValues();
		values.put(HolidayColumns.ENABLED, enable);
		// Every row of that country gets the flag. Nothing is notified and the caches are not
		// rebuilt, so cached lookups keep the old values until the next refresh.
		resolver.update(mContentUri, values, HolidayColumns.COUNTRY + "=" + DatabaseUtils.sqlEscapeString(String.valueOf(country)), null);
	}

	/**
	 * ダイヤ改正を削除する
	 * @param id ダイヤ改正id
	 */
	public void deleteHoliday(int id) {
		ContentResolver resolver = mContext.getContentResolver();
		// The single-row Uri makes the provider delete only that _id.
		Uri holidayUri = ContentUris.withAppendedId(mContentUri, id);
		resolver.delete(holidayUri, null, null);
		resolver.notifyChange(holidayUri, null);
		refreshCache(true);
	}

	/**
	 * personal ダイヤ改正を削除する
	 * @param dateString 日付
	 */
	public void deletePrivateHoliday(String dateString) {
		ContentResolver resolver = mContext.getContentResolver();
		// Only private rows of that date are removed. A public holiday on the same date stays.
		resolver.delete(mContentUri, HolidayColumns.WHERE_PRIVATE + " AND " +
				HolidayColumns.DATE + "=" + DatabaseUtils.sqlEscapeString(String.valueOf(dateString)), null);
		resolver.notifyChange(mContentUri, null);
		refreshCache(true);
	}

	/**
	 * 特定の日が有効なダイヤ改正かどうかを調べる
	 *
	 * @param dateString a date to check
	 * @return true if holiday
	 */
	public boolean isHoliday(String dateString) {
		// holidayCacheSet holds dates of enabled and disabled rows alike. Those are the private
		// rows plus, when public holidays are on in the settings, that country's rows. A disabled
		// holiday still returns true here.
		refreshCache(false);
		return holidayCacheSet.contains(dateString);
	}

	/**
	 * 特定の日が祝日リストに含まれるかどうかを調べる
	 *
	 * @param dateString a date to check
	 * @return true if contains
	 */
	public boolean isEnableHoliday(String dateString, boolean publicHoliday, boolean privateHoliday) {
		refreshCache(false);
		// Example: with publicHoliday false and privateHoliday true, only dates of enabled private
		// rows count.
		return (publicHoliday && enablePublicHolidayCacheSet.contains(dateString))
				|| (privateHoliday && enablePrivateHolidayCacheSet.contains(dateString));
	}

	/**
	 * 次の祭日を得る
	 * @param when
	 * @return 指定の日付以降の祭日
	 */
	public Holiday getNextHoliday(Calendar when, boolean publicHoliday, boolean privateHoliday) {
		Holiday ret = null;
		// country stays null unless public holidays are requested and turned on in the settings.
		// Public rows are then left out of the branches below.
		String country = null;
		if (publicHoliday) {
			if (HolidaySettings.isPublicHoliday(mContext)) {
				country = HolidaySettings.getPublicHolidayCountry(mContext);
			}
		}
		ContentResolver cr = mContext.getContentResolver();
		StringBuilder builder = new StringBuilder();
		// The OR is wrapped in parentheses so the date and enabled conditions added below apply to
		// both kinds.
		if (publicHoliday && privateHoliday && country != null) {
			builder.append("(");
			builder.append(Holiday.HolidayColumns.WHERE_PRIVATE);
			builder.append(" OR ");
			builder.append(Holiday.HolidayColumns.COUNTRY);
			builder.append("=");
			builder.append(DatabaseUtils.sqlEscapeString(country));
			builder.append(")");
		} else if (publicHoliday && country != null) {
			builder.append(Holiday.HolidayColumns.COUNTRY);
			builder.append("=");
			builder.append(DatabaseUtils.sqlEscapeString(country));
		} else if (privateHoliday) {
			builder.append(Holiday.HolidayColumns.WHERE_PRIVATE);
		} else {
			// 基本発生しない
			builder.append(Holiday.HolidayColumns.COUNTRY);
			// This branch runs when private holidays are not requested and public holidays are
			// either not requested or have no country.
			builder.append("='DUMMYCOUNTRY'");
		}
		// Only enabled rows on or after when's day qualify. Date-ascending order puts the earliest
		// match first.
		builder.append(" AND ");
		builder.append(Holiday.HolidayColumns.DATE);
		builder.append(">='");
		builder.append(mDateFormat.format(when.getTime()));
		builder.append("'");
		builder.append(" AND ");
		builder.append(Holiday.HolidayColumns.WHERE_ENABLED);

		Cursor c = cr.query(mContentUri,
				Holiday.HolidayColumns.QUERY_COLUMNS,
				builder.toString(),
				null,
				Holiday.HolidayColumns.DEFAULT_SORT_ORDER);
		if (c != null) {
			if (c.moveToFirst()) {
				// Only the first row is read. null is returned when nothing matches or the cursor
				// is null.
				ret = new Holiday(c);
			}
			c.close();
		}
		return ret;
	}

	/**
	 * キャッシュが有効であれば更新する
	 * @param force is force require
	 */
	public void refreshCache(boolean force) {
		// Example: a call at 10:00 sets refreshTime to the next midnight. A later non-forced call
		// that day does nothing. A forced call rebuilds but skips disableHoliday. The first call
		// after midnight disables past rows and then rebuilds.
		synchronized (CACHE_LOCK) {
			long nowTime = System.currentTimeMillis();
			if (nowTime >= refreshTime || force) {
				boolean needCheck = false;
				if (nowTime >= refreshTime) {
					needCheck = true;
				}
				if (needCheck) {
					// Past rows are disabled before the rebuild, so the enabled sets leave out
					// days already gone.
					disableHoliday(Calendar.getInstance());
				}
				refreshCacheImpl(!HolidaySettings.isPublicHoliday(mContext),
						HolidaySettings.getPublicHolidayCountry(mContext));
				// The next refresh time is recomputed from nowTime after forced rebuilds too.
				refreshTime = calculateNextRefreshTime(nowTime);
			}
		}
	}

	/**
	 * キャッシュを更新する
	 * @param isPublic
	 * @param country 国コード
	 */
	public void refreshCache(boolean isPublic, String country) {
		synchronized (CACHE_LOCK) {
			// Uses the given values in place of HolidaySettings. refreshTime is not moved and past
			// rows are not disabled.
			refreshCacheImpl(!isPublic, country);
		}
	}

	/**
	 * キャッシュを更新する
	 * @param privateOnly
	 * @param country
	 */
	private void refreshCacheImpl(boolean privateOnly, String country) {
		// New sets are filled locally and published only at the end, so readers never see a
		// half-built set.
		Set<String> holidaySet = new HashSet<String>();
		Set<String> enablePublicHolidaySet = new HashSet<String>();
		Set<String> enablePrivateHolidaySet = new HashSet<String>();
		// Disabled rows are included, because holidayCacheSet holds every date while the other two
		// sets filter on enabled.
		Cursor c = getHolidayCursor(false, country, privateOnly, null);
		if (c != null) {
			if (c.moveToFirst()) {
				do {
					Holiday h = new Holiday(c);
					holidaySet.add(h.date);
					if (h.enabled) {
						if (h.isPrivate()) {
							enablePrivateHolidaySet.add(h.date);
						} else {
							enablePublicHolidaySet.add(h.date);
						}
					}
				} while (c.moveToNext());
			}
			c.close();
		}
		holidayCacheSet = holidaySet;
		enablePublicHolidayCacheSet = enablePublicHolidaySet;
		enablePrivateHolidayCacheSet = enablePrivateHolidaySet;
	}

	/**
	 * 過ぎ越した祭日を無効リングする
	 * @param cal
	 * @return 無効化される祭日数
	 */
	private int disableHoliday(Calendar cal) {
		ContentResolver cr = mContext.getContentResolver();
		ContentValues values = new ContentValues(1);
		values.put(HolidayColumns.ENABLED, 0);
		String dateString = mDateFormat.format(cal.getTime());
		// date<today leaves today's rows enabled. The returned count is ignored by refreshCache.
		int deActives = cr.update(mContentUri, values, HolidayColumns.DATE + "<'" + dateString + "'", null);
		return deActives;
	}

	/**
	 * get next refresh time for cache
	 * @param nowTime
	 * @return refresh time from epoch time
	 */
	private static long calculateNextRefreshTime(long nowTime) {
		// Example: nowTime at 23:30 becomes 23:30 the next day, then 00:00 the next day, which is
		// 30 minutes later. The default time zone decides where midnight falls.
		Calendar when = Calendar.getInstance();
		when.setTimeInMillis(nowTime);
		when.add(Calendar.DAY_OF_MONTH, 1);
		when.set(Calendar.HOUR_OF_DAY, 0);
		when.set(Calendar.MINUTE, 0);
		when.set(Calendar.SECOND, 0);
		when.set(Calendar.MILLISECOND, 0);
		return when.getTimeInMillis();
	}
}
