/*
 * Tests how TimeSignalMgr picks the next trigger time from day-of-week bits, holiday codes and the
 * early start for the chime, and how it words the toast. setUp turns the switch on with hour rows
 * off and loads "usa" holidays into the cache; holiday() then adds chosen dates.
 * scheduleMidnight() saves the 00:00 slot and returns the alarm time that results, so each call
 * replaces the previous schedule.
 */
package com.fentavo.timesignal;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.evdafen.libaray.holiday.Holiday;
import com.evdafen.libaray.holiday.HolidayMgr;
import com.evdafen.libaray.holiday.HolidaySettings;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TimeSignalMgrTest {
    /**
     * Hour slots are stored with id hour + 1, as ring() in TimeSignalServiceTest also uses, so
     * 00:00 is row 1.
     */
    private static final int MIDNIGHT_ID = 1;
    private Context context;
    private TimeSignalMgr mgr;

    @Before
    public void setUp() {
        context = AppHost.app();
        mgr = AppHost.switchOnWithHoursOff();
        HolidaySettings.initHolidaySetting(context, true, "usa");
        new HolidayMgr(context).refreshCache(true);
    }

    private static Calendar day(int year, int month, int dayOfMonth) {
        Calendar cal = Calendar.getInstance();
        // clear() zeroes the time fields so the result is midnight. Calendar months are
        // zero-based, hence month - 1, so day(2030, 1, 7) is January 7.
        cal.clear();
        cal.set(year, month - 1, dayOfMonth);
        return cal;
    }

    private void holiday(Calendar date, boolean isPublic) {
        // The date text, such as 2030-01-07, also forms the public holiday's key after the country
        // prefix.
        String text = new SimpleDateFormat("yyyy-MM-dd").format(date.getTime());
        new HolidayMgr(context).addHoliday(isPublic
                ? new Holiday(true, text, "public", "usa", "en", "usa" + text)
                : new Holiday(true, text, "private"));
    }

    private static Calendar tomorrowMidnight() {
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        tomorrow.set(Calendar.HOUR_OF_DAY, 0);
        tomorrow.set(Calendar.MINUTE, 0);
        tomorrow.set(Calendar.SECOND, 0);
        tomorrow.set(Calendar.MILLISECOND, 0);
        return tomorrow;
    }

    private static int bit(Calendar cal) {
        // Maps Monday to bit 0 through Sunday to bit 6. Monday's DAY_OF_WEEK of 2 gives (2 + 5) %
        // 7 = 0, and Sunday's 1 gives 6, so all seven days sum to 127.
        return 1 << ((cal.get(Calendar.DAY_OF_WEEK) + 5) % 7);
    }

    /** Saves the midnight row (the 00:00 hour slot) with these days, holiday code and settings. */
    private long scheduleMidnight(int days, int holiday, int correction, int replay) {
        // After the id come enabled, days, holiday code, ringtone 4, volume, correction, replay,
        // manner, vibrate, label and speech text; -1 takes the default.
        mgr.setTimeSignal(0, 0, MIDNIGHT_ID, true, days, holiday, 4, -1, correction, replay, -1, -1, "", "-1");
        return AppHost.alarm().triggerAtTime;
    }

    @Test
    public void nextSignalSkipsOrAddsHolidays() {
        Calendar tomorrow = tomorrowMidnight();
        holiday(tomorrow, true);
        Calendar dayAfter = (Calendar) tomorrow.clone();
        dayAfter.add(Calendar.DAY_OF_MONTH, 1);
        Calendar later = (Calendar) tomorrow.clone();
        later.add(Calendar.DAY_OF_MONTH, 3);

        // Code 0 ignores holidays, so tomorrow's public holiday still sounds.
        assertEquals(tomorrow.getTimeInMillis(), scheduleMidnight(127, 0, 0, -1));
        // Code 1 skips tomorrow's holiday and lands on the day after.
        assertEquals(dayAfter.getTimeInMillis(), scheduleMidnight(127, 1, 0, -1));
        // With only the weekday three days out selected, code 0 waits for that day.
        assertEquals(later.getTimeInMillis(), scheduleMidnight(bit(later), 0, 0, -1));
        // Code 4 adds tomorrow's holiday even though its weekday is not selected.
        assertEquals(tomorrow.getTimeInMillis(), scheduleMidnight(bit(later), 4, 0, -1));
    }

    @Test
    public void holidayCodesSkipSelectedDaysAndAddOthers() {
        // 2030-01-07 is a Monday
        holiday(day(2030, 1, 7), true);
        holiday(day(2030, 1, 8), false);
        holiday(day(2030, 1, 11), false);
        holiday(day(2030, 1, 12), true);
        TimeSignal.DaysOfWeek monToWed = new TimeSignal.DaysOfWeek(7);
        TimeSignal.DaysOfWeek monday = new TimeSignal.DaysOfWeek(1);
        // Holidays are Mon 7 public, Tue 8 private, Fri 11 private and Sat 12 public. Code 1 skips
        // both Mon and Tue, code 2 skips only public ones, and codes 4, 5 and 6 add any, public
        // and private holidays. For example, {1, 5, 10, 2} means Monday only, counted from Thu 10,
        // reaches the public Sat 12 two days on.
        int[][] cases = {
            // days, holiday code, base day in January 2030, days to the signal
            {7, 0, 7, 0}, {7, 1, 7, 2}, {7, 2, 7, 1}, {7, 3, 7, 0},
            {1, 0, 10, 4}, {1, 4, 10, 1}, {1, 5, 10, 2}, {1, 6, 10, 1},
            {1, 4, 12, 0}, {1, 5, 12, 0}, {1, 6, 12, 2},
        };
        for (int[] c : cases) {
            // The message names a failing case as days/code/base.
            assertEquals(c[0] + "/" + c[1] + "/" + c[2], c[3], TimeSignal.DaysOfWeek.getNextTimeSignal(
                    context, c[0] == 7 ? monToWed : monday, c[1], day(2030, 1, c[2])));
        }
        // With no day selected, nothing can qualify, so the result is -1.
        assertEquals(-1, TimeSignal.DaysOfWeek.getNextTimeSignal(
                context, new TimeSignal.DaysOfWeek(0), 1, day(2030, 1, 7)));
    }

    @Test
    public void correctionStartsEarlyByTheStrikes() {
        long at = tomorrowMidnight().getTimeInMillis();

        // Correction 1 starts the alarm early: replay 2 gives 5 s, replay 0 gives 15 s.
        assertEquals(at - 5000, scheduleMidnight(127, 0, 1, 2));
        assertEquals(at - 15000, scheduleMidnight(127, 0, 1, 0));
        // Correction 0 keeps the exact time.
        assertEquals(at, scheduleMidnight(127, 0, 0, 0));
        // Passing -1 makes the row take the defaults, here correction on and replay "3", which
        // gives 6 s early.
        mgr.setDefaultTimeSignal(TimeSignalMgr.PREF_KEY_CORRECTION, true);
        mgr.setDefaultTimeSignal(TimeSignalMgr.PREF_KEY_REPLAY, "3");
        assertEquals(at - 6000, scheduleMidnight(127, 0, -1, -1));
        // With the default ringtone switched to speech, the early start is dropped even with
        // correction on.
        mgr.setDefaultTimeSignal(TimeSignalMgr.PREF_KEY_RINGTONE, TimeSignalMgr.RINGTONE_TTS);
        mgr.setTimeSignal(0, 0, MIDNIGHT_ID, true, 127, 0, -1, -1, -1, -1, -1, -1, "", "-1");
        assertEquals(at, AppHost.alarm().triggerAtTime);
    }

    @Test
    public void toastNamesDaysHoursAndMinutes() throws Exception {
        // formatToast is private, so it is called by reflection.
        Method formatToast = TimeSignalMgr.class.getDeclaredMethod("formatToast", long.class);
        formatToast.setAccessible(true);
        long minute = 60000L, hour = 60 * minute, day = 24 * hour;
        String[] expected = {
            "The time signal sounds in less than a minute.",
            "The time signal sounds in 2 days.",
            "The time signal sounds in 1 hour.",
            "The time signal sounds in 1 day and 3 hours.",
            "The time signal sounds in 5 minutes.",
            "The time signal sounds in 1 day and 1 minute.",
            "The time signal sounds in 2 hours and 1 minute.",
            "The time signal sounds in 3 days, 4 hours and 10 minutes.",
        };
        // Each delta matches the text at the same index. 30 s gives "less than a minute", and day
        // + minute drops the zero hours and joins the last two parts with "and".
        long[] deltas = {30000, 2 * day, hour, day + 3 * hour, 5 * minute, day + minute,
            2 * hour + minute, 3 * day + 4 * hour + 10 * minute};
        for (int i = 0; i < deltas.length; i++) {
            assertEquals(expected[i],
                    formatToast.invoke(mgr, System.currentTimeMillis() + deltas[i] + 2000));
        }
    }
}
