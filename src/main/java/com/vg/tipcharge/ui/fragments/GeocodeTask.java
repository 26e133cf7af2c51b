/*
 * Reverse-geocodes one Location in the background with the platform Geocoder and hands the first
 * matching Address to ChargerFragment.fillAddress. A null location, an I/O failure or an empty
 * result list each yield null, which fillAddress reports as no address found.
 */
package com.vg.tipcharge.ui.fragments;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.List;

final class GeocodeTask extends AsyncTask<Location, Void, Address> {

	final ChargerFragment owner;

	GeocodeTask(final ChargerFragment owner) {
		this.owner = owner;
	}

	@Override
	protected final Address doInBackground(final Location... params) {
		return geocode(params);
	}

	@Override
	protected final void onPostExecute(final Address result) {
		// A null dialog means the owner has detached; the result then stays in the task for
		// onActivityCreated to fetch.
		if (owner.progressDialog != null) {
			owner.fillAddress(result);
			owner.progressDialog.hide();
		}
	}

	private Address geocode(final Location... params) {
		final Geocoder gcd = new Geocoder(owner.getActivity());
		List<Address> addressList = null;
		try {
			final Location location = params[0];
			if (location != null) {
				addressList = gcd.getFromLocation(location.getLatitude(),
						location.getLongitude(), 1);
			} else {
				return null;
			}
		} catch (final IOException e) {
			e.printStackTrace();
		}
		return addressList != null && !addressList.isEmpty() ? addressList
				.get(0) : null;
	}
}
