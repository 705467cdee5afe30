/*
 * Tints a view's background while it is touched: every touch event except a release or cancel
 * paints the pressed color resource, and a release or cancel restores the normal one.
 */
package com.fentavo.timesignal;

import android.view.MotionEvent;
import android.view.View;

public final class BackgroundColorTouchListener implements View.OnTouchListener {
    private int mNormalId;
    private int mPressedId;
    
    public BackgroundColorTouchListener() {
        this(R.color.icon_normal, R.color.icon_pressed);
    }
    
    public BackgroundColorTouchListener(int normalId) {
        this(normalId, R.color.icon_pressed);
    }
    
    public BackgroundColorTouchListener(int normalId, int pressedId) {
        mNormalId = normalId;
        mPressedId = pressedId;
    }
    
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Masking strips the pointer index bits, so moves and extra fingers going down land in the
        // default branch and keep the pressed color.
        switch(event.getAction() & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            view.setBackgroundColor(view.getContext().getResources().getColor(mNormalId));
            break;
        default:
            view.setBackgroundColor(view.getContext().getResources().getColor(mPressedId));         
            break;
        }
        // Returning false leaves the event unconsumed, so the view's own click handling still runs
        // after the tint changes.
        return false;
    }

}
