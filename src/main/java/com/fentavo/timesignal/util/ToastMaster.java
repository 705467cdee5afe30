package com.fentavo.timesignal.util;

import android.widget.Toast;

/**
 * Keeps one toast on screen at a time: a new toast cancels the one before it.
 */
public class ToastMaster {
	private static Toast sToast = null;

	public static void setToast(Toast toast) {
		if (sToast != null) {
			sToast.cancel();
		}
		sToast = toast;
	}

	public static void cancelToast() {
		if (sToast != null) {
			sToast.cancel();
		}
		sToast = null;
	}
}
