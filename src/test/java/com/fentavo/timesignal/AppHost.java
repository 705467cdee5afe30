package com.fentavo.timesignal;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.widget.ListAdapter;
import android.widget.ListView;

import calendarstub.HolidayCalendarServer;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** The host's part in tests: the calendar stand-in, the looper, the alarm the app set. */
public final class AppHost {
    private AppHost() {
    }

    public static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Defaults as after the first launch, the master switch on and the hour slots off. */
    public static TimeSignalMgr switchOnWithHoursOff() {
        TimeSignalMgr mgr = new TimeSignalMgr(app());
        mgr.initDefaultTimeSignal();
        mgr.enableTimeSignal(false, true);
        mgr.enableDefaultTimeSignal(true);
        return mgr;
    }

    /** Starts the holiday calendar stand-in and points the app at it. */
    public static HttpServer startCalendar() throws IOException {
        HttpServer server = HolidayCalendarServer.start(0);
        System.setProperty("holiday.calendar.url",
                "http://127.0.0.1:" + server.getAddress().getPort() + HolidayCalendarServer.PATH);
        return server;
    }

    /** Runs the main looper, letting background work go on, until done or ten seconds pass. */
    public static void runUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            idle();
        }
    }

    /** Taps the row of the preference with this key, as a user does. */
    public static void tap(PreferenceActivity screen, String key) {
        ListView list = screen.getListView();
        ListAdapter rows = list.getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            if (rows.getItem(i) == screen.findPreference(key)) {
                list.performItemClick(rows.getView(i, null, list), i, rows.getItemId(i));
                idle();
                return;
            }
        }
        throw new AssertionError(key);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static ShadowAlarmManager.ScheduledAlarm alarm() {
        return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE))
                .peekNextScheduledAlarm();
    }

    /** Removes the pending alarm, so that a test sees whether the app sets one again. */
    public static ShadowAlarmManager.ScheduledAlarm takeAlarm() {
        return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE))
                .getNextScheduledAlarm();
    }

    /** The broadcast the alarm would send when it goes off. */
    public static Intent alarmIntent() {
        return shadowOf(alarm().operation).getSavedIntent();
    }
}
