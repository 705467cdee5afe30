/*
 * Handles the time-signal alarm broadcast by rebuilding the TimeSignal from the marshalled Parcel
 * bytes in the intent. If the bytes are missing, or the signal is more than a minute late, it only
 * asks TimeSignalMgr to schedule the next alert. Otherwise it takes a CPU wake lock and disables
 * the signal unless it repeats. It then starts the alert service with the signal attached.
 */
package com.fentavo.timesignal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;

import com.fentavo.timesignal.util.Log;
import com.fentavo.timesignal.util.TSCustomization;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeSignalReceiver extends BroadcastReceiver
{
  /**
   * Tolerance in milliseconds (one minute) between the scheduled time and delivery.
   */
  private static final int STALE_WINDOW = 60000;

  public void onReceive(Context context, Intent intent)
  {
    TimeSignal ts = null;

    byte[] data = intent.getByteArrayExtra(TimeSignalMgr.TIME_SIGNAL_RAW_DATA);
    if (data != null) {
      Parcel in = Parcel.obtain();
      in.unmarshall(data, 0, data.length);

      // unmarshall leaves the read position at the end, so it must be reset before reading.
      in.setDataPosition(0);
      ts = TimeSignal.CREATOR.createFromParcel(in);
    }

    TimeSignalMgr timeSignalMgr = new TimeSignalMgr(context);
    if (ts == null) {
      Log.v("TimeSignalReceiver failed to parse the alarm from the intent");
      timeSignalMgr.setNextAlert();
      return;
    }
    long currentTime = System.currentTimeMillis();
    SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss.SSS aaa");
    Log.v("TimeSignalReceiver() id " + ts.id + " setFor " + df.format(new Date(ts.time)));

    // For example, a signal set for 09:00:00.000 and received at 09:01:00.001 is skipped.
    if (currentTime > ts.time + STALE_WINDOW)
    {
      timeSignalMgr.setNextAlert();
      return;
    }

    // Only signals that will be played reach the wake lock; unreadable or stale ones have already
    // returned.
    TimeSignalWakeLock.acquireCpuWakeLock(context);

    // a coded value of -1 means the default time signal's days apply
    if (!((ts.daysOfWeek.getCoded() == -1) ? timeSignalMgr.getDefaultTimeSignal().daysOfWeek : ts.daysOfWeek)
        .isRepeatSet()) {
      // A signal with no repeat days is turned off after this firing.
      timeSignalMgr.enableTimeSignal(ts.id, false);
    }


    Intent playAlarm = new Intent(TSCustomization.TIMESIGNAL_ALERT_ACTION);
    playAlarm.putExtra(TimeSignalMgr.TIME_SIGNAL_INTENT_EXTRA, ts);
    context.startService(playAlarm);
  }
}
