/*
 * Drives the main screen in Robolectric and checks what it does to the alarm, the database and
 * other apps. Each test builds a fresh TimeSignalActivity through mainScreen() and acts on its
 * views or menu. AppHost.idle() runs posted work, and the pending alarm is then read from
 * AppHost.alarm(), which is null when none is set. install() adds packages to the shadow package
 * manager, so the activity's checks for companion apps see them on the next click or the next
 * screen built.
 */
package com.fentavo.timesignal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fentavo.timesignal.util.TSCustomization;
import com.google.android.gms.ads.AdView;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class TimeSignalActivityTest {

    /**
     * setup() runs create, start and resume, so the views exist and are laid out before the test
     * touches them.
     */
    private static Activity mainScreen() {
        return Robolectric.buildActivity(TimeSignalActivity.class).setup().get();
    }

    /**
     * Registers a package with only its name set, so later lookups by that name find it.
     */
    private static void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(AppHost.app().getPackageManager()).installPackage(info);
    }

    @Test
    public void masterSwitchSchedulesAndStops() {
        // Sets up the default signal first, so the screen shows it when built.
        new TimeSignalMgr(AppHost.app()).initDefaultTimeSignal();
        Activity main = mainScreen();
        TextView next = main.findViewById(R.id.next_ts);
        ViewGroup defaultSignal = main.findViewById(R.id.ts_default);

        // Clicking the default signal's indicator turns it on; the text then names a next time
        // instead of Stop.
        defaultSignal.findViewById(R.id.indicator).performClick();
        AppHost.idle();
        assertNotNull(AppHost.alarm());
        assertTrue(next.getText().toString().startsWith("Next ("));
        assertTrue(!next.getText().toString().contains("Stop"));

        // findViewById on the activity returns the first view with this id anywhere on the screen;
        // clicking it cancels the alarm and the text shows Stop again.
        main.findViewById(R.id.indicator).performClick();
        AppHost.idle();
        assertNull(AppHost.alarm());
        assertEquals("Next (Stop)", next.getText().toString());
    }

    @Test
    public void menuTurnsAllOffAndOnAndReschedules() {
        TimeSignalMgr mgr = new TimeSignalMgr(AppHost.app());
        mgr.initDefaultTimeSignal();
        // 127 sets all seven day bits (see TimeSignalMgrTest.bit), so every day qualifies.
        mgr.setDefaultTimeSignal(TimeSignalMgr.PREF_KEY_DAYS_OF_WEEK, 127);
        mgr.enableDefaultTimeSignal(true);
        Activity main = mainScreen();

        shadowOf(main).clickMenuItem(R.id.disable_ts);
        AppHost.idle();
        assertNull(AppHost.alarm());
        assertEquals("Next (Stop)", ((TextView) main.findViewById(R.id.next_ts)).getText().toString());
        TextView nine = main.findViewById(R.id.hour9).findViewById(R.id.timeDisplay);
        // Hour rows are greyed out while every signal is off.
        assertEquals(main.getResources().getColor(R.color.lightGray), nine.getCurrentTextColor());

        // With every day allowed, turning signals back on schedules the top of the next hour: at
        // 14:37 the expected time is 15:00:00.000, and at 23:40 Calendar rolls it to 00:00 the
        // next day.
        shadowOf(main).clickMenuItem(R.id.enable_ts);
        Calendar nextHour = Calendar.getInstance();
        nextHour.add(Calendar.HOUR_OF_DAY, 1);
        nextHour.set(Calendar.MINUTE, 0);
        nextHour.set(Calendar.SECOND, 0);
        nextHour.set(Calendar.MILLISECOND, 0);
        assertEquals(nextHour.getTimeInMillis(), AppHost.alarm().triggerAtTime);
    }

    @Test
    public void alarmButtonOpensPlaceholderOrInstalledCalendar() {
        Activity main = mainScreen();
        // Without the calendar app installed, the alarm icon opens the in-app placeholder screen.
        main.findViewById(R.id.icon_alarm).performClick();
        Intent placeholder = shadowOf(main).getNextStartedActivity();
        assertEquals(DummyAlarmCalendarActivity.class.getName(), placeholder.getComponent().getClassName());

        Activity dummy = Robolectric.buildActivity(DummyAlarmCalendarActivity.class, placeholder).setup().get();
        // The placeholder's button opens the store page for the free calendar package.
        dummy.findViewById(R.id.alarm_calendar_get).performClick();
        assertEquals("market://details?id=" + TSCustomization.ALARM_CALENDAR_FREE_PACKAGE,
                shadowOf(dummy).getNextStartedActivity().getDataString());

        // Once the free package is installed, the same icon launches its LaunchActivity and the
        // main screen finishes.
        install(TSCustomization.ALARM_CALENDAR_FREE_PACKAGE);
        main.findViewById(R.id.icon_alarm).performClick();
        assertEquals(TSCustomization.ALARM_CALENDAR_FREE_PACKAGE + ".LaunchActivity",
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void adBannerOnlyWithoutPaidCalendar() {
        // Without the paid calendar package, the ad container holds exactly one AdView.
        ViewGroup ad = mainScreen().findViewById(R.id.ad);
        assertEquals(1, ad.getChildCount());
        assertTrue(ad.getChildAt(0) instanceof AdView);

        // Installing the paid package removes the banner; a new screen is built to see the effect.
        install(TSCustomization.ALARM_CALENDAR_PACKAGE);
        ad = mainScreen().findViewById(R.id.ad);
        assertEquals(0, ad.getChildCount());
    }

    @Test
    public void checkNowWithoutAStoreKeepsTheScreen() {
        // A launch that carries both the popup and the upgrade message makes the screen show a
        // dialog.
        Intent launched = new Intent(AppHost.app(), TimeSignalActivity.class)
                .putExtra(LaunchActivity.POPUP_MESSAGE, "Welcome").putExtra(LaunchActivity.UPGRADE_MESSAGE, "Upgrade");
        // checkActivities(true) makes startActivity throw when no installed activity matches the
        // intent, as happens on a device with no app store.
        shadowOf((Application) AppHost.app()).checkActivities(true);
        Activity main = Robolectric.buildActivity(TimeSignalActivity.class, launched).setup().get();
        // The negative button is the check-now action; with no store to resolve it, the screen
        // must stay open.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHost.idle();
        assertFalse(main.isFinishing());
    }
}
