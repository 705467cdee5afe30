/*
 * Lists time signals from TimeSignalMgr, either the every-hour set or the any-time set, chosen by
 * an intent extra. A tapped row opens TimeSignalSettingsActivity for that signal's id. The cursor
 * is reopened on each resume, so edits made in settings appear on return. The activity also tracks
 * the row the adapter reports as pressed and restores its background when the touch ends. Menu
 * items enable or disable every signal of the current kind and then reschedule the next alert. A
 * banner ad is requested on create, paused and resumed with the activity, and destroyed on
 * destroy.
 */
package com.fentavo.timesignal;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.android.gms.ads.AdView;
import com.fentavo.timesignal.util.ADUtils;

public class TimeSignalListActivity extends Activity implements TimeSignalAdapter.ItemPressListener {
    
    /**
     * Boolean extra; when absent it defaults to true, which selects the every-hour list.
     */
    public final static String EXTRA_ON_THE_HOUR = "extra.on.the.hour";

    final static String M12 = "hh:mm";
    final static String M24 = "kk:mm";
        
    private TimeSignalMgr 	mTimeSignalMgr;

    
    private ListView 		mTSListView;
    private boolean			mIsEveryHour;
    
    /**
     * Owned by this activity; replaced on each resume and closed in onDestroy.
     */
    private Cursor			mTSCursor;
    
    /**
     * The row the adapter last marked as pressed; null means no highlight is held.
     */
    private View 			mPressedView;
    
    private AdView 			mAdView;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.time_signal_list);
        
        mTimeSignalMgr = new TimeSignalMgr(this);
        
        mIsEveryHour = getIntent().getBooleanExtra(EXTRA_ON_THE_HOUR, true);
        
        mTSListView = (ListView)findViewById(R.id.ts_list);
    		
        mTSListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Intent intent = new Intent(TimeSignalListActivity.this, TimeSignalSettingsActivity.class);
				// The row id from the cursor is narrowed to int to serve as the signal id.
				intent.putExtra(TimeSignalMgr.TIME_SIGNAL_ID, (int)id);
				
			    startActivity(intent);
			}
		});
        
        requestADView();
    }
    
    
    @Override
    protected void onResume() {
    	super.onResume();
    	
    	setPressedView(null);
    	
    	// The previous cursor is closed before the query, so each resume leaves at most one cursor
    	// open.
    	closeTSCursor();
    	mTSCursor = mIsEveryHour ? mTimeSignalMgr.getEveryHourCursor() : mTimeSignalMgr.getAnyTimeCursor();
    	
    	// The activity is passed twice, as the context and as the ItemPressListener that receives
    	// setPressedView calls.
    	TimeSignalAdapter adapter = new TimeSignalAdapter(this, this, mTSCursor);
		mTSListView.setAdapter(adapter);
    	
    	if (mAdView != null) {
    		mAdView.resume();
    	}
    }
    
    @Override
	public void onPause(){
    	if (mAdView != null) {
    		mAdView.pause();
    	}
    	
    	super.onPause();
    }

    
    @Override
    public void onDestroy() {
    	closeTSCursor();
    	
    	closeADView();
    	
    	super.onDestroy();
    }
    

    @Override
    public void onBackPressed() {
    	finish();
    }
    
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Masking removes the pointer-index bits, so multi-touch variants still match these cases.
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
    	case MotionEvent.ACTION_UP:
    	case MotionEvent.ACTION_CANCEL:
    			// The highlight is cleared before the event is dispatched, so the touched row can
    			// report itself pressed again.
    			setPressedView(null);
    			break;	
    	
    	}
		return super.dispatchTouchEvent(ev);
    	
	}

	@Override
	public void setPressedView(View view) {
		if (mPressedView != null) {
	        // Only the previous view is reset to whiteSmoke. The new view keeps whatever colour
	        // the caller gave it, and null only clears.
	        mPressedView.setBackgroundColor(getResources().getColor(R.color.whiteSmoke));
		}
		
		mPressedView = view;
	}
	
	/****************************************************
	 * menu start.
	 ****************************************************/
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is cleared and inflated again each time, so items are never duplicated.
		menu.clear();

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.list_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	   	if (item.getItemId() == R.id.enable_ts) {
	   		// Only signals of the kind shown in this list are affected. The alert is rescheduled
	   		// at once, so the alarm matches the new state.
	   		mTimeSignalMgr.enableTimeSignal(true, mIsEveryHour);
	   		mTimeSignalMgr.setNextAlert();
	   		
	    } else if (item.getItemId() == R.id.disable_ts) {
	    	mTimeSignalMgr.enableTimeSignal(false, mIsEveryHour);
	    	mTimeSignalMgr.setNextAlert();
	    }    	


	    return super.onOptionsItemSelected(item);
	}

	/****************************************************
	 * menu end.
	 ****************************************************/
	
	
	private void closeTSCursor() {
		if (mTSCursor != null) {
			try {
				mTSCursor.close();
			} catch (Exception e) {
			}
			
			// Nulled even if close threw, so a later call does not close it again.
			mTSCursor = null;
		}
	}
	
	private void closeADView() {
		if (mAdView  != null) {
			try {
				mAdView.destroy();
				
			} catch (Exception e) {
			}
			
			mAdView = null;
		}
	}
	
	private void requestADView() {
		// Any earlier ad view is destroyed first, so only one is held.
		closeADView();
		mAdView = ADUtils.requestAD(this);
	}
}
