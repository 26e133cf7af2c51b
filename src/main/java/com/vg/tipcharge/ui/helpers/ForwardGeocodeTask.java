/*
 * Forward-geocodes an address query off the UI thread for AddressLookup and reports back through
 * the owner's callback: the first match as a point in modes 1 and 3, or every match as a line of
 * text in mode 2. It shares the owner's progress bar under the "address" key, showing it before
 * the query except in mode 2 and releasing it when done.
 */
package com.vg.tipcharge.ui.helpers;

import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;

import com.google.android.maps.GeoPoint;
import com.vg.tipcharge.io.Logger;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

final class ForwardGeocodeTask extends AsyncTask<Void, Void, List<Address>> {

	private String query;
	private int maxResults;
	private int mode;
	
	final AddressLookup owner;
	
	public ForwardGeocodeTask(AddressLookup owner, String query, int maxResults, int mode) {
		this.owner = owner;
		this.query = query;
		this.maxResults = maxResults;
		this.mode = mode;
	}

	/**
	 * An I/O failure is logged and gives null, which later becomes a null point or a null array.
	 */
	private List<Address> geocode() {
		// forward geocoding of the query
		Geocoder coder = new Geocoder(owner.context, Locale.getDefault());
		List<Address> addresses = null;
		try {
			addresses = coder.getFromLocationName(query, maxResults);
		} catch (IOException e) {
			Logger.error("GeocoderHelper", e.getMessage(), e);
		}
		return addresses;
	}
	
	@Override
	protected List<Address> doInBackground(Void... params) {
		return geocode();
	}
	
	@Override
	protected void onPostExecute(List<Address> result) {
		if (owner.callback != null) {
			// modes 1 and 3 look up a single point, mode 2 a list of addresses
			if (mode == 1 || mode == 3) {
				owner.callback.onPointResult(getPoint(result), mode);
			} else if (mode == 2) {
				owner.callback.onAddressesResult(getAddresses(result));
			}
		}
		if (owner.progressBar != null) {
			owner.progressBar.release("address");
		}
	}
	
	/**
	 * Get point of the first address
	 */
	private GeoPoint getPoint(List<Address> result) {
		GeoPoint point = null;
		if (result != null && result.size() > 0) {
			// Degrees to microdegrees with truncation; 51.5 becomes 51500000.
			int latitude = (int) (result.get(0).getLatitude() * 1E6);
			int longitude = (int) (result.get(0).getLongitude() * 1E6);
			point = new GeoPoint(latitude, longitude);
		}
		return point;
	}
	
	/**
	 * Get list of addresses
	 */
	private String[] getAddresses(List<Address> result) {
		String[] addresses = null;
		if (result != null && result.size() > 0) {
			addresses = new String[result.size()];
			for (int i = 0; i < result.size(); i++) {
				String addressText;
				if (result.get(i).getMaxAddressLineIndex() != -1) {
					addressText = "";
					for (int j = 0; j <= result.get(i).getMaxAddressLineIndex(); j++) {
						addressText += (result.get(i).getAddressLine(j) + " ");
					}
				} else {
					addressText = "";
				}
				addresses[i] = addressText;
			}
		}
		return addresses;
	}
	
	@Override
	protected void onPreExecute() {
		if (owner.progressBar != null && mode != 2) {
			owner.progressBar.show("address");
		}
	}
}
