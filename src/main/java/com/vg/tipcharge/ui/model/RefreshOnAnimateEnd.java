/*
 * Animation callback that asks the overlay's map view to update its bounds silently.
 */
package com.vg.tipcharge.ui.model;

final class RefreshOnAnimateEnd implements Runnable {

	final TipItemOverlay overlay;

	RefreshOnAnimateEnd(TipItemOverlay overlay) {
		this.overlay = overlay;
	}

	@Override
	public final void run() {
		overlay.mapView.updateBoundsSilently();
	}
}
