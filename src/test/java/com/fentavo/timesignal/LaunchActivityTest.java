/*
 * Launches LaunchActivity as the launcher would and checks first-run and upgrade behaviour. It
 * covers the default time signal, the holiday setup, which depends on the default locale and on
 * whether the calendar server answers, and the popup message passed to the main screen. After each
 * test the server is stopped and the default locale is set back to US, because one test switches
 * it to UK.
 */
package com.fentavo.timesignal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;

import com.evdafen.libaray.holiday.HolidayMgr;
import com.evdafen.libaray.holiday.HolidaySettings;
import com.evdafen.libaray.holiday.HolidayUtil;
import com.sun.net.httpserver.HttpServer;

import java.util.Calendar;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {
    private HttpServer server;

    @After
    public void stopCalendar() {
        if (server != null) {
            server.stop(0);
        }
        Locale.setDefault(Locale.US);
    }

    /**
     * Starts the activity with MAIN and LAUNCHER, then runs the looper until it finishes so its
     * holiday download can complete, and returns the activity it started next.
     */
    private Intent launch() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(AppHost.app(), LaunchActivity.class);
        Activity activity = Robolectric.buildActivity(LaunchActivity.class, launcher).setup().get();
        AppHost.runUntil(activity::isFinishing);
        assertTrue(activity.isFinishing());
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void firstLaunchWritesDefaultsLoadsHolidaysAndOpensMainScreen() throws Exception {
        // On a first launch, the main screen gets first_launch_msg, and the default signal has
        // INIT_DAYS_OF_WEEK and is off. Public holidays are on for usa, with rows loaded.
        server = AppHost.startCalendar();

        Intent main = launch();

        assertEquals(TimeSignalActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(AppHost.app().getString(R.string.first_launch_msg),
                main.getStringExtra(LaunchActivity.POPUP_MESSAGE));
        TimeSignal ts = new TimeSignalMgr(AppHost.app()).getDefaultTimeSignal();
        assertEquals(TimeSignalMgr.INIT_DAYS_OF_WEEK, ts.daysOfWeek.getCoded());
        assertFalse(ts.enabled);
        assertTrue(HolidaySettings.isPublicHoliday(AppHost.app()));
        assertEquals("usa", HolidaySettings.getPublicHolidayCountry(AppHost.app()));
        Cursor c = new HolidayMgr(AppHost.app()).getHolidayCursor(false, "usa", false, null);
        assertTrue(c.getCount() > 0);
        c.close();
        // Builds the next Independence Day, moving it a year ahead when this year's date is
        // already past, and expects it to count as a public holiday.
        Calendar independenceDay = Calendar.getInstance();
        independenceDay.set(Calendar.MONTH, Calendar.JULY);
        independenceDay.set(Calendar.DAY_OF_MONTH, 4);
        if (independenceDay.before(Calendar.getInstance())) {
            independenceDay.add(Calendar.YEAR, 1);
        }
        assertTrue(new HolidayUtil(AppHost.app()).isEnableHoliday(independenceDay, true, false));
    }

    @Test
    public void firstLaunchWithoutCalendarTurnsPublicHolidaysOff() throws Exception {
        // Starting and then stopping a server points the app at an address where nothing listens,
        // so the first download fails. Setup still counts as done, but public holidays are turned
        // off.
        AppHost.startCalendar().stop(0);

        Intent main = launch();

        assertEquals(TimeSignalActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(HolidaySettings.isHolidayInited(AppHost.app()));
        assertFalse(HolidaySettings.isPublicHoliday(AppHost.app()));
    }

    @Test
    public void firstLaunchInUnknownCountryFetchesNothing() throws Exception {
        // Under a UK locale no holiday country matches, so public holidays stay off and no rows
        // are stored.
        Locale.setDefault(Locale.UK);
        server = AppHost.startCalendar();

        launch();

        assertFalse(HolidaySettings.isPublicHoliday(AppHost.app()));
        Cursor c = new HolidayMgr(AppHost.app()).getHolidayCursor();
        assertEquals(0, c.getCount());
        c.close();
    }

    @Test
    public void upgradeShowsLaunchMessagesOnce() throws Exception {
        // Marks the first launch as done and stores version 9, so this launch is treated as an
        // upgrade. The message joins launch_msg1 and launch_msg2, and a second launch passes no
        // message.
        android.preference.PreferenceManager.getDefaultSharedPreferences(AppHost.app()).edit()
                .putBoolean("ts_first_launch", false).putInt(LaunchActivity.VERSION_UPDATE, 9).commit();

        String message = launch().getStringExtra(LaunchActivity.POPUP_MESSAGE);
        assertTrue(message.startsWith(AppHost.app().getString(R.string.launch_msg1)));
        assertTrue(message.endsWith(AppHost.app().getString(R.string.launch_msg2)));

        assertEquals(null, launch().getStringExtra(LaunchActivity.POPUP_MESSAGE));
    }
}
