/*
 * Lets the user choose the weekdays on which a time signal repeats and how it treats holidays, or
 * inherit the repeat of a default signal. Committed values live in mDaysOfWeek, mHoliday and
 * mUseDefault. The dialogs edit the mNew copies, and closeDialog copies them back, refreshes the
 * summary and runs the optional callback. With no default signal the standard list dialog shows a
 * day checklist. With a default signal, a two-item chooser either commits "use default" at once or
 * opens a second checklist dialog with its own Done and Cancel buttons.
 */
package com.fentavo.timesignal;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import java.text.DateFormatSymbols;
import java.util.Calendar;

public class RepeatPreference extends ListPreference  {
    private TimeSignal.DaysOfWeek mDaysOfWeek = new TimeSignal.DaysOfWeek(0);
    private TimeSignal.DaysOfWeek mNewDaysOfWeek = new TimeSignal.DaysOfWeek(0);
    private int mHoliday;
    private int mNewHoliday;
    private TimeSignal mDefaultTs;
    private boolean mUseDefault;
    private boolean mNewUseDefault;
    private Runnable mPositiveCallBack;
    
    public RepeatPreference(final Context context, AttributeSet attrs) {
        super(context, attrs); 
        
        // Weekday names come from the default locale and are ordered Monday first, so checklist
        // positions 0 to 6 are passed unchanged to DaysOfWeek.set.
        DateFormatSymbols s = new DateFormatSymbols();
        String[] days = s.getWeekdays();
        String[] entries = { days[Calendar.MONDAY], days[Calendar.TUESDAY],
                days[Calendar.WEDNESDAY], days[Calendar.THURSDAY],
                days[Calendar.FRIDAY], days[Calendar.SATURDAY],
                days[Calendar.SUNDAY], };
        setEntries(entries);
        // The list's own value is never set from the selection; the chosen days are held in the
        // DaysOfWeek fields.
        setEntryValues(entries);
        mPositiveCallBack = null;
    }
    
    /**
     * The super method is not called, so the ListPreference value is not written. A cancel leaves
     * the committed fields untouched, and the working copies are reset on the next opening.
     */
    protected void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            closeDialog();
        }
    }

    /**
     * The committed fields are updated before refreshSummary reads them and before the callback
     * runs, so the callback sees the new values through the getters.
     */
    private void closeDialog() {
        mDaysOfWeek.set(mNewDaysOfWeek);
        mHoliday = mNewHoliday;
        mUseDefault = mNewUseDefault;
        refreshSummary();
        if (mPositiveCallBack != null) {
            mPositiveCallBack.run();
        }
    }
    
    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder diagBuilder) {
        // With no default signal the day list is shown directly, starting from the committed
        // values, and the standard OK button commits through onDialogClosed.
        if(mDefaultTs == null) {
            mNewDaysOfWeek.set(mDaysOfWeek);
            mNewHoliday = mHoliday;
            initDiagBuilder(diagBuilder);
        } else {
            // The first item shows the default signal's repeat text after a prefix, and the second
            // opens the custom editor; the preselected item follows mUseDefault.
            final CharSequence[] items = {getContext().getString(R.string.default_prex) + mDefaultTs.daysOfWeek.toString(
                    getContext(), true, mDefaultTs.holiday), getContext().getString(R.string.day_of_week)};
    
            //Choose between the default repeat and a custom one
            diagBuilder.setSingleChoiceItems(
                    items, 
                    mUseDefault ? 0 : 1, 
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Choosing the default commits only the flag; the day and holiday
                            // fields keep their committed values, but the getters report -1 while
                            // the flag is set.
                            if(which == 0) {
                                mNewUseDefault = true;
                                closeDialog();
                                dialog.dismiss();
                            } else {
                                mNewUseDefault = false;
                                // The editor starts from the committed days, which drops edits
                                // from an earlier cancelled pass.
                                mNewDaysOfWeek.set(mDaysOfWeek);
                                mNewHoliday = mHoliday;
                                
                                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                                initDiagBuilder(builder);
                                builder
                                .setPositiveButton(getContext().getResources().getString(R.string.done),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface repeatDialog, int which) {
                                                closeDialog();
                                                // This also closes the outer chooser; the inner
                                                // dialog closes itself when a button is pressed.
                                                dialog.dismiss();
                                            }
                                        })
                                .setNegativeButton(getContext().getResources().getString(R.string.cancel),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface repeatDialog, int which) {
                                                // Cancel only resets the working copies, and the
                                                // chooser stays open for another pick.
                                                mNewDaysOfWeek.set(mDaysOfWeek);
                                                mNewHoliday = mHoliday;
                                            }
                                        })
                                .show();
                            }
                        }
                    })
                    .setTitle(getContext().getResources().getString(R.string.repeat_title))
                    .setPositiveButton(null, null);
        }
    }
    
    private void initDiagBuilder(AlertDialog.Builder diagBuilder) {
        final CharSequence[] entries = getEntries();
        
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.repeat_dialog_title, null);
        Spinner holidayBehavior = (Spinner) layout.findViewById(R.id.holidayBehavior);
        // The committed holiday mode is used directly as the spinner position.
        holidayBehavior.setSelection(mHoliday);
        
        holidayBehavior.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // The spinner position is stored directly as the working holiday mode.
                mNewHoliday = pos;
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            } 
        });
        
        diagBuilder.setMultiChoiceItems(entries, 
                    mDaysOfWeek.getBooleanArray(), 
                    new DialogInterface.OnMultiChoiceClickListener() {
                        public void onClick(DialogInterface dialog, int which,
                                boolean isChecked) {
                            mNewDaysOfWeek.set(which, isChecked);
                        }
                    })
                    .setCustomTitle(layout);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
    }
    
    public void setDaysOfWeek(int daysOfWeek, int holiday, TimeSignal defaultTs) {
        mDefaultTs = defaultTs;
        // Inheriting needs both the -1 marker and a default signal.
        mUseDefault = (daysOfWeek == -1) && (defaultTs != null);
        mNewUseDefault = mUseDefault;
        
        if(mUseDefault) {
            // The default's days are copied into the existing object, so the checklist shows the
            // inherited repeat.
            mDaysOfWeek.set(defaultTs.daysOfWeek);
            mHoliday = defaultTs.holiday;
        } else {
            // A fresh object is created here, so mNewDaysOfWeek, which is a separate instance,
            // never shares it.
            mDaysOfWeek = new TimeSignal.DaysOfWeek(daysOfWeek);
            mHoliday = holiday;
        }
        
        mNewDaysOfWeek.set(mDaysOfWeek);
        mNewHoliday = mHoliday;
        refreshSummary();
    }

    public int getDaysOfWeek() {
        // A signal with its own days returns their coded bits, and an inheriting one returns -1.
        return mUseDefault ? -1 : mDaysOfWeek.getCoded();
    }
    
    public int getHoliday() {
        return mUseDefault ? -1 : mHoliday;
    }
    
    public void setPositiveCallBack(Runnable positiveCallBack) {
        mPositiveCallBack = positiveCallBack;
    }

    private void refreshSummary() {
        if(mUseDefault && mDefaultTs != null) {
            setSummary(getContext().getString(R.string.default_prex) + mDefaultTs.daysOfWeek.toString(
                    getContext(), true, mDefaultTs.holiday));
        } else {
            setSummary(mDaysOfWeek.toString(getContext(), true, mHoliday));
        }
    }
}
