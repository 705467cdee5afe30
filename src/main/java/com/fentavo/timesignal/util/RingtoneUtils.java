/*
 * Maps a stored sound index from 0 to 4 to the raw resource played at the start and to the one
 * played at the stop. The two tables differ only at index 4, where the stop sound is a separate
 * end clip.
 */
package com.fentavo.timesignal.util;

import com.fentavo.timesignal.R;

import java.util.HashMap;
import java.util.Map;

public class RingtoneUtils {
	private static final Map<Integer, Integer> RINGTONE_MAP;
	private static final Map<Integer, Integer> STOP_RINGTONE_MAP;
	
	static {
		RINGTONE_MAP = new HashMap<Integer, Integer>();
		RINGTONE_MAP.put(0, R.raw.sound_00_beep);
		RINGTONE_MAP.put(1, R.raw.sound_01_beepbeep);
		RINGTONE_MAP.put(2, R.raw.sound_02_wall_clock);
		RINGTONE_MAP.put(3, R.raw.sound_03_cuckooc_clock);
		RINGTONE_MAP.put(4, R.raw.sound_04_ts);
		
		STOP_RINGTONE_MAP = new HashMap<Integer, Integer>();
		STOP_RINGTONE_MAP.put(0, R.raw.sound_00_beep);
		STOP_RINGTONE_MAP.put(1, R.raw.sound_01_beepbeep);
		STOP_RINGTONE_MAP.put(2, R.raw.sound_02_wall_clock);
		STOP_RINGTONE_MAP.put(3, R.raw.sound_03_cuckooc_clock);
		STOP_RINGTONE_MAP.put(4, R.raw.sound_04_ts_end);
	}
	
	public static int getResourceId(int id){
		// Unknown indices such as -1 or 7 fall back to sound_04_ts, so a resource id is always
		// returned.
		return RINGTONE_MAP.containsKey(id)? RINGTONE_MAP.get(id): R.raw.sound_04_ts;
	}
	
	/**
	 * Unknown indices use the same fallback, here with the end clip.
	 */
	public static int getStopResourceId(int id){
		return STOP_RINGTONE_MAP.containsKey(id) ? STOP_RINGTONE_MAP.get(id)
				: R.raw.sound_04_ts_end;
	}
}
