/*
 * Drives TimeSignalSettingsActivity, the screen for adding, editing and deleting one any-time
 * signal, and checks the rows, alarms and dialogs that result. Each test starts with the switch on
 * and hour rows off, so only signals added here can be scheduled. save() builds the screen from an
 * intent, where no signal id means a new signal. It then feeds the time picker's callback and
 * presses Save. press() clicks a dialog button and runs the work that click posts.
 */
package com.fentavo.timesignal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.Cursor;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class TimeSignalSettingsActivityTest {
    private TimeSignalMgr mgr;

    @Before
    public void onlyAddedSignals() {
        mgr = AppHost.switchOnWithHoursOff();
    }

    /** Opens the signal screen, sets the time as its time picker does and presses Save. */
    private static TimeSignalSettingsActivity save(Intent intent, int hour, int minute) {
        TimeSignalSettingsActivity screen =
                Robolectric.buildActivity(TimeSignalSettingsActivity.class, intent).setup().get();
        // A negative hour keeps the screen's own time.
        if (hour >= 0) {
            screen.onTimeSet(null, hour, minute);
        }
        screen.findViewById(R.id.ts_save).performClick();
        return screen;
    }

    private static String latestDialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void newSignalIsSavedListedAndScheduled() {
        // An empty intent opens the screen for a new signal.
        TimeSignalSettingsActivity screen = save(new Intent(), 7, 30);

        assertTrue(screen.isFinishing());
        assertTrue(mgr.isAlreadyExist(7, 30));
        TimeSignalActivity main = Robolectric.buildActivity(TimeSignalActivity.class).setup().get();
        ListView list = main.findViewById(R.id.ts_list);
        // The main screen's list holds only the one added signal.
        assertEquals(1, list.getCount());
        TimeSignal saved = mgr.getTimeSignal((int) list.getItemIdAtPosition(0));
        assertTrue(saved.enabled);
        // The new row is enabled, yet keeps the -1 defaults for days and ringtone and "-1" for
        // speech.
        assertEquals(-1, saved.daysOfWeek.getCoded());
        assertEquals(-1, saved.ringtone);
        assertEquals("-1", saved.tts);
        Calendar at = Calendar.getInstance();
        // The pending alarm is for 07:30 and carries the new row.
        at.setTimeInMillis(AppHost.alarm().triggerAtTime);
        assertEquals(7, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, at.get(Calendar.MINUTE));
        assertEquals(saved.id, TimeSignalListActivityTest.alarmSignal().id);
        String next = ((TextView) main.findViewById(R.id.next_ts)).getText().toString();
        assertTrue(next, next.contains("7:30"));
    }

    @Test
    public void minuteZeroAndDuplicateTimeAreRefused() {
        // A time with minute 0 is refused with an error dialog; the screen stays open and nothing
        // is stored.
        TimeSignalSettingsActivity screen = save(new Intent(), 8, 0);
        assertFalse(screen.isFinishing());
        assertEquals(AppHost.app().getString(R.string.invalid_time), latestDialogMessage());
        assertEquals(0, mgr.getAnytimeTSCount());

        mgr.addTimeSignal(9, 15);
        // Saving a time that already exists shows the duplicate message and leaves the count at
        // one.
        screen = save(new Intent(), 9, 15);
        assertFalse(screen.isFinishing());
        assertEquals(AppHost.app().getString(R.string.duplicate_time), latestDialogMessage());
        assertEquals(1, mgr.getAnytimeTSCount());
    }

    @Test
    public void deleteRemovesTheSignal() {
        save(new Intent(), 6, 45);
        // The only any-time row is the one just saved.
        Cursor added = mgr.getAnyTimeCursor();
        added.moveToFirst();
        int id = new TimeSignal(added).id;
        added.close();
        // Passing its id opens the screen in edit mode.
        Intent edit = new Intent().putExtra(TimeSignalMgr.TIME_SIGNAL_ID, id);
        TimeSignalSettingsActivity screen =
                Robolectric.buildActivity(TimeSignalSettingsActivity.class, edit).setup().get();

        screen.findViewById(R.id.ts_delete).performClick();
        // Delete asks for confirmation, and the positive button carries it out.
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);

        assertTrue(screen.isFinishing());
        assertNull(mgr.getTimeSignal(id));
        // It was the only signal on, so no alarm remains.
        assertNull(AppHost.alarm());

        // a list still showing the deleted signal opens it
        screen = Robolectric.buildActivity(TimeSignalSettingsActivity.class, edit).setup().destroy().get();
        // The screen finishes itself when its row is gone.
        assertTrue(screen.isFinishing());
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Runs the work the click posts, so its result is stored before the asserts.
        AppHost.idle();
    }

    private static AlertDialog volumeDialog(TimeSignalSettingsActivity screen) {
        // Tapping the preference with key "volume" shows its dialog.
        AppHost.tap(screen, "volume");
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void cancelledVolumeEditsAreDropped() {
        // The second path segment of the new row's URI is its id.
        int id = Integer.parseInt(mgr.addTimeSignal(6, 45).getPathSegments().get(1));
        // Volume 0 is stored for the row.
        mgr.setTimeSignal(6, 45, id, true, -1, -1, -1, 0, -1, -1, -1, -1, "", "-1");
        TimeSignalSettingsActivity screen = Robolectric.buildActivity(TimeSignalSettingsActivity.class,
                new Intent().putExtra(TimeSignalMgr.TIME_SIGNAL_ID, id)).setup().get();
        SeekBarPreference volume = (SeekBarPreference) screen.findPreference("volume");

        // Moving the bar to 40 and then cancelling must drop the change; reopening and pressing OK
        // keeps 0.
        AlertDialog dialog = volumeDialog(screen);
        ((SeekBar) dialog.findViewById(R.id.seekbar)).setProgress(40);
        press(dialog, DialogInterface.BUTTON_NEGATIVE);
        press(volumeDialog(screen), DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, volume.getValue());

        // Checking use-default and then cancelling also leaves the value at 0.
        dialog = volumeDialog(screen);
        ((CheckBox) dialog.findViewById(R.id.useDefault)).setChecked(true);
        press(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(0, volume.getValue());

        // Saving writes the preference value, so the row still holds 0.
        screen.findViewById(R.id.ts_save).performClick();
        assertEquals(0, mgr.getTimeSignal(id).volume);
    }

    @Test
    @Config(shadows = ShadowSpeechEngine.Missing.class)
    public void testPlaysWithoutASpeechEngine() {
        TimeSignalSettingsActivity screen =
                Robolectric.buildActivity(TimeSignalSettingsActivity.class).setup().get();
        // Tapping the test preference on a new, unsaved signal starts the alert service with a
        // signal even though no speech engine exists.
        AppHost.tap(screen, "test_time_signal");
        Intent alert = shadowOf(screen).getNextStartedService();
        assertEquals("com.fentavo.timesignal.TIMESIGNAL_ALERT", alert.getAction());
        assertTrue(alert.hasExtra("intent.extra.timesignal"));
    }
}
