/*
 * Wraps an Android TextToSpeech engine to announce a time signal aloud or to render it to a WAV
 * file in the app's files directory. Construction starts the engine asynchronously; onInit records
 * the status and posts the caller's init runnable, and the speaking and synthesis methods check
 * that status and the engine language first. To speak, setTTSInfo must run first to prepare the
 * text, volume, repeat count and optional vibrator. Then speak plays the text once, and each
 * completed intermediate utterance schedules the next one through mHandler after the configured
 * interval, until the count is reached and the completion callback is posted. Time placeholders in
 * the text are replaced by a clock string whose pattern is chosen per engine language through the
 * LocaleFormat implementations.
 */
package com.fentavo.timesignal.util;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.TextToSpeech.Engine;
import android.speech.tts.TextToSpeech.OnInitListener;
import android.speech.tts.TextToSpeech.OnUtteranceCompletedListener;
import android.speech.tts.UtteranceProgressListener;

import com.fentavo.timesignal.R;
import com.fentavo.timesignal.SettingsActivity;
import com.fentavo.timesignal.TimeSignal;
import com.fentavo.timesignal.TimeSignalMgr;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class TTSUtils implements OnInitListener {
    /**
     * Passed to Vibrator.vibrate with repeat -1: wait 300 ms, vibrate 500 ms, then stop.
     */
    private static final long[] vibratorPattern = {300L, 500L};
    /**
     * Appended to the app's files directory path, so the leading slash is needed.
     */
    public static final String TTS_SOUND_FILE = "/timesignal_tts_sound.wav";
    /**
     * Maps English language names, or the full display name for mainland China, to the clock
     * format used when substituting the time; filled in the static block below.
     */
    private static final Map<String, LocaleFormat> LOCALE_FORMAT_MAP;
    /**
     * Utterance id given to the last repetition and to file synthesis; its completion is what
     * posts the caller's callback.
     */
    public static final String COMPLETE_UTTERANCE_ID = "COMPLETE_UTTERANCE_ID";
    private static final int SPEAK = 1011;
    private Context mContext;
    private TextToSpeech mTTS;
    /**
     * Engine init status; stays TextToSpeech.ERROR until onInit reports, so isInitSuccess is false
     * before then.
     */
    private int mStatus;
    private boolean mIsShutdown;
    private String mTTSText;
    private String mVolume;
    /**
     * mPlayCount is how many times the text is spoken per signal; mCurCount counts repetitions
     * already queued and is reset by setTTSInfo.
     */
    private int mPlayCount, mCurCount;
    private Runnable mInitCallback;
    /**
     * Non-null only when vibration is enabled for the current signal; each repetition vibrates,
     * and the next one cancels it first.
     */
    private Vibrator mVibrator;
    /**
     * Created with the no-argument constructor, so it is bound to the looper of the thread that
     * builds this object; callbacks and repeat messages run there.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SPEAK:
                    if (mVibrator != null) {
                        mVibrator.cancel();
                    }

                    // Repeats requested by sendSpeakMsg arrive here after the interval delay;
                    // speakText advances the counter and tags the last utterance so the chain
                    // stops.
                    speakText((String) msg.obj);
                    break;
            }
        }
    };

    public TTSUtils(Context context, Runnable initCallback) {
        this.mContext = context;
        this.mStatus = TextToSpeech.ERROR;
        this.mInitCallback = initCallback;
        this.mIsShutdown = false;
        this.mTTS = new TextToSpeech(mContext, this);
        this.mTTSText = null;
        this.mVolume = null;
        this.mPlayCount = mCurCount = 0;
    }

    public void onInit(int status) {
        mStatus = status;

        // Skipped after shutdown, so the caller is not told about an engine it has already
        // released; posting runs the runnable on mHandler's thread.
        if (!mIsShutdown && mInitCallback != null) {
            try {
                mHandler.post(mInitCallback);
            } catch (Exception e) {
            }
        }
    }

    public void shutdown() {
        mIsShutdown = true;
        // Pending repeats are dropped so no SPEAK message reaches the engine after it is shut
        // down.
        mHandler.removeMessages(SPEAK);

        if (mTTS.isSpeaking()) {
            mTTS.stop();
        }
        mTTS.shutdown();
    }

    public String getDefaultEngineInfo() {
        String result = null;

        if (isInitSuccess()) {
            try {
                // Catching Throwable also covers errors, not only exceptions, and then reports the
                // generic engine name.
                result = mTTS.getDefaultEngine();
            } catch (Throwable e) {
                result = mContext.getString(R.string.default_engine);
            }
        } else {
            result = mContext.getString(R.string.not_available);
        }
        return result;
    }

    public String getDefaultEngineLanguage() {
        String result = null;

        if (isInitSuccess()) {
            // A null locale means the engine reports no language, shown as the none-language
            // string.
            Locale lang = getTTSLocale();

            if (lang != null) {
                result = lang.getDisplayLanguage();
            } else {
                result = mContext.getString(R.string.none_language);
            }
        } else {
            result = mContext.getString(R.string.not_available);
        }
        return result;
    }

    public boolean isInitSuccess() {
        return mStatus == TextToSpeech.SUCCESS;
    }

    public boolean isLanguageInstalled() {
        return getTTSLocale() != null;
    }

    public boolean isDefaultLanguageAvailable() {
        boolean result = false;

        // isLanguageAvailable returns a non-negative code when the language is available at
        // language, country or variant level, and a negative code when data is missing or the
        // language is unsupported.
        if (isInitSuccess() && mTTS.isLanguageAvailable(Locale.getDefault()) >= 0) {
            result = true;
        }

        return result;
    }

    /**
     * Renders the converted text to the WAV file, replacing any earlier one. The callback is
     * posted when synthesis completes or fails, and also right away if the engine is not ready or
     * an exception is thrown.
     */
    public void synthesizeToFile(TimeSignal signal, String text, Runnable callback) {
        try {
            if (isInitSuccess() && isLanguageInstalled()) {
                if (mTTS.isSpeaking()) {
                    mTTS.stop();
                }

                String filePath = mContext.getFilesDir().getAbsolutePath() + TTS_SOUND_FILE;
                File audioFile = new File(filePath);

                if (audioFile.exists()) {
                    audioFile.delete();
                }
                HashMap<String, String> myHashRender = new HashMap<String, String>();
                // Tagging with COMPLETE_UTTERANCE_ID makes the listener set below post the
                // callback when the file is done.
                myHashRender.put(Engine.KEY_PARAM_UTTERANCE_ID, COMPLETE_UTTERANCE_ID);

                // No speak id is given, so no repetition is ever scheduled from file synthesis.
                setCallBack(callback, null);
                mTTS.setSpeechRate(getTsSpeechRate());
                mTTS.setPitch(getTsSpeechPitch());
                mTTS.synthesizeToFile(convertText(signal, text), myHashRender, filePath);
            } else {
                if (callback != null) {
                    mHandler.post(callback);
                }
            }
        } catch (Exception e) {
            if (callback != null) {
                mHandler.post(callback);
            }
            Log.e("Create TTS media file error.", e);
        }
    }

    /**
     * Registers a listener on the engine, replacing any earlier one, so each speak or synthesis
     * call installs its own callback and speak id. Completion of COMPLETE_UTTERANCE_ID posts the
     * callback; completion of speakId schedules the next repetition.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
    private void setCallBack(final Runnable callback, final String speakId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            mTTS.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override
                public void onStart(String utteranceId) {
                }

                @Override
                public void onError(String utteranceId) {
                    // Any error, whatever its id, ends the sequence by posting the callback, and
                    // no further repetition is scheduled.
                    if (callback != null) {
                        mHandler.post(callback);
                    }
                }

                @Override
                public void onDone(String utteranceId) {
                    // With a null callback the final utterance reaches the speakId test instead;
                    // its id is COMPLETE_UTTERANCE_ID, so no new repetition follows unless speakId
                    // is that same string.
                    if (callback != null && COMPLETE_UTTERANCE_ID.equals(utteranceId)) {
                        mHandler.post(callback);
                    } else if (utteranceId.equals(speakId)) {
                        sendSpeakMsg(speakId);
                    }
                }
            });
        } else {
            // Below API 15 only this completion listener is set; it handles the same two ids and
            // has no error hook.
            mTTS.setOnUtteranceCompletedListener(new OnUtteranceCompletedListener() {
                @SuppressWarnings("deprecation")
                @Override
                public void onUtteranceCompleted(String utteranceId) {
                    if (callback != null && COMPLETE_UTTERANCE_ID.equals(utteranceId)) {
                        mHandler.post(callback);
                    } else if (utteranceId.equals(speakId)) {
                        sendSpeakMsg(speakId);
                    }
                }
            });
        }
    }

    /**
     * Prepares state for the next speak call: stops current speech and vibration, converts the
     * text, and resolves volume, repeat count and vibration, taking each from defaultSignal where
     * signal holds -1.
     */
    public void setTTSInfo(TimeSignal signal, TimeSignal defaultSignal, String text) {
        if (mTTS.isSpeaking()) {
            mTTS.stop();
        }

        if (mVibrator != null) {
            mVibrator.cancel();
            mVibrator = null;
        }

        mTTSText = convertText(signal, text);

        // Set volume
        int volume = signal.volume == -1 ? defaultSignal.volume : signal.volume;
        // Maps the 0 to 100 setting onto a logarithmic 0 to 1 engine volume, 1 - ln(100 - v) /
        // ln(100). For v = 90 that is 1 - ln 10 / ln 100 = 0.5, for v = 50 about 0.15, and for v =
        // 99 it is 1; 0 is forced to silence and 100 or more stays 1.
        float tsVolume = 1;

        if (volume == 0) {
            tsVolume = 0;
        } else if (volume < 100) {
            tsVolume = ((float) (1 - Math.log(100 - volume) / Math.log(100)));
        }

        // Stored as a string because it goes into the engine parameter map.
        mVolume = Float.toString(tsVolume);

        int playCount = signal.replay;

        if (signal.replay == -1) {
            playCount = defaultSignal.replay;
        }

        // A replay of 0 means striking the hour: one repetition per hour on a 12-hour clock, so
        // hour 0 gives 12, hour 15 gives 3 and hour 9 gives 9.
        if (playCount == 0) {
            if (signal.hour == 0) {
                playCount = 12;
            } else if (signal.hour > 12) {
                playCount = signal.hour - 12;
            } else {
                playCount = signal.hour;
            }
        }

        mPlayCount = playCount;
        // Resetting the counter lets speakText count the repetitions of this signal from one.
        mCurCount = 0;

        int vibrate = signal.vibrate;

        if (signal.vibrate == -1) {
            vibrate = defaultSignal.vibrate;
        }

        // Only the value 1 enables vibration; the vibrator was cleared above, so a signal without
        // vibration does not reuse the previous one.
        if (vibrate == 1) {
            mVibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
        }
    }

    /**
     * Speaks the text prepared by setTTSInfo, mPlayCount times. speakId tags intermediate
     * repetitions so the listener can schedule the next one; the callback is posted after the last
     * one, or right away if the engine is not ready or an exception is thrown.
     */
    public void speak(Runnable callback, String speakId) {
        try {
            if (isInitSuccess() && isLanguageInstalled()) {
                setCallBack(callback, speakId);

                mTTS.setSpeechRate(getTsSpeechRate());
                mTTS.setPitch(getTsSpeechPitch());
                speakText(speakId);
            } else {
                if (callback != null) {
                    mHandler.post(callback);
                }
            }
        } catch (Exception e) {
            Log.e("Create TTS media file error.", e);
            if (callback != null) {
                mHandler.post(callback);
            }
        }
    }

    /**
     * Queues one repetition. The counter is incremented first, so with mPlayCount 3 the first two
     * calls use speakId and the third uses COMPLETE_UTTERANCE_ID; a count of 1 or less makes the
     * first call final.
     */
    private void speakText(String speakId) {
        HashMap<String, String> myHashAlarm = getTTSParams();
        ++mCurCount;

        if (mCurCount >= mPlayCount) {
            myHashAlarm.put(Engine.KEY_PARAM_UTTERANCE_ID, COMPLETE_UTTERANCE_ID);
        } else {
            myHashAlarm.put(Engine.KEY_PARAM_UTTERANCE_ID, speakId);
        }

        // QUEUE_ADD appends to anything already queued instead of interrupting it.
        mTTS.speak(mTTSText, TextToSpeech.QUEUE_ADD, myHashAlarm);

        if (mVibrator != null) {
            // This vibration is cancelled when the next repetition is handled, or by setTTSInfo.
            mVibrator.vibrate(vibratorPattern, -1);
        }
    }

    private void sendSpeakMsg(String speakId) {
        // The delay is the configured interval in milliseconds between one repetition finishing
        // and the next being queued.
        mHandler.sendMessageDelayed(mHandler.obtainMessage(SPEAK, speakId), getTTSInterval());
    }

    /**
     * Returns null when the engine reports no language or the call throws; callers treat null as
     * no installed language.
     */
    private Locale getTTSLocale() {
        Locale locale = null;
        try {
            locale = mTTS.getLanguage();
        } catch (Exception e) {
        }
        return locale;
    }

    /*------------------------------- private methods -----------------------------------------------------*/
    @SuppressLint("NewApi")
    private HashMap<String, String> getTTSParams() {
        // Routes speech through the alarm stream, so the alarm volume applies rather than the
        // media volume.
        HashMap<String, String> alarm = new HashMap<String, String>();
        alarm.put(Engine.KEY_PARAM_STREAM, Integer.toString(AudioManager.STREAM_ALARM));

        // The volume parameter is only added on Honeycomb and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            alarm.put(Engine.KEY_PARAM_VOLUME, mVolume);
        }
        return alarm;
    }

    /**
     * Preferences store these values as strings; a value that does not parse throws
     * NumberFormatException, which speak and synthesizeToFile catch.
     */
    private float getTsSpeechRate() {
        return Float.valueOf(PreferenceManager.getDefaultSharedPreferences(mContext).getString(
                SettingsActivity.KEY_TTS_SPEECH_RATE, TimeSignalMgr.TTS_DEFAULT_RATE));
    }

    private float getTsSpeechPitch() {
        return Float.valueOf(PreferenceManager.getDefaultSharedPreferences(mContext).getString(
                SettingsActivity.KEY_TTS_SPEECH_PITCH, TimeSignalMgr.TTS_DEFAULT_PITCH));
    }

    /**
     * Read on each call, so a changed setting applies to the next gap between repetitions.
     */
    private long getTTSInterval() {
        return Long.valueOf(PreferenceManager.getDefaultSharedPreferences(mContext).getString(
                SettingsActivity.KEY_TTS_SPEECH_INTERVAL, TimeSignalMgr.TTS_DEFAULT_INTERVAL));
    }

    /**
     * Replaces every match of TimeSignalMgr.TTS_TIME with the spoken clock time. replaceAll treats
     * the placeholder as a regular expression and the formatted time as a replacement string,
     * where dollar signs and backslashes are special.
     */
    private String convertText(TimeSignal signal, String message) {
        String text = message;

        if (text.indexOf(TimeSignalMgr.TTS_TIME) >= 0) {
            text = text.replaceAll(TimeSignalMgr.TTS_TIME, formatCal(signal));
        }

        return text;
    }

    /**
     * Uses today's date with the signal's hour and minute; seconds are not cleared, but no pattern
     * prints them. A zero minute picks the hour-only format, so 15:00 and 15:30 can be read
     * differently.
     */
    private String formatCal(TimeSignal signal) {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, signal.hour);
        cal.set(Calendar.MINUTE, signal.minutes);
        return signal.minutes == 0 ? getHourFormat(signal.hour).format(cal.getTimeInMillis())
                : getTimeFormat(signal.hour).format(cal.getTimeInMillis());
    }

    private DateFormat getHourFormat(int hour) {
        return getLocalFormat().getHourFormat(getTTSLocale(), hour);
    }

    private DateFormat getTimeFormat(int hour) {
        return getLocalFormat().getTimeFormat(getTTSLocale(), hour);
    }

    /**
     * Picks the clock format for the engine's current language, falling back to
     * DefaultLocaleFormat when the language is unknown or has no entry.
     */
    private LocaleFormat getLocalFormat() {
        LocaleFormat format = null;
        Locale ttsLocale = getTTSLocale();

        if (ttsLocale == null) {
            format = new DefaultLocaleFormat();
        } else {
            // Keyed by the English name of the language, so the country is ignored. For example,
            // any English locale uses ENLocaleFormat. Only mainland China is keyed by its full
            // name, so it gets the simplified format and other Chinese locales the traditional.
            format = LOCALE_FORMAT_MAP.get(ttsLocale.getDisplayName(Locale.US));
            if (format == null) {
                format = LOCALE_FORMAT_MAP.get(ttsLocale.getDisplayLanguage(Locale.US));
            }

            if (format == null) {
                format = new DefaultLocaleFormat();
            }
        }

        return format;
    }

    static {
        // The format objects hold no state and are shared; each call builds a new
        // SimpleDateFormat, so no formatter is reused across calls.
        LOCALE_FORMAT_MAP = new HashMap<String, TTSUtils.LocaleFormat>();
        LOCALE_FORMAT_MAP.put(Locale.JAPAN.getDisplayLanguage(Locale.US), new JPLocaleFormat());
        LOCALE_FORMAT_MAP.put(Locale.US.getDisplayLanguage(Locale.US), new ENLocaleFormat());
        LOCALE_FORMAT_MAP.put(Locale.CHINA.getDisplayName(Locale.US), new ZHSLocaleFormat());
        LOCALE_FORMAT_MAP.put(Locale.TAIWAN.getDisplayLanguage(Locale.US), new ZHTLocaleFormat());
    }

    /**
     * Gives the pattern for times with minutes and for whole hours; the hour lets an
     * implementation pick a pattern per time of day.
     */
    private static interface LocaleFormat {
        DateFormat getTimeFormat(Locale locale, int hour);

        DateFormat getHourFormat(Locale locale, int hour);
    }

    /**
     * Traditional Chinese formats: a prefix chosen per hour of day is prepended as a quoted
     * literal to a pattern that spells out the hour and minutes with unit characters. Hours with
     * no prefix entry fall back to the default short time.
     */
    private static final class ZHTLocaleFormat extends DefaultLocaleFormat {
        private static final Map<Integer, String> TIME_PREFIX;

        static {
            TIME_PREFIX = new HashMap<Integer, String>();
            TIME_PREFIX.put(0, "'晚上'");
            TIME_PREFIX.put(1, "'凌晨'");
            TIME_PREFIX.put(2, "'凌晨'");
            TIME_PREFIX.put(3, "'凌晨'");
            TIME_PREFIX.put(4, "'凌晨'");
            TIME_PREFIX.put(5, "'上午'");
            TIME_PREFIX.put(6, "'上午'");
            TIME_PREFIX.put(7, "'上午'");
            TIME_PREFIX.put(8, "'上午'");
            TIME_PREFIX.put(9, "'上午'");
            TIME_PREFIX.put(10, "'上午'");
            TIME_PREFIX.put(11, "'上午'");
            TIME_PREFIX.put(12, "'中午'");
            TIME_PREFIX.put(13, "'下午'");
            TIME_PREFIX.put(14, "'下午'");
            TIME_PREFIX.put(15, "'下午'");
            TIME_PREFIX.put(16, "'下午'");
            TIME_PREFIX.put(17, "'下午'");
            TIME_PREFIX.put(18, "'下午'");
            TIME_PREFIX.put(19, "'晚上'");
            TIME_PREFIX.put(20, "'晚上'");
            TIME_PREFIX.put(21, "'晚上'");
            TIME_PREFIX.put(22, "'晚上'");
            TIME_PREFIX.put(23, "'晚上'");
            TIME_PREFIX.put(24, "'晚上'");
        }

        @Override
        public DateFormat getTimeFormat(Locale locale, int hour) {
            DateFormat format = null;

            // Hours 0, 24 and 12 get fixed patterns; other hours use the prefix table with K (0 to
            // 11), so 15:30 becomes the prefix stored for 15, then 3 and 30 with their units.
            if (hour == 0 || hour == 24) {
                format = new SimpleDateFormat("'凌晨'K'點'm'分'", Locale.TAIWAN);
            } else if (hour == 12) {
                format = new SimpleDateFormat("'中午12點'm'分'", Locale.TAIWAN);
            } else {
                String prefix = TIME_PREFIX.get(hour);

                if (prefix != null) {
                    format = new SimpleDateFormat(prefix + ("K'點'm'分'"), Locale.TAIWAN);
                } else {
                    format = super.getTimeFormat(locale, hour);
                }
            }
            return format;
        }

        @Override
        public DateFormat getHourFormat(Locale locale, int hour) {
            String prefix = TIME_PREFIX.get(hour);
            return prefix != null ? new SimpleDateFormat(prefix + "h'點整'", Locale.TAIWAN)
                    : super.getHourFormat(locale, hour);
        }
    }

    /**
     * Same rules as ZHTLocaleFormat, with its own unit characters and Locale.CHINA.
     */
    private static final class ZHSLocaleFormat extends DefaultLocaleFormat {
        private static final Map<Integer, String> TIME_PREFIX;

        static {
            TIME_PREFIX = new HashMap<Integer, String>();
            TIME_PREFIX.put(0, "'晚上'");
            TIME_PREFIX.put(1, "'凌晨'");
            TIME_PREFIX.put(2, "'凌晨'");
            TIME_PREFIX.put(3, "'凌晨'");
            TIME_PREFIX.put(4, "'凌晨'");
            TIME_PREFIX.put(5, "'上午'");
            TIME_PREFIX.put(6, "'上午'");
            TIME_PREFIX.put(7, "'上午'");
            TIME_PREFIX.put(8, "'上午'");
            TIME_PREFIX.put(9, "'上午'");
            TIME_PREFIX.put(10, "'上午'");
            TIME_PREFIX.put(11, "'上午'");
            TIME_PREFIX.put(12, "'中午'");
            TIME_PREFIX.put(13, "'下午'");
            TIME_PREFIX.put(14, "'下午'");
            TIME_PREFIX.put(15, "'下午'");
            TIME_PREFIX.put(16, "'下午'");
            TIME_PREFIX.put(17, "'下午'");
            TIME_PREFIX.put(18, "'下午'");
            TIME_PREFIX.put(19, "'晚上'");
            TIME_PREFIX.put(20, "'晚上'");
            TIME_PREFIX.put(21, "'晚上'");
            TIME_PREFIX.put(22, "'晚上'");
            TIME_PREFIX.put(23, "'晚上'");
            TIME_PREFIX.put(24, "'晚上'");
        }

        @Override
        public DateFormat getTimeFormat(Locale locale, int hour) {
            DateFormat format = null;

            if (hour == 0 || hour == 24) {
                format = new SimpleDateFormat("'凌晨'K'点'm'分'", Locale.CHINA);
            } else if (hour == 12) {
                format = new SimpleDateFormat("'中午12点'm'分'", Locale.CHINA);
            } else {
                String prefix = TIME_PREFIX.get(hour);

                if (prefix != null) {
                    format = new SimpleDateFormat(prefix + ("K'点'm'分'"), Locale.CHINA);
                } else {
                    format = super.getTimeFormat(locale, hour);
                }
            }
            return format;
        }

        @Override
        public DateFormat getHourFormat(Locale locale, int hour) {
            String prefix = TIME_PREFIX.get(hour);
            return prefix != null ? new SimpleDateFormat(prefix + "h'点整'", Locale.CHINA)
                    : super.getHourFormat(locale, hour);
        }
    }

    /**
     * Both patterns give a zero-padded 12-hour time with minutes and the AM/PM marker, so 15:00
     * and 15:30 read as 03:00 PM and 03:30 PM.
     */
    private static final class ENLocaleFormat implements LocaleFormat {

        @Override
        public DateFormat getTimeFormat(Locale locale, int hour) {
            return new SimpleDateFormat("hh:mm aa", Locale.US);
        }

        @Override
        public DateFormat getHourFormat(Locale locale, int hour) {
            return new SimpleDateFormat("hh:mm aa", Locale.US);
        }
    }

    /**
     * aa puts the Japanese AM/PM marker first and K counts hours 0 to 11, so 12:00 reads as hour 0
     * after the PM marker; the hour-only pattern drops the minutes.
     */
    private static final class JPLocaleFormat implements LocaleFormat {

        @Override
        public DateFormat getTimeFormat(Locale locale, int hour) {
            return new SimpleDateFormat("aa K'時'm'分'", Locale.JAPAN);
        }

        @Override
        public DateFormat getHourFormat(Locale locale, int hour) {
            return new SimpleDateFormat("aa K'時'", Locale.JAPAN);
        }
    }

    /**
     * Uses the platform's short time style, in the TTS locale when known and otherwise in the
     * default locale; the hour argument is ignored, so minutes are shown even for whole hours.
     */
    private static class DefaultLocaleFormat implements LocaleFormat {
        @Override
        public DateFormat getTimeFormat(Locale locale, int hour) {
            return locale == null ? DateFormat.getTimeInstance(DateFormat.SHORT) : DateFormat.getTimeInstance(
                    DateFormat.SHORT, locale);
        }

        @Override
        public DateFormat getHourFormat(Locale locale, int hour) {
            return locale == null ? DateFormat.getTimeInstance(DateFormat.SHORT) : DateFormat.getTimeInstance(
                    DateFormat.SHORT, locale);
        }
    }
}
