/*
 * Sends verbose and error messages to android.util.Log under one fixed tag; LOGV is a flag for
 * callers and is not checked here.
 */
package com.fentavo.timesignal.util;

public class Log {
	public static final boolean LOGV = false;
	public static final String LOGTAG = "TimeSignal";
	
	public static void v(String logMsg){
		android.util.Log.v(LOGTAG, logMsg);
	}
	
	public static void e(String logMsg){
		android.util.Log.e(LOGTAG, logMsg);
	}
	
	public static void e(String logMsg, Exception ex){
		android.util.Log.e(LOGTAG, logMsg, ex);
	}
}
