/*
 * Builds a banner ad and loads it into the activity's LinearLayout with id ad, unless
 * TSCustomization detects the paid alarm calendar package. The result is the new AdView, or null
 * if the ad was skipped or any exception occurred.
 */
package com.fentavo.timesignal.util;

import android.app.Activity;
import android.content.res.Configuration;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.fentavo.timesignal.R;

public class ADUtils {
	public static final String AD_PUBLISHER_ID = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
	
	public static AdView requestAD(Activity activity){
		return ADUtils.requestAD(activity, null);
	}
	
	public static AdView requestAD(Activity activity, AdListener listener){
		boolean isAlarmCalendarInstalled = TSCustomization.isAlarmCalendarPayVersionInstalled(activity);
		AdView adView = null;
		
		try{
			if(!isAlarmCalendarInstalled){
				// Small screen layouts get SMART_BANNER and all others the fixed BANNER size.
				boolean smallScreen = (activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL;
				AdSize adSize = smallScreen? AdSize.SMART_BANNER: AdSize.BANNER;
				LinearLayout adLayout = (LinearLayout) activity.findViewById(R.id.ad);
		
				adView = new AdView(activity);
		        adView.setAdUnitId(AD_PUBLISHER_ID);
		        adView.setAdSize(adSize);
		        if(listener != null){
		            adView.setAdListener(listener);
		        }
		        
		        // Clearing the container first keeps repeated calls from stacking several ad views
		        // in it.
		        adLayout.removeAllViews();
		        adLayout.addView(adView);
		        adView.loadAd(new AdRequest.Builder().build());
			}
		} catch(Exception e){
			// Any failure gives null, including a layout with no view with id ad, which makes
			// removeAllViews throw; callers must check for null.
			adView = null;
		}
		
		return adView;
	}
	
	public static void requestAd(AdView adView){
	}
}
