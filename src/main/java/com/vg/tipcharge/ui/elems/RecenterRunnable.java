/*
 * Passed to animateTo so the TipMapView updates its bounds silently once the map scroll completes.
 */
package com.vg.tipcharge.ui.elems;

/** Observes when scrolling has stopped. */
final class RecenterRunnable implements Runnable {
	final MarkerView marker;

	RecenterRunnable(MarkerView marker) {
		this.marker = marker;
	}

	@Override
	public void run() {
		((TipMapView) marker.mapView).updateBoundsSilently();
	}
}
