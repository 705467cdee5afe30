/*
 * Runs HolidayUtil.startRefreshService and HolidayService under Robolectric. It checks when the
 * service starts, that the service stores the downloaded holidays and announces them by broadcast,
 * and that the wake lock taken before the start is released when the service is destroyed. setUp
 * turns public holidays on for usa before each test.
 */
package com.evdafen.libaray.holiday;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import com.fentavo.timesignal.AppHost;
import com.sun.net.httpserver.HttpServer;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class HolidayServiceTest {
    private Application app;

    @Before
    public void setUp() {
        app = (Application) AppHost.app();
        HolidaySettings.initHolidaySetting(app, true, "usa");
        // a new process holds no lock
        HolidayService.releaseCpuLock();
    }

    @Test
    public void refreshServiceStoresTheCalendarsHolidays() throws Exception {
        HttpServer server = AppHost.startCalendar();
        try {
            // The refresh is forced, so it does not wait for a stamp to be due; the wake lock is
            // held from before startService.
            new HolidayUtil(app).startRefreshService("KEY", true);
            Intent start = shadowOf(app).getNextStartedService();
            PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
            assertTrue(lock.isHeld());

            // Builds the service from the captured intent, then runs every looper except the main
            // one for an hour of virtual time so the download and the store finish.
            ServiceController<HolidayService> service =
                    Robolectric.buildService(HolidayService.class, start).create().startCommand(0, 1);
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper()) {
                    shadowOf(looper).idleFor(Duration.ofHours(1));
                }
            }

            // The service stops itself, usa rows exist, and the first broadcast's action is the
            // package name followed by REFRESH_HOLIDAY_INTENT.
            assertTrue(shadowOf(service.get()).isStoppedBySelf());
            Cursor c = new HolidayMgr(app).getHolidayCursor(false, "usa", false, null);
            assertTrue(c.getCount() > 0);
            c.close();
            assertEquals(app.getPackageName() + HolidaySettings.REFRESH_HOLIDAY_INTENT,
                    shadowOf(app).getBroadcastIntents().get(0).getAction());
            service.destroy();
            // Destroying the service releases the lock that was taken at the start.
            assertFalse(lock.isHeld());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void refreshStartsOnlyWhenOnAndDueOrForced() {
        HolidayUtil util = new HolidayUtil(app);
        util.startRefreshService("KEY", false);
        assertNull(shadowOf(app).getNextStartedService());

        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("lb_holiday_refresh_count_key", HolidaySettings.getDateStr(-30) + ":2:usa").commit();
        util.startRefreshService("KEY", false);
        assertEquals("KEY", shadowOf(app).getNextStartedService()
                .getStringExtra(HolidaySettings.GOOGLE_API_KEY_EXTRA));

        HolidaySettings.initHolidaySetting(app, false, "usa");
        util.startRefreshService("KEY", true);
        assertNull(shadowOf(app).getNextStartedService());
    }
}
