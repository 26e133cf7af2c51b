/*
 * Reverse-geocodes a single point off the UI thread and stores the first match, its lines joined
 * by ",\n", in AddressLookup.lastAddress, then shows it as a toast. When nothing is found or I/O
 * fails, lastAddress is left null and nothing is shown, so the next lookup of the same point tries
 * again.
 */
package com.vg.tipcharge.ui.helpers;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;

import com.google.android.maps.GeoPoint;

import java.io.IOException;
import java.util.List;

final class ReverseGeocodeTask extends AsyncTask<GeoPoint, Void, String> {

	private Context context;

	public ReverseGeocodeTask(Context context) {
		this.context = context;
	}

	/**
	 * Only the first point is used, and only one match is requested.
	 */
	private String reverseGeocode(GeoPoint... params) {
		Geocoder coder = new Geocoder(context);
		List<Address> addresses = null;
		try {
			double latitude = params[0].getLatitudeE6() / 1E6;
			double longitude = params[0].getLongitudeE6() / 1E6;
			addresses = coder.getFromLocation(latitude, longitude, 1);
			if (addresses != null && !addresses.isEmpty()) {
				Address address = addresses.get(0);
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
					if (i != 0) {
						sb.append(",\n");
					}
					sb.append(address.getAddressLine(i));
				}
				
				return sb.toString();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	@Override
	protected String doInBackground(GeoPoint... params) {
		return reverseGeocode(params);
	}
	
	@Override
	protected void onPostExecute(String result) {
		AddressLookup.lastAddress = result;
		AddressLookup.showMessage(context, AddressLookup.lastAddress);
	}
}
