/*
 * Binds each row of the any-time signal cursor to an inflated time_signal_item view, showing its
 * time, AM/PM mark, on/off indicator and attribute icons. Toggling a row's indicator stores the
 * new state through the adapter's own TimeSignalMgr and reschedules the next alert. On ACTION_DOWN
 * a row reports itself to the ItemPressListener before highlighting itself, so the listener can
 * reset the row pressed before it.
 */
package com.fentavo.timesignal;

import android.content.Context;
import android.database.Cursor;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormatSymbols;
import java.util.Calendar;

final class TimeSignalAdapter extends CursorAdapter {

    /**
     * Implemented by the hosting activity; it receives the row being pressed and is responsible
     * for resetting the row pressed before it.
     */
    public interface ItemPressListener {
        public void setPressedView(View view);
    }

    private LayoutInflater mFactory;
    private TimeSignalMgr mTimeSignalMgr;
    private final ItemPressListener mItemPressListener;

    /**
     * The two-argument CursorAdapter constructor also turns on automatic requery, and a null
     * cursor is accepted and shows an empty list.
     */
    public TimeSignalAdapter(ItemPressListener listener, Context context, Cursor cursor) {
        super(context, cursor);
        mItemPressListener = listener;
        mFactory = LayoutInflater.from(context);
        mTimeSignalMgr = new TimeSignalMgr(context);
    }

    @Override
    public void bindView(final View view, final Context context, Cursor cursor) {

        // The listeners are set again on every bind because list rows are recycled. The handler
        // returns false so the list still receives the click for the row.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                final int action = event.getAction();
                switch (action & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        // The press is reported before the highlight is applied, so that resetting
                        // the previous row cannot overwrite this row's colour when both are the
                        // same recycled view.
                        mItemPressListener.setPressedView(view);
                        view.setBackgroundColor(context.getResources().getColor(
                                R.color.item_pressed));
                        break;
                }
                return false;
            }
        });

        // Captured as final so the indicator's click handler toggles the id of the row bound here.
        final TimeSignal ts = new TimeSignal(cursor);
        // Set indicator
        View indicator = view.findViewById(R.id.indicator);
        final ImageView barOnOff = (ImageView) indicator.findViewById(R.id.bar_onoff);
        barOnOff
                .setImageResource(ts.enabled ? R.drawable.ic_item_on : R.drawable.ic_item_off);
        final CheckBox clockOnOff = (CheckBox) indicator.findViewById(R.id.timesignal_onoff);
        clockOnOff.setChecked(ts.enabled);
        indicator.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clockOnOff.toggle();
                updateIndicatorAndTimeSignal(ts.id, clockOnOff.isChecked(), barOnOff);
            }
        });

        // Uses today's date with the stored hour and minute. For example, 18:30 formats as "06:30"
        // with the PM string in 12-hour mode.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, ts.hour);
        calendar.set(Calendar.MINUTE, ts.minutes);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        boolean is24 = mTimeSignalMgr.is24HourMode();
        String format = is24 ? TimeSignalListActivity.M24 : TimeSignalListActivity.M12;

        TextView timeDisplay = (TextView) view.findViewById(R.id.timeDisplay);
        timeDisplay.setText(DateFormat.format(format, calendar));
        if (!is24) {
            String[] ampmStr = (new DateFormatSymbols()).getAmPmStrings();
            TextView amPm = (TextView) view.findViewById(R.id.am_pm);
            if (calendar.get(Calendar.AM_PM) == Calendar.AM) {
                amPm.setText(ampmStr[0]);
            } else {
                amPm.setText(ampmStr[1]);
            }
        }

        updateAttrView((LinearLayout) view.findViewById(R.id.timesignalAttr), ts);
    }

    /**
     * A value of -1 in a field hides its icon, and any other value shows it. The repeat icon is
     * shown when either the holiday value or the coded days differ from -1.
     */
    private void updateAttrView(LinearLayout attrView, TimeSignal ts) {
        if (ts.volume != -1) {
            attrView.findViewById(R.id.volume).setVisibility(View.VISIBLE);
        } else {
            attrView.findViewById(R.id.volume).setVisibility(View.GONE);
        }
        if (ts.correction != -1) {
            attrView.findViewById(R.id.correct).setVisibility(View.VISIBLE);
        } else {
            attrView.findViewById(R.id.correct).setVisibility(View.GONE);
        }
        if (ts.vibrate != -1) {
            attrView.findViewById(R.id.vibrate).setVisibility(View.VISIBLE);
        } else {
            attrView.findViewById(R.id.vibrate).setVisibility(View.GONE);
        }
        if (ts.replay != -1) {
            attrView.findViewById(R.id.replay).setVisibility(View.VISIBLE);
        } else {
            attrView.findViewById(R.id.replay).setVisibility(View.GONE);
        }
        if (ts.manner != -1) {
            attrView.findViewById(R.id.manner).setVisibility(View.VISIBLE);
        } else {
            attrView.findViewById(R.id.manner).setVisibility(View.GONE);
        }
        if (ts.ringtone != -1) {
            attrView.findViewById(R.id.ringtone).setVisibility(View.VISIBLE);
        } else {
            attrView.findViewById(R.id.ringtone).setVisibility(View.GONE);
        }
        if (ts.holiday != -1 || ts.daysOfWeek.getCoded() != -1) {
            attrView.findViewById(R.id.repeat).setVisibility(View.VISIBLE);
        } else {
            attrView.findViewById(R.id.repeat).setVisibility(View.GONE);
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup viewgroup) {
        // attachToRoot is false because the ListView adds the row itself.
        return mFactory.inflate(R.layout.time_signal_item, viewgroup, false);
    }

    /**
     * The enabled flag is stored, then setNextAlert recomputes the next alert so that the change
     * takes effect.
     */
    private void updateIndicatorAndTimeSignal(int id, boolean checked, ImageView barOnOff) {
        barOnOff
                .setImageResource(checked ? R.drawable.ic_item_on : R.drawable.ic_item_off);
        mTimeSignalMgr.enableTimeSignal(id, checked);
        mTimeSignalMgr.setNextAlert();
    }
}
