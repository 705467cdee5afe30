/*
 * Holds intent action and authority strings and detects the companion alarm calendar app.
 * getInstalledAlarmCalendarPackage probes the paid package, then the free one, through
 * PackageManager. isAlarmCalendarPayVersionInstalled builds on that result, and
 * getAlarmCalendarActionIntent targets a LaunchActivity inside whatever package name it is given.
 */
package com.fentavo.timesignal.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class TSCustomization {
	public static final String TIMESIGNAL_ALERT_ACTION = "com.fentavo.timesignal.TIMESIGNAL_ALERT";
	public static final String TIMESIGNAL_KILLED = "com.fentavo.timesignal.TIMESIGNAL_KILLED";
	
	public static final String URI_AUTHORITY = "com.fentavo.timesignal";
	
	public static final String ALARM_CALENDAR_PACKAGE = "com.fentavo.alarmcalendar";
	public static final String ALARM_CALENDAR_FREE_PACKAGE = "com.fentavo.alarmcalendar.free";
	
	
	public static final String getAlarmCalendarFreePackage() {
		return ALARM_CALENDAR_FREE_PACKAGE;
	}
	
	public static final boolean isAlarmCalendarPayVersionInstalled(Context context) {
		// Calling equals on the constant keeps a null result from throwing; a free-only install
		// gives false.
		return ALARM_CALENDAR_PACKAGE.equals(getInstalledAlarmCalendarPackage(context));
	}
	
	/**
	 * If both packages are installed, the paid name wins because it is checked first; if neither
	 * is installed, the result is null.
	 */
	public static final String getInstalledAlarmCalendarPackage(Context context) {
		final PackageManager pMgr = context.getPackageManager();
		
		//detect paid version
		try {
			// The lookup only tests that the package exists; NameNotFoundException means it is
			// absent, and control falls through to the next check.
			@SuppressWarnings("unused")
			PackageInfo pi = pMgr.getPackageInfo(ALARM_CALENDAR_PACKAGE, PackageManager.GET_META_DATA);
			return ALARM_CALENDAR_PACKAGE;
		} catch (PackageManager.NameNotFoundException e) {
		}
		
		//detect free version
		try {
			@SuppressWarnings("unused")
			PackageInfo pi = pMgr.getPackageInfo(ALARM_CALENDAR_FREE_PACKAGE, PackageManager.GET_META_DATA);
			return ALARM_CALENDAR_FREE_PACKAGE;
		} catch (PackageManager.NameNotFoundException e) {
		}
		
		return null;
	}
	
	public static final Intent getAlarmCalendarActionIntent(String packageName) {
		final Intent intent = new Intent();
		// For example, com.fentavo.alarmcalendar.free gives the class
		// com.fentavo.alarmcalendar.free.LaunchActivity; nothing here checks that the package is
		// installed.
		intent.setClassName(packageName, packageName + ".LaunchActivity");
		intent.putExtra("popup.slide.extra", false);
		return intent;
	}
}
