/*
 * Checks that toggling an hour row in TimeSignalListActivity writes the row and moves the pending
 * alarm. Also offers alarmSignal(), which other tests use to read which signal the pending alarm
 * will deliver.
 */
package com.fentavo.timesignal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcel;
import android.widget.ListView;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TimeSignalListActivityTest {

    @Test
    public void togglingAnHourStoresItAndReschedules() {
        // Starts with the master switch on and every hour row off, so no alarm is pending.
        TimeSignalMgr mgr = AppHost.switchOnWithHoursOff();
        assertNull(AppHost.alarm());
        Intent intent = new Intent(AppHost.app(), TimeSignalListActivity.class)
                .putExtra(TimeSignalListActivity.EXTRA_ON_THE_HOUR, true);
        Activity list = Robolectric.buildActivity(TimeSignalListActivity.class, intent).setup().get();
        ListView rows = list.findViewById(R.id.ts_list);

        // Row 2 is the 02:00 slot; clicking its indicator enables it and schedules the alarm for
        // 02:00.
        rows.getChildAt(2).findViewById(R.id.indicator).performClick();

        TimeSignal two = mgr.getTimeSignal((int) rows.getItemIdAtPosition(2));
        assertEquals(2, two.hour);
        assertTrue(two.enabled);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(AppHost.alarm().triggerAtTime);
        assertEquals(2, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, at.get(Calendar.MINUTE));

        // A second click turns it off again; with no other signal on, the alarm is cancelled.
        rows.getChildAt(2).findViewById(R.id.indicator).performClick();
        assertFalse(mgr.getTimeSignal(two.id).enabled);
        assertNull(AppHost.alarm());
    }

    /** The signal the pending alarm carries, read back as TimeSignalReceiver reads it. */
    static TimeSignal alarmSignal() {
        // The alarm intent carries the signal as raw parcel bytes, not as a parcelable extra.
        byte[] raw = AppHost.alarmIntent().getByteArrayExtra(TimeSignalMgr.TIME_SIGNAL_RAW_DATA);
        Parcel p = Parcel.obtain();
        p.unmarshall(raw, 0, raw.length);
        // unmarshall leaves the read position at the end of the data, so without this rewind
        // createFromParcel would start reading past the signal.
        p.setDataPosition(0);
        return TimeSignal.CREATOR.createFromParcel(p);
    }
}
