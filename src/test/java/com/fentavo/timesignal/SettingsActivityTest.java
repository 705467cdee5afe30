/*
 * Checks SettingsActivity under Robolectric by tapping its preference rows. It covers editing the
 * repeat days and the holiday behaviour in one dialog, the extras passed on to HolidaySettings,
 * and the fallback to the system speech settings when no speech engine can be created. Taps go
 * through AppHost.tap, which clicks the row as a user would and idles the main looper.
 */
package com.fentavo.timesignal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;
import android.widget.Spinner;

import com.evdafen.libaray.holiday.HolidaySettings;
import com.fentavo.timesignal.util.TSCustomization;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void repeatDaysAndHolidayCodeAreStoredAndRescheduled() {
        // Writes the defaults, opens the screen, then turns the signal on; the pending alarm is
        // removed so the test can see that saving sets one again.
        TimeSignalMgr mgr = new TimeSignalMgr(AppHost.app());
        mgr.initDefaultTimeSignal();
        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        mgr.enableDefaultTimeSignal(true);
        AppHost.takeAlarm();

        // The first dialog toggles item 5 and is cancelled, so nothing is stored. The second
        // toggles item 6 and picks holiday behaviour 2 before saving.
        AppHost.tap(screen, "pref_key_days_of_week");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog.getListView()).performItemClick(5);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHost.idle();
        AppHost.tap(screen, "pref_key_days_of_week");
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog.getListView()).performItemClick(6);
        ((Spinner) dialog.findViewById(R.id.holidayBehavior)).setSelection(2);
        AppHost.idle();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppHost.app());
        // The saved days equal 31 | 64, which is 95, and the holiday code is 2. An alarm is set
        // again, and the summary ends with entry 2 of holiday_summary_arrays.
        assertEquals(31 | 64, prefs.getInt(TimeSignalMgr.PREF_KEY_DAYS_OF_WEEK, 0));
        assertEquals(2, prefs.getInt(TimeSignalMgr.PREF_KEY_HOLIDAY_CODE, 0));
        assertNotNull(AppHost.alarm());
        assertTrue(screen.findPreference("pref_key_days_of_week").getSummary().toString()
                .endsWith(AppHost.app().getResources().getStringArray(R.array.holiday_summary_arrays)[2]));
    }

    @Test
    public void holidayEntryOpensHolidaySettingsWithItsExtras() {
        // Without the paid alarm calendar package, the intent carries both API keys and no
        // REFRESH_INFINITE_KEY_EXTRA. Once that package is installed, the extra is true.
        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        AppHost.tap(screen, "lb_holiday_setting");
        Intent holidays = shadowOf(screen).getNextStartedActivity();
        assertEquals(HolidaySettings.class.getName(), holidays.getComponent().getClassName());
        assertEquals(SettingsActivity.API_KEY, holidays.getStringExtra(HolidaySettings.GOOGLE_API_KEY_EXTRA));
        assertEquals(SettingsActivity.SERVICE_API_KEY, holidays.getStringExtra(HolidaySettings.GOOGLE_API_KEY2_EXTRA));
        assertFalse(holidays.hasExtra(HolidaySettings.REFRESH_INFINITE_KEY_EXTRA));

        PackageInfo paid = new PackageInfo();
        paid.packageName = TSCustomization.ALARM_CALENDAR_PACKAGE;
        shadowOf(AppHost.app().getPackageManager()).installPackage(paid);
        AppHost.tap(screen, "lb_holiday_setting");
        assertTrue(shadowOf(screen).getNextStartedActivity()
                .getBooleanExtra(HolidaySettings.REFRESH_INFINITE_KEY_EXTRA, false));
    }

    @Test
    @Config(shadows = ShadowSpeechEngine.Missing.class)
    public void speechEntryWithoutAnEngineOpensSpeechSettings() {
        // The Missing shadow makes creating TextToSpeech throw, so tapping the speech entry opens
        // the system TTS_SETTINGS action instead.
        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        AppHost.tap(screen, SettingsActivity.KEY_TTS_SETTING);
        assertEquals("com.android.settings.TTS_SETTINGS", shadowOf(screen).getNextStartedActivity().getAction());
    }
}
