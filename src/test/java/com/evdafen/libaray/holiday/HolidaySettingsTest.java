/*
 * Drives the HolidaySettings screen under Robolectric against the local calendar server. It covers
 * refreshing the public list, the daily refresh limit, the errors for an unknown country and for a
 * stopped server, and adding and deleting a private holiday. Each test opens the screen with
 * public holidays on for usa and both API keys in the intent, and the server is stopped
 * afterwards. Dialogs are confirmed through their positive button, and the main looper is idled so
 * the confirmed work runs.
 */
package com.evdafen.libaray.holiday;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import com.fentavo.timesignal.AppHost;
import com.fentavo.timesignal.TimeSignalMgr;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HolidaySettingsTest {
    private Context app;
    private HttpServer server;
    private HolidaySettings screen;
    private ListView holidays;

    @Before
    public void openScreen() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = AppHost.startCalendar();
        HolidaySettings.initHolidaySetting(app, true, "usa");
        Intent intent = new Intent(app, HolidaySettings.class)
                .putExtra(HolidaySettings.GOOGLE_API_KEY_EXTRA, "KEY")
                .putExtra(HolidaySettings.GOOGLE_API_KEY2_EXTRA, "KEY2");
        screen = Robolectric.buildActivity(HolidaySettings.class, intent).setup().get();
        holidays = screen.findViewById(R.id.lb_holiday_list);
    }

    @After
    public void stopCalendar() {
        server.stop(0);
    }

    /**
     * Confirms the latest alert dialog, then runs what the click queued on the main looper.
     */
    private static void ok() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
    }

    /** Presses Refresh, confirms, and waits for the download to end. */
    private void refresh() throws InterruptedException {
        ShadowToast.reset();
        screen.findViewById(R.id.lb_holiday_refresh).performClick();
        // A toast right after the tap means the screen refused the refresh without asking, so
        // there is no dialog to confirm.
        if (ShadowToast.getLatestToast() != null) {
            return;
        }
        ok();
        // Waits, up to runUntil's ten seconds, for the progress dialog to close once the
        // background download ends.
        Dialog progress = ShadowDialog.getLatestDialog();
        AppHost.runUntil(() -> !progress.isShowing());
    }

    @Test
    public void refreshFillsTheListAndTheFourthOfTheDayIsRefused() throws Exception {
        // The list starts empty. The first refresh fills it, and two more leave the count
        // unchanged, so reloading adds no duplicates. The fourth refresh of the day is refused,
        // and the toast carries the limit 3.
        assertEquals(0, holidays.getCount());
        refresh();
        int loaded = holidays.getCount();
        assertTrue(loaded > 0);
        refresh();
        refresh();
        assertEquals(loaded, holidays.getCount());

        refresh();
        assertEquals(app.getString(R.string.lb_refresh_over_count, 3), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unknownCountryAndStoppedCalendarAreReported() throws Exception {
        // Picks the fifth entry of the country dialog, which the next assert shows is uk.
        AppHost.tap(screen, "lb_holiday_country_key");
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(4);
        AppHost.idle();
        assertEquals("uk", HolidaySettings.getPublicHolidayCountry(app));

        // The server has no uk calendar, so the refresh reports lb_refresh_notexist; once the
        // server is stopped, the refresh reports lb_refresh_error.
        refresh();
        assertEquals(app.getString(R.string.lb_refresh_notexist), ShadowToast.getTextOfLatestToast());
        server.stop(0);
        refresh();
        assertEquals(app.getString(R.string.lb_refresh_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void privateHolidayIsAddedUnderItsHintAndDeleted() {
        // The time signal is on and its pending alarm has been removed, so a new alarm after the
        // add shows that the app rescheduled.
        new TimeSignalMgr(app).enableDefaultTimeSignal(true);
        AppHost.takeAlarm();
        // Adds a private holiday named with the name hint after one confirmation; its indicator
        // then deletes it after a second confirmation.
        screen.findViewById(R.id.lb_holiday_add).performClick();
        ok();
        assertEquals(1, holidays.getCount());
        assertNotNull("the app's receiver rescheduled", AppHost.alarm());
        Holiday added = new Holiday((android.database.Cursor) holidays.getItemAtPosition(0));
        assertTrue(added.isPrivate());
        assertEquals(app.getString(R.string.lb_holiday_name_hint), added.name);

        holidays.getChildAt(0).findViewById(R.id.lb_indicator).performClick();
        ok();
        assertEquals(0, holidays.getCount());
    }
}
