/*
 * Builds the time-signal home screen from data supplied by TimeSignalMgr. It shows a summary panel
 * for the default signal with an on/off toggle, a 24-cell grid for the hourly signals, and a list
 * of signals set at any time of day, read through a cursor. All three views are rebuilt in
 * onResume, so changes saved in other screens appear when the user returns. A receiver registered
 * in onCreate and unregistered in onDestroy refreshes the next-signal text whenever ACTION_SET_TS
 * is broadcast. Press highlighting is shared with TimeSignalAdapter through setPressedView, and
 * dispatchTouchEvent clears the highlight when a touch is released or cancelled.
 */
package com.fentavo.timesignal;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.fentavo.timesignal.util.ADUtils;
import com.fentavo.timesignal.util.TSCustomization;
import com.fentavo.timesignal.util.ToastMaster;

import java.text.DateFormatSymbols;
import java.util.Calendar;

public class TimeSignalActivity extends Activity implements
        TimeSignalAdapter.ItemPressListener {

    /**
     * Format patterns passed to DateFormat.format for the hourly grid; the one used is picked per
     * refresh from is24HourMode().
     */
    private static final String M12 = "hh:mm";
    private static final String M24 = "kk:mm";
    /**
     * One grid cell per hour of the day, where the index is the hour (0 to 23). initTsTimeDefault
     * walks this array in order and pairs each cell with the next cursor row, so the order here
     * must match the row order of the every-hour cursor.
     */
    private static final int[] HOUR_IDS = {R.id.hour0, R.id.hour1, R.id.hour2,
            R.id.hour3, R.id.hour4, R.id.hour5, R.id.hour6, R.id.hour7,
            R.id.hour8, R.id.hour9, R.id.hour10, R.id.hour11, R.id.hour12,
            R.id.hour13, R.id.hour14, R.id.hour15, R.id.hour16, R.id.hour17,
            R.id.hour18, R.id.hour19, R.id.hour20, R.id.hour21, R.id.hour22,
            R.id.hour23};
    /**
     * Owned by this activity and read by the list adapter, so it must stay open while the list is
     * shown. It is closed before each replacement and again in onDestroy.
     */
    private Cursor mAnyTimeCursor;

    private LayoutInflater mFactory;
    private TextView mNextTs;
    private FrameLayout mTsDefault;
    private FrameLayout mTsTimeDefault;
    private ListView mTsAnyTime;
    private AdView mAdView;
    private TimeSignalMgr mTimeSignalMgr;
    /**
     * Row last highlighted by the adapter on ACTION_DOWN; setPressedView resets its background
     * when it is replaced or cleared.
     */
    private View mPressedView;

    /** Called when the activity is first created. */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.time_signal);
        mFactory = LayoutInflater.from(this);
        mTimeSignalMgr = new TimeSignalMgr(this);
        mTsDefault = (FrameLayout) findViewById(R.id.ts_default);
        mTsTimeDefault = (FrameLayout) findViewById(R.id.time_default);
        mNextTs = (TextView) findViewById(R.id.next_ts);
        mTsAnyTime = (ListView) findViewById(R.id.ts_list);
        // The id passed here is the cursor row id supplied by the adapter; it is narrowed to int
        // for the settings screen's extra.
        mTsAnyTime.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int pos,
                                    long id) {
                Intent intent = new Intent(TimeSignalActivity.this, TimeSignalSettingsActivity.class);
                intent.putExtra(TimeSignalMgr.TIME_SIGNAL_ID, (int) id);
                startActivity(intent);
            }
        });
        initButtonBar();
        setHeaderText();

        IntentFilter filter = new IntentFilter();
        filter.addAction(TimeSignalMgr.ACTION_SET_TS);
        // The receiver is unregistered in onDestroy; the register and unregister calls must stay
        // paired across the lifecycle.
        registerReceiver(mIntentReceiver, filter);

        showPopupMessage();
    }

    protected void onStart() {
        super.onStart();
        // A fresh ad is requested on every start; requestADView destroys any previous AdView
        // first.
        requestADView();
    }

    protected void onResume() {
        super.onResume();
        // Clears a highlight left behind if the user left the screen in the middle of a press.
        setPressedView(null);
        // All three panels are rebuilt on each resume, so settings edited in other activities show
        // up without any explicit callback.
        initTsDefault();
        initTsTimeDefault();
        initTsAnyTime();

        if (mAdView != null) {
            mAdView.resume();
        }
    }

    public void onPause() {
        // The ad is paused before super.onPause, mirroring onResume, where it is resumed after
        // super.
        if (mAdView != null) {
            mAdView.pause();
        }
        super.onPause();
    }

    public void onDestroy() {
        // Teardown order: stop listening for broadcasts first, then release the toast, the cursor
        // and the ad view.
        unregisterReceiver(mIntentReceiver);
        ToastMaster.cancelToast();
        closeAnyTimeCursor();
        closeADView();
        super.onDestroy();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is cleared and reinflated on every prepare, so item visibility always reflects
        // the current state rather than the state at first creation.
        menu.clear();

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.time_signal_menu, menu);

        // The delete group is hidden only when a cursor exists and has zero rows; if the cursor is
        // null, the group stays visible.
        if (mAnyTimeCursor != null && mAnyTimeCursor.getCount() == 0) {
            menu.setGroupVisible(R.id.group_delete, false);
        }

        // Hidden on API levels below 16 (Jelly Bean).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            menu.findItem(R.id.menu_check_plus).setVisible(false);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.enable_ts) {
            // After the enabled state is stored, setNextAlert reschedules the next alert and the
            // hourly grid is redrawn so its colours match the new state.
            mTimeSignalMgr.enableTimeSignal(true, false);
            mTimeSignalMgr.setNextAlert();
            initTsTimeDefault();
        } else if (item.getItemId() == R.id.disable_ts) {
            mTimeSignalMgr.enableTimeSignal(false, false);
            mTimeSignalMgr.setNextAlert();
            initTsTimeDefault();
        } else if (item.getItemId() == R.id.menu_item_favorite) {
            // Any exception, such as having no app that handles the market: scheme, is swallowed,
            // so the tap does nothing in that case.
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://details?id=com.fentavo.timesignal"));
                startActivity(intent);
            } catch (Exception e) {
            }
        } else if (item.getItemId() == R.id.menu_item_share) {
            try {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(
                        Intent.EXTRA_TEXT,
                        "https://play.google.com/store/apps/details?id=com.fentavo.timesignal");
                intent.putExtra(Intent.EXTRA_TITLE, getString(R.string.share_title));
                intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_title));
                startActivity(Intent.createChooser(intent, getString(R.string.share_menu)));
            } catch (Exception e) {
            }
        } else if (item.getItemId() == R.id.menu_check_plus) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://details?id=com.fentavo.acplus"));
                startActivity(intent);
            } catch (Exception e) {
            }
        } else if (item.getItemId() == R.id.menu_delete_disable) {
            new AlertDialog.Builder(this).setTitle(getString(R.string.delete))
                    .setMessage(getString(R.string.delete_disable_confirm))
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // After the deletion, setNoneMsg re-counts the rows through the
                            // manager to decide whether the empty-list message is shown.
                            mTimeSignalMgr.deleteTimeSignal(true);
                            setNoneMsg();
                        }
                    }).setNegativeButton(android.R.string.cancel, null).show();
        } else if (item.getItemId() == R.id.menu_delete_all) {
            new AlertDialog.Builder(this).setTitle(getString(R.string.delete))
                    .setMessage(getString(R.string.delete_all_confirm))
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mTimeSignalMgr.deleteTimeSignal(false);
                            setNoneMsg();
                        }
                    }).setNegativeButton(android.R.string.cancel, null).show();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Finishes directly instead of using the default back handling.
        finish();
    }

    private void setHeaderText() {
        // The title is the app name followed by today's date, including the weekday and year; it
        // is computed only in onCreate.
        setTitle(getString(R.string.app_name)
                + ": "
                + DateUtils.formatDateTime(TimeSignalActivity.this,
                System.currentTimeMillis(), DateUtils.FORMAT_SHOW_DATE
                        | DateUtils.FORMAT_SHOW_YEAR
                        | DateUtils.FORMAT_SHOW_WEEKDAY));
    }

    private void showPopupMessage() {
        // Both extras come from the launching intent. The upgrade text is used only when the popup
        // text is non-empty; it is appended after a blank line and also adds a button that opens a
        // store listing.
        String msg = getIntent().getStringExtra(LaunchActivity.POPUP_MESSAGE);
        if (msg != null && msg.length() > 0) {
            String upgradeMsg = getIntent().getStringExtra(LaunchActivity.UPGRADE_MESSAGE);
            if (upgradeMsg != null && upgradeMsg.length() > 0) {
                msg += "\n\n" + upgradeMsg;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.show_message_title))
                    .setMessage(msg)
                    .setIcon(R.drawable.ic_launcher)
                    .setPositiveButton(R.string.done,
                            new DialogInterface.OnClickListener() {
                                // The empty handler still closes the dialog, because AlertDialog
                                // dismisses itself on any button click.
                                public void onClick(DialogInterface dialog, int w) {
                                }
                            });
            if (upgradeMsg != null && upgradeMsg.length() > 0) {
                builder.setNegativeButton(R.string.check_now,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int w) {
                                try {
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    intent.setData(Uri.parse("market://details?id=com.fentavo.acplus"));
                                    startActivity(intent);
                                } catch (Exception e) {
                                }
                            }
                        });
            }
            builder.show();
        }
    }

    private void initTsAnyTime() {
        // The old cursor is closed before a new one is queried, and a new adapter is built on
        // every resume.
        closeAnyTimeCursor();
        mAnyTimeCursor = mTimeSignalMgr.getAnyTimeCursor();
        // The empty message is shown when the cursor is null or has no rows; the adapter still
        // receives the cursor, and CursorAdapter treats a null cursor as an empty list.
        if (mAnyTimeCursor == null || mAnyTimeCursor.getCount() == 0) {
            findViewById(R.id.ts_none).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.ts_none).setVisibility(View.GONE);
        }
        mTsAnyTime.setAdapter(new TimeSignalAdapter(this, this,
                mAnyTimeCursor));
    }

    private void setNoneMsg() {
        // Uses a count from the manager rather than the list cursor, which is not re-queried after
        // a deletion.
        int count = mTimeSignalMgr.getAnytimeTSCount();
        if (count == 0) {
            findViewById(R.id.ts_none).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.ts_none).setVisibility(View.GONE);
        }
    }

    private void closeAnyTimeCursor() {
        if (mAnyTimeCursor != null) {
            try {
                // Errors during close are ignored. Setting the field to null makes repeated calls
                // no-ops.
                mAnyTimeCursor.close();
            } catch (Exception e) {
            }
            mAnyTimeCursor = null;
        }
    }

    private void initTsTimeDefault() {
        // The previous inflation is removed so that repeated resumes do not stack copies of the
        // grid.
        if (mTsTimeDefault.getChildCount() > 0) {
            mTsTimeDefault.removeAllViews();
        }

        Cursor cursor = mTimeSignalMgr.getEveryHourCursor();
        if (cursor != null) {
            try {
                // If the cursor has no rows, nothing is inflated and the panel stays empty.
                if (cursor.moveToFirst()) {
                    // With attachToRoot set to true, inflate returns mTsTimeDefault itself, so the
                    // touch and click listeners below are attached to the container, while
                    // findViewById still searches the inflated grid.
                    View defaultView = mFactory.inflate(R.layout.every_hour_time,
                                                        mTsTimeDefault, true);
                    defaultView.setOnTouchListener(new BackgroundColorTouchListener());
                    defaultView.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            Intent intent = new Intent(TimeSignalActivity.this, TimeSignalListActivity.class);
                            intent.putExtra(TimeSignalListActivity.EXTRA_ON_THE_HOUR, true);
                            startActivity(intent);
                        }
                    });

                    boolean is24 = mTimeSignalMgr.is24HourMode();
                    String format = is24 ? M24 : M12;
                    // getAmPmStrings returns the locale's AM string at index 0 and the PM string
                    // at index 1.
                    String[] ampmArray = new DateFormatSymbols().getAmPmStrings();

                    // The calendar starts at midnight today and moves forward one hour per cell.
                    // For example, cell 13 is 13:00, which formats as "01:00" with the PM string
                    // in 12-hour mode.
                    Calendar calendar = Calendar.getInstance();
                    calendar.set(Calendar.HOUR_OF_DAY, 0);
                    calendar.set(Calendar.MINUTE, 0);
                    calendar.set(Calendar.SECOND, 0);
                    calendar.set(Calendar.MILLISECOND, 0);
                    for (int id : HOUR_IDS) {
                        // The signal is built from the current row before the cursor advances at
                        // the bottom of the loop.
                        TimeSignal ts = new TimeSignal(cursor);
                        View item = defaultView.findViewById(id);
                        TextView timeDisplay = (TextView) item.findViewById(R.id.timeDisplay);
                        timeDisplay.setText(DateFormat.format(format, calendar));
                        TextView am_pm = (TextView) item.findViewById(R.id.am_pm);
                        // In 24-hour mode the am_pm view keeps whatever text the layout gives it.
                        if (!is24) {
                            if (calendar.get(Calendar.AM_PM) == Calendar.AM) {
                                am_pm.setText(ampmArray[0]);
                            } else {
                                am_pm.setText(ampmArray[1]);
                            }
                        }

                        if (ts.enabled) {
                            timeDisplay.setTextColor(getResources().getColor(
                                    R.color.ts_on));
                            am_pm.setTextColor(getResources().getColor(
                                    R.color.dimGray));
                        } else {
                            timeDisplay.setTextColor(getResources().getColor(
                                    R.color.lightGray));
                            am_pm.setTextColor(getResources().getColor(
                                    R.color.lightGray));
                        }
                        calendar.add(Calendar.HOUR_OF_DAY, 1);
                        // If the cursor has fewer than 24 rows, the loop stops early and the
                        // remaining cells keep their layout defaults.
                        if (!cursor.moveToNext()) {
                            break;
                        }
                    }
                }
            } finally {
                // The finally block closes the cursor even if inflation or a view lookup throws.
                if(cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    private void initTsDefault() {
        if (mTsDefault.getChildCount() > 0) {
            mTsDefault.removeAllViews();
        }
        // Here too, inflating with attachToRoot set to true returns mTsDefault, and the fields are
        // looked up inside it.
        View defaultView = mFactory.inflate(R.layout.time_signal_default,
                mTsDefault, true);
        TimeSignal ts = mTimeSignalMgr.getDefaultTimeSignal();

        TextView volume = (TextView) defaultView.findViewById(R.id.volume);
        // A stored volume of 80, for example, is shown as "80%".
        volume.setText(ts.volume + "%");

        if (ts.correction == 1) {
            TextView correction = (TextView) defaultView
                    .findViewById(R.id.correction);
            correction.setText(getString(R.string.on));
        } else {
            TextView correction = (TextView) defaultView
                    .findViewById(R.id.correction);
            correction.setText(getString(R.string.off));
        }

        if (ts.vibrate == 1) {
            TextView vibrate = (TextView) defaultView.findViewById(R.id.vibrate);
            vibrate.setText(getString(R.string.on));
        } else {
            TextView vibrate = (TextView) defaultView.findViewById(R.id.vibrate);
            vibrate.setText(getString(R.string.off));
        }

        // A replay value of zero is shown as the literal text "1-12"; any other value is shown as
        // its number.
        if (ts.replay != 0) {
            TextView replay = (TextView) defaultView.findViewById(R.id.replay);
            replay.setText(Integer.toString(ts.replay));
        } else {
            TextView replay = (TextView) defaultView.findViewById(R.id.replay);
            replay.setText("1-12");
        }

        if (ts.manner == 1) {
            TextView manner = (TextView) defaultView.findViewById(R.id.manner);
            manner.setText(getString(R.string.on));
        } else {
            TextView manner = (TextView) defaultView.findViewById(R.id.manner);
            manner.setText(getString(R.string.off));
        }

        // ringtone_values and ringtone_entries are used as parallel arrays: the index where
        // ts.ringtone matches in the values array selects the label. For example, values
        // {"0","1","2"} with ringtone 2 select entries[2]. If there is no match, INIT_RINGTONE
        // itself is used as the index.
        String[] ringtone_values = getResources().getStringArray(
                R.array.ringtone_values);
        Integer defaultValue = Integer.valueOf(TimeSignalMgr.INIT_RINGTONE);
        for (int i = 0; i < ringtone_values.length; i++) {
            if (ringtone_values[i].equals(String.valueOf(ts.ringtone))) {
                defaultValue = i;
                break;
            }
        }
        TextView ringtone = (TextView) defaultView.findViewById(R.id.ringtone);
        ringtone.setText(getResources().getStringArray(R.array.ringtone_entries)[defaultValue]);

        TextView repeat = (TextView) defaultView.findViewById(R.id.repeat);
        // The repeat text is built from the day-of-week set together with the holiday value.
        repeat.setText(ts.daysOfWeek.toString(TimeSignalActivity.this, true, ts.holiday));

        View indicator = defaultView.findViewById(R.id.indicator);
        final ImageView barOnOff = (ImageView) indicator
                .findViewById(R.id.bar_onoff);
        barOnOff
                .setImageResource(ts.enabled ? R.drawable.ic_indicator_on : R.drawable.ic_indicator_off);
        final CheckBox clockOnOff = (CheckBox) indicator
                .findViewById(R.id.timesignal_onoff);
        clockOnOff.setChecked(ts.enabled);
        // A tap anywhere on the indicator flips the checkbox, and its new state is then stored and
        // drawn.
        indicator.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clockOnOff.toggle();
                updateIndicatorAndTimeSignal(clockOnOff.isChecked(), barOnOff);
            }
        });

        // Runs last, after the panel has been rebuilt, so the next-signal line matches the data
        // just read.
        updateNextTs();
    }

    private void updateNextTs() {
        if (mNextTs != null) {
            mNextTs.setText(getString(R.string.next)
                    + mTimeSignalMgr.getNextTs());
        }
    }

    private void initButtonBar() {
        // One touch listener is shared by all three icons.
        BackgroundColorTouchListener touchListener = new BackgroundColorTouchListener();
        ImageView add = (ImageView) findViewById(R.id.icon_alarm);
        add.setOnTouchListener(touchListener);
        add.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // When getInstalledAlarmCalendarPackage returns null, a placeholder activity is
                // opened. Otherwise that app's intent is started and this screen finishes.
                final String ALARM_CALENDAR = TSCustomization.getInstalledAlarmCalendarPackage(TimeSignalActivity.this);
                if (ALARM_CALENDAR == null) {
                    startActivity(new Intent(TimeSignalActivity.this, DummyAlarmCalendarActivity.class));
                } else {
                    startActivity(TSCustomization.getAlarmCalendarActionIntent(ALARM_CALENDAR));
                    finish();
                }
            }
        });
        add = (ImageView) findViewById(R.id.icon_add);
        add.setOnTouchListener(touchListener);
        add.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(TimeSignalActivity.this, TimeSignalSettingsActivity.class));
            }
        });
        ImageView setting = (ImageView) findViewById(R.id.icon_setting);
        setting.setOnTouchListener(touchListener);
        setting.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(TimeSignalActivity.this, SettingsActivity.class));
            }
        });
    }

    private void updateIndicatorAndTimeSignal(boolean checked,
                                                     ImageView barOnOff) {
        barOnOff
                .setImageResource(checked ? R.drawable.ic_indicator_on : R.drawable.ic_indicator_off);
        // Stores the default signal's enabled flag through the manager, after the image has been
        // updated.
        mTimeSignalMgr.enableDefaultTimeSignal(checked);
    }

    /**
     * Delivered on the main thread, so it can update mNextTs directly.
     */
    private BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            updateNextTs();
        }
    };

    /**
     * Sees every touch before the views do. The mask drops the pointer index. A release or cancel
     * anywhere clears the row highlight, while ACTION_DOWN is left to the adapter rows.
     */
    public boolean dispatchTouchEvent(MotionEvent ev) {
        final int action = ev.getAction();
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                setPressedView(null);
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void setPressedView(View view) {
        // The previous row is reset to whiteSmoke before the new one is recorded, so at most one
        // row stays highlighted.
        if (mPressedView != null) {
            mPressedView.setBackgroundColor(getResources().getColor(
                    R.color.whiteSmoke));
        }
        mPressedView = view;
    }

    /**
     * Destroy errors are ignored, and the field is set to null so the null checks in onResume and
     * onPause skip it.
     */
    private void closeADView() {
        if (mAdView != null) {
            try {
                mAdView.destroy();
            } catch (Exception e) {
            }
            mAdView = null;
        }
    }

    private void requestADView() {
        closeADView();
        mAdView = ADUtils.requestAD(this);
    }
}
