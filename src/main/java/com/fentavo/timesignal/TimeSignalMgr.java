/*
 * Manages time signals: each signal is a row in a content provider, and a default configuration is
 * held in shared preferences. Whenever rows or the master enable flag change, setNextAlert scans
 * the enabled rows, resolves any field set to -1 from the defaults, and picks the earliest
 * upcoming time. It then arms or cancels a single wake-up broadcast alarm that carries the
 * parceled signal. It also stores a display string for that time and broadcasts ACTION_SET_TS.
 * Toasts tell the user how long remains until a newly enabled signal sounds.
 */
package com.fentavo.timesignal;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.widget.Toast;

import com.fentavo.timesignal.TimeSignal.DaysOfWeek;
import com.fentavo.timesignal.TimeSignal.TimeSignalColumns;
import com.fentavo.timesignal.util.TSCustomization;
import com.fentavo.timesignal.util.ToastMaster;

import java.util.Calendar;

/**
 * Holds only a Context; every method reads preferences or the provider fresh, so no state is
 * cached between calls.
 */
public class TimeSignalMgr {
	public static final String ACTION_SET_TS = "com.fentavo.timesignal.SET_TIME_SIGNAL";
	public static final String PREF_KEY_DAYS_OF_WEEK = "pref_key_days_of_week";
	public static final String PREF_KEY_HOLIDAY = "pref_key_holiday";
	public static final String PREF_KEY_HOLIDAY_CODE = "pref_key_holiday_code";
	public static final String PREF_KEY_RINGTONE = "pref_key_ringtone";
	public static final String PREF_KEY_CORRECTION = "pref_key_correction";
	public static final String PREF_KEY_REPLAY = "pref_key_replay";
	public static final String PREF_KEY_VOLUME = "pref_key_volume";
	public static final String PREF_KEY_MANNER = "pref_key_manner";
	public static final String PREF_KEY_VIBRATE = "pref_key_vibrate";
	public static final String PREF_KEY_TTS = "pref_key_tts";
	public static final String PREF_KEY_NEXT_TS = "pref_key_next_ts";
	public static final String PREF_KEY_ENABLE = "pref_key_enable";

	public static final String TIME_SIGNAL_ID = "time_signal_id";
	public static final String TIME_SIGNAL_INTENT_EXTRA = "intent.extra.timesignal";
	/**
	 * Extra key under which enableAlert stores the TimeSignal as marshalled Parcel bytes; the
	 * receiver must rebuild it from the same Parcel layout that writeToParcel produces.
	 */
	public static final String TIME_SIGNAL_RAW_DATA = "intent.extra.timesignal_raw";

	/**
	 * Compared as a string against the resolved ringtone in getOffsetTime; when it matches, no
	 * lead-time correction is applied.
	 */
	public static final String RINGTONE_TTS = "99";

	/**
	 * Values of the type column used as the selection by getEveryHourCursor and getAnyTimeCursor.
	 */
	public static final int TYPE_EVERY_HOUR = 0;
	public static final int TYPE_ANY_TIME = 1;

	public static final int INIT_DAYS_OF_WEEK = 31;
	public static final int INIT_HOLIDAY_CODE = 0;
	/**
	 * Ringtone and replay defaults are kept as strings in preferences and are parsed with
	 * Integer.parseInt in getDefaultTimeSignal, so they must hold decimal integers.
	 */
	public static final String INIT_RINGTONE = "4";
	public static final int INIT_VOLUME = 100;
	public static final boolean INIT_CORRECTION = false;
	public static final String INIT_REPLAY = "2";
	public static final boolean INIT_MANNER = true;
	public static final boolean INIT_VIBRATE = false;
	public static final String INIT_TTS = "TIME";

	// for TTS parameter
	public static final String TTS_TIME = "TIME";
	public static final String TTS_DATE = "DATE";
	public static final String TTS_DEFAULT_INTERVAL = "500";
	public static final String TTS_DEFAULT_PITCH = "1";
	public static final String TTS_DEFAULT_RATE = "1";

	/**
	 * Patterns for DateFormat.format, chosen in formatTime by the device's 24-hour setting.
	 */
	private static final String M12 = "E h:mm aa";
	private static final String M24 = "E k:mm";

	private Context mContext;

	public TimeSignalMgr(Context context) {
		mContext = context;
	}

	/**
	 * Overwrites every default key, including the master enable flag, which is set to false;
	 * PREF_KEY_HOLIDAY and PREF_KEY_NEXT_TS are left untouched. commit writes synchronously, so
	 * later reads see the values at once.
	 */
	public void initDefaultTimeSignal() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(mContext);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(PREF_KEY_DAYS_OF_WEEK, INIT_DAYS_OF_WEEK);
		editor.putString(PREF_KEY_RINGTONE, INIT_RINGTONE);
		editor.putInt(PREF_KEY_VOLUME, INIT_VOLUME);
		editor.putBoolean(PREF_KEY_CORRECTION, INIT_CORRECTION);
		editor.putString(PREF_KEY_REPLAY, INIT_REPLAY);
		editor.putBoolean(PREF_KEY_ENABLE, false);
		editor.putInt(PREF_KEY_HOLIDAY_CODE, INIT_HOLIDAY_CODE);
		editor.putBoolean(PREF_KEY_MANNER, INIT_MANNER);
		editor.putBoolean(PREF_KEY_VIBRATE, INIT_VIBRATE);
		editor.putString(PREF_KEY_TTS, INIT_TTS);
		editor.commit();
	}

	/**
	 * These overloads write a single key synchronously; none of them reschedules the alarm, so a
	 * caller that changes a value affecting timing must call setNextAlert afterwards.
	 */
	public void setDefaultTimeSignal(String prefKey, int value) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(mContext);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(prefKey, value);
		editor.commit();
	}

	public void setDefaultTimeSignal(String prefKey, boolean value) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(mContext);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(prefKey, value);
		editor.commit();
	}

	public void setDefaultTimeSignal(String prefKey, String value) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(mContext);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(prefKey, value);
		editor.commit();
	}

	/**
	 * Arguments are positional and must stay in the TimeSignal constructor's order; the label is
	 * empty. getDefaultHolidayCode is evaluated on every call because Java evaluates arguments
	 * eagerly, but it only writes preferences when the migration applies.
	 */
	public TimeSignal getDefaultTimeSignal() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(mContext);
		return new TimeSignal(prefs.getInt(PREF_KEY_DAYS_OF_WEEK,
				INIT_DAYS_OF_WEEK), prefs.getInt(PREF_KEY_HOLIDAY_CODE,
				getDefaultHolidayCode(prefs)), Integer.parseInt(prefs
				.getString(PREF_KEY_RINGTONE, INIT_RINGTONE)), prefs.getInt(
				PREF_KEY_VOLUME, INIT_VOLUME), prefs.getBoolean(
				PREF_KEY_CORRECTION, INIT_CORRECTION), Integer.parseInt(prefs
				.getString(PREF_KEY_REPLAY, INIT_REPLAY)), prefs.getBoolean(
				PREF_KEY_ENABLE, false), prefs.getBoolean(PREF_KEY_MANNER,
				INIT_MANNER), prefs.getBoolean(PREF_KEY_VIBRATE, INIT_VIBRATE),
				"", prefs.getString(PREF_KEY_TTS, INIT_TTS));
	}
	
	// Derives the holiday code from the old holiday flag when no holiday code is stored yet.
	private int getDefaultHolidayCode(SharedPreferences prefs){
		int holidayCode;
		// store the derived code so the migration happens only once
		if (!prefs.contains(PREF_KEY_HOLIDAY_CODE) && prefs.contains(PREF_KEY_HOLIDAY)) {
			// A stored old flag of true becomes code 1 and false becomes code 0; the true fallback
			// is unreachable because contains was already checked.
			holidayCode = prefs.getBoolean(PREF_KEY_HOLIDAY, true) ? 1 : 0;
			setDefaultTimeSignal(PREF_KEY_HOLIDAY_CODE, holidayCode);
			return holidayCode;
		}
		// Also returned when a holiday code is already stored, but in that case getInt uses the
		// stored value and ignores this fallback.
		return INIT_HOLIDAY_CODE;
	}
	
	

	public void enableDefaultTimeSignal(boolean isEnable){
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(mContext);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(PREF_KEY_ENABLE, isEnable);
		editor.commit();
		// Rescheduling runs whether enabling or disabling; a toast appears only when a next signal
		// was found, which requires the flag to be on and at least one enabled row.
		TimeSignal ts = setNextAlert();
		if (ts != null) {
			popTimeSignalToast(ts.time);
		}
	}
	private boolean isDefaultTimeSignalEnabled() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(mContext);
		return prefs.getBoolean(PREF_KEY_ENABLE, false);
	}

	/**
	 * Returns the scheduled signal, or null when the master flag is off or no enabled row is
	 * found. In both null cases the alarm is cancelled and the display string is reset to the stop
	 * text.
	 */
	public TimeSignal setNextAlert() {
		TimeSignal ts = null;

		if (!isDefaultTimeSignalEnabled()) {
			disableAlert();
		} else {
			ts = calculateNextAlert();
			if (ts == null) {
				disableAlert();
			} else {
				enableAlert(ts);
			}
		}
		return ts;
	}
	public String getNextTs() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(mContext);
		// Falls back to the stop text when nothing has been stored yet; the result is always
		// wrapped in a leading space and parentheses.
		return " (" + prefs.getString(PREF_KEY_NEXT_TS, mContext.getString(R.string.stop)) + ")";
	}
	private void setNextTs(String nextTs) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(mContext);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PREF_KEY_NEXT_TS, nextTs);
		editor.commit();

		// Lets any listener refresh its display of the next signal after the stored string
		// changes.
		mContext.sendBroadcast(new Intent(ACTION_SET_TS));
	}

	private void disableAlert() {
		AlarmManager am = (AlarmManager) mContext
				.getSystemService(Context.ALARM_SERVICE);
		// Matches the PendingIntent built in enableAlert, which uses the same action and request
		// code 0; extras do not affect matching, so this cancels whichever alarm is pending.
		PendingIntent sender = PendingIntent.getBroadcast(mContext, 0,
				new Intent(TSCustomization.TIMESIGNAL_ALERT_ACTION),
				PendingIntent.FLAG_CANCEL_CURRENT);
		am.cancel(sender);
		setNextTs(mContext.getString(R.string.stop));
	}

	private void enableAlert(TimeSignal ts) {
		AlarmManager am = (AlarmManager) mContext
				.getSystemService(Context.ALARM_SERVICE);

		Intent intent = new Intent(TSCustomization.TIMESIGNAL_ALERT_ACTION);
		// The signal travels as raw bytes rather than as a Parcelable extra; the position is reset
		// to the start before marshall copies the data out.
		Parcel out = Parcel.obtain();
		ts.writeToParcel(out, 0);
		out.setDataPosition(0);
		intent.putExtra(TIME_SIGNAL_RAW_DATA, out.marshall());

		// FLAG_CANCEL_CURRENT replaces any earlier pending intent, so only one alarm with the
		// newest extras is ever outstanding.
		PendingIntent sender = PendingIntent.getBroadcast(mContext, 0, intent,
				PendingIntent.FLAG_CANCEL_CURRENT);
		long atTimeInMillis = getOffsetTime(ts);
		// When the lead time reaches back before now, for example a signal due in 2 seconds with a
		// 5-second lead, the alarm fires immediately instead of at a past time.
		if (atTimeInMillis < System.currentTimeMillis()) {
			atTimeInMillis = System.currentTimeMillis();
		}
		am.set(AlarmManager.RTC_WAKEUP, atTimeInMillis, sender);
		// The display shows the signal time itself, not the earlier firing time computed by
		// getOffsetTime.
		setNextTs(formatTime(ts.time));
	}

	// Starts the alert early so that the replayed sound ends on the signal time.
	private long getOffsetTime(TimeSignal ts) {
		// Correction, ringtone and replay each fall back to the default when the row holds -1.
		long atTimeInMillis = ts.time;
		TimeSignal defaultTs = getDefaultTimeSignal();

		int correction = ts.correction;
		if (ts.correction == -1) {
			correction = defaultTs.correction;
		}

		int ring = ts.ringtone;
		if (ts.ringtone == -1) {
			ring = defaultTs.ringtone;
		}
		// The alarm is moved earlier only when correction resolves to 1 and the ringtone is not
		// the TTS value; otherwise the signal time is returned unchanged.
		if (correction == 1
				&& !Integer.toString(ring).equals(RINGTONE_TTS)) {
			int rep = ts.replay;
			if (ts.replay == -1) {
				rep = defaultTs.replay;
			}

			// A replay of 0 means one repetition per hour on the 12-hour clock: hour 0 gives 12,
			// hour 15 gives 3, and hours 1 through 12 are used as they are.
			if (rep == 0) {
				if (ts.hour == 0) {
					rep = 12;
				} else if (ts.hour > 12) {
					rep = ts.hour - 12;
				} else {
					rep = ts.hour;
				}
			}
			// The lead is one second per repetition plus three seconds; for example, 3 repetitions
			// start the alarm 6000 ms before the signal time.
			atTimeInMillis -= (rep * 1000 + 3000);
		}

		return atTimeInMillis;
	}
	
	private TimeSignal calculateNextAlert() {
		TimeSignal next = null;
		// Long.MAX_VALUE acts as a sentinel so the first upcoming row is taken. The strict
		// comparison keeps the earlier row in sort order when two rows share the same time.
		long selected_ts = Long.MAX_VALUE;
		final long now = System.currentTimeMillis();

		Cursor c = getEnableTimeSignalCursor();
		if (c != null) {
			if (c.moveToFirst()) {
				// Defaults are read once per scan rather than once per row.
				TimeSignal defaultTS = getDefaultTimeSignal();
				do {
					TimeSignal ts = new TimeSignal(c);
					ts.time = calculateTimeSignal(ts.hour, ts.minutes,
							ts.daysOfWeek, ts.holiday, defaultTS)
							.getTimeInMillis();
					
					// A row whose computed time is already past is switched off in the provider
					// and never selected.
					if (ts.time < now) {
						enableTimeSignalInternal(ts.id, false);
					} else if (ts.time < selected_ts) {
						selected_ts = ts.time;
						next = ts;
					}

				} while (c.moveToNext());
			}
			c.close();
		}

		return next;
	}

	// Next signal time; days of week and holiday fall back to the defaults when set to -1
	public Calendar calculateTimeSignal(int hour, int minute,
							DaysOfWeek daysOfWeek, int holiday, TimeSignal defaultTS) {
		Calendar calendar = Calendar.getInstance();
		// The target date starts from today and moves to tomorrow if the time has passed.
		calendar.setTimeInMillis(System.currentTimeMillis());

        int nowHour = calendar.get(Calendar.HOUR_OF_DAY);
        int nowMinute = calendar.get(Calendar.MINUTE);
        
        
        // An equal minute counts as passed. For example, at 10:30:15 a signal for 10:30 is set for
        // tomorrow at 10:30.
        if (hour < nowHour || hour == nowHour && minute <= nowMinute) {
            // the selected time has passed for today, set the alarm for tomorrow
            calendar.add(Calendar.DAY_OF_YEAR, 1);
        }
        
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, minute);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);

		DaysOfWeek tempDaysOfWeek = daysOfWeek;
		int holidayCode = holiday;
		// A coded value of -1 means the row uses the default day mask; the holiday code falls back
		// the same way.
		if (daysOfWeek.getCoded() == -1) {
			tempDaysOfWeek = defaultTS.daysOfWeek;
		}
		if (holiday == -1) {
			holidayCode = defaultTS.holiday;
		}

		// getNextTimeSignal returns how many days to skip to reach an allowed day. A zero or
		// negative value leaves the date unchanged, and adding to DAY_OF_WEEK advances the date
		// just as adding days would.
		int addDays = DaysOfWeek.getNextTimeSignal(mContext, tempDaysOfWeek, holidayCode, calendar);
		if (addDays > 0) {
			calendar.add(Calendar.DAY_OF_WEEK, addDays);
		}

		return calendar;
	}

	public Cursor getEveryHourCursor() {
		return mContext.getContentResolver().query(
				TimeSignalColumns.CONTENT_URI, TimeSignalColumns.QUERY_COLUMNS,
				"type=" + TYPE_EVERY_HOUR, null,
				TimeSignalColumns.DEFAULT_SORT_ORDER);
	}

	public Cursor getAnyTimeCursor() {
		return mContext.getContentResolver().query(
				TimeSignalColumns.CONTENT_URI, TimeSignalColumns.QUERY_COLUMNS,
				"type=" + TYPE_ANY_TIME, null,
				TimeSignalColumns.DEFAULT_SORT_ORDER);
	}
	
	/**
	 * TimeSignalColumns.ENABLE is used as the entire selection string, with no arguments.
	 */
	public Cursor getEnableTimeSignalCursor() {
		return mContext.getContentResolver().query(
				TimeSignalColumns.CONTENT_URI, TimeSignalColumns.QUERY_COLUMNS,
				TimeSignalColumns.ENABLE, null,
				TimeSignalColumns.DEFAULT_SORT_ORDER);
	}

	/**
	 * Updates the row and shows a toast, but does not reschedule the alarm; callers must call
	 * setNextAlert themselves. When the master flag is off, the toast shows the start message
	 * instead of a time.
	 */
	public void enableTimeSignal(int id, boolean enabled) {
		enableTimeSignalInternal(id, enabled);
		if (enabled) {
			if (!isDefaultTimeSignalEnabled()) {
				popTimeSignalToast(mContext.getString(R.string.ts_start));
			} else {
				TimeSignal ts = getTimeSignal(id);
				if (ts != null) {
					ts.time = calculateTimeSignal(ts.hour, ts.minutes,
							ts.daysOfWeek, ts.holiday, getDefaultTimeSignal())
							.getTimeInMillis();
					popTimeSignalToast(ts.time);
				}
			}
		}

	}
	
	private void enableTimeSignalInternal(int id, boolean enabled) {
		final ContentResolver resolver = mContext.getContentResolver();
		final ContentValues values = new ContentValues(1);
		values.put(TimeSignalColumns.ENABLED, enabled ? 1 : 0);
		final Uri uri = ContentUris.withAppendedId(
				TimeSignalColumns.CONTENT_URI, id);
		resolver.update(uri, values, null, null);
		// Notifies observers of this row's URI so bound views refresh.
		resolver.notifyChange(uri, null);
	}
	
	/**
	 * Updates every row, or only rows with minutes = 0 when onlyDefault is set. It does not
	 * reschedule the alarm.
	 */
	public void enableTimeSignal(boolean enabled, boolean onlyDefault){
		final ContentResolver resolver = mContext.getContentResolver();
		final ContentValues values = new ContentValues(1);
		String whereString = null;
		
		if(onlyDefault)
			whereString = "minutes = 0";
		values.put(TimeSignalColumns.ENABLED, enabled ? 1 : 0);
		
		resolver.update(	TimeSignalColumns.CONTENT_URI, values,
				whereString, null);
		resolver.notifyChange(TimeSignalColumns.CONTENT_URI, null);
	}
	
	/**
	 * The selection is built from the two ints. The cursor is closed in the finally block even
	 * when the method returns true early.
	 */
	public boolean isAlreadyExist(int hour, int minutes){
		final ContentResolver resolver = mContext.getContentResolver();
		String whereString = "hour=" + hour + " and minutes=" + minutes;
		
		Cursor cur = resolver.query(TimeSignalColumns.CONTENT_URI, TimeSignalColumns.QUERY_COLUMNS,
				whereString, null, null);
		if(cur!=null){
			try {
				if(cur.getCount() > 0){
					return true;
				}
			}finally{
				cur.close();
			}
		}
		return false;
	}
	
	/**
	 * Inserts only the hour and minutes; every other column takes whatever the provider assigns.
	 */
	public Uri addTimeSignal(int hour, int minutes) {
		ContentValues values = new ContentValues();
		values.put(TimeSignalColumns.HOUR, Integer.valueOf(hour));
		values.put(TimeSignalColumns.MINUTES, Integer.valueOf(minutes));
		return mContext.getContentResolver().insert(TimeSignalColumns.CONTENT_URI, values);
	}

	public boolean is24HourMode() {
		return DateFormat.is24HourFormat(mContext);
	}

	public TimeSignal getTimeSignal(int id) {
		Cursor c = mContext.getContentResolver().query(
				ContentUris.withAppendedId(TimeSignalColumns.CONTENT_URI, id),
				TimeSignalColumns.QUERY_COLUMNS, null, null, null);
		TimeSignal ts = null;
		if (c != null) {
			if (c.moveToFirst()) {
				ts = new TimeSignal(c);
			}
			c.close();
		}
		return ts;
	}

	public void setTimeSignal(int hour, int minutes, int id, boolean enabled,
			int daysOfWeek, int holiday, int ringtone, int volume,
			int correction, int replay, int manner, int vibrate, String label, String tts) {

		// Every column is overwritten, so callers pass -1 for fields that should follow the
		// defaults.
		ContentValues values = new ContentValues();
		final ContentResolver resolver = mContext.getContentResolver();
		values.put(TimeSignalColumns.HOUR, hour);
		values.put(TimeSignalColumns.MINUTES, minutes);
		values.put(TimeSignalColumns.ENABLED, enabled ? 1 : 0);
		values.put(TimeSignalColumns.DAYS_OF_WEEK, daysOfWeek);
		values.put(TimeSignalColumns.HOLIDAY, holiday);
		values.put(TimeSignalColumns.RINGTONE, ringtone);
		values.put(TimeSignalColumns.VOLUME, volume);
		values.put(TimeSignalColumns.CORRECTION, correction);
		values.put(TimeSignalColumns.REPLAY, replay);
		values.put(TimeSignalColumns.MANNER, manner);
		values.put(TimeSignalColumns.VIBRATE, vibrate);
		values.put(TimeSignalColumns.LABEL, label);
		values.put(TimeSignalColumns.TTS, tts);

		final Uri uri = ContentUris.withAppendedId(
				TimeSignalColumns.CONTENT_URI, id);
		resolver.update(uri, values, null, null);
		resolver.notifyChange(uri, null);
		
		// Re-reads the stored row so the toast is computed from what the provider now holds.
		TimeSignal ts = getTimeSignal(id);
		if (ts != null && enabled) {
			if (!isDefaultTimeSignalEnabled()) {
				popTimeSignalToast(mContext.getString(R.string.ts_start));
			} else {
				ts.time = calculateTimeSignal(ts.hour, ts.minutes,
						ts.daysOfWeek, ts.holiday, getDefaultTimeSignal())
						.getTimeInMillis();
				popTimeSignalToast(ts.time);
			}
		}

		// Always reschedules, because the edited row may now be the next signal or may no longer
		// be.
		setNextAlert();
	}

	public void deleteTimeSignal(int tsId) {
        final ContentResolver contentResolver = mContext.getContentResolver();
        final Uri uri = ContentUris.withAppendedId(TimeSignalColumns.CONTENT_URI, tsId);
        
        String whereStr = "";
		
        // The row is identified by the id in the URI, so the empty selection adds no further
        // condition.
        contentResolver.delete(uri, whereStr, null);
        contentResolver.notifyChange(uri, null);
        
        // Reschedules, because the deleted row may have been the one the pending alarm was set
        // for.
        setNextAlert();
	}
	
	public void deleteTimeSignal(boolean deleteOnly){
        final ContentResolver contentResolver = mContext.getContentResolver();
        
        // Rows with minutes equal to 0 are never deleted here; deleteOnly further limits deletion
        // to rows that are disabled.
        String whereStr = "minutes<>0";
        if(deleteOnly)
        	whereStr += " and enabled=0";
        
        contentResolver.delete(TimeSignalColumns.CONTENT_URI, whereStr, null);
        contentResolver.notifyChange(TimeSignalColumns.CONTENT_URI, null);
        
        setNextAlert();
	}
	
	public int getAnytimeTSCount(){
        final ContentResolver contentResolver = mContext.getContentResolver();
		int tsCount = 0;
        // Uses a count(*) projection so only the number of rows with nonzero minutes is returned,
        // leaving 0 when the cursor is null or empty.
        Cursor c = contentResolver.query(TimeSignalColumns.CONTENT_URI, 
        		new String[]{"count(*)"}, "minutes<>0", null, null);
		if (c != null) {
			if (c.moveToFirst()) {
				tsCount = c.getInt(0);
			}
			c.close();
		}
		
		return tsCount;
	}

	private void popTimeSignalToast(long timeInMillis) {
		String toastText = formatToast(timeInMillis);
		popTimeSignalToast(toastText);
	}
	private void popTimeSignalToast(String toastText){
		Toast toast = Toast.makeText(mContext, toastText, Toast.LENGTH_LONG);
		ToastMaster.setToast(toast);
		toast.show();		
	}

	private String formatToast(long timeInMillis) {
		// Integer division truncates the remainder. For example, 26 h 5 m 40 s gives hours 26,
		// minutes 5, days 1 and then hours 2; any leftover seconds are dropped.
		long delta = timeInMillis - System.currentTimeMillis();
		long hours = delta / (1000 * 60 * 60);
		long minutes = delta / (1000 * 60) % 60;
		long days = hours / 24;
		hours = hours % 24;

		// A count of 1 uses a separate singular string, and larger counts are formatted into the
		// plural string.
		String daySeq = (days == 0) ? "" : (days == 1) ? mContext
				.getString(R.string.day) : mContext.getString(R.string.days,
				Long.toString(days));

		String minSeq = (minutes == 0) ? "" : (minutes == 1) ? mContext
				.getString(R.string.minute) : mContext.getString(
				R.string.minutes, Long.toString(minutes));

		String hourSeq = (hours == 0) ? "" : (hours == 1) ? mContext
				.getString(R.string.hour) : mContext.getString(R.string.hours,
				Long.toString(hours));

		boolean dispDays = days > 0;
		boolean dispHour = hours > 0;
		boolean dispMinute = minutes > 0;

		// Bits 1, 2 and 4 mark days, hours and minutes, so the array needs 8 entries. For example,
		// 1 day, 2 hours and 5 minutes give index 7. A delta under a minute, or a negative one,
		// gives index 0.
		int index = (dispDays ? 1 : 0) | (dispHour ? 2 : 0)
				| (dispMinute ? 4 : 0);

		String[] formats = mContext.getResources().getStringArray(
				R.array.time_signal_set);
		// All three strings are always passed in the same order; each format string picks which of
		// them to show.
		return String.format(formats[index], daySeq, hourSeq, minSeq);
	}
	private String formatTime(long time){
        // Chooses the weekday plus 24-hour pattern or the weekday plus 12-hour AM/PM pattern from
        // the device's 24-hour setting.
        String format = get24HourMode()? M24 : M12;
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        return (String)DateFormat.format(format, cal);
	}

	public boolean get24HourMode() {
        return DateFormat.is24HourFormat(mContext);
    }
}
