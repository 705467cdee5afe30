package com.evdafen.libaray.holiday;

import android.content.Context;
import android.content.Intent;

import com.evdafen.libaray.util.GoogleCalendarUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;

/**
 * The app's door to the holiday library: settings, the public holiday download and the
 * background refresh.
 */
public class HolidayUtil {
	private Context mContext;

	public HolidayUtil(Context context) {
		mContext = context;
	}

	public boolean isEnableHoliday(Calendar cal, boolean publicHoliday, boolean privateHoliday) {
		return new HolidayMgr(mContext).isEnableHoliday(
				new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(cal.getTime()), publicHoliday, privateHoliday);
	}

	public boolean isAlreadyInited() {
		return HolidaySettings.isHolidayInited(mContext);
	}

	/**
	 * The holiday calendar's country for the locale, or null when there is none.
	 */
	public String getCountry(Locale locale) {
		String country = locale.getCountry();
		return Locale.JAPAN.getCountry().equals(country) ? "japanese" :
					Locale.US.getCountry().equals(country) ? "usa" :
					Locale.CHINA.getCountry().equals(country) ? "china" :
					Locale.TAIWAN.getCountry().equals(country) ? "taiwan" :
					null;
	}

	public void initHolidaySettings(boolean enable, String country) {
		HolidaySettings.initHolidaySetting(mContext, enable, country);
		// The cache follows the new setting at once, as after a change on the holiday screen.
		new HolidayMgr(mContext).refreshCache(true);
	}

	public void initHolidaySettings(Locale locale, boolean enable) {
		initHolidaySettings(enable, getCountry(locale));
	}

	/**
	 * Downloads the country's public holidays from one year back and stores them.
	 * @return true if holidays were loaded
	 */
	public boolean initPublicHoliday(String apiKey, String apiKey2, String country) {
		Calendar start = null;
		if (HolidaySettings.isFullRefresh(mContext, country)) {
			start = Calendar.getInstance();
			start.add(Calendar.YEAR, -1);
		}
		Map<String, Holiday> holidays = GoogleCalendarUtil.getPublicHolidays(mContext, apiKey, country, start);
		if (holidays == null && apiKey2 != null) {
			holidays = GoogleCalendarUtil.getPublicHolidays(mContext, apiKey2, country, start);
		}
		if (holidays == null || holidays.size() <= 0) {
			return false;
		}
		new HolidayMgr(mContext).updatePublicHolidays(holidays, country);
		return true;
	}

	/**
	 * Starts HolidayService when public holidays are on and a refresh is due, or when forced.
	 */
	public void startRefreshService(String apiKey, boolean force) {
		if (HolidaySettings.isPublicHoliday(mContext)
				&& (force || HolidaySettings.canStartRefreshService(mContext))) {
			Intent intent = HolidaySettings.getRefreshServiceIntent(mContext);
			intent.putExtra(HolidaySettings.GOOGLE_API_KEY_EXTRA, apiKey);
			HolidayService.acquireCpuWakeLock(mContext);
			mContext.startService(intent);
		}
	}
}
