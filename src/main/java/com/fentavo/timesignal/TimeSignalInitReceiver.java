/*
 * Handles incoming broadcasts by rescheduling the next time-signal alert through TimeSignalMgr. On
 * a package-replaced broadcast it first carries a legacy holiday preference over into HolidayUtil,
 * but only if HolidayUtil is not yet initialised. The legacy string picks the locale for
 * initHolidaySettings and whether a holiday refresh is requested. The refresh service then starts
 * for every action except the app's own holiday-refresh broadcast.
 */
package com.fentavo.timesignal;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.fentavo.timesignal.util.Log;
import com.evdafen.libaray.holiday.HolidaySettings;
import com.evdafen.libaray.holiday.HolidayUtil;

import java.util.Locale;

public class TimeSignalInitReceiver extends BroadcastReceiver {
    
    private static final String	OLD_KEY_HOLIDAY_SETTING  		= 	"holiday_setting";
	private static final String	OLD_HOLIDAY_DEFAULT_VAL    	    = 	"default";
	private static final String	OLD_HOLIDAY_JP_VAL	    		= 	"Japan";		
	private static final String	OLD_HOLIDAY_USA_VAL	    		= 	"USA";
	private static final String	NONE_VAL 						= 	"none";

    @Override
    public void onReceive(Context context, Intent intent) {
    	final String action = intent.getAction();
    	
        // Set the next alert; after a package upgrade, migrate the old holiday setting first.
    	ContentResolver resolver = context.getContentResolver();
        if (resolver == null) {
            Log.e("TimeSignalInitReceiver: FAILURE unable to get content resolver.  Alarms inactive." );
        } else {
        	// Set only when a legacy country value was migrated, and passed to startRefreshService
        	// below.
        	boolean needToRefreshHoliday = false;
        	
        	HolidayUtil hu = new HolidayUtil(context);
        	
        	if (action.equals(Intent.ACTION_PACKAGE_REPLACED)) {
        		try {
        			if(!hu.isAlreadyInited()) {
        				// A missing legacy key reads as "default", which takes the locale branch
        				// below rather than the "none" branch.
        				String oldHolidaySetting = PreferenceManager.getDefaultSharedPreferences(context).getString(OLD_KEY_HOLIDAY_SETTING, OLD_HOLIDAY_DEFAULT_VAL);
        				if(oldHolidaySetting.equals(NONE_VAL)) {
        					hu.initHolidaySettings(Locale.getDefault(), false);
        					
        				} else {
        					// Any value other than "Japan" or "USA", including "default", keeps
        					// the device locale. For example, "USA" yields Locale.US and passes
        					// true.
        					Locale locale = Locale.getDefault();
        					if (oldHolidaySetting.equals(OLD_HOLIDAY_JP_VAL)) {
            		   			locale = Locale.JAPAN;
            		   		} else if  (oldHolidaySetting.equals(OLD_HOLIDAY_USA_VAL)) {
            		   			locale = Locale.US;
            		   		}
        					
        					hu.initHolidaySettings(locale, true);
        					
        					needToRefreshHoliday = true;
        				}
        			}
        		} catch (Throwable t) {
        		}
        	}
        	
        	// Migration errors are swallowed by the empty catch above, so the next alert is still
        	// scheduled here.
        	TimeSignalMgr timeSignalMgr = new TimeSignalMgr(context);
        	timeSignalMgr.setNextAlert();

        	// Skipped when the broadcast is the package name plus REFRESH_HOLIDAY_INTENT, so the
        	// receiver's own refresh broadcast does not start the service again.
        	if (!action.equals(context.getPackageName() + HolidaySettings.REFRESH_HOLIDAY_INTENT))	{
        		hu.startRefreshService("YOUR_API_KEY", needToRefreshHoliday);
        	}
        }
   }
}
