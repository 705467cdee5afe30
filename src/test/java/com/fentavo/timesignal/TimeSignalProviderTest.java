/*
 * Writes and deletes rows through the content resolver and reads them back with TimeSignalMgr. It
 * checks the defaults the provider fills in, and that a delete by row URI leaves the hour rows in
 * place.
 */
package com.fentavo.timesignal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.fentavo.timesignal.TimeSignal.TimeSignalColumns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TimeSignalProviderTest {

    @Test
    public void insertFillsDefaultsAndDeleteByIdTouchesOnlyThatRow() {
        ContentResolver resolver = AppHost.app().getContentResolver();
        TimeSignalMgr mgr = new TimeSignalMgr(AppHost.app());
        ContentValues values = new ContentValues();
        values.put(TimeSignalColumns.HOUR, 7);
        values.put(TimeSignalColumns.MINUTES, 45);

        // Only hour and minutes are given; the returned URI ends with the new row id.
        Uri uri = resolver.insert(TimeSignalColumns.CONTENT_URI, values);

        TimeSignal ts = mgr.getTimeSignal(Integer.parseInt(uri.getLastPathSegment()));
        assertEquals(7, ts.hour);
        assertEquals(45, ts.minutes);
        // Missing columns get defaults: a disabled any-time row with -1 for days, holiday and each
        // sound setting, an empty label and "-1" speech text.
        assertEquals(TimeSignalMgr.TYPE_ANY_TIME, ts.type);
        assertEquals(false, ts.enabled);
        assertEquals(-1, ts.daysOfWeek.getCoded());
        assertEquals(-1, ts.holiday);
        assertArrayEquals(new int[] {-1, -1, -1, -1, -1, -1},
                new int[] {ts.ringtone, ts.volume, ts.correction, ts.replay, ts.manner, ts.vibrate});
        assertEquals("", ts.label);
        assertEquals("-1", ts.tts);

        // The new row is disabled, so the enable column as selection matches nothing and deletes
        // nothing; without a selection, exactly that row goes.
        assertEquals(0, resolver.delete(uri, TimeSignalColumns.ENABLE, null));
        assertEquals(1, resolver.delete(uri, null, null));
        assertNull(mgr.getTimeSignal(ts.id));
        Cursor hours = mgr.getEveryHourCursor();
        // The 24 hour rows remain after the delete.
        assertEquals(24, hours.getCount());
        hours.close();
    }
}
