package com.fentavo.timesignal;

import android.content.Context;
import android.os.PowerManager;

/**
 * The time signal's own partial wake lock, held from TimeSignalReceiver until TimeSignalService
 * ends. It is apart from HolidayService's lock, so a holiday refresh never releases a chime.
 */
public class TimeSignalWakeLock {
	private static PowerManager.WakeLock sCpuWakeLock;

	public static void acquireCpuWakeLock(Context context) {
		if (sCpuWakeLock == null) {
			PowerManager pm = (PowerManager) context
					.getSystemService(Context.POWER_SERVICE);
			sCpuWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
					"TimeSignal");
			sCpuWakeLock.acquire();
		}
	}

	public static void releaseCpuLock() {
		if (sCpuWakeLock != null) {
			sCpuWakeLock.release();
			sCpuWakeLock = null;
		}
	}
}
