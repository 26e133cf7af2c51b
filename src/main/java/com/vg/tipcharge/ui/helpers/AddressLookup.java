package com.vg.tipcharge.ui.helpers;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.vg.tipcharge.ui.elems.CustomToast;
import com.vg.tipcharge.ui.elems.TipProgressBar;

public final class AddressLookup {

	private ForwardGeocodeTask pointTask, addressTask;
	TipProgressBar progressBar;
	
	AddressCallback callback;
	/**
	 * A static cache of the last reverse-geocoded point and its address, shared by all instances.
	 */
	public static int lastLatE6;
	public static int lastLngE6;
	public static String lastAddress;
	
	Context context;
	
	public AddressLookup(Context context, TipProgressBar progressBar, AddressCallback callback) {
		this.context = context;
		this.progressBar = progressBar;
		this.callback = callback;
	}
	
	/**
	 * For the same point with a non-empty cached address, the cache is shown again. Otherwise the
	 * point is stored at once with no address, and a new reverse lookup fills lastAddress.
	 */
	public static void lookupAddress(Context context, GeoPoint point) {
		if (point.getLatitudeE6() != lastLatE6 || point.getLongitudeE6() != lastLngE6
				|| TextUtils.isEmpty(lastAddress)) {
			lastLatE6 = point.getLatitudeE6();
			lastLngE6 = point.getLongitudeE6();
			lastAddress = null;

			ReverseGeocodeTask task = new ReverseGeocodeTask(context);
			task.execute(point);
		} else {
			showMessage(context, lastAddress);
		}
	}
	
	/**
	 * A null or empty message shows no toast.
	 */
	static void showMessage(Context context, String message) {
		if (!TextUtils.isEmpty(message)) {
			CustomToast.makeToast(context, message, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Only a running task is cancelled; one still pending is left alone.
	 */
	private void cancelPointTask() {
		if (pointTask != null && pointTask.getStatus() == AsyncTask.Status.RUNNING) {
			pointTask.cancel(true);
		}
	}
	
	private void cancelAddressTask() {
		if (addressTask != null && addressTask.getStatus() == AsyncTask.Status.RUNNING) {
			addressTask.cancel(true);
		}
	}
	
	public void cancelAll() {
		cancelPointTask();
		cancelAddressTask();
	}
	
	public void lookup(String address, int mode) {
		// modes 1 and 3 look up a single point, mode 2 a list of addresses
		if (mode == 1 || mode == 3) {
			cancelPointTask();
			pointTask = new ForwardGeocodeTask(this, address, 1, mode);
			pointTask.execute();
		} else if (mode == 2) {
			cancelAddressTask();
			addressTask = new ForwardGeocodeTask(this, address, 3, mode);
			addressTask.execute();
		}
	}
}
