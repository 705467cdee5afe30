/*
 * Feeds broadcasts straight to TimeSignalInitReceiver and checks what it schedules and what it
 * starts. setUp enables the default signal and then takes the alarm that enabling set, so any
 * alarm seen afterwards comes from the receiver. Package-replaced broadcasts also move the old
 * "holiday_setting" preference into HolidaySettings and may start the holiday refresh service. The
 * tests check that this migration runs only once and starts the service only when holidays end up
 * on.
 */
package com.fentavo.timesignal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.evdafen.libaray.holiday.HolidaySettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TimeSignalInitReceiverTest {
    private Application app;

    @Before
    public void setUp() {
        app = (Application) AppHost.app();
        new TimeSignalMgr(app).initDefaultTimeSignal();
        new TimeSignalMgr(app).enableDefaultTimeSignal(true);
        // Clears the alarm that enabling set, so bootReschedules proves the receiver set its own.
        AppHost.takeAlarm();
    }

    private void receive(String action) {
        Intent intent = new Intent(action);
        // Package-replaced broadcasts carry the package as package: data; the app's own name is
        // used here.
        if (Intent.ACTION_PACKAGE_REPLACED.equals(action)) {
            intent.setData(Uri.parse("package:" + app.getPackageName()));
        }
        new TimeSignalInitReceiver().onReceive(app, intent);
    }

    private void oldHolidaySetting(String value) {
        // Writes the pre-migration preference key that the receiver converts.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("holiday_setting", value).commit();
    }

    @Test
    public void bootReschedules() {
        receive(Intent.ACTION_BOOT_COMPLETED);

        assertNotNull(AppHost.alarm());
        // Boot only reschedules; it starts no holiday refresh.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void upgradeMigratesTheOldHolidaySettingOnce() {
        oldHolidaySetting("Japan");

        receive(Intent.ACTION_PACKAGE_REPLACED);

        assertNotNull(AppHost.alarm());
        // "Japan" becomes public holidays on with country "japanese". A refresh service is also
        // started, with an action built from the package name and an API key extra.
        assertTrue(HolidaySettings.isPublicHoliday(app));
        assertEquals("japanese", HolidaySettings.getPublicHolidayCountry(app));
        Intent refresh = shadowOf(app).getNextStartedService();
        assertEquals(app.getPackageName() + ".HOLIDAY_SERVICE", refresh.getAction());
        assertEquals("YOUR_API_KEY", refresh.getStringExtra(HolidaySettings.GOOGLE_API_KEY_EXTRA));

        // A second upgrade with a different old value changes nothing and starts no service, so
        // the migration happens only once.
        oldHolidaySetting("none");
        receive(Intent.ACTION_PACKAGE_REPLACED);
        assertTrue(HolidaySettings.isPublicHoliday(app));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void upgradeFromNoHolidaysTurnsThemOffWithoutRefresh() {
        oldHolidaySetting("none");

        receive(Intent.ACTION_PACKAGE_REPLACED);

        // "none" still marks holidays as set up, but turned off, and needs no refresh.
        assertTrue(HolidaySettings.isHolidayInited(app));
        assertFalse(HolidaySettings.isPublicHoliday(app));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void dueRefreshStartsOnTimeChangeButNotOnTheAppsOwnRefresh() {
        HolidaySettings.initHolidaySetting(app, true, "usa");
        // Stores a last-refresh record for "usa" dated by getDateStr(-31), which the test treats
        // as due.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("lb_holiday_refresh_count_key", HolidaySettings.getDateStr(-31) + ":1:usa").commit();

        // The app's own refresh broadcast reschedules but must not start the refresh service
        // again.
        receive(app.getPackageName() + ".REFRESH_HOLIDAY");
        assertNull(shadowOf(app).getNextStartedService());
        assertNotNull(AppHost.alarm());

        // A system time change does start it for the due refresh.
        receive(Intent.ACTION_TIME_CHANGED);
        assertNotNull(shadowOf(app).getNextStartedService());
    }
}
