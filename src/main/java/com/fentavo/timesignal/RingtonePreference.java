/*
 * Lets the user choose the sound a time signal plays, or inherit the default signal's sound. One
 * choice is text-to-speech, and its spoken text is edited in a second dialog. The committed
 * ringtone and text sit in mRingtone and mTTSText, while the dialog writes the mNew copies.
 * closeDialog copies those back, refreshes the summary and runs the optional callback. The string
 * "-1" in mRingtone means "use the default signal", and the default's ringtone and text then fill
 * the summary. setRingtone supplies the values and the default signal that both the dialog and the
 * summary read.
 */
package com.fentavo.timesignal;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.fentavo.timesignal.util.TTSUtils;
import com.fentavo.timesignal.util.ToastMaster;

public class RingtonePreference extends ListPreference {
    private String mRingtone;
    private String mNewRingtone;
    private String mTTSText;
    private String mNewTTSText;
    private TTSUtils mTTSUtils;
    private TimeSignal mDefaultTs;
    private Runnable mPositiveCallBack = null;
    
    public RingtonePreference(final Context context, AttributeSet attrs) {
        super(context, attrs); 
    }
    
    protected void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            closeDialog();
        }
    }
    
    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder diagBuilder) {
        // Each opening resets the working copies, so edits from a dialog that was left without a
        // pick are dropped.
        mNewRingtone = mRingtone;
        mNewTTSText = mTTSText;
        
        diagBuilder
        .setSingleChoiceItems(getEntries(), 
                getSelectIndex(), 
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The picked value is written before the TTS check. A TTS pick that is
                        // then cancelled or unavailable leaves mNewRingtone changed but commits
                        // nothing until closeDialog runs.
                        mNewRingtone = getEntryValues()[which].toString();
                        if(TimeSignalMgr.RINGTONE_TTS.equals(mNewRingtone)) {
                            // The text editor opens only when the engine is initialized and its
                            // language is installed. Otherwise a toast appears and the list stays
                            // open with nothing committed.
                            if(mTTSUtils != null && mTTSUtils.isInitSuccess()
                                    && mTTSUtils.isLanguageInstalled()) {
                                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                View layout = inflater.inflate(R.layout.tts_dialog, null);
                                
                                TextView language = (TextView) layout.findViewById(R.id.tts_language);
                                language.setText(mTTSUtils.getDefaultEngineLanguage());
                                
                                final EditText ttsText = (EditText) layout.findViewById(R.id.tts_text);
                                String textStr;
                                // A text of "-1" means inherit, so the editor starts from the
                                // default signal's text; blank text is replaced by TTS_TIME.
                                if ("-1".equals(mTTSText)) {
                                    textStr = mDefaultTs.tts;
                                } else {
                                    textStr = mTTSText;
                                }
                                ttsText.setText((textStr.trim().length() == 0) ? TimeSignalMgr.TTS_TIME : textStr);
                                
                                new AlertDialog.Builder(getContext())
                                .setTitle(R.string.tts_title)
                                .setView(layout)
                                .setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface ttsDialog, int button) {
                                        mNewTTSText = ttsText.getText().toString();
                                        // Blank input is stored as TTS_TIME, so a committed TTS
                                        // text is never blank.
                                        if(mNewTTSText.trim().length() == 0) {
                                            mNewTTSText = TimeSignalMgr.TTS_TIME;
                                        }
                                        closeDialog();
                                        // The ringtone list is closed as well once the TTS choice
                                        // is committed.
                                        dialog.dismiss();
                                    }
                                })
                                .setNegativeButton(R.string.cancel, null)
                                .show();
                            } else {
                                Toast toast = Toast.makeText(getContext(), getContext().getString(R.string.not_available_msg), Toast.LENGTH_LONG);
                                ToastMaster.setToast(toast);    
                                toast.show();
                            }
                        } else {
                            // A plain sound keeps the committed text, so switching away from TTS
                            // does not lose it.
                            mNewTTSText = mTTSText;
                            closeDialog();
                            dialog.dismiss();
                        } 
                    }
                })
                .setTitle(getContext().getResources().getString(R.string.ringtone_title))
                .setPositiveButton(null, null);
    }

        @Override 
        public CharSequence getSummary() {
            CharSequence summary;
            try {
                summary = super.getSummary();
            } catch (Exception e) {
                Toast toast = Toast.makeText(getContext(), getContext().getString(R.string.prohibit_char), Toast.LENGTH_LONG);
                ToastMaster.setToast(toast);
                
                toast.show();
                summary = "";
            }
            return summary;
        }

        private int getSelectIndex() {
            // The index stays -1 when no entry value equals mRingtone, which leaves no item
            // checked.
            int select = -1;
            CharSequence[] entryValues = getEntryValues();
            
            for (int i = 0; i < entryValues.length; i++) {
                if (entryValues[i].toString().equals(mRingtone)) {
                    select = i;
                    break;
                }
            }
            return select;
        }
        
        public void setRingtone(String ringtone, String tts, TimeSignal defaultTs) {
            mRingtone = ringtone;
            mTTSText = tts;
            mDefaultTs = defaultTs;
            refreshSummary();
        }
        
        public void setTTSUtils(TTSUtils ttsUtils) {
            mTTSUtils = ttsUtils;
        }

        public String getRingtone() {
            return mRingtone;
        }
        
        public String getTTSText() {
            // While inheriting, this returns the "-1" marker from mRingtone, so callers get the
            // inherit marker for the text as well.
            if(isDefault()) {
                return mRingtone;
            } else {
                return mTTSText;
            }
        }
        
        public void setPositiveCallBack(Runnable positiveCallBack) {
            mPositiveCallBack = positiveCallBack;
        }
        
        private void refreshSummary() {
            CharSequence value;
            StringBuilder summary = new StringBuilder();
            if(isDefault()) {
                // The default signal stores its ringtone as an int, which is turned into a string
                // here to match the entry values.
                value = Integer.toString(mDefaultTs.ringtone);
                summary.append(getContext().getString(R.string.default_prex));
            } else {
                value = mRingtone;
            }
            
            CharSequence[] entryValues = getEntryValues();
            for (int i = 0; i < entryValues.length; i++) {
                if (entryValues[i].toString().equals(value)) {
                   CharSequence entryText = getEntries()[i];
                   summary.append(entryText);
                   break;
                }
            }
            
            // For TTS, the spoken text follows the entry's label after a single space.
            if(TimeSignalMgr.RINGTONE_TTS.equals(value)) {
                summary.append(" ");
                if(isDefault()) {
                    summary.append(mDefaultTs.tts);
                } else {
                    summary.append(mTTSText);
                }
            }
            setSummary(summary.toString());
        }
        
        private boolean isDefault() {
            // Only the ringtone carries the inherit marker; mTTSText is not checked.
            return "-1".equals(mRingtone);
        }

        private void closeDialog() {
            mRingtone = mNewRingtone;
            mTTSText = mNewTTSText;
            refreshSummary();
            if(mPositiveCallBack != null) {
                mPositiveCallBack.run();
            }
        }
    }
