/*
 * Schedules a single public-holiday refresh a random 2 to 57 minutes after a start request, runs
 * it on a background handler thread, and then stops the service. onStartCommand records the
 * request time, queues one LAUNCH_REFRESH message carrying the API key extra, and records the
 * planned run time. The handler fetches holidays, stores them, broadcasts any change and calls
 * stopSelf. onDestroy then records the handle time, quits the looper and releases the static wake
 * lock. getServiceTime reads back the three timestamps kept in default shared preferences.
 */
package com.evdafen.libaray.holiday;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.Process;
import android.preference.PreferenceManager;

import com.evdafen.libaray.util.GoogleCalendarUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.Random;

public class HolidayService extends Service {

	private static final int LAUNCH_REFRESH = 7100;
	private static final String LAST_SERVICE_REQUEST_TIME = "last.service.request.time";
	private static final String LAST_SERVICE_HANDLE_TIME = "last.service.handle.time";
	private static final String PLAN_SERVICE_HANDLE_TIME = "plan.service.handle.time";

	private Looper mServiceLooper;
	private ServiceHandler mServiceHandler;
	private static PowerManager.WakeLock mCpuWakeLock;

	@Override
	public void onCreate() {
		// The looper thread lives until onDestroy quits it, so each service instance owns exactly
		// one worker thread.
		HandlerThread thread = new HandlerThread("ServiceStartArguments",
				Process.THREAD_PRIORITY_BACKGROUND);
		thread.start();
		mServiceLooper = thread.getLooper();
		mServiceHandler = new ServiceHandler(mServiceLooper);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent gives no API key to work with, so the service ends at once.
		if (intent == null) {
			stopSelf();
		} else {
			long now = System.currentTimeMillis();
			refreshServiceTime(HolidayService.this, LAST_SERVICE_REQUEST_TIME,
					now);
			// While a refresh is pending, repeated starts only update the request time and don't
			// move the planned run.
			if (!mServiceHandler.hasMessages(LAUNCH_REFRESH)) {
				Message msg = mServiceHandler.obtainMessage(LAUNCH_REFRESH,
						intent.getStringExtra(HolidaySettings.GOOGLE_API_KEY_EXTRA));
				long ht = getHandlerTime(now);
				long delay = ht - now;
				// Guards against a negative delay, though getHandlerTime always adds at least two
				// minutes.
				mServiceHandler.sendMessageDelayed(msg, delay > 0 ? delay : 0);
				refreshServiceTime(HolidayService.this,
						PLAN_SERVICE_HANDLE_TIME, ht);
			}
		}
		return START_NOT_STICKY;
	}

	// 随机在未来数分钟以后处理
	private long getHandlerTime(long from) {
		Random r = new Random();
		// The delay is 2 to 56 minutes plus 0 to 59 seconds: draws of 10 and 30 give (12 * 60 +
		// 30) * 1000 = 750000 ms, which is 12.5 minutes.
		long handlerTime = from
				+ ((r.nextInt(55) + 2) * 60 + r.nextInt(60)) * 1000L;
		return handlerTime;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		try {
			refreshServiceTime(HolidayService.this, LAST_SERVICE_HANDLE_TIME,
					System.currentTimeMillis());
			// Dropping any queued refresh before quitting keeps it from firing on a dead looper.
			mServiceHandler.removeMessages(LAUNCH_REFRESH);
			mServiceLooper.quit();
		} catch (Exception e) {
		} finally {
			// Releasing in finally frees the wake lock even if the cleanup above throws.
			releaseCpuLock();
		}
	}

	private static void refreshServiceTime(Context context, String name,
			long time) {
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = p.edit();
		editor.putLong(name, time);
		editor.commit();
	}

	public static String getServiceTime(Context context) {
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
		StringBuilder result = new StringBuilder();
		long lastReq = p.getLong(LAST_SERVICE_REQUEST_TIME, 0);
		long plan = p.getLong(PLAN_SERVICE_HANDLE_TIME, 0);
		long lastHandle = p.getLong(LAST_SERVICE_HANDLE_TIME, 0);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// A timestamp that was never stored prints as 0, for example "(0)(0)(0)" before the first
		// request.
		result.append("(").append(
				lastReq > 0 ? sdf.format(new Date(lastReq)) : 0).append(")");
		result.append("(").append(plan > 0 ? sdf.format(new Date(plan)) : 0)
				.append(")");
		result.append("(").append(
				lastHandle > 0 ? sdf.format(new Date(lastHandle)) : 0)
				.append(")");
		return result.toString();
	}

	private final class ServiceHandler extends Handler {
		public ServiceHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			try {
				// msg.obj holds the API key; the fetch is skipped when it is null, when public
				// holidays are off, or on a first refresh.
				if (msg.obj != null
						&& HolidaySettings.isPublicHoliday(HolidayService.this)
						&& !HolidaySettings
								.isFirstRefresh(HolidayService.this)) {
					try {
						String country = HolidaySettings
								.getPublicHolidayCountry(HolidayService.this);
						Calendar start = null;
						// Otherwise start stays null and is passed to the fetch as null.
						if (HolidaySettings.isFullRefresh(HolidayService.this,
								country)) {
							// 获取一年前的数据
							start = Calendar.getInstance();
							start.add(Calendar.YEAR, -1);
						}
						Map<String, Holiday> holidays = GoogleCalendarUtil
								.getPublicHolidays(HolidayService.this,
										(String) msg.obj, country, start,
										30000, 30000);
						HolidayMgr mgr = new HolidayMgr(HolidayService.this);
						if (holidays != null) {
							// A broadcast goes out only when the fetched map is non-empty and the
							// update reports a change.
							if (holidays.size() > 0
									&& mgr.updatePublicHolidays(holidays,
											country)) {
								sendBroadcast(new Intent(getPackageName()
										+ HolidaySettings.REFRESH_HOLIDAY_INTENT));
							}
							// This runs for any non-null result, including an empty map.
							HolidaySettings.addRefreshOverCount(
									HolidayService.this, country, 0);
						}
					} catch (Throwable e) {
						// DO nothing
					}
				}

				removeMessages(LAUNCH_REFRESH);
			} finally {
				// stopSelf sits in finally, so the service stops even if the checks above throw.
				stopSelf();
			}
		}
	}

	public static void acquireCpuWakeLock(Context context) {
		// The lock is static and shared across instances; a second acquire while one is held does
		// nothing.
		if (mCpuWakeLock == null) {
			PowerManager pm = (PowerManager) context
					.getSystemService(Context.POWER_SERVICE);
			mCpuWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
					"HolidayService");
			mCpuWakeLock.acquire();
		}
	}

	public static void releaseCpuLock() {
		if (mCpuWakeLock != null) {
			mCpuWakeLock.release();
			mCpuWakeLock = null;
		}
	}
}
