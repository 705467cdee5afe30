/*
 * Edits a volume percentage from 0 to mMaxValue with a seek bar. For non-default signals it also
 * offers a checkbox to inherit the default volume, stored as -1. setValue must be called first,
 * because it supplies the value, the default, and whether this is the default signal's own
 * preference. While the dialog is open, onProgressChanged tracks the bar in mNewValue and the
 * value label. onDialogClosed commits that value, or -1 when the box is ticked, then refreshes the
 * summary and runs the optional callback. DialogPreference binds the dialog view before preparing
 * the builder, so mSeekBar already exists when the title checkbox uses it.
 */
package com.fentavo.timesignal;

import android.app.AlertDialog;
import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

public class SeekBarPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {
    private SeekBar mSeekBar; 
    private TextView mValueText;
    private CheckBox mUseDefault;
    private int mMaxValue = 100;
    private int mValue;
    private int mNewValue;
    private int mDefaultValue;
    private boolean mIsDefaultPref;
    private Runnable mPositiveCallBack;
    
    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        setDialogLayoutResource(R.layout.preference_seekbar);
        setPositiveButtonText(android.R.string.ok);
        setNegativeButtonText(android.R.string.cancel);
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.volume_dialog_title, null);
        mUseDefault = (CheckBox) v.findViewById(R.id.useDefault);
        // The box starts ticked only when the stored value is the -1 marker, and it stays hidden
        // for the default preference.
        mUseDefault.setChecked(mValue == -1);
        if(!mIsDefaultPref) {
            mUseDefault.setVisibility(View.VISIBLE);
            mUseDefault.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Ticking the box disables the bar and moves it to the default, which also
                    // updates mNewValue through onProgressChanged.
                    mSeekBar.setEnabled(!isChecked);
                    if(isChecked) {
                        mSeekBar.setProgress(mDefaultValue);
                    }
                }
            });
            mSeekBar.setEnabled(mValue != -1);
        }
        builder.setCustomTitle(v);
    }
    
    @Override 
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        
        // An inheriting value opens the bar at the default; for example, -1 with a default of 70
        // shows 70%.
        int value = mValue;
        
        if(value == -1) {
            value = mDefaultValue;
        }
        // The bar reports no change when it already stands at value, so a value dragged before a
        // cancel is dropped here.
        mNewValue = value;
        mSeekBar = (SeekBar)view.findViewById(R.id.seekbar);
        mSeekBar.setMax(mMaxValue);
        mSeekBar.setOnSeekBarChangeListener(this);
        mSeekBar.setProgress(value);
        
        mValueText = (TextView) view.findViewById(R.id.seekbar_value);
        setValueText(value);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if(positiveResult) {
            mValue = mNewValue;
            // The default preference ignores the box, so its committed value is always the bar
            // position.
            if(mUseDefault.isChecked() && !mIsDefaultPref) {
                mValue = -1;
            } 
            
            refreshSummary();
            if(mPositiveCallBack != null) {
                mPositiveCallBack.run();
            }
        } else {
            // A cancel drops a changed box too, so getValue keeps the stored value.
            mUseDefault.setChecked(mValue == -1);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        mNewValue = progress;
        setValueText(progress);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
    
    public void setValue(int value, int defaultValue, boolean isDefaultPref) {
        mDefaultValue = defaultValue;
        mValue = value;
        mNewValue = value;
        mIsDefaultPref = isDefaultPref;
        
        refreshSummary();
    }
    
    public int getValue() {
        // This reads the live checkbox, which a cancel resets to the stored state. Before the
        // first dialog the box is null, and mValue is returned.
        return (mUseDefault != null && mUseDefault.isChecked()) ? -1 : mValue; 
    }
    
    public void setPositiveCallBack(Runnable positiveCallBack) {
        mPositiveCallBack = positiveCallBack;
    }
    
    private void setValueText(int value) {
        if(mValueText != null) {
            mValueText.setText(value + "%");
        }
    }
    
    private void refreshSummary() {
        String summary;
        if(mValue == -1) {
            // For example, a default of 70 gives the prefix and 70, followed by a percent sign and
            // the volume summary text.
            summary = getContext().getString(R.string.default_prex) + mDefaultValue;
        } else {
            summary = Integer.toString(mValue);
        }
        setSummary(summary + "%" + getContext().getString(R.string.volume_summary));
    }
}
