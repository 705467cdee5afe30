/*
 * Tests, under Robolectric with the ShadowSpeechEngine shadow, what TTSUtils hands to the speech
 * engine. They check how many times a signal is spoken and how the "TIME" placeholder is filled in
 * for each engine language. The speak helper runs one signal through the whole sequence and
 * returns the texts the shadow engine recorded.
 */
package com.fentavo.timesignal.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.speech.tts.TextToSpeech;

import com.fentavo.timesignal.AppHost;
import com.fentavo.timesignal.ShadowSpeechEngine;
import com.fentavo.timesignal.TimeSignal;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSpeechEngine.class)
public class TTSUtilsTest {

    /** Speaks "TIME" for a signal at hour:minutes with an engine speaking this language. */
    private static List<String> speak(Locale language, int hour, int minutes, int replay) {
        TTSUtils tts = new TTSUtils(AppHost.app(), null);
        // The TTSUtils constructor must run first, because this picks up the last TextToSpeech
        // instance created.
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Registers the language with the shadow before setLanguage, so the engine has it
        // available when the language is set.
        ShadowTextToSpeech.addLanguageAvailability(language);
        engine.setLanguage(language);
        // Reports a successful engine start, as the platform would after initialising the engine.
        tts.onInit(TextToSpeech.SUCCESS);
        TimeSignal ts = new TimeSignal(127, 0, 99, 100, false, replay, true, true, false, "", "TIME");
        ts.hour = hour;
        ts.minutes = minutes;
        tts.setTTSInfo(ts, ts, "Now TIME");
        tts.speak(null, "test");
        // Runs the work queued on the main looper, including posts delayed by up to a minute, so
        // that every repeat has been spoken before the list is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        return shadowOf(engine).getSpokenTextList();
    }

    @Test
    public void speaksOncePerReplayOrTheHoursCount() {
        // A replay count of 2 gives exactly two identical utterances, and the US engine renders
        // 9:15 as "09:15 AM".
        assertEquals(Collections.nCopies(2, "Now 09:15 AM"), speak(Locale.US, 9, 15, 2));
        // A replay count of 0 falls back to the hour on a 12-hour clock. Hour 15 gives 3
        // utterances, hour 0 gives 12 (midnight counts as twelve), and hour 10 gives 10.
        assertEquals(3, speak(Locale.US, 15, 0, 0).size());
        assertEquals(12, speak(Locale.US, 0, 0, 0).size());
        assertEquals(10, speak(Locale.US, 10, 0, 0).size());
    }

    @Test
    public void timeIsSpokenInTheEnginesLanguage() {
        assertEquals("Now 03:00 PM", speak(Locale.US, 15, 0, 1).get(0));
        // Japanese drops the minutes on the hour and appends 5分 otherwise.
        assertEquals("Now 午後 3時", speak(Locale.JAPAN, 15, 0, 1).get(0));
        assertEquals("Now 午後 3時5分", speak(Locale.JAPAN, 15, 5, 1).get(0));
        // Taiwan and China both add 整 on the hour and differ only in the form of the hour
        // character. At noon Taiwan uses 中午 rather than 下午.
        assertEquals("Now 下午3點整", speak(Locale.TAIWAN, 15, 0, 1).get(0));
        assertEquals("Now 中午12點30分", speak(Locale.TAIWAN, 12, 30, 1).get(0));
        assertEquals("Now 下午3点整", speak(Locale.CHINA, 15, 0, 1).get(0));
    }
}
