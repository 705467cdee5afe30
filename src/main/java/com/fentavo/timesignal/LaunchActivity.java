/*
 * Decides at start-up which notices the main screen shows, then hands off to it and closes itself.
 * A version number kept in the default shared preferences separates three cases. A first launch
 * sets up the default time signals. An upgrade only shows notices. A plain launch starts a holiday
 * refresh. The chosen messages travel as intent extras. On a first launch, holiday data for the
 * device locale's country is fetched in the background behind a spinner before the handoff.
 */
package com.fentavo.timesignal;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.evdafen.libaray.holiday.HolidayUtil;

import java.util.Locale;

public class LaunchActivity extends Activity {
	public static final String POPUP_MESSAGE = "ts_popup_msg";
	public static final String UPGRADE_MESSAGE = "ts_upgrade_msg";
	public static final String VERSION_UPDATE = "ts_version_update";
	private static final String FIRST_LAUNCH = "ts_first_launch";
	/**
	 * Raising this sends every existing install through the upgrade branch once, because the
	 * stored VERSION_UPDATE is compared with it and then overwritten with it.
	 */
	private static final int APP_VERSION = 11;

	private ProgressDialog mProgressDialog;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		String popupMessage = null;

		String upgradeMessage = null;

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);

		// Both defaults describe a fresh install: with no stored flag the first branch runs, and
		// an absent version reads as 0.
		boolean firstFlag = pref.getBoolean(FIRST_LAUNCH, true);
		int updateVer = pref.getInt(VERSION_UPDATE, 0);

		if (firstFlag) {
			TimeSignalMgr mgr = new TimeSignalMgr(this);
			mgr.initDefaultTimeSignal();

			SharedPreferences.Editor editor = pref.edit();
			editor.putBoolean(FIRST_LAUNCH, false);
			editor.putInt(VERSION_UPDATE, APP_VERSION);
			editor.commit();

			popupMessage = getString(R.string.first_launch_msg);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				upgradeMessage = getString(R.string.upgrade_msg);
			}
		} else if (updateVer < APP_VERSION) {
			SharedPreferences.Editor editor = pref.edit();
			editor.putInt(VERSION_UPDATE, APP_VERSION);
			editor.commit();

			popupMessage = getString(R.string.launch_msg1);

			// Installs whose stored version is below 10 also get the second message; for example a
			// stored 9 sees both parts, while a stored 10 sees only the first.
			if (updateVer < 10) {
				popupMessage += "\n\n";
				popupMessage += getString(R.string.launch_msg2);
			}

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				upgradeMessage = getString(R.string.upgrade_msg);
			}
		} else {
			//节假日放假、补班 信息查询
			final HolidayUtil holidayUtil = new HolidayUtil(this);
			holidayUtil.startRefreshService("YOUR_GOOGLE_API_KEY", false);
			
		}
		// Pass the launch messages on to the main screen.
		Intent intent = new Intent(this, TimeSignalActivity.class);

		// On a plain launch both messages stay null, so the intent carries no extras.
		if (popupMessage != null && popupMessage.length() > 0) {
			intent.putExtra(POPUP_MESSAGE, popupMessage);
		}

		if (upgradeMessage != null && upgradeMessage.length() > 0) {
			intent.putExtra(UPGRADE_MESSAGE, upgradeMessage);
		}

		if (firstFlag) {
			//节假日查询下载
			final HolidayUtil holidayUtil = new HolidayUtil(this);
			final String country = holidayUtil.getCountry(Locale.getDefault());

			// With no country for the locale, holiday settings are initialized with false and no
			// country, and the main screen opens at once without a download.
			if (country == null) {
				holidayUtil.initHolidaySettings(false, null);
				startActivity(intent);
				finish();
			} else {
				new AsyncTask<String, Integer, Boolean>() {
					@Override
					protected void onPreExecute() {
						mProgressDialog = new ProgressDialog(LaunchActivity.this);
						// Not cancelable, so the spinner stays up until the background download
						// returns.
						mProgressDialog.setCancelable(false);
						mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						mProgressDialog.setMessage(getString(R.string.lb_progress_wait));
						mProgressDialog.show();
					}

					@Override
					protected Boolean doInBackground(String... params) {
						return holidayUtil.initPublicHoliday("YOUR_GOOGLE_API_KEY_2", "YOUR_GOOGLE_API_KEY", params[0]);
					}

					@Override
					protected void onPostExecute(Boolean result) {
						// The finally block dismisses the spinner and opens the main screen even
						// if saving the holiday settings throws. The dismiss has its own catch so
						// that a failure there cannot stop startActivity.
						try {
							if (result) {
								holidayUtil.initHolidaySettings(true, country);
							} else {
								holidayUtil.initHolidaySettings(false, country);
							}
						} finally {
							try {
								mProgressDialog.dismiss();
							} catch (Exception ex) {
							}
							startActivity(intent);
							finish();
						}
					};
				}.execute(country);
			}
		} else {
			startActivity(intent);
			finish();
		}
	}
}
