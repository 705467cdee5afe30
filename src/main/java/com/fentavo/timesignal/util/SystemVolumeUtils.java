/*
 * Takes the alarm stream out of the system setting that lists streams affected by ringer mode,
 * then puts it back. A synchronized count shared by changeStreamAffected and restoreStreamAffected
 * lets overlapping callers share one removal, and the bit is re-added only when the count drops to
 * zero or below.
 */
package com.fentavo.timesignal.util;

import android.content.Context;
import android.media.AudioManager;
import android.provider.Settings;

public class SystemVolumeUtils {
	/**
	 * Stream types are bit positions in the setting, so this mask selects the alarm stream.
	 */
	private static final int ALARM_STREAM_TYPE_BIT =
            1 << AudioManager.STREAM_ALARM;
	
	/**
	 * Counts the changeStreamAffected calls that returned true and have not yet been restored.
	 */
	private static int changeStreamAffectedCount = 0;
	
	/**
	 * Removes the alarm stream from the ringer-affected set and counts callers. Each call
	 * returning true must be paired with one restoreStreamAffected call.
	 */
	public synchronized static boolean changeStreamAffected(Context context){
        // A negative count, left by a restore with no matching change, is reset to zero.
        changeStreamAffectedCount = changeStreamAffectedCount < 0? 0: changeStreamAffectedCount;
        int encodeBit = Settings.System.getInt(context.getContentResolver(),
                Settings.System.MODE_RINGER_STREAMS_AFFECTED, 0);
        boolean forceMediaVolume = false;
        if ((encodeBit & ALARM_STREAM_TYPE_BIT) != 0) {
            changeStreamAffectedCount++;
            forceMediaVolume = true;
            //Deactivate - Deselect - Remove
            encodeBit &= ~ALARM_STREAM_TYPE_BIT;
            //Refresh value
            Settings.System.putInt(context.getContentResolver(),
                    Settings.System.MODE_RINGER_STREAMS_AFFECTED, encodeBit);
        } else if (changeStreamAffectedCount > 0) {
            // Another caller has already cleared the bit and not restored it, so this caller joins
            // the count.
            changeStreamAffectedCount++;
            forceMediaVolume = true;
        }
        // False means the alarm stream was already excluded and no caller holds a change, so
        // nothing needs restoring.
        return forceMediaVolume;
	}
	
	public synchronized static void restoreStreamAffected(Context context){
		changeStreamAffectedCount--;
		// Example: two callers raise the count to 2; the first restore brings it to 1 and keeps
		// the bit cleared, and the second brings it to 0 and re-adds it.
		if(changeStreamAffectedCount <= 0){
			int encodeBit = Settings.System.getInt(context.getContentResolver(),
	                Settings.System.MODE_RINGER_STREAMS_AFFECTED, 0);
			//Activate - Select - Add
			encodeBit |= ALARM_STREAM_TYPE_BIT;
			//Refresh value
	        Settings.System.putInt(context.getContentResolver(),
	        		Settings.System.MODE_RINGER_STREAMS_AFFECTED, encodeBit);
		}
	}
}
