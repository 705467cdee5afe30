/*
 * Checks the holiday library's rules against the app's own preferences and database under
 * Robolectric: the refresh stamp that limits and schedules downloads, how updatePublicHolidays
 * merges a fetched set into the stored rows, and how GoogleCalendarUtil turns the local calendar
 * server's replies into Holiday objects. The stamp is written straight into default shared
 * preferences as "date:count:country", so a test can give it an exact age without waiting. Each
 * test builds its own state, and the calendar test restores the US locale and stops its server in
 * a finally block.
 */
package com.evdafen.libaray.holiday;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.preference.PreferenceManager;

import com.evdafen.libaray.util.GoogleCalendarUtil;
import com.fentavo.timesignal.AppHost;
import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HolidayRulesTest {
    private Context app;

    @Before
    public void setUp() {
        app = AppHost.app();
    }

    /**
     * Writes the stamp as getDateStr(-daysAgo) + ":" + count + ":" + country; stamp(30, 2, "usa")
     * records two refreshes for usa thirty days back. commit stores it before the next call reads
     * it.
     */
    private void stamp(int daysAgo, int count, String country) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("lb_holiday_refresh_count_key",
                HolidaySettings.getDateStr(-daysAgo) + ":" + count + ":" + country).commit();
    }

    /**
     * The raw stamp as stored, or null when none has been written.
     */
    private String stamp() {
        return PreferenceManager.getDefaultSharedPreferences(app).getString("lb_holiday_refresh_count_key", null);
    }

    @Test
    public void refreshStampCountsPerDayAndIsDueAfterThirtyDays() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("lb_holiday_country_key", "usa").commit();
        // With a country set but no stamp, this is the first refresh, a full one is needed, and
        // the service is not yet due.
        assertTrue(HolidaySettings.isFirstRefresh(app));
        assertTrue(HolidaySettings.isFullRefresh(app, "usa"));
        assertFalse(HolidaySettings.canStartRefreshService(app));

        // At 29 days the refresh is not due and usa needs no full refresh, while another country
        // still does.
        stamp(29, 2, "usa");
        assertFalse(HolidaySettings.canStartRefreshService(app));
        assertFalse(HolidaySettings.isFullRefresh(app, "usa"));
        assertTrue(HolidaySettings.isFullRefresh(app, "japanese"));
        // At 30 days the refresh is due, but only when the stamp's country matches the setting; a
        // japanese stamp of the same age is not enough.
        stamp(30, 2, "usa");
        assertTrue(HolidaySettings.canStartRefreshService(app));
        stamp(30, 2, "japanese");
        assertFalse(HolidaySettings.canStartRefreshService(app));

        // The earlier stamp is for another day and country, so the count restarts at 1 with
        // today's date and goes up by one per call; the call with 0 leaves it at 2.
        HolidaySettings.addRefreshOverCount(app, "usa");
        assertEquals(HolidaySettings.getDateStr(0) + ":1:usa", stamp());
        HolidaySettings.addRefreshOverCount(app, "usa");
        assertEquals(HolidaySettings.getDateStr(0) + ":2:usa", stamp());
        HolidaySettings.addRefreshOverCount(app, "usa", 0);
        assertEquals(HolidaySettings.getDateStr(0) + ":2:usa", stamp());
    }

    /**
     * A public holiday for usa, in English, with the given item id.
     */
    private static Holiday usa(String itemid, String date, String name) {
        return new Holiday(true, date, name, "usa", "en", itemid);
    }

    /**
     * Lists each stored row as "itemid name enabled" in cursor order, so one assertEquals checks
     * both the content and the order.
     */
    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        Cursor c = new HolidayMgr(app).getAllHolidayCursor();
        while (c.moveToNext()) {
            Holiday h = new Holiday(c);
            rows.add(h.itemid + " " + h.name + " " + h.enabled);
        }
        c.close();
        return rows;
    }

    @Test
    public void updateReplacesChangesDropsVanishedAndKeepsEnabledFlags() {
        // Seeds two usa holidays, one japanese holiday, a private holiday two years old and a
        // future private one.
        HolidaySettings.initHolidaySetting(app, true, "usa");
        HolidayMgr mgr = new HolidayMgr(app);
        Calendar old = Calendar.getInstance();
        old.add(Calendar.YEAR, -2);
        String past = new java.text.SimpleDateFormat("yyyy-MM-dd").format(old.getTime());
        mgr.addHoliday(usa("a", "2099-01-01", "A"));
        mgr.addHoliday(usa("b", "2099-02-01", "B"));
        mgr.addHoliday(new Holiday(true, "2099-03-01", "J", "japanese", "en", "j"));
        mgr.addHoliday(new Holiday(true, past, "old"));
        mgr.addHoliday(new Holiday(true, "2099-04-01", "mine"));
        // The first usa row is "a", as the later rows() check shows; it is turned off to see
        // whether the merge keeps that flag.
        Cursor c = mgr.getHolidayCursor(false, "usa", false, Calendar.getInstance());
        c.moveToFirst();
        mgr.enableHoliday(new Holiday(c).id, false);
        c.close();

        Map<String, Holiday> fetched = new HashMap<>();
        fetched.put("a", usa("a", "2099-01-01", "A2"));
        fetched.put("c", usa("c", "2099-05-01", "C"));
        // The fetch renames "a" and adds "c". Afterwards "a" keeps its new name but stays off, "b"
        // is dropped because it is missing from the fetch, the japanese row and the old private
        // row are gone, and the future private row stays; the call returns true because rows
        // changed.
        assertTrue(mgr.updatePublicHolidays(fetched, "usa"));

        assertEquals(List.of("a A2 false", "private mine true", "c C true"), rows());
        Map<String, Holiday> same = new HashMap<>();
        same.put("a", usa("a", "2099-01-01", "A2"));
        same.put("c", usa("c", "2099-05-01", "C"));
        // An identical fetch changes nothing, so the call returns false.
        assertFalse(mgr.updatePublicHolidays(same, "usa"));
        // "c" counts as a public holiday; "a", being off, never counts even when both kinds are
        // asked for; the private day counts when only private holidays are asked for.
        assertTrue(mgr.isEnableHoliday("2099-05-01", true, false));
        assertFalse(mgr.isEnableHoliday("2099-01-01", true, true));
        assertTrue(mgr.isEnableHoliday("2099-04-01", false, true));
    }

    @Test
    public void calendarItemsBecomeHolidaysA404IsEmptyAndNoServerIsNull() throws Exception {
        // The server answers at the URL the app reads from the holiday.calendar.url property.
        HttpServer server = AppHost.startCalendar();
        Calendar yearAgo = Calendar.getInstance();
        yearAgo.add(Calendar.YEAR, -1);
        int thisYear = Calendar.getInstance().get(Calendar.YEAR);
        try {
            // Keys are the country followed by yyyyMMdd. Last year's Christmas comes back
            // disabled, while next year's Independence Day is enabled.
            Map<String, Holiday> holidays = GoogleCalendarUtil.getPublicHolidays(app, "KEY", "usa", yearAgo);
            Holiday lastChristmas = holidays.get("usa" + (thisYear - 1) + "1225");
            assertEquals("Christmas Day", lastChristmas.name);
            assertEquals("usa", lastChristmas.country);
            assertEquals("en", lastChristmas.language);
            assertFalse(lastChristmas.enabled);
            assertTrue(holidays.get("usa" + (thisYear + 1) + "0704").enabled);

            // A country the server has no calendar for gives an empty map rather than null. Under
            // a Taiwan default locale the language is zh_tw, and an empty API key gives null.
            assertTrue(GoogleCalendarUtil.getPublicHolidays(app, "KEY", "uk", null).isEmpty());
            Locale.setDefault(Locale.TAIWAN);
            assertEquals("zh_tw", GoogleCalendarUtil.getPublicHolidays(app, "KEY", "taiwan", null)
                    .values().iterator().next().language);
            assertNull(GoogleCalendarUtil.getPublicHolidays(app, "", "usa", null));
        } finally {
            // Runs even when an assertion fails, so the call after this block finds no server and
            // must return null.
            Locale.setDefault(Locale.US);
            server.stop(0);
        }
        assertNull(GoogleCalendarUtil.getPublicHolidays(app, "KEY", "usa", null));
    }
}
