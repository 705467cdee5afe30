/*
 * Tests, under Robolectric, how SystemVolumeUtils takes the alarm stream out of the system
 * ringer-streams-affected setting and puts it back. The test needs calls to nest: each successful
 * change must be matched by a restore, and only the last of those restores brings the alarm bit
 * back.
 */
package com.fentavo.timesignal.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;
import android.provider.Settings;

import com.fentavo.timesignal.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SystemVolumeUtilsTest {
    /**
     * The setting is a bit set in which stream N is the bit 1 << N, so these masks match the way
     * the setting stores the alarm and ring streams.
     */
    private static final int ALARM = 1 << AudioManager.STREAM_ALARM;
    private static final int RING = 1 << AudioManager.STREAM_RING;

    /**
     * Gives 0 when the setting has never been written.
     */
    private static int affected(Context context) {
        return Settings.System.getInt(context.getContentResolver(), Settings.System.MODE_RINGER_STREAMS_AFFECTED, 0);
    }

    @Test
    public void alarmStreamComesBackAfterTheLastPairedRestore() {
        Context context = AppHost.app();
        Settings.System.putInt(context.getContentResolver(), Settings.System.MODE_RINGER_STREAMS_AFFECTED, RING);
        // With only the ring bit set there is no alarm bit to clear, so the change reports false.
        assertFalse(SystemVolumeUtils.changeStreamAffected(context));

        Settings.System.putInt(context.getContentResolver(), Settings.System.MODE_RINGER_STREAMS_AFFECTED, RING | ALARM);
        assertTrue(SystemVolumeUtils.changeStreamAffected(context));
        assertEquals(RING, affected(context));
        // The alarm bit is already cleared, yet this call still reports true, which makes two
        // changes that each need a restore.
        assertTrue(SystemVolumeUtils.changeStreamAffected(context));

        // This is the first of two paired restores, so the alarm stays out of the setting.
        SystemVolumeUtils.restoreStreamAffected(context);
        assertEquals(RING, affected(context));
        SystemVolumeUtils.restoreStreamAffected(context);
        assertEquals(RING | ALARM, affected(context));
    }
}
