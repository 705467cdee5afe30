/*
 * Plays a timed chime on the alarm stream for a TimeSignal passed in the start intent, optionally
 * vibrating or speaking it through text-to-speech, and stops itself around the signal's target
 * time. onStartCommand resolves each setting, where -1 means "take it from TimeSignalMgr's default
 * signal", then either speaks or calls play, which prepares a main player and an optional
 * end-sound player. A chain of Handler messages drives playback: PLAY repeats the sound until
 * mCurrentCount passes mPlayCount, STOPPLAY plays the end sound or schedules STOP, and STOP calls
 * stopSelf. Calls, screen on/off and player errors also end the run, and onDestroy releases
 * everything through stop(), drops the wake lock and arms the next alert.
 */
package com.fentavo.timesignal;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.fentavo.timesignal.util.Log;
import com.fentavo.timesignal.util.SystemVolumeUtils;
import com.fentavo.timesignal.util.TSCustomization;
import com.fentavo.timesignal.util.TTSUtils;
import com.evdafen.libaray.holiday.HolidayUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class TimeSignalService extends Service {
	
	/**
	 * Mask for the alarm stream in MODE_RINGER_STREAMS_AFFECTED, which holds one bit per stream
	 * index.
	 */
	private static final int ALARM_STREAM_TYPE_BIT = 1 << AudioManager.STREAM_ALARM;
	public static final int STREAM_TYPE = AudioManager.STREAM_ALARM;
	private static final Map<Integer, Integer> RINGTONE_MAP =
			new HashMap<Integer, Integer>();
	static {
		RINGTONE_MAP.put(0, R.raw.sound_00_beep);
		RINGTONE_MAP.put(1, R.raw.sound_01_beepbeep);
		RINGTONE_MAP.put(2, R.raw.sound_02_wall_clock);
		RINGTONE_MAP.put(3, R.raw.sound_03_cuckooc_clock);
		RINGTONE_MAP.put(4, R.raw.sound_04_ts);
		RINGTONE_MAP.put(5, R.raw.sound_05_ts2);
	}
	
	/**
	 * Only ringtones 4 and 5 have an end sound; for any other index getStopResourceId returns
	 * null, no second player is built and STOPPLAY goes straight to scheduling STOP.
	 */
	private static final Map<Integer, Integer> STOP_RINGTONE_MAP =
			new HashMap<Integer, Integer>();
	static {
		STOP_RINGTONE_MAP.put(4, R.raw.sound_04_ts_end);
		STOP_RINGTONE_MAP.put(5, R.raw.sound_05_ts2_end);
	}
	
	private static final int PLAY = 1000;
	private static final int STOP = 2000;
	private static final int STOPPLAY = 3000;
	
	private MediaPlayer mMediaPlayer;
	private MediaPlayer mStopMediaPlayer;
	
	private Vibrator mVibrator;
	/**
	 * Set only after play() finished setting up the players; stop() releases the players only
	 * while it is true.
	 */
	private boolean mPlaying = false;
	private TTSUtils mTTSUtils;
	private TelephonyManager mTelephonyManager;
	private BroadcastReceiver mScreenOnOffReceiver = null;
	private TimeSignal mDefaultTs;
	private boolean mIsTTS;
	/**
	 * mPlayCount is the number of PLAY beeps; mCurrentCount is incremented before each message is
	 * scheduled, so it is 1 while the first beep is pending.
	 */
	private int mPlayCount;
	private int mCurrentCount;
	private TimeSignalMgr mTimeSignalMgr;
	/**
	 * When true, getDelayedTime times the beeps so the end step lands just before ts.time instead
	 * of using fixed gaps.
	 */
	private boolean mIsCorrection;
	/**
	 * True only when changeStreamAffected reported a change, so stop() undoes it exactly once.
	 */
	private boolean mIsRestoreStreamSetting;
	
	private Handler mHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			
			try {
				switch (msg.what) {
				case PLAY:
					// The vibration pattern covers every beep, so it is started only with the
					// first one.
					if(mCurrentCount == 1) {
						startVibrator((TimeSignal)msg.obj);
					}
					
					if (mMediaPlayer != null) {
						mMediaPlayer.seekTo(0);
						mMediaPlayer.start();
					}
					// Each PLAY schedules the next step with isFirst false, which keeps the chain
					// going until the count is used up.
					sendTimesignalMessage((TimeSignal)msg.obj, false);
					break;
					
				case STOP:
					TimeSignal ts = (TimeSignal)msg.obj;
					// Blocks until about 10 ms past the target time, but only when less than 3
					// seconds remain, so the service does not end before the signal moment.
					long waitTime = ts.time - System.currentTimeMillis() + 10;
					if(waitTime > 0 && waitTime < 3000) {
						try {
							Thread.sleep(waitTime);
						} catch (InterruptedException e) {}
					}
					stopSelf();
					break;
					
				// The main player is released first so the end sound does not overlap it; the end
				// player's completion listener then sends STOP.
				case STOPPLAY:
					if (mMediaPlayer != null) {
						mMediaPlayer.stop();
						mMediaPlayer.release();
						mMediaPlayer = null;
					}
					
					if(mStopMediaPlayer != null) {
						mStopMediaPlayer.seekTo(0);
						mStopMediaPlayer.start();
					} else {
						sendStopMessage((TimeSignal)msg.obj);
					}
					
					break;
				}
			} catch (Exception e) {
				sendStopMessage((TimeSignal)msg.obj);
			}
		}
	};
	
	private PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
		
		// Stop the time signal as soon as a call is active
		@Override
		public void onCallStateChanged(int state, String ignored) {
			// Ringing and off-hook both count, so any call stops the signal.
			if (state != TelephonyManager.CALL_STATE_IDLE) {
				stopSelf();
			}
		}
	};
	
	@Override
	public void onCreate() {
		mVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		
		// Listen for incoming calls to kill the time signal
		mTelephonyManager =
				(TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		mTelephonyManager.listen(mPhoneStateListener,
				PhoneStateListener.LISTEN_CALL_STATE);
		mTimeSignalMgr = new TimeSignalMgr(this);
		mIsRestoreStreamSetting = false;
		// Keeps the CPU awake while the delayed handler messages are pending; onDestroy releases
		// it.
		TimeSignalWakeLock.acquireCpuWakeLock(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// A null intent arrives when the system restarts this sticky service, and there is nothing
		// to play then.
		if (intent == null) {
			stopSelf();
			return START_NOT_STICKY;
		}
		TimeSignal ts = intent.getParcelableExtra(TimeSignalMgr.TIME_SIGNAL_INTENT_EXTRA);
		
		if (ts == null) {
			Log.v("TimeSignalService failed to parse the time signal from the " +
					"intent.");
			stopSelf();
			return START_NOT_STICKY;
		}
		
		// Release the resources of any previous playback
		stop();
		
		// During a call nothing plays, but STOP is still scheduled for the target time, so
		// onDestroy runs then and arms the next alert.
		if (mTelephonyManager.getCallState() !=
				TelephonyManager.CALL_STATE_IDLE) {
			Log.v("TimeSignalService stopped because in call.");
			sendStopMessage(ts);
			return START_STICKY;
		}
		
		mDefaultTs = mTimeSignalMgr.getDefaultTimeSignal();
		AudioManager audioManager = (AudioManager) getSystemService(Service.AUDIO_SERVICE);
		
		mIsTTS = isTTS(ts);
		mPlayCount = getPlayCount(ts);
		mCurrentCount = 0;
		mIsCorrection = isCorrection(ts);
		
		// For manner 0 (its own, or the default's through -1) outside normal ringer mode, no
		// player is created; the PLAY chain still runs with a null player and only triggers the
		// vibration.
		if(ts.manner == 0 ||
				(ts.manner == -1 && mDefaultTs.manner == 0)) {
			// Outside normal ringer mode only the vibration is signalled
			if(audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
				sendTimesignalMessage(ts, true);
				return START_STICKY;
			}
		} else if(audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
			int affected = Settings.System.getInt(getContentResolver(),
					Settings.System.MODE_RINGER_STREAMS_AFFECTED, 0);
			// The stream setting is changed only when silent mode mutes the alarm stream and a
			// volume, or for -1 the default's, is set. stop() restores it through
			// mIsRestoreStreamSetting.
			if((affected & ALARM_STREAM_TYPE_BIT) != 0
					&& (ts.volume > 0 || (ts.volume == -1 && mDefaultTs.volume > 0))) {
				mIsRestoreStreamSetting = SystemVolumeUtils.changeStreamAffected(this);
			}
		}
		
		try {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			if(prefs.getBoolean(SettingsActivity.KEY_SCREEN_ONOFF, true)) {
				registerScreenOnOffReceiver();
			}
			
			// TTSUtils initialises asynchronously and runs the callback when ready. On success it
			// speaks the text ("-1" takes the default's text) and schedules STOP once speaking
			// ends. On failure it falls back to play(), where the ringtone value goes through
			// getResourceId's mapping.
			if(mIsTTS) {
				mTTSUtils = new TTSUtils(this, new Runnable() {
					@Override
					public void run() {
						if(mTTSUtils.isInitSuccess()) {
							String moji = ts.tts;
							if("-1".equals(moji)){
								moji = mDefaultTs.tts;
							}
							mTTSUtils.setTTSInfo(ts, mDefaultTs, moji);
							mTTSUtils.speak(new Runnable() {
								@Override
								public void run() {
									sendStopMessage(ts);
								}
							}, SettingsActivity.class.getSimpleName());
						} else {
							try {
								play(ts);
							} catch (Exception e) {
								Log.e("Failed to play fallback ringtone", e);
								sendStopMessage(ts);
							}
						}
					}
				});
			} else {
				play(ts);
			}
		} catch (Exception e) {
			Log.e("Failed to play fallback ringtone", e);
			sendStopMessage(ts);
		}
		return START_STICKY;
	}
	
	@Override
	public void onDestroy() {
		
		// Stop audio playing
		stop();
		
		// Stop listening for incoming calls.
		mTelephonyManager.listen(mPhoneStateListener, 0);
		
		// Release the CPU lock
		TimeSignalWakeLock.releaseCpuLock();
		
		// Arms the following signal after every run, including runs cut short by a call or an
		// error.
		mTimeSignalMgr.setNextAlert();
		
		HolidayUtil holidayUtil=new HolidayUtil(this);
		holidayUtil.startRefreshService("YOUR_API_KEY",false);
		// Tells listeners that this run of the service has ended.
		Intent intentKill = new Intent(TSCustomization.TIMESIGNAL_KILLED);
		sendBroadcast(intentKill);
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	/**
	 * Exceptions from setup propagate to onStartCommand, which catches them and schedules STOP.
	 * Each error listener releases its own player and also schedules STOP.
	 */
	private void play(final TimeSignal ts) throws Exception {
		
		mMediaPlayer = new MediaPlayer();
		mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				Log.e("Error occurred while playing audio.");
				mp.stop();
				mp.release();
				mMediaPlayer = null;
				sendStopMessage(ts);
				return true;
			}
		});
		
		int rid;
		if(ts.ringtone == -1) {
			rid = getResourceId(mDefaultTs.ringtone);
		} else {
			rid = getResourceId(ts.ringtone);
		}
		setDataSourceFromResource(getResources(), mMediaPlayer, rid);
		
		Integer stopRid = null;
		if(ts.ringtone == -1) {
			stopRid = getStopResourceId(mDefaultTs.ringtone);
		} else {
			stopRid = getStopResourceId(ts.ringtone);
		}
		if(stopRid != null) {
			mStopMediaPlayer = new MediaPlayer();
			mStopMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					Log.e("Error occurred while playing audio.");
					mp.stop();
					mp.release();
					mStopMediaPlayer = null;
					sendStopMessage(ts);
					return true;
				}
			});
			setDataSourceFromResource(getResources(), mStopMediaPlayer, stopRid);
		}
		
		startTimeSignal(ts);
		
		mPlaying = true;
	}
	
	private void registerScreenOnOffReceiver() {
		mScreenOnOffReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if(Intent.ACTION_SCREEN_ON.equals(action) ||
						Intent.ACTION_SCREEN_OFF.equals(action)) {
					stopSelf();
				}
			}
		};
		
		// Stop the time signal when the screen turns on or off
		IntentFilter intentFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
		intentFilter.addAction(Intent.ACTION_SCREEN_ON);
		registerReceiver(mScreenOnOffReceiver, intentFilter);
	}
	
	private void startTimeSignal(final TimeSignal ts) throws IllegalStateException, IOException {
		
		int volume = ts.volume;
		if(ts.volume == -1) {
			volume = mDefaultTs.volume;
		}
		float vol = 0.0f;
		// Maps the volume 0-100 onto a logarithmic curve, vol = 1 - ln(100 - v) / ln(100): v=90
		// gives 1 - ln10/ln100 = 0.5, v=50 gives about 0.15 and v=0 gives 0. The value 100 is
		// handled separately because ln(0) is negative infinity.
		if(volume == 100) {
			vol = 1.0f;
		} else {
			vol = (float)(1 - (Math.log(100 - volume) / Math.log(100)));
		}
		
		mMediaPlayer.setAudioStreamType(TimeSignalService.STREAM_TYPE);
		mMediaPlayer.setLooping(false);
		// prepare() runs synchronously here, so the players are ready before the first PLAY
		// message calls start().
		mMediaPlayer.prepare();
		mMediaPlayer.setVolume(vol, vol);
		
		if(mStopMediaPlayer != null) {
			mStopMediaPlayer.setAudioStreamType(TimeSignalService.STREAM_TYPE);
			mStopMediaPlayer.setLooping(false);
			mStopMediaPlayer.prepare();
			
			mStopMediaPlayer.setVolume(vol, vol);
			mStopMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					sendStopMessage(ts);
				}
			});
		}
		
		// Start the time signal sound
		sendTimesignalMessage(ts, true);
	}
	
	/**
	 * replay 0 means "strike the hour" on a 12-hour dial: hour 0 gives 12, hour 15 gives 3, hour
	 * 12 gives 12.
	 */
	private int getPlayCount(TimeSignal ts) {
		int time = ts.replay;
		if(ts.replay == -1) {
			time = mDefaultTs.replay;
		}
		
		if(time == 0) {
			if(ts.hour == 0) {
				time = 12;
			} else if(ts.hour > 12) {
				time = (ts.hour - 12);
			} else {
				time = ts.hour;
			}
		}
		
		return time;
	}
	
	private boolean isCorrection(TimeSignal ts) {
		int correction = ts.correction;
		if(ts.correction == -1) {
			correction = mDefaultTs.correction;
		}
		// Correction is ignored for text-to-speech, which does not use the PLAY chain.
		return (correction == 1 && !mIsTTS);
	}
	
	private boolean isTTS(TimeSignal ts) {
		int rid = ts.ringtone;
		if(ts.ringtone == -1) {
			rid = mDefaultTs.ringtone;
		}
		
		return (rid == Integer.valueOf(TimeSignalMgr.RINGTONE_TTS));
	}
	
	private void startVibrator(TimeSignal ts) {
		int vibrate = ts.vibrate;
		if(vibrate == -1) {
			vibrate = mDefaultTs.vibrate;
		}
		
		if(vibrate == 1) {
			// Android patterns alternate off and on times starting with off. mPlayCount 3 gives
			// {0,500,500,500,500,500}: three 500 ms buzzes one second apart, one per beep, and
			// repeat index -1 plays the pattern once.
			long[] vibratorPattern = new long[mPlayCount * 2];
			for(int i = 0; i < mPlayCount; i++) {
				if(i == 0) {
					vibratorPattern[0] = 0;
					vibratorPattern[1] = 500;
				} else {
					int index = i * 2;
					vibratorPattern[index] = 500;
					vibratorPattern[index + 1] = 500;
				}
			}
			mVibrator.vibrate(vibratorPattern, -1);
		} else {
			mVibrator.cancel();
		}
	}
	
	private void sendStopMessage(TimeSignal ts) {
		try {
			// STOP is set for 10 ms after the target time, or sent at once if that moment has
			// passed.
			long waitTime = ts.time - System.currentTimeMillis() + 10;
			mHandler.sendMessageDelayed(
					mHandler.obtainMessage(STOP, ts),
					waitTime >= 0 ? waitTime : 0);
		} catch (Exception e) {}
	}
	
	private void sendStopTimesignalMessage(TimeSignal ts, boolean isFirst) {
		try {
			mHandler.sendMessageDelayed(
					mHandler.obtainMessage(STOPPLAY, ts),
					getDelayedTime(ts, isFirst));
		} catch (Exception e) {}
	}
	
	private void sendTimesignalMessage(TimeSignal ts, boolean isFirst) {
		try {
			mCurrentCount++;
			// With mPlayCount 3, counts 1-3 schedule PLAY and count 4 schedules STOPPLAY, one gap
			// after the last beep.
			if(mCurrentCount > mPlayCount) {
				sendStopTimesignalMessage(ts, isFirst);
			} else {
				mHandler.sendMessageDelayed(
						mHandler.obtainMessage(PLAY, ts),
						getDelayedTime(ts, isFirst));
			}
		} catch (Exception e) {}
	}
	
	private long getDelayedTime(TimeSignal ts, boolean isFirst) {
		long delayTime;
		if(mIsCorrection) {
			// Aims the remaining steps one second apart so STOPPLAY fires 10 ms before ts.time.
			// For example, with mPlayCount 3 and 5000 ms left at count 1, the delay is 4990 - 3000
			// = 1990, so the beeps fall at T-3010, T-2010 and T-1010 and STOPPLAY at T-10. If the
			// result is negative, the fixed gap is used instead.
			long waitTime = ts.time - System.currentTimeMillis() - 10;
			delayTime = waitTime - (mPlayCount + 1 - mCurrentCount) * 1000;
			if(delayTime < 0) {
				delayTime = getDefaultDelayedTime(isFirst);
			}
		} else {
			delayTime = getDefaultDelayedTime(isFirst);
		}
		return delayTime;
	}
	
	private long getDefaultDelayedTime(boolean isFirst) {
		// Gives the first step no delay and spaces later beeps just under a second apart.
		return isFirst ? 0 : 990;
	}
	
	//再生を停止します
	private void stop() {
		// Unregistered here so a screen event cannot end a newly started signal, and so the
		// receiver is unregistered only once.
		if (mScreenOnOffReceiver != null) {
			unregisterReceiver(mScreenOnOffReceiver);
			mScreenOnOffReceiver = null;
		}
		if (mPlaying) {
			mPlaying = false;
			
			if (mMediaPlayer != null) {
				mMediaPlayer.stop();
				mMediaPlayer.release();
				mMediaPlayer = null;
			}
			
			if (mStopMediaPlayer != null) {
				mStopMediaPlayer.stop();
				mStopMediaPlayer.release();
				mStopMediaPlayer = null;
			}
		}
		// The vibration-only signal vibrates without playing, so it is cancelled either way.
		mVibrator.cancel();
		
		if(mTTSUtils != null) {
			mTTSUtils.shutdown();
			mTTSUtils = null;
		}
		
		if(mIsRestoreStreamSetting) {
			mIsRestoreStreamSetting = false;
			SystemVolumeUtils.restoreStreamAffected(this);
		}
		
		// Drops pending steps of a previous signal so they cannot act on the new one or end it
		// early.
		disableHandlingMessage();
	}
	
	private void disableHandlingMessage() {
		mHandler.removeMessages(PLAY);
		mHandler.removeMessages(STOP);
		mHandler.removeMessages(STOPPLAY);
	}
	
	//再生するリソースを決定します
	private int getResourceId(int sound) {
		// Unknown indexes, including values not listed in the map, fall back to the double beep.
		return RINGTONE_MAP.containsKey(sound) ?
				RINGTONE_MAP.get(sound) : R.raw.sound_01_beepbeep;
	}
	
	//終了音のリソースを決定します
	private Integer getStopResourceId(int sound) {
		return STOP_RINGTONE_MAP.get(sound);
	}
	
	private void setDataSourceFromResource(Resources resources,
			MediaPlayer player, int res) throws java.io.IOException {
		// The descriptor points into the package file, so the start offset and length restrict
		// playback to this one resource. The descriptor can be closed once setDataSource has it.
		AssetFileDescriptor afd = resources.openRawResourceFd(res);
		if (afd != null) {
			player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
					afd.getLength());
			afd.close();
		}
	}
}
