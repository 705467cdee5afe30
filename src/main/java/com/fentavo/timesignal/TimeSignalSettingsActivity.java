/*
 * Edits one scheduled time signal: a new one when the launching intent carries no id, or an
 * existing one loaded through TimeSignalMgr. Each field preference holds either an override or the
 * sentinel "-1", meaning the field inherits its value from the default time signal, and summaries
 * show that inherited value with a prefix. Save adds a row first when the entry is new, then
 * writes every field through setTimeSignal. The test action merges the overrides into a copy of
 * the default signal and starts the alert service, with a spinner that stays up until the
 * TIMESIGNAL_KILLED broadcast dismisses it. A TTS helper lives only between onResume and onPause
 * and is lent to the ringtone preference.
 */
package com.fentavo.timesignal;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Button;
import android.widget.TimePicker;

import com.google.android.gms.ads.AdView;
import com.fentavo.timesignal.util.ADUtils;
import com.fentavo.timesignal.util.TSCustomization;
import com.fentavo.timesignal.util.TTSUtils;

import java.util.Calendar;

public class TimeSignalSettingsActivity extends PreferenceActivity implements 
        Preference.OnPreferenceChangeListener, 
        Preference.OnPreferenceClickListener,
        TimePickerDialog.OnTimeSetListener {
    private static final String KEY_TIME = "time";
    private static final String KEY_REPEAT = "repeat";
    private static final String KEY_RINGTONE = "ringtone";
    private static final String KEY_VOLUME = "volume";
    private static final String KEY_CORRECTION = "correction";
    private static final String KEY_REPLAY = "replay";
    private static final String KEY_MANNER = "manner";
    private static final String KEY_VIBRATE = "vibrate";
    private static final String KEY_TEST = "test_time_signal";
    
    /**
     * Chosen in updateTime according to mTimeSignalMgr.is24HourMode().
     */
    private static final String M24 = "kk:mm";
    private static final String M12 = "h:mm aa";
    
    /**
     * Sentinel for "not overridden": kept as a string in the list preferences and parsed to -1 for
     * volume, days of week and holiday.
     */
    private static final String DEFAULT_VALUE = "-1";
    
    private TimeSignalMgr mTimeSignalMgr;
    
    private Preference mTimePref;
    private RepeatPreference mRepeatPref;
    private RingtonePreference mRingtonePref;
    private SeekBarPreference mVolumePref;
    private ListPreference mCorrectionPref;
    private ListPreference mReplayPref;
    private ListPreference mMannerPref;
    private ListPreference mVibratePref;
    /**
     * -1 while editing a new entry; otherwise the id of the stored entry.
     */
    private int mId;
    /**
     * mHour and mMinutes hold the edited time; a minute value of 0 changes how time editing,
     * saving and deleting behave.
     */
    private int mHour;
    private int mMinutes;
    private TTSUtils mTTSUtils;
    private AdView mAdView;
    private ProgressDialog mProgressDialog;
    
    /**
     * Fallback values used for summaries, for the test signal and for deciding whether correction
     * applies.
     */
    private TimeSignal mDefaultTimeSignal;
    
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.time_signal_settings);
        addPreferencesFromResource(R.xml.ts_settings);
        mTimeSignalMgr = new TimeSignalMgr(this);

        // Shown by the test action and dismissed by mReceiver; it is cancelable so the user can
        // still close it if no broadcast arrives.
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setCancelable(true);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setMessage(getString(R.string.progress_wait));
        
        mDefaultTimeSignal = mTimeSignalMgr.getDefaultTimeSignal();

        findPreference(KEY_TEST).setOnPreferenceClickListener(this);
        
        mTimePref = findPreference(KEY_TIME);
        mRepeatPref = (RepeatPreference)findPreference(KEY_REPEAT);
        mRingtonePref = (RingtonePreference)findPreference(KEY_RINGTONE);
        mVolumePref = (SeekBarPreference)findPreference(KEY_VOLUME);
        mCorrectionPref = (ListPreference)findPreference(KEY_CORRECTION);
        mCorrectionPref.setOnPreferenceChangeListener(this);
        mReplayPref = (ListPreference)findPreference(KEY_REPLAY);
        mReplayPref.setOnPreferenceChangeListener(this);
        mMannerPref = (ListPreference)findPreference(KEY_MANNER);
        mMannerPref.setOnPreferenceChangeListener(this);
        mVibratePref = (ListPreference)findPreference(KEY_VIBRATE);
        mVibratePref.setOnPreferenceChangeListener(this);
        
        // A missing extra yields -1 and takes the new-entry branch.
        mId = getIntent().getIntExtra(TimeSignalMgr.TIME_SIGNAL_ID, -1);
        if(mId == -1) {
            Calendar cal = Calendar.getInstance();
            // A new entry starts one minute ahead; at 14:59 this gives 15:00, so minutes are 0 and
            // saving is refused until another time is picked.
            cal.add(Calendar.MINUTE, 1);
            mHour = cal.get(Calendar.HOUR_OF_DAY);
            mMinutes = cal.get(Calendar.MINUTE);
            
            setPrefByDefault();
        } else {
            TimeSignal ts = mTimeSignalMgr.getTimeSignal(mId);
            // Finishing here returns before registerReceiver, which is why onDestroy tolerates an
            // unregistered receiver.
            if(ts == null) {
                finish();
                return;
            }
            mHour = ts.hour;
            mMinutes = ts.minutes;
            // An entry stored at minute 0 cannot have its time changed, and the same condition
            // also disables its delete button below.
            if(mMinutes == 0) {
                mTimePref.setEnabled(false);
            }
            // Stored integers become strings for the list preferences; the default signal is
            // passed along with each value.
            mRepeatPref.setDaysOfWeek(ts.daysOfWeek.getCoded(), ts.holiday, mDefaultTimeSignal);
            mRingtonePref.setRingtone(Integer.toString(ts.ringtone), ts.tts, mDefaultTimeSignal);
            mVolumePref.setValue(ts.volume, mDefaultTimeSignal.volume, false);
            mCorrectionPref.setValue(Integer.toString(ts.correction));
            mReplayPref.setValue(Integer.toString(ts.replay));
            mMannerPref.setValue(Integer.toString(ts.manner));
            mVibratePref.setValue(Integer.toString(ts.vibrate));
        }
        
        // Summaries are computed only after every value is set, so they reflect either the loaded
        // entry or the sentinel defaults.
        updateTime();
        refreshSummary(mCorrectionPref, mCorrectionPref.getValue(), mDefaultTimeSignal.correction);
        refreshSummary(mReplayPref, mReplayPref.getValue(), mDefaultTimeSignal.replay);
        refreshSummary(mMannerPref, mMannerPref.getValue(), mDefaultTimeSignal.manner);
        refreshSummary(mVibratePref, mVibratePref.getValue(), mDefaultTimeSignal.vibrate);

        Button save = (Button) findViewById(R.id.ts_save);
        save.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(saveTimeSignal()) {
                    finish();
                }
            }
        });
        Button cancel = (Button)findViewById(R.id.ts_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        Button delete = (Button) findViewById(R.id.ts_delete);
        delete.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                deleteTimeSignal();
            }
        });
        // Delete is disabled for a new entry and for an entry at minute 0.
        if(mId == -1 || (mId != -1 && mMinutes == 0)) {
            delete.setEnabled(false);
        }
        // The correction option depends on the ringtone, so it is re-evaluated each time the
        // ringtone dialog is confirmed, and once now for the initial value.
        mRingtonePref.setPositiveCallBack(new Runnable() {
            public void run() {
                setCorrectionEnable();
            }
        });
        setCorrectionEnable();
        registerReceiver(mReceiver, new IntentFilter(TSCustomization.TIMESIGNAL_KILLED));
        requestADView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // A fresh helper is built on every resume; its ready callback hands it to the ringtone
            // preference, and a failed construction leaves mTTSUtils null, which the test action
            // checks for.
            mTTSUtils = new TTSUtils(TimeSignalSettingsActivity.this, new Runnable() {
                public void run() {
                    mRingtonePref.setTTSUtils(mTTSUtils);
                }
            });
        } catch(Exception ex) {
            
        }
        if(mAdView != null) {
            mAdView.resume();
        }
    }

    @Override
    protected void onPause() {
        try {
            // Mirrors onResume: the helper is shut down and detached so the ringtone preference
            // stops using it.
            if(mTTSUtils != null) {
                mTTSUtils.shutdown();
                mRingtonePref.setTTSUtils(null);
                mTTSUtils = null;
            }
        } catch(Exception ex) {
        }
        if(mAdView != null) {
            mAdView.pause();
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        try {
            // Not registered when onCreate closed the screen on a missing entry.
            unregisterReceiver(mReceiver);
        } catch(IllegalArgumentException ex) {
        }
        closeADView();
        super.onDestroy();
    }
    
    private void setPrefByDefault() {
        // Days of week -1 means the default signal's repeat days apply.
        mRepeatPref.setDaysOfWeek(-1, mDefaultTimeSignal.holiday, mDefaultTimeSignal);
        mRingtonePref.setRingtone(DEFAULT_VALUE, DEFAULT_VALUE, mDefaultTimeSignal);
        // Parses to -1, the volume preference's "use default" value.
        mVolumePref.setValue(Integer.parseInt(DEFAULT_VALUE), mDefaultTimeSignal.volume, false);
        mCorrectionPref.setValue(DEFAULT_VALUE);
        mReplayPref.setValue(DEFAULT_VALUE);
        mMannerPref.setValue(DEFAULT_VALUE);
        mVibratePref.setValue(DEFAULT_VALUE);
    }
    
    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
            Preference preference) {
        if(preference == mTimePref) {
            // The chosen time comes back through onTimeSet.
            new TimePickerDialog(this, this, mHour, mMinutes, 
                            mTimeSignalMgr.is24HourMode()).show();
        }
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }
    
    @Override
    public void onBackPressed() {
        // Back leaves without saving, like the cancel button.
        finish();
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        if(KEY_TEST.equals(preference.getKey())) {
            Intent playAlert = new Intent(TSCustomization.TIMESIGNAL_ALERT_ACTION);
            
    		// A fresh default signal is the base; each field is replaced only when its preference
    		// holds something other than the sentinel, e.g. correction "-1" keeps the default
    		// correction.
    		TimeSignal ts = mTimeSignalMgr.getDefaultTimeSignal();
    		ts.hour = mHour;
    		ts.minutes = mMinutes;
    		/*
    		 * 默认值 -1: 表示不更新该字段，使用系统默认的值
    		 */
    		if(!DEFAULT_VALUE.equals(mRingtonePref.getRingtone())) {
    			ts.ringtone = Integer.parseInt(mRingtonePref.getRingtone());
    			ts.tts = mRingtonePref.getTTSText();
    		}
    		if(!DEFAULT_VALUE.equals(mCorrectionPref.getValue())) {
    			ts.correction = Integer.parseInt(mCorrectionPref.getValue());
    		}
    		if(mVolumePref.getValue() != -1) {
    			ts.volume = mVolumePref.getValue();
    		}
    		if(!DEFAULT_VALUE.equals(mReplayPref.getValue())) {
    			ts.replay = Integer.parseInt(mReplayPref.getValue());
    		}
    		if(mRepeatPref.getHoliday() != -1) {
    			ts.holiday = mRepeatPref.getHoliday();
    		}
    		if(mRepeatPref.getDaysOfWeek() != -1) {
    			ts.daysOfWeek = new TimeSignal.DaysOfWeek(mRepeatPref.getDaysOfWeek());
    		}
    		if(!DEFAULT_VALUE.equals(mMannerPref.getValue())) {
    			ts.manner = Integer.parseInt(mMannerPref.getValue());
    		}
    		if(!DEFAULT_VALUE.equals(mVibratePref.getValue())) {
    			ts.vibrate = Integer.parseInt(mVibratePref.getValue());
    		}
    		
    		// Stamped with the current time so the alert is played as if due now.
    		ts.time = System.currentTimeMillis();
            playAlert.putExtra(TimeSignalMgr.TIME_SIGNAL_INTENT_EXTRA, ts);
            
            // Shown before the service starts; mReceiver closes it when the TIMESIGNAL_KILLED
            // broadcast arrives.
            mProgressDialog.show();
    		if(mTTSUtils != null) {
    			mTTSUtils.setTTSInfo(ts, ts, ts.tts);
    		}
            startService(playAlert);
        }
        return true;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // The cast relies on this listener being registered only on the four list preferences in
        // onCreate.
        ListPreference listPref = (ListPreference)preference;
        // Keys without a branch keep -1 as their default.
        int defaultValue = -1;
        if(KEY_RINGTONE.equals(preference.getKey())) {
            defaultValue = mDefaultTimeSignal.ringtone;
        } else if(KEY_CORRECTION.equals(preference.getKey())) {
            defaultValue = mDefaultTimeSignal.correction;
        } else if(KEY_REPLAY.equals(preference.getKey())) {
            defaultValue = mDefaultTimeSignal.replay;
        } else if(KEY_MANNER.equals(preference.getKey())) {
            defaultValue = mDefaultTimeSignal.manner;
        } else if(KEY_VIBRATE.equals(preference.getKey())) {
            defaultValue = mDefaultTimeSignal.vibrate;
        }
        // Returning true lets the preference store the new value after its summary is updated.
        refreshSummary(listPref, (String)newValue, defaultValue);
        return true;
    }
    
    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        mHour = hourOfDay;
        mMinutes = minute;
        updateTime();
    }
    
    private void updateTime() {
        // The calendar's date is irrelevant; only hour and minute are formatted.
        String format = mTimeSignalMgr.is24HourMode() ? M24 : M12;
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, mHour);
        cal.set(Calendar.MINUTE, mMinutes);
        mTimePref.setSummary(DateFormat.format(format, cal));
    }

    
    private boolean saveTimeSignal() {
        // Minute 0 is rejected only while the time is editable, so an existing minute-0 entry,
        // whose time preference is disabled, can still be saved.
        if(mTimePref.isEnabled() && mMinutes == 0) {
            new AlertDialog.Builder(this)
                .setTitle(getString(R.string.invalid_time_title))
                .setMessage(getString(R.string.invalid_time))
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(null, null)
                .show();
            return false;
        }
        int id = mId;
        if(mId == -1) {
            // A new entry at an already used hour and minute is refused, and the screen stays open
            // because false is returned.
            if(mTimeSignalMgr.isAlreadyExist(mHour, mMinutes)) {
                new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.duplicate_time_title))
                    .setMessage(getString(R.string.duplicate_time))
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(android.R.string.ok, null)
                    .setNegativeButton(null, null)
                    .show();
                return false;
            } else {
                // The id of the new row is read from the second path segment of the returned URI,
                // e.g. a path of /items/17 yields 17.
                Uri uri = mTimeSignalMgr.addTimeSignal(mHour, mMinutes);
                String segment = uri.getPathSegments().get(1);
                id = Integer.parseInt(segment);
            }
        }
        // Every field is written, including sentinel -1 values, so inherited fields stay inherited
        // in storage.
        mTimeSignalMgr.setTimeSignal(mHour, mMinutes, id, true, mRepeatPref.getDaysOfWeek(), 
                mRepeatPref.getHoliday(), Integer.parseInt(mRingtonePref.getRingtone()), 
                mVolumePref.getValue(), Integer.parseInt(mCorrectionPref.getValue()),
                Integer.parseInt(mReplayPref.getValue()), Integer.parseInt(mMannerPref.getValue()), 
                Integer.parseInt(mVibratePref.getValue()), "", mRingtonePref.getTTSText());
        return true;
    }
    
    /**
     * Deletion happens only after confirmation and only for stored entries; the screen closes
     * after the delete.
     */
    private void deleteTimeSignal() {
        if(mId != -1) {
            new AlertDialog.Builder(this)
                .setTitle(getString(R.string.delete))
                .setMessage(getString(R.string.delete_ts_confirm))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) {
                        mTimeSignalMgr.deleteTimeSignal(mId);
                        finish();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
        }
    }
    
    /**
     * The value, or the default value when the value is the sentinel, must be one of the
     * preference's entry values, because its index selects the summary text.
     */
    private void refreshSummary(ListPreference listPref, String value, int defaultVal) {
        if(DEFAULT_VALUE.equals(value)) {
            // For the sentinel the default signal's value is looked up instead, e.g. default
            // replay 2 shows the prefix followed by the entry whose value is "2".
            int idx = listPref.findIndexOfValue(Integer.toString(defaultVal));
            listPref.setSummary(getString(R.string.default_prex) 
                    + listPref.getEntries()[idx]);
        } else {
            int idx = listPref.findIndexOfValue(value);
            listPref.setSummary(listPref.getEntries()[idx]);
        }
    }
    
    private void setCorrectionEnable() {
        // Correction is disabled when the ringtone is TTS, either chosen directly or inherited
        // through the sentinel from the default signal.
        if(mRingtonePref.getRingtone().equals(TimeSignalMgr.RINGTONE_TTS) || (mRingtonePref.getRingtone().equals(DEFAULT_VALUE) && 
        		String.valueOf(mDefaultTimeSignal.ringtone).equals(TimeSignalMgr.RINGTONE_TTS))) {
            mCorrectionPref.setEnabled(false);
        } else {
            mCorrectionPref.setEnabled(true);
        }
    }
    
    /**
     * Closes the test spinner; failures while dismissing are ignored.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                mProgressDialog.dismiss();
            } catch(Exception ex) {
            }
        }
    };

    /**
     * The field is cleared even if destroy throws, so later pause and resume calls skip the old
     * view.
     */
    private void closeADView() {
        if(mAdView != null) {
            try {
                mAdView.destroy();
            } catch (Exception e) {
            }
            mAdView = null;
        }
    }
    
    private void requestADView() {
        // Any previous ad view is destroyed before a new one is requested.
        closeADView();
        mAdView = ADUtils.requestAD(this);
    }
    
}
