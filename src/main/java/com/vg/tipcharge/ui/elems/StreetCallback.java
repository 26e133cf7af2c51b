/*
 * Forwards a street view result to the marker's StreetHandler as a Message whose Bundle holds it
 * under "hasStreet", the key StreetHandler reads, so the button changes on the handler's thread.
 */
package com.vg.tipcharge.ui.elems;

import android.os.Bundle;
import android.os.Message;

import com.vg.tipcharge.ui.helpers.StreetviewCallback;

/** Callback to set street button state. */
final class StreetCallback implements StreetviewCallback {
	final MarkerView marker;

	StreetCallback(MarkerView markerView) {
		this.marker = markerView;
	}

	@Override
	public void onStreetviewResult(boolean result) {
		Bundle data = new Bundle();
		data.putBoolean("hasStreet", result);
		Message msg = new Message();
		msg.setData(data);
		marker.streetHandler.sendMessage(msg);
	}
}
