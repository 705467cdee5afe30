package com.fentavo.timesignal;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.fentavo.timesignal.util.TSCustomization;

/**
 * Opened by the main screen's alarm button when no alarm calendar package is installed: says so
 * and links to the free package's market page.
 */
public class DummyAlarmCalendarActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dummy_alarm_calendar);

		findViewById(R.id.alarm_calendar_get).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse("market://details?id=" + TSCustomization.getAlarmCalendarFreePackage()));
					startActivity(intent);
				} catch (Exception e) {
				}
			}
		});
	}
}
