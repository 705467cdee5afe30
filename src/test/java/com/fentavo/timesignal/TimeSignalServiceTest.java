/*
 * Runs TimeSignalService end to end. ring() saves an hour slot, lets the receiver handle its alarm
 * and starts the service with the intent the receiver produced. endOfSignal() advances the main
 * looper until the service stops itself. The tests check the strikes, end sound and volume through
 * shadow MediaPlayers, the spoken text through the speech shadow, and the ringer settings changed
 * for silent mode. After each signal the service must broadcast that it was killed, schedule the
 * same hour again and release its wake lock.
 */
package com.fentavo.timesignal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;

import com.fentavo.timesignal.util.TSCustomization;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSpeechEngine.class)
public class TimeSignalServiceTest {
    private Application app;
    private TimeSignalMgr mgr;

    @Before
    public void setUp() {
        app = (Application) AppHost.app();
        mgr = AppHost.switchOnWithHoursOff();
        // a new process holds no lock
        TimeSignalWakeLock.releaseCpuLock();
    }

    /** Lets the alarm for this hour slot go off and starts the service as Android would. */
    private ServiceController<TimeSignalService> ring(int hour, int ringtone, int volume, int replay, String tts) {
        // Row id is hour + 1, with all days, holiday code 0, correction 0, manner 1 and vibrate 0.
        mgr.setTimeSignal(hour, 0, hour + 1, true, 127, 0, ringtone, volume, 0, replay, 1, 0, "", tts);
        new TimeSignalReceiver().onReceive(app, AppHost.alarmIntent());
        // The intent the receiver started is the one used to build the service.
        Intent start = shadowOf(app).getNextStartedService();
        // Removes the alarm the save set, so endOfSignal sees only the one the service sets.
        AppHost.takeAlarm();
        // Runs create(), then onStartCommand with flags 0 and start id 1.
        return Robolectric.buildService(TimeSignalService.class, start).create().startCommand(0, 1);
    }

    /** Runs the signal to its end, then checks the service ended and set the next alarm. */
    private void endOfSignal(ServiceController<TimeSignalService> service, int hour) {
        // Runs every task posted within two days of clock time, which covers the whole signal.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofDays(2));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        // The last broadcast must be the killed notice sent on destroy.
        assertEquals(TSCustomization.TIMESIGNAL_KILLED,
                shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1).getAction());
        // With every day selected, the next alarm is the same hour slot.
        assertEquals(hour, TimeSignalListActivityTest.alarmSignal().hour);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void chimeStrikesThenEndSoundAtItsVolumeThenStops() {
        List<MediaPlayer> players = new ArrayList<>();
        Map<MediaPlayer, Set<Long>> plays = new HashMap<>();
        // Every source plays as a 200 ms sound.
        ShadowMediaPlayer.MediaInfo sound = new ShadowMediaPlayer.MediaInfo(200, 0);
        // a moment after each start; the times tell the plays apart
        sound.scheduleEventAtOffset(1, (player, shadow) ->
                plays.computeIfAbsent(player, p -> new HashSet<>()).add(SystemClock.uptimeMillis()));
        ShadowMediaPlayer.setMediaInfoProvider(source -> sound);
        // Records the players in creation order.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));

        ServiceController<TimeSignalService> service = ring(10, 4, 50, 3, "-1");
        endOfSignal(service, 10);

        // There are two players: the first plays the strikes, three times for replay 3, and the
        // second plays the end sound once.
        assertEquals(2, players.size());
        assertEquals(3, plays.get(players.get(0)).size());
        assertEquals(1, plays.get(players.get(1)).size());
        // Volume is mapped on a log scale: 50 gives 1 - ln 50 / ln 100 = 1 - 0.8495, about 0.150.
        assertEquals(1 - Math.log(50) / Math.log(100), shadowOf(players.get(1)).getLeftVolume(), 0.001);
    }

    @Test
    public void speechSpeaksTheTextWithTheTime() {
        // Ringtone 99 with speech text; replay 2 speaks it twice.
        ServiceController<TimeSignalService> service = ring(15, 99, -1, 2, "It is TIME");
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The shadow engine does not call onInit by itself, so the test makes the language
        // available and reports a successful start.
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        engine.setLanguage(Locale.US);
        shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);

        endOfSignal(service, 15);

        // TIME is replaced by the slot's time in 12-hour form, so 15:00 becomes 03:00 PM.
        assertEquals(List.of("It is 03:00 PM", "It is 03:00 PM"), shadowOf(engine).getSpokenTextList());
    }

    @Test
    public void silentModeLetsTheChimeSoundAtTheDefaultVolume() {
        // The alarm stream's bit in the mask of streams that silent mode affects.
        int alarm = 1 << AudioManager.STREAM_ALARM;
        app.getSystemService(AudioManager.class).setRingerMode(AudioManager.RINGER_MODE_SILENT);
        Settings.System.putInt(app.getContentResolver(), Settings.System.MODE_RINGER_STREAMS_AFFECTED, alarm);

        ServiceController<TimeSignalService> service = ring(11, 4, -1, 1, "-1");
        // While the signal plays, silent mode affects no stream, so the chime is heard.
        assertEquals(0, Settings.System.getInt(app.getContentResolver(), Settings.System.MODE_RINGER_STREAMS_AFFECTED, -1));
        endOfSignal(service, 11);
        // Ending the signal restores the original mask.
        assertEquals(alarm, Settings.System.getInt(app.getContentResolver(), Settings.System.MODE_RINGER_STREAMS_AFFECTED, -1));
    }
}
