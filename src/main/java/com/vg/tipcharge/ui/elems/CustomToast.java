package com.vg.tipcharge.ui.elems;

import android.content.Context;
import android.os.Build;
import android.widget.Toast;

/**
 * The app's toast: a stock text toast whose text may be set again before each show.
 */
public class CustomToast extends Toast {

	public CustomToast(Context context) {
		super(context);
	}

	public static CustomToast makeToast(Context context, CharSequence text, int duration) {
		final CustomToast toast = new CustomToast(context);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
			// Before API 30 setText writes into the stock text view of a makeText toast.
			toast.setView(Toast.makeText(context, text, duration).getView());
		}
		toast.setDuration(duration);
		toast.setText(text);
		return toast;
	}

	/**
	 * Toast for warnings. Text toasts take no style from API 30, so it looks like any other.
	 */
	public static CustomToast makeAlertToast(Context context, CharSequence text, int duration) {
		return makeToast(context, text, duration);
	}

	/**
	 * Same as makeToast.
	 */
	public static CustomToast makeText(Context context, CharSequence text, int duration) {
		return makeToast(context, text, duration);
	}
}
