/*
 * Preference screen that edits the default time signal kept by TimeSignalMgr and links out to TTS,
 * holiday and store pages. onCreate loads the preference XML, builds the manager and progress
 * dialog, and registers a receiver. onResume then calls refresh, which reads the default
 * TimeSignal, fills each preference from it and sets positive callbacks that write values back and
 * reschedule with setNextAlert. A TTSUtils instance is created in refresh and shut down in
 * onPause, so each resume gets a fresh one. Previewing the default signal shows a spinner that
 * stays up until the service broadcasts TIMESIGNAL_KILLED.
 */
package com.fentavo.timesignal;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.provider.Settings;

import com.google.android.gms.ads.AdView;
import com.fentavo.timesignal.util.ADUtils;
import com.fentavo.timesignal.util.TSCustomization;
import com.fentavo.timesignal.util.TTSUtils;
import com.evdafen.libaray.holiday.HolidaySettings;

import java.util.Calendar;

public class SettingsActivity extends PreferenceActivity implements OnPreferenceChangeListener, OnPreferenceClickListener {
	public static final String KEY_TTS_SPEECH_RATE = "pref_tts_speech_rate";
	public static final String KEY_TTS_SPEECH_PITCH = "pref_tts_speech_pitch";
	public static final String KEY_TTS_SPEECH_INTERVAL = "pref_tts_speech_interval";
	
	public static final String KEY_SCREEN_ONOFF = "screen_on_off";
	public static final String KEY_LB_HOLIDAY_SETTING = "lb_holiday_setting";
	public static final String KEY_TTS_SETTING = "tts_setting";
	
	public static final String KEY_CHECK_PLUS = "check_plus";
	private static final String KEY_DEFAULT_SETTING = "default_time_signal";
	
	public static final String SOFTWARE_FAVORITE = "software_favorite";
	public static final String SOFTWARE_SHARE = "software_share";
	
	/**
	 * Both keys are passed unchanged to HolidaySettings as extras when the holiday entry is
	 * tapped.
	 */
	public static final String SERVICE_API_KEY = "YOUR_SERVICE_API_KEY";
	public static final String API_KEY = "YOUR_API_KEY";
	
	private TimeSignalMgr mTimeSignalMgr;
	/**
	 * Shown while the default signal is previewed and dismissed by mReceiver when the service
	 * reports it has stopped.
	 */
	private ProgressDialog mProgressDialog;
	/**
	 * Created in refresh on every resume and shut down and cleared in onPause, so it is null
	 * between a pause and the next resume.
	 */
	private TTSUtils mTTSUtils;
	
	private AdView mAdView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_setting);
		addPreferencesFromResource(R.xml.settings);
			
		// The check_plus preferences are only added from Jelly Bean on, which is why refresh
		// checks findPreference(KEY_CHECK_PLUS) for null.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			addPreferencesFromResource(R.xml.check_plus);
		}
		
		mTimeSignalMgr = new TimeSignalMgr(this);
		mProgressDialog = new ProgressDialog(this);
		
		mProgressDialog.setCancelable(true);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgressDialog.setMessage(getString(R.string.progress_wait));
		
		findPreference(KEY_DEFAULT_SETTING).setOnPreferenceClickListener(this);
		findPreference(KEY_TTS_SETTING).setOnPreferenceClickListener(this);
		findPreference(KEY_LB_HOLIDAY_SETTING).setOnPreferenceClickListener(this);
		
		// Registered here and unregistered in onDestroy, so the spinner can still be dismissed
		// while the activity is paused.
		registerReceiver(mReceiver, new IntentFilter(TSCustomization.TIMESIGNAL_KILLED));
		
		requestADView();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		if (mAdView != null) {
			mAdView.resume();
		}
		
		refresh();
	}
	
	@Override
	protected void onPause() {
		if (mAdView != null) {
			mAdView.pause();
		}
		
		// The engine is released on every pause. The swallowed exception keeps a failing shutdown
		// from skipping super.onPause. Clearing the field makes a still pending init callback from
		// refresh do nothing.
		try {
			if (mTTSUtils != null) {
				mTTSUtils.shutdown();
				mTTSUtils = null;
			}
		} catch(Exception e) {}
		
		super.onPause();
	}
	
	@Override
	public void onDestroy() {
		unregisterReceiver(mReceiver);
		
		closeADView();
		
		super.onDestroy();
	}
	
	/**
	 * Dismisses the preview spinner when the service broadcasts TIMESIGNAL_KILLED; errors from
	 * dismiss are ignored.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				mProgressDialog.dismiss();
			} catch(Exception e) {}
		}
	};
	
	/**
	 * Runs on every resume, so all listeners and callbacks are set again each time. Values come
	 * from a fresh getDefaultTimeSignal read, not from stored preference values.
	 */
	private void refresh() {
		TimeSignal defaultTS = mTimeSignalMgr.getDefaultTimeSignal();
		
		final Preference tts = findPreference(KEY_TTS_SETTING);
		
		final Preference speechRate = findPreference(KEY_TTS_SPEECH_RATE);
		final Preference speechPitch = findPreference(KEY_TTS_SPEECH_PITCH);
		final Preference speechInterval = findPreference(KEY_TTS_SPEECH_INTERVAL);
		
		try {
			// The runnable runs once TTS init finishes, possibly after onPause has cleared
			// mTTSUtils, hence the null check. With an installed language the engine name and
			// language are shown and the three speech settings are enabled; otherwise they are
			// disabled.
			mTTSUtils = new TTSUtils(this, new Runnable() {
				@Override
				public void run() {
					if (mTTSUtils != null) {
						if (mTTSUtils.isInitSuccess()) {
							tts.setTitle(getString(R.string.tts_engine)+": "+mTTSUtils.getDefaultEngineInfo());
							tts.setSummary(mTTSUtils.getDefaultEngineLanguage()+getString(R.string.tts_setting_summary));
							
							if (mTTSUtils.isLanguageInstalled()) {
								speechRate.setEnabled(true);
								speechPitch.setEnabled(true);
								speechInterval.setEnabled(true);
							} else {
								speechRate.setEnabled(false);
								speechPitch.setEnabled(false);
								speechInterval.setEnabled(false);
							}
						} else {
							tts.setTitle(getString(R.string.tts_engine)+": "+getString(R.string.not_available));
							tts.setSummary(getString(R.string.none_language)+getString(R.string.tts_setting_summary));
							
							speechRate.setEnabled(false);
							speechPitch.setEnabled(false);
							speechInterval.setEnabled(false);
						}
					}
				}
			});
		} catch(Exception e) {
			tts.setTitle(getString(R.string.tts_engine)+": "+getString(R.string.not_available));
			tts.setSummary(getString(R.string.none_language)+getString(R.string.tts_setting_summary));
			
			speechRate.setEnabled(false);
			speechPitch.setEnabled(false);
			speechInterval.setEnabled(false);
		}
		
		final RepeatPreference repeat = (RepeatPreference) findPreference(TimeSignalMgr.PREF_KEY_DAYS_OF_WEEK);
		// The repeat dialog starts from the stored bitmask and holiday code; its positive callback
		// saves both and reschedules with setNextAlert.
		repeat.setDaysOfWeek(defaultTS.daysOfWeek.getCoded(), defaultTS.holiday, null);
		repeat.setPositiveCallBack(new Runnable() {
			@Override
			public void run() {
				mTimeSignalMgr.setDefaultTimeSignal(TimeSignalMgr.PREF_KEY_DAYS_OF_WEEK, repeat.getDaysOfWeek());
				mTimeSignalMgr.setDefaultTimeSignal(TimeSignalMgr.PREF_KEY_HOLIDAY_CODE, repeat.getHoliday());
				mTimeSignalMgr.setNextAlert();
			}
		});
		
		final SeekBarPreference volume = (SeekBarPreference) findPreference(TimeSignalMgr.PREF_KEY_VOLUME);
		volume.setValue(defaultTS.volume, defaultTS.volume, true);
		volume.setPositiveCallBack(new Runnable() {
			@Override
			public void run() {
				mTimeSignalMgr.setDefaultTimeSignal(TimeSignalMgr.PREF_KEY_VOLUME, volume.getValue());
			}
		});
		
		final ListPreference replay = (ListPreference) findPreference(TimeSignalMgr.PREF_KEY_REPLAY);
		// replay doubles as an index into replay_entries, e.g. replay 1 shows the second entry; a
		// value outside the array throws.
		replay.setSummary(getResources().getStringArray(R.array.replay_entries)[defaultTS.replay]);
		replay.setOnPreferenceChangeListener(this);
		
		final RingtonePreference ringtone = (RingtonePreference) findPreference(TimeSignalMgr.PREF_KEY_RINGTONE);
		// The ringtone dialog receives the TTSUtils created above. After OK it saves the ringtone
		// and TTS text, updates the correction entry and reschedules.
		ringtone.setRingtone(String.valueOf(defaultTS.ringtone), defaultTS.tts, defaultTS);
		ringtone.setTTSUtils(mTTSUtils);
		ringtone.setPositiveCallBack(new Runnable() {
			@Override
			public void run() {
				mTimeSignalMgr.setDefaultTimeSignal(TimeSignalMgr.PREF_KEY_RINGTONE, ringtone.getRingtone());
				mTimeSignalMgr.setDefaultTimeSignal(TimeSignalMgr.PREF_KEY_TTS, ringtone.getTTSText());
				setCorrectionEnable(ringtone);
				mTimeSignalMgr.setNextAlert();
			}
		});
		// Sets the correction entry's state for the stored ringtone before the user changes
		// anything.
		setCorrectionEnable(ringtone);
		
		findPreference(SOFTWARE_FAVORITE).setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse("market://details?id=com.fentavo.timesignal"));
					startActivity(intent);
				} catch(Exception e) {}
				
				return true;
			}
		});
		
		findPreference(SOFTWARE_SHARE).setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				try {
					Intent i = new Intent(android.content.Intent.ACTION_SEND); 
					i.setType("text/plain"); 
					i.putExtra(android.content.Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=com.fentavo.timesignal");
					i.putExtra(Intent.EXTRA_TITLE, getString(R.string.share_title)); 
					i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_title)); 
					startActivity(Intent.createChooser(i, getString(R.string.share_menu))); 
				} catch (Exception e) {}
				
				return true;
			}
		});
		
		// Null on devices below Jelly Bean, where check_plus was never added.
		final Preference checkPlus = findPreference(KEY_CHECK_PLUS);
		if (checkPlus != null) {
			checkPlus.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					try {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse("market://details?id=com.fentavo.acplus"));
						startActivity(intent);
					} catch(Exception e) {}
					
					return true;
				}
			});
		}
	}
	
	@Override
	public void onBackPressed() {
		finish();
	}
	
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// newValue is the selected entry value as a string and is parsed as an index, e.g. "2"
		// shows the third replay entry. Returning true lets the preference store the new value.
		if (TimeSignalMgr.PREF_KEY_REPLAY.equals(preference.getKey())) {
			preference.setSummary(getResources().getStringArray(R.array.replay_entries)[Integer.parseInt((String) newValue)]);
		} else if (TimeSignalMgr.PREF_KEY_DAYS_OF_WEEK.equals(preference.getKey())) {
			mTimeSignalMgr.setNextAlert();
		}
		
		return true;
	}
	
	@Override
	public boolean onPreferenceClick(Preference preference) {
		// Previews the default signal now: it is stamped with the current hour, minute and epoch
		// millis and sent to the alert service. The spinner stays until mReceiver dismisses it or
		// the user cancels it.
		if (KEY_DEFAULT_SETTING.equals(preference.getKey())) {
			Intent playAlert = new Intent(TSCustomization.TIMESIGNAL_ALERT_ACTION);
			TimeSignal ts = mTimeSignalMgr.getDefaultTimeSignal();
			
			final Calendar cal = Calendar.getInstance();
			ts.hour = cal.get(Calendar.HOUR_OF_DAY);
			ts.minutes = cal.get(Calendar.MINUTE);
			ts.time = cal.getTimeInMillis();
			
			playAlert.putExtra(TimeSignalMgr.TIME_SIGNAL_INTENT_EXTRA, ts);
			mProgressDialog.show();
			startService(playAlert);
		} else if (KEY_TTS_SETTING.equals(preference.getKey())) {
			// Opens TTS settings directly when the default language is available. Otherwise, if a
			// recommended engine package is named in resources and is not installed, it offers to
			// install it first.
			if (mTTSUtils != null && mTTSUtils.isDefaultLanguageAvailable()) {
				startTTSSettingActivity();
			} else {
				final String recommendEngine = getString(R.string.recommend_engine);
				final String installRecommendEngine = getString(R.string.install_recommend_engine);
				
				// Blank recommendation strings mean no engine is recommended, so settings open
				// straight away.
				if (recommendEngine == null || recommendEngine.trim().length() <= 0 || installRecommendEngine == null || installRecommendEngine.trim().length() <= 0) {
					startTTSSettingActivity();
				} else {
					PackageManager packageManager = getPackageManager();
					
					try {
						// Only the outcome matters: getPackageInfo throws NameNotFoundException
						// when the package is missing, and that shows the dialog.
						packageManager.getPackageInfo(recommendEngine, PackageManager.GET_META_DATA);
						startTTSSettingActivity();
					} catch(NameNotFoundException e) {
						new AlertDialog.Builder(this)
						.setTitle(getString(R.string.tts_engine))
						.setMessage(getString(R.string.recommend_engine_msg))
						.setPositiveButton(installRecommendEngine, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								try {
									Intent intent = new Intent(Intent.ACTION_VIEW);
									intent.setData(Uri.parse("market://details?id="+recommendEngine));
									startActivity(intent);
								} catch(Exception e) {}
								// The activity finishes whether or not the store could be opened.
								finish();

							}
						})
						.setNegativeButton(R.string.not_install_recommend_engine, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								startTTSSettingActivity();
							}
						})
						.show();
					}
				}
			}
		} else if (KEY_LB_HOLIDAY_SETTING.equals(preference.getKey())) {
			Intent intent = new Intent(this, HolidaySettings.class);
			
			// The extra is added only when isAlarmCalendarPayVersionInstalled reports true.
			if (TSCustomization.isAlarmCalendarPayVersionInstalled(this)) {
				intent.putExtra(HolidaySettings.REFRESH_INFINITE_KEY_EXTRA, true);
			}
			
			intent.putExtra(HolidaySettings.GOOGLE_API_KEY_EXTRA, API_KEY);
			intent.putExtra(HolidaySettings.GOOGLE_API_KEY2_EXTRA, SERVICE_API_KEY);
			
			startActivity(intent);
		}
		
		return true;
	}
	
	/**
	 * Picks the intent by SDK level. Before Froyo it uses a fixed engine configuration component.
	 * From Honeycomb up to before Ice Cream Sandwich it uses the voice input/output settings
	 * action. Exactly Ice Cream Sandwich gets the general settings screen, and every other level
	 * gets the TTS settings action. The activity then finishes, closing this screen.
	 */
	private void startTTSSettingActivity() {
		Intent intent = new Intent();
		
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
			intent.setClassName("com.google.tts", "com.google.tts.ConfigurationManager");
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			intent.setAction("com.android.settings.VOICE_INPUT_OUTPUT_SETTINGS");
		} else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			intent.setAction(Settings.ACTION_SETTINGS);
		} else {
			intent.setAction("com.android.settings.TTS_SETTINGS");
		}
		
		startActivity(intent);
		finish();
	}
	
	/**
	 * Correction is disabled only while the chosen ringtone equals RINGTONE_TTS; getRingtone must
	 * not return null here, since equals is called on it.
	 */
	private void setCorrectionEnable(RingtonePreference ringtone) {
		if (ringtone.getRingtone().equals(TimeSignalMgr.RINGTONE_TTS)) {
			findPreference(TimeSignalMgr.PREF_KEY_CORRECTION).setEnabled(false);
		} else {
			findPreference(TimeSignalMgr.PREF_KEY_CORRECTION).setEnabled(true);
		}
	}
	
	private void closeADView() {
		if (mAdView != null) {
			try {
				mAdView.destroy();
			} catch(Exception e) {}
			
			mAdView = null;
		}
	}
	
	private void requestADView() {
		// Any held ad view is destroyed first, so only one is kept.
		closeADView();
		mAdView = ADUtils.requestAD(this);
	}
}
