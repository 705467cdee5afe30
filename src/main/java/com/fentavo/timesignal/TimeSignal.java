/*
 * Value record for one time signal, with public fields for schedule, sound and display options,
 * built from constructor arguments, a provider cursor row or a Parcel. Being Parcelable lets it
 * travel in intents, so writeToParcel and the Parcel constructor must keep the same field order.
 * TimeSignalColumns names the provider columns and fixes the column order that the cursor
 * constructor reads by index. DaysOfWeek wraps a seven-bit mask, Monday in bit 0 through Sunday in
 * bit 6, and turns it into display text or into the day offset of the next signal.
 */
package com.fentavo.timesignal;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;

import com.evdafen.libaray.holiday.HolidayUtil;

import java.text.DateFormatSymbols;
import java.util.Calendar;

public class TimeSignal implements Parcelable {
	public int id;
	public boolean enabled;
	public int hour;
	public int minutes;
	public DaysOfWeek daysOfWeek;
	public int holiday;
	public int type;
	public int ringtone;
	public int volume;
	public int correction;
	public int replay;
	public long time;
	public int manner;
	public int vibrate;
	public String label;
	public String tts;
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel p, int flags) {
		// TimeSignal(Parcel) reads these back one for one in this order; time sits between replay
		// and manner in both. DaysOfWeek is sent as its coded int, so daysOfWeek must be non-null.
		p.writeInt(id);
		p.writeInt(enabled ? 1 : 0);
		p.writeInt(hour);
		p.writeInt(minutes);
		p.writeInt(daysOfWeek.getCoded());
		p.writeInt(holiday);
		p.writeInt(type);
		p.writeInt(ringtone);
		p.writeInt(volume);
		p.writeInt(correction);
		p.writeInt(replay);
		p.writeLong(time);
		p.writeInt(manner);
		p.writeInt(vibrate);
		p.writeString(label);
		p.writeString(tts);
	}
	
	public static final Parcelable.Creator<TimeSignal> CREATOR = new Parcelable.Creator<TimeSignal>() {
		public TimeSignal createFromParcel(Parcel p) {
			return new TimeSignal(p);
		}
		
		public TimeSignal[] newArray(int size) {
			return new TimeSignal[size];
		}
	};
	
	/**
	 * Creates an unsaved signal: id is -1 and time 0. Booleans are stored as 1 or 0 to match the
	 * provider columns. hour, minutes and type keep the Java default 0.
	 */
	public TimeSignal(int daysOfWeek, int holiday, int ringtone, int volume, boolean correction, int replay, boolean enabled, 
			boolean manner, boolean vibrate, String label, String tts) {
		id = -1;
		this.daysOfWeek = new DaysOfWeek(daysOfWeek);
		this.holiday = holiday;
		this.ringtone = ringtone;
		this.volume = volume;
		this.correction = correction ? 1 : 0;
		this.replay = replay;
		this.enabled = enabled;
		this.manner = manner ? 1 : 0;
		this.vibrate = vibrate ? 1 : 0;
		this.label = label;
		this.tts = tts;
		time = 0;
	}
	
	public static class TimeSignalColumns implements BaseColumns {
		public static final Uri CONTENT_URI = Uri.parse("content://com.fentavo.timesignal/timesignals");
		public static final String HOUR = "hour";
		public static final String MINUTES = "minutes";
		public static final String DAYS_OF_WEEK = "daysofweek";
		public static final String HOLIDAY = "holiday";
		public static final String ENABLED = "enabled";
		public static final String TYPE = "type";
		/**
		 * EVERY_HOUR, ANY_TIME and ENABLE are ready-made selection clauses rather than column
		 * names.
		 */
		public static final String EVERY_HOUR = "type=0";
		public static final String ANY_TIME = "type=1";
		public static final String ENABLE = "enabled=1";
		public static final String RINGTONE = "ringtone";
		public static final String VOLUME = "volume";
		public static final String CORRECTION = "correction";
		public static final String REPLAY = "replay";
		public static final String MANNER = "manner";
		public static final String VIBRATE = "vibrate";
		public static final String LABEL = "label";
		public static final String TTS = "tts";
		public static final String DEFAULT_SORT_ORDER = "hour, minutes ASC";
		
		/**
		 * Each index is the position of its column in QUERY_COLUMNS; the cursor constructor only
		 * works on cursors queried with that projection.
		 */
		public static final int TS_ID_INDEX = 0;
		public static final int TS_HOUR_INDEX = 1;
	    public static final int TS_MINUTES_INDEX = 2;
		public static final int TS_DAYS_OF_WEEK_INDEX = 3;
		public static final int TS_HOLIDAY_INDEX = 4;
		public static final int TS_ENABLED_INDEX = 5;
		public static final int TS_TYPE_INDEX = 6;
		public static final int TS_RINGTONE_INDEX = 7;
		public static final int TS_VOLUME_INDEX = 8;
		public static final int TS_CORRECTION_INDEX = 9;
		public static final int TS_REPLAY_INDEX = 10;
		public static final int TS_MANNER_INDEX = 11;
		public static final int TS_VIBRATE_INDEX = 12;
		public static final int TS_LABEL_INDEX = 13;
		public static final int TS_TTS_INDEX = 14;		
		
		public static final String[] QUERY_COLUMNS = {_ID, HOUR, MINUTES, DAYS_OF_WEEK, HOLIDAY, ENABLED, TYPE, RINGTONE, VOLUME, CORRECTION, REPLAY, MANNER, VIBRATE, LABEL, TTS};
	}
	
	/**
	 * Reads by fixed index, so c must be positioned on a row from a QUERY_COLUMNS projection.
	 * enabled is true only for a stored 1, and time starts at 0.
	 */
	public TimeSignal(Cursor c) {
		id = c.getInt(TimeSignalColumns.TS_ID_INDEX);
		enabled = c.getInt(TimeSignalColumns.TS_ENABLED_INDEX) == 1;
		hour = c.getInt(TimeSignalColumns.TS_HOUR_INDEX);
		minutes = c.getInt(TimeSignalColumns.TS_MINUTES_INDEX);
		daysOfWeek = new DaysOfWeek(c.getInt(TimeSignalColumns.TS_DAYS_OF_WEEK_INDEX));
		holiday = c.getInt(TimeSignalColumns.TS_HOLIDAY_INDEX);
		type = c.getInt(TimeSignalColumns.TS_TYPE_INDEX);
		ringtone = c.getInt(TimeSignalColumns.TS_RINGTONE_INDEX);
		volume = c.getInt(TimeSignalColumns.TS_VOLUME_INDEX);
		correction = c.getInt(TimeSignalColumns.TS_CORRECTION_INDEX);
		replay = c.getInt(TimeSignalColumns.TS_REPLAY_INDEX);
		manner = c.getInt(TimeSignalColumns.TS_MANNER_INDEX);
		vibrate = c.getInt(TimeSignalColumns.TS_VIBRATE_INDEX);
		label = c.getString(TimeSignalColumns.TS_LABEL_INDEX);
		tts = c.getString(TimeSignalColumns.TS_TTS_INDEX);
		time = 0;
	}
	
	public TimeSignal(Parcel p) {
		id = p.readInt();
		enabled = p.readInt() == 1;
		hour = p.readInt();
		minutes = p.readInt();
		daysOfWeek = new DaysOfWeek(p.readInt());
		holiday = p.readInt();
		type = p.readInt();
		ringtone = p.readInt();
		volume = p.readInt();
		correction = p.readInt();
		replay = p.readInt();
		time = p.readLong();
		manner = p.readInt();
		vibrate = p.readInt();
		label = p.readString();
		tts = p.readString();
	}
	
	public static final class DaysOfWeek {
		/**
		 * Maps bit index to Calendar day constants, bit 0 Monday to bit 6 Sunday, for looking up
		 * weekday names.
		 */
		private static int[] DAY_MAP = new int[] {
			Calendar.MONDAY,
			Calendar.TUESDAY,
			Calendar.WEDNESDAY,
			Calendar.THURSDAY,
			Calendar.FRIDAY,
			Calendar.SATURDAY,
			Calendar.SUNDAY,
		};
		
		private int mDays;
		DaysOfWeek(int days) {
			mDays = days;
		}
		
		public String toString(Context context, boolean showNever, int holiday) {
			StringBuilder ret = new StringBuilder();
			
			// An empty mask gives the never text or an empty string, and no holiday suffix is
			// added.
			if (mDays == 0) {
				return showNever ? context.getText(R.string.never).toString() : "";
			}
			
			if (!isEveryDay()) {
				// Counts set bits so the list uses short names when more than one day is set and
				// stops adding separators after the last day. E.g. mask 5 (Monday and Wednesday)
				// gives count 2, short names and one separator.
				int count = 0, days = mDays;
				while (days > 0) {
					if ((days & 1) == 1) count++;
					days >>= 1;
				}
				
				DateFormatSymbols dfs = new DateFormatSymbols();
				String[] dayList = (count > 1) ? dfs.getShortWeekdays() : dfs.getWeekdays();
				
				for (int i = 0; i < 7; i++) {
					if ((mDays & (1 << i)) != 0) {
						ret.append(dayList[DAY_MAP[i]]);
						count--;
						if (count > 0) ret.append(context.getText(R.string.day_concat));
					}
				}
			} else {
				ret.append(context.getText(R.string.every_day));
			}
			
			// The holiday summary at index holiday is appended for any non-zero code, unless every
			// day is set and the code is 4 or more.
			if (holiday != 0 && (!isEveryDay() || holiday < 4)) {
				final String[] summaryList = context.getResources().getStringArray(R.array.holiday_summary_arrays);
				ret.append(summaryList[holiday]);
			}
			
			return ret.toString();
		}
		
		private boolean isSet(int day) {
			return ((mDays & (1 << day)) > 0);
		}
		
		/**
		 * day is the 0-based bit with Monday as 0; setting ORs the bit in, clearing masks it out.
		 */
		public void set(int day, boolean set) {
			if (set) {
				mDays |= (1 << day);
			} else {
				mDays &= ~(1 << day);
			}
		}
		
		public void set(DaysOfWeek dow) {
			mDays = dow.mDays;
		}
		
		public int getCoded() {
			return mDays;
		}
		
		public boolean[] getBooleanArray() {
			boolean[] ret = new boolean[7];
			for (int i = 0; i < 7; i++) {
				ret[i] = isSet(i);
			}
			return ret;
		}
		
		public boolean isRepeatSet() {
			return mDays != 0;
		}
		
		public boolean isEveryDay() {
			// 127 is the seven low bits all set, Monday through Sunday.
			return mDays == 127;
		}
		
		/**
		 * Returns how many days after baseCal the next signal day falls, with 0 meaning baseCal's
		 * own day, or -1 when no day is set. A set day is accepted outright unless the code is 1
		 * to 3. For those codes the day is skipped when isEnableHoliday returns true with the flag
		 * pairs (true,true), (true,false) or (false,true). Codes 4 to 6 also accept an unset day
		 * when the same calls return true.
		 */
		public static int getNextTimeSignal(Context context, final DaysOfWeek daysOfWeek, final int holiday, Calendar baseCal) {
			if (daysOfWeek.getCoded() != 0) {
				int day = baseCal.get(Calendar.DAY_OF_WEEK);
				// Calendar's Sunday=1..Saturday=7 becomes Monday=0..Sunday=6: Monday 2 gives
				// (2+5)%7=0, and Sunday 1 gives 6.
				day = (day+5)%7; //transfer to Mon=0,Sun=6
				int offset = 0;
				// Created once per call and reused for every day checked.
				final HolidayUtil holidayUtil = new HolidayUtil(context);
				while (true) {
					if (daysOfWeek.isSet((day+offset)%7)) {
						if (holiday == 1) {
							// Cloning leaves baseCal unchanged while each candidate date is built.
							Calendar cal = (Calendar) baseCal.clone();
							cal.add(Calendar.DAY_OF_MONTH, offset);
							
							if (!holidayUtil.isEnableHoliday(cal, true, true)) {
								break;
							}
						} else if (holiday == 2) {
							Calendar cal = (Calendar) baseCal.clone();
							cal.add(Calendar.DAY_OF_MONTH, offset);
							
							if (!holidayUtil.isEnableHoliday(cal, true, false)) {
								break;
							}
						} else if (holiday == 3) {
							Calendar cal = (Calendar) baseCal.clone();
							cal.add(Calendar.DAY_OF_MONTH, offset);
							
							if (!holidayUtil.isEnableHoliday(cal, false, true)) {
								break;
							}
						} else {
							break;
						}
					} else {
						if (holiday == 4) {
							Calendar cal = (Calendar) baseCal.clone();
							cal.add(Calendar.DAY_OF_MONTH, offset);
							
							if (holidayUtil.isEnableHoliday(cal, true, true)) {
								break;
							}
						} else if (holiday == 5) {
							Calendar cal = (Calendar) baseCal.clone();
							cal.add(Calendar.DAY_OF_MONTH, offset);
							
							if (holidayUtil.isEnableHoliday(cal, true, false)) {
								break;
							}
						} else if (holiday == 6) {
							Calendar cal = (Calendar) baseCal.clone();
							cal.add(Calendar.DAY_OF_MONTH, offset);
							
							if (holidayUtil.isEnableHoliday(cal, false, true)) {
								break;
							}
						}
					}
					
					offset++;
				}
				// E.g. with only Monday set, holiday 0 and baseCal on a Saturday, day is 5 and the
				// loop stops at offset 2, since (5+2)%7 is 0.
				return offset;
			}
			
			return -1;
		}
	}
}
