/*
 * Calls TimeSignalReceiver with an alarm intent and checks three things: it starts the alert
 * service with the signal, it holds a wake lock, and it keeps or turns off the row. setUp adds a
 * 06:10 row and releases any wake lock left from an earlier test, since the lock is kept through
 * static calls.
 */
package com.fentavo.timesignal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Parcel;
import android.os.PowerManager;

import com.fentavo.timesignal.util.TSCustomization;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class TimeSignalReceiverTest {
    private Application app;
    private TimeSignalMgr mgr;
    private int id;

    @Before
    public void setUp() {
        app = (Application) AppHost.app();
        mgr = AppHost.switchOnWithHoursOff();
        // addTimeSignal returns the new row's URI, whose last segment is its id.
        id = Integer.parseInt(mgr.addTimeSignal(6, 10).getLastPathSegment());
        TimeSignalWakeLock.releaseCpuLock();
    }

    @Test
    public void alarmStartsTheServiceWithItsSignal() {
        // All days, ringtone 2, volume 80, correction 0 and replay 3; enabling schedules the alarm
        // whose intent is used next.
        mgr.setTimeSignal(6, 10, id, true, 127, 0, 2, 80, 0, 3, 1, 0, "", "-1");
        Intent alarm = AppHost.alarmIntent();

        new TimeSignalReceiver().onReceive(app, alarm);

        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(TSCustomization.TIMESIGNAL_ALERT_ACTION, service.getAction());
        // The service gets the signal as a parcelable, with its time set to the alarm's trigger
        // time.
        TimeSignal ts = service.getParcelableExtra(TimeSignalMgr.TIME_SIGNAL_INTENT_EXTRA);
        assertEquals(id, ts.id);
        assertEquals(AppHost.alarm().triggerAtTime, ts.time);
        assertEquals(80, ts.volume);
        assertTrue(mgr.getTimeSignal(id).enabled);
        // The receiver takes a CPU wake lock tagged "TimeSignal", which is still held for the
        // service.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        assertEquals("TimeSignal", shadowOf(lock).getTag());
    }

    @Test
    public void staleAlarmOnlyReschedules() {
        mgr.setTimeSignal(6, 10, id, true, 127, 0, 2, 80, 0, 3, 1, 0, "", "-1");
        TimeSignal ts = mgr.getTimeSignal(id);
        // Two minutes in the past makes this a late delivery.
        ts.time = System.currentTimeMillis() - 120000;
        Parcel out = Parcel.obtain();
        ts.writeToParcel(out, 0);
        // Removes the pending alarm, so the next one seen must come from the receiver.
        AppHost.takeAlarm();

        // The signal is passed as marshalled bytes under the raw-data extra, the same form
        // alarmSignal reads from the real alarm.
        new TimeSignalReceiver().onReceive(app, new Intent(TimeSignalMgr.ACTION_SET_TS)
                .putExtra(TimeSignalMgr.TIME_SIGNAL_RAW_DATA, out.marshall()));

        // A late alarm starts no service and only schedules the same row again.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(id, TimeSignalListActivityTest.alarmSignal().id);
    }

    @Test
    public void oneShotSignalIsTurnedOffWhenItGoesOff() {
        // Days 0 selects no repeat day, so the signal goes off once.
        mgr.setTimeSignal(6, 10, id, true, 0, 0, 2, 80, 0, 3, 1, 0, "", "-1");

        new TimeSignalReceiver().onReceive(app, AppHost.alarmIntent());

        // The row is turned off, yet the service still receives it.
        assertFalse(mgr.getTimeSignal(id).enabled);
        assertEquals(id, ((TimeSignal) shadowOf(app).getNextStartedService()
                .getParcelableExtra(TimeSignalMgr.TIME_SIGNAL_INTENT_EXTRA)).id);
    }
}
