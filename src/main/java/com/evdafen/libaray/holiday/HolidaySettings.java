/*
 * Provides a settings screen for holidays, plus static preference helpers. The helpers use the
 * default shared preferences to hold an enable flag, a country value and a refresh record stored
 * as one string "date:count:country". That record caps manual refreshes per day and decides
 * whether a fetch is a full one. The activity links the enable checkbox and the country list to
 * HolidayMgr, fetches public holidays through GoogleCalendarUtil on a background task and lists
 * holidays through a cursor adapter. After each change it sends the package-prefixed
 * REFRESH_HOLIDAY broadcast.
 */
package com.evdafen.libaray.holiday;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.evdafen.libaray.util.GoogleCalendarUtil;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;

public class HolidaySettings
    extends PreferenceActivity
    implements Preference.OnPreferenceChangeListener
{
    /**
     * Intent extras read in onCreate: two API keys, tried in order during a refresh, and a flag
     * that lifts the daily refresh limit.
     */
    public static final String GOOGLE_API_KEY_EXTRA     = "google.api.key.extra";
    public static final String GOOGLE_API_KEY2_EXTRA    = "google.api.key2.extra";
    public static final String REFRESH_INFINITE_KEY_EXTRA    = "refresh.infinite.key.extra";
    /**
     * Suffix appended to the package name to build the broadcast action sent after any holiday
     * change.
     */
    public static final String REFRESH_HOLIDAY_INTENT = ".REFRESH_HOLIDAY";
    private static final String KEY_HOLIDAY_ENABLE = "lb_holiday_enable_key";
    private static final String KEY_HOLIDAY_COUNTRY = "lb_holiday_country_key";
    /**
     * Preference holding the refresh record as "yyyy-MM-dd:count:country", always written with
     * three parts by addRefreshOverCount.
     */
    private static final String KEY_HOLIDAY_REFRESH_COUNT = "lb_holiday_refresh_count_key";
    /**
     * Number of days a refresh record must age before canStartRefreshService returns true.
     */
    private static final int REFRESH_INTERVAL = 30;
    private static final String REFRESH_COUNT_DIV = ":";
    private static final int MAX_REFRESH_COUNT = 3;
    private static final String DEFAULT_HOLIDAY_COUNTRY = "usa";

    private CheckBoxPreference mHolidayEnable;
    private ListPreference mHolidayCountry;
    private Button mRefreshButton;
    private Button mAddButton;
    private ListView mListView;
    /**
     * Cursor owned by the activity; it is closed before each replacement and again in onDestroy.
     */
    private Cursor mHolidayCursor;
    private HolidayMgr mHolidayMgr;
    private ProgressDialog mProgressDialog;
    private String mGoogleAPIKey;
    private String mGoogleAPIKey2;
    /**
     * When true, the refresh button skips the per-day count check and shows a different
     * confirmation text.
     */
    private boolean mIsRefreshInfinite;
    
    public static Intent getRefreshServiceIntent(Context context)
    {
        // The action is the package name followed by ".HOLIDAY_SERVICE", so it differs per host
        // application.
        return new Intent(context.getPackageName() + ".HOLIDAY_SERVICE");
    }
    
    public static boolean isPublicHoliday(Context context)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(KEY_HOLIDAY_ENABLE, false);
    }
    
    public static boolean isHolidayInited(Context context)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Checks only that the key exists, so a stored false still counts as initialised.
        return prefs.contains(KEY_HOLIDAY_ENABLE);
    }

    public static String getPublicHolidayCountry(Context context)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString(KEY_HOLIDAY_COUNTRY, DEFAULT_HOLIDAY_COUNTRY);
    }
    
    public static boolean isFirstRefresh(Context context)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String countString = prefs.getString(KEY_HOLIDAY_REFRESH_COUNT, null);
        
        // True only when no refresh record has ever been written, for example before
        // initHolidaySetting is called with a country.
        return countString == null;
    }

    /**
     * Returns true only when a record exists for the currently selected country and its date is at
     * least REFRESH_INTERVAL days old. Dates are compared as yyyy-MM-dd strings, whose
     * lexicographic order matches calendar order. A record from exactly 30 days ago equals the
     * cutoff and passes; one from 29 days ago sorts after it and fails.
     */
    public static boolean canStartRefreshService(Context context)
    {
        boolean result = false;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String countString = prefs.getString(KEY_HOLIDAY_REFRESH_COUNT, null);
        if (countString != null && countString.length() > 0)
        {
            String country = getPublicHolidayCountry(context);
            // Limit 3 keeps any further separators inside the country part instead of splitting it
            // again.
            String[] values = countString.split(REFRESH_COUNT_DIV, 3);
            if (values[2].equals(country))
            {
                String date = getDateStr(-1 * REFRESH_INTERVAL);
                if (values[0].compareTo(date) <= 0)
                    result = true;
            }
        }
        
        return result;
    }
    
    /**
     * Returns the stored date, or null when there is no record or the record belongs to another
     * country.
     */
    public static String getLastRefreshDate(Context context, String country)
    {
        String result = null;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String countString = prefs.getString(KEY_HOLIDAY_REFRESH_COUNT, null);
        if (countString != null && countString.length() > 0)
        {
            String[] values = countString.split(REFRESH_COUNT_DIV, 3);
            if (values[2].equals(country))
                result = values[0];
        }
        
        return result;
    }
    
    /**
     * A fetch is full unless the record belongs to this country and its count is above zero. The
     * record's date is not checked here. A count of 2 written on an earlier day therefore still
     * makes the next fetch partial.
     */
    public static boolean isFullRefresh(Context context, String country)
    {
        boolean result = true;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String countString = prefs.getString(KEY_HOLIDAY_REFRESH_COUNT, null);
        if (countString != null && countString.length() > 0)
        {
            String[] values = countString.split(REFRESH_COUNT_DIV, 3);
            if (values[2].equals(country) && Integer.parseInt(values[1]) > 0)
                result = false;
        }
        
        return result;
    }
    
    public static void addRefreshOverCount(Context context, String country)
    {
        addRefreshOverCount(context, country, 1);
    }
    
    /**
     * Counts from earlier days restart at zero, while a same-day count is carried over whatever
     * country it was stored for. With stored "D:2:usa", D being today, offset 1 and country X, the
     * new record is "D:3:X". On any other day the same call writes "today:1:X".
     */
    public static void addRefreshOverCount(Context context, String country, int offset)
    {
        int count = 0;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String countString = prefs.getString(KEY_HOLIDAY_REFRESH_COUNT, null);
        String date = getDateStr(0);
        if (countString != null && countString.length() > 0)
        {
            String[] values = countString.split(REFRESH_COUNT_DIV, 3);
            if (date.equals(values[0]))
                count = Integer.parseInt(values[1]);
        }
        count += offset;
        
        SharedPreferences.Editor ed = prefs.edit();
        ed.putString(KEY_HOLIDAY_REFRESH_COUNT, date + REFRESH_COUNT_DIV + Integer.toString(count) + REFRESH_COUNT_DIV + country);
        ed.commit();
    }
    
    public static void initHolidaySetting(Context context, boolean isEnable, String country)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putBoolean(KEY_HOLIDAY_ENABLE, isEnable);
        ed.putString(KEY_HOLIDAY_COUNTRY, country != null ? country : DEFAULT_HOLIDAY_COUNTRY);
        // Offset 0 only stamps today's date and country without adding a refresh. A fresh record
        // then has count 0, so isFullRefresh is true for the first fetch. addRefreshOverCount
        // commits its own editor, and the two editors write different keys.
        if (isEnable && country != null)
            addRefreshOverCount(context, country, 0);
        ed.commit();
    }
    
    /**
     * The offset is in days from now; for example -30 gives the date thirty days back, formatted
     * as yyyy-MM-dd.
     */
    public static String getDateStr(int offset)
    {
        Calendar date = Calendar.getInstance();
        if (offset != 0)
            date.add(Calendar.DATE, offset);
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        
        return df.format(date.getTime());
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.holiday_settings);
        // The layout must hold the list and both buttons, and the preference XML must define the
        // enable and country keys looked up below. All of them are fetched before
        // refreshCountrySummary and refreshEnable use them.
        addPreferencesFromResource(R.xml.holiday_settings);
        
        mGoogleAPIKey = getIntent().getStringExtra(GOOGLE_API_KEY_EXTRA);
        mGoogleAPIKey2 = getIntent().getStringExtra(GOOGLE_API_KEY2_EXTRA);
        mIsRefreshInfinite = getIntent().getBooleanExtra(REFRESH_INFINITE_KEY_EXTRA, false);
        mListView = (ListView)findViewById(R.id.lb_holiday_list);
        mHolidayMgr = new HolidayMgr(this);
        mHolidayEnable = (CheckBoxPreference)findPreference(KEY_HOLIDAY_ENABLE);
        mHolidayEnable.setOnPreferenceChangeListener(this);
        mHolidayCountry = (ListPreference)findPreference(KEY_HOLIDAY_COUNTRY);
        mHolidayCountry.setOnPreferenceChangeListener(this);
        mRefreshButton = (Button)findViewById(R.id.lb_holiday_refresh);
        mAddButton = (Button)findViewById(R.id.lb_holiday_add);
        refreshCountrySummary(mHolidayCountry.getValue());
        refreshEnable(mHolidayEnable.isChecked());
        
        mRefreshButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v)
            {
                int overCount = 0;
                
                // The daily limit uses today's count only. At 3 or more refreshes today, a toast
                // is shown and no confirmation dialog opens.
                if (!mIsRefreshInfinite)
                {
                    overCount = getRefreshOverCount();
                    if (overCount >= MAX_REFRESH_COUNT)
                    {
                        String text = getString(R.string.lb_refresh_over_count, MAX_REFRESH_COUNT);
                        Toast t = Toast.makeText(HolidaySettings.this, text, Toast.LENGTH_LONG);
                        t.show();
                        
                        return;
                    }
                }

                refreshPublicHoliday(mHolidayCountry.getValue(), overCount);
            }
        });
        
        mAddButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v)
            {
                addPrivateHoliday();
            }
        });
        
        // Fills the list once at start for the stored country and enable state.
        refreshHolidays(mHolidayCountry.getValue(), mHolidayEnable.isChecked());
    }
    
    @Override
    public void onBackPressed()
    {
        // Finishes the activity directly rather than relying on the default back handling.
        finish();
    }
    
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        
        closeHolidayCursor();
    }
    
    /**
     * The listener runs before the new value is stored, so getValue and isChecked still return the
     * old values here. For that reason the enable branch works from newValue. Returning true lets
     * the preference save the new value afterwards.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue)
    {
        if (KEY_HOLIDAY_ENABLE.equals(preference.getKey()))
        {
            String oldCountry = mHolidayCountry.getValue();
            refreshEnable((Boolean)newValue);
            // Updates holidays, the list and the cache in that order for the unchanged country,
            // then notifies listeners.
            mHolidayMgr.enableHolidays((Boolean)newValue, oldCountry);
            refreshHolidays(oldCountry, (Boolean)newValue);
            mHolidayMgr.refreshCache((Boolean)newValue, oldCountry);
            sendBroadcast(new Intent(getPackageName() + REFRESH_HOLIDAY_INTENT));
        }
        else
        if (KEY_HOLIDAY_COUNTRY.equals(preference.getKey()) && !mHolidayCountry.getValue().equals(newValue))
        {
            // Enables the new country's holidays according to the checkbox, then disables those of
            // the old country, which getValue still returns at this point. Choosing the same
            // country again skips this whole branch.
            refreshCountrySummary((String)newValue);
            mHolidayMgr.enableHolidays(mHolidayEnable.isChecked(), (String)newValue);
            mHolidayMgr.enableHolidays(false, mHolidayCountry.getValue());
            refreshHolidays((String)newValue, mHolidayEnable.isChecked());
            mHolidayMgr.refreshCache(mHolidayEnable.isChecked(), (String)newValue);
            sendBroadcast(new Intent(getPackageName() + REFRESH_HOLIDAY_INTENT));
        }
        
        return true;
    }

    private void refreshCountrySummary(String newValue)
    {
        // newValue must be one of the list's entry values, because the index is used without a
        // check.
        int index = mHolidayCountry.findIndexOfValue(newValue);
        StringBuffer sb = new StringBuffer();
        sb.append(mHolidayCountry.getEntries()[index]);
        mHolidayCountry.setSummary(sb.toString());
    }
    
    private void refreshEnable(boolean enable)
    {
        // The refresh button and the country list are usable only while holidays are enabled.
        mRefreshButton.setEnabled(enable);
        mHolidayCountry.setEnabled(enable);
    }
    
    private void refreshPublicHoliday(final String country, final int overCount)
    {
        // The limited message shows the cap and how many refreshes have already been used today.
        String message = mIsRefreshInfinite ? getString(R.string.lb_holiday_refresh_infinite_confirm) :
                getString(R.string.lb_holiday_refresh_confirm, MAX_REFRESH_COUNT, overCount);
        new AlertDialog.Builder(this)
            .setTitle(R.string.lb_holiday_refresh)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    refreshPublicHolidayImpl(country);
                }
            })
            .setNegativeButton(android.R.string.cancel, null)
            .show();
    }

    /**
     * The progress dialog cannot be cancelled and stays up until onPostExecute dismisses it. The
     * background step only fetches; counting and storing happen back on the UI thread.
     */
    private void refreshPublicHolidayImpl(final String country)
    {
        new AsyncTask<String, Integer, Map<String, Holiday>>()
        {
            @Override
            protected void onPreExecute()
            {
                mProgressDialog = new ProgressDialog(HolidaySettings.this);
                mProgressDialog.setCancelable(false);
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                mProgressDialog.setMessage(getString(R.string.lb_progress_wait));
                mProgressDialog.show();
            }
            
            @Override
            protected Map<String, Holiday> doInBackground(String... countries)
            {
                Map<String, Holiday> holidays = null;
                Calendar startDate = null;
                // A full fetch passes a start date one year back; otherwise startDate stays null
                // for GoogleCalendarUtil.
                if (isFullRefresh(HolidaySettings.this, countries[0]))
                {
                    startDate = Calendar.getInstance();
                    startDate.add(Calendar.YEAR, -1);
                }
                holidays = GoogleCalendarUtil.getPublicHolidays(HolidaySettings.this, mGoogleAPIKey, countries[0], startDate);
                // The second key is tried only when the first attempt returned null, not when it
                // returned an empty map.
                if (holidays == null && mGoogleAPIKey2 != null)
                {
                    // Try the 2nd
                    holidays = GoogleCalendarUtil.getPublicHolidays(HolidaySettings.this,
                        mGoogleAPIKey2, countries[0], startDate);
                }
                
                return holidays;
            }
            
            @Override
            protected void onPostExecute(final Map<String, Holiday> holidays)
            {
                try
                {
                    // Null means the fetch failed: an error is shown and no refresh is counted. An
                    // empty map means no holidays exist: a refresh is still counted. Only a
                    // non-empty map reaches the update below.
                    if (holidays == null || holidays.size() <= 0)
                    {
                        String text = holidays == null ? getString(R.string.lb_refresh_error) :
                            getString(R.string.lb_refresh_notexist);
                        if (holidays != null)
                            addRefreshOverCount(HolidaySettings.this, country);
                        
                        Toast t = Toast.makeText(HolidaySettings.this, text, Toast.LENGTH_LONG);
                        t.show();
                        
                        return;
                    }
                    
                    // The broadcast is sent only when HolidayMgr reports that the update returned
                    // true, but the refresh is counted either way.
                    if (mHolidayMgr.updatePublicHolidays(holidays, country))
                      sendBroadcast(new Intent(getPackageName() + REFRESH_HOLIDAY_INTENT));
                    
                    addRefreshOverCount(HolidaySettings.this, country);
                }
                finally
                {
                    // Runs on every path, including the early return above, so the dialog is
                    // always dismissed.
                    mProgressDialog.dismiss();
                }
            }
        }.execute(mHolidayCountry.getValue());
    }
    
    /**
     * Returns today's refresh count for any country, or 0 when there is no record or it is from
     * another day.
     */
    private int getRefreshOverCount()
    {
        int count = 0;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String countString = prefs.getString(KEY_HOLIDAY_REFRESH_COUNT, null);
        if (countString != null && countString.length() > 0)
        {
            String[] values = countString.split(REFRESH_COUNT_DIV, 3);
            if (getDateStr(0).equals(values[0]))
                count = Integer.parseInt(values[1]);
        }
        
        return count;
    }
    
    /**
     * Builds a dialog with a date picker and a name field. On OK it stores a new holiday through
     * HolidayMgr and broadcasts the change.
     */
    private void addPrivateHoliday()
    {
        final DatePicker datePicker;
        final EditText holidayName;

        LayoutInflater factory = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
        View v = factory.inflate(R.layout.private_holiday_dialog, null);
        final TextView dateDisplay = (TextView)v.findViewById(R.id.lb_date_display);
        datePicker = (DatePicker)v.findViewById(R.id.lb_date_picker);
        holidayName = (EditText)v.findViewById(R.id.lb_holiday_name);
        Calendar date = Calendar.getInstance();
        setDateDisplay(dateDisplay, date);
        DatePicker.OnDateChangedListener dateChangedListener = new DatePicker.OnDateChangedListener() {
            
            @Override
            public void onDateChanged(DatePicker view, int year,
                    int monthOfYear, int dayOfMonth)
            {
                // A date before now snaps the picker back to today. Re-initialising passes this
                // same listener so it stays attached. Picking today itself is allowed, because
                // userDate takes the current time slightly after today does.
                Calendar today = Calendar.getInstance();
                Calendar userDate = Calendar.getInstance();
                userDate.set(year, monthOfYear, dayOfMonth);
                if (userDate.before(today))
                {
                    datePicker.init(today.get(Calendar.YEAR), today.get(Calendar.MONTH),
                        today.get(Calendar.DAY_OF_MONTH), this);
                    userDate = today;
                }
                setDateDisplay(dateDisplay, userDate);
            }
        };
        datePicker.init(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH),
            dateChangedListener);
        new AlertDialog.Builder(this)
            .setTitle(R.string.lb_holiday_add)
            .setView(v)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    Calendar date = Calendar.getInstance();
                    date.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
                    String name = holidayName.getText().toString();
                    // A blank or whitespace-only name falls back to the field's hint text.
                    if (name == null || name.trim().length() == 0)
                        name = holidayName.getHint().toString();
                    Holiday holiday = new Holiday(true,
                        new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date.getTime()), name);
                    mHolidayMgr.addHoliday(holiday);
                    
                    sendBroadcast(new Intent(getPackageName() + REFRESH_HOLIDAY_INTENT));
                }
            })
            .setNegativeButton(android.R.string.cancel, null)
            .show();
    }
    
    private void setDateDisplay(TextView dateDisplay, Calendar date)
    {
        int flags = DateUtils.FORMAT_SHOW_DATE |
            DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_WEEKDAY;
        dateDisplay.setText(DateUtils.formatDateTime(this, date.getTimeInMillis(), flags));
    }
    
    /**
     * Close errors are ignored, and the field is cleared so a second call does nothing.
     */
    private void closeHolidayCursor()
    {
        if (mHolidayCursor != null)
        {
            try
            {
                mHolidayCursor.close();
            }
            catch (Exception ex)
            {
            }
            mHolidayCursor = null;
        }
    }
    
    private void refreshHolidays(String country, boolean enableAll)
    {
        // The old cursor is closed before being replaced; the query passes the negation of
        // enableAll and the current time to HolidayMgr.
        closeHolidayCursor();
        mHolidayCursor = mHolidayMgr.getHolidayCursor(false, country, !enableAll, Calendar.getInstance());
        mListView.setAdapter(new HolidayAdapter(this, mHolidayCursor));
    }

    /**
     * Binds each holiday row. Private holidays get a delete icon, and the others get a checkbox
     * that turns the holiday on or off. Each change is written through the adapter's own
     * HolidayMgr.
     */
    static class HolidayAdapter
        extends CursorAdapter
    {
        private LayoutInflater mFactory;
        HolidayMgr mHolidayMgr;

        public HolidayAdapter(Context context, Cursor c)
        {
            super(context, c);
            mFactory = LayoutInflater.from(context);
            mHolidayMgr = new HolidayMgr(context);
        }

        @Override
        public void bindView(View view, final Context context, Cursor cursor)
        {
            final Holiday holiday = new Holiday(cursor);
            TextView date = (TextView)view.findViewById(R.id.lb_date);
            date.setText(holiday.date);
            TextView name = (TextView)view.findViewById(R.id.lb_name);
            name.setText(holiday.name);
            View indicator = view.findViewById(R.id.lb_indicator);
            ImageView delete = (ImageView)indicator.findViewById(R.id.lb_delete);
            final CheckBox enable = (CheckBox)indicator.findViewById(R.id.lb_enable);
            // The checkbox and the delete icon are mutually exclusive, chosen by whether the row's
            // holiday is private.
            enable.setVisibility(holiday.isPrivate() ? View.GONE : View.VISIBLE);
            delete.setVisibility(holiday.isPrivate() ? View.VISIBLE : View.GONE);
            enable.setChecked(holiday.enabled);
            
            // The listener is set again on every bind, so a recycled row always acts on the
            // holiday it currently shows.
            indicator.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v)
                {
                    if (holiday.isPrivate())
                    {
                        new AlertDialog.Builder(context)
                            .setTitle(context.getString(R.string.lb_delete_holiday))
                            .setMessage(context.getString(R.string.lb_delete_holiday_confirm, holiday.name))
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    mHolidayMgr.deleteHoliday(holiday.id);
                                    
                                    context.sendBroadcast(new Intent(context.getPackageName() + REFRESH_HOLIDAY_INTENT));
                                }
                            })
                            .setNegativeButton(android.R.string.cancel, null)
                            .show();
                    }
                    else
                    {
                        // The checkbox is toggled first, and its new state is what gets stored. A
                        // toast confirms only when the holiday becomes disabled.
                        enable.toggle();
                        mHolidayMgr.enableHoliday(holiday.id, enable.isChecked());
                        if (!enable.isChecked())
                        {
                            String text = context.getString(R.string.lb_disable_holiday_confirm, holiday.name);
                            Toast t = Toast.makeText(context, text, Toast.LENGTH_LONG);
                            t.show();
                        }
                        
                        context.sendBroadcast(new Intent(context.getPackageName() + REFRESH_HOLIDAY_INTENT));
                    }
                }
            });
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent)
        {
            // Rows are inflated without attaching to the parent; the list attaches them itself.
            return mFactory.inflate(R.layout.holiday_item, parent, false);
        }
    }
}
