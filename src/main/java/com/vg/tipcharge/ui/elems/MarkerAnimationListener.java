/*
 * Finishes MarkerView.hide once the collapse animation ends. It refreshes the station's map
 * marker, removes the bubble from layout with GONE and lets the TipMapView update its bounds
 * silently; start and repeat events are ignored.
 */
package com.vg.tipcharge.ui.elems;

import android.view.View;
import android.view.animation.Animation;

/** Hides the marker when collapse animation has finished. */
final class MarkerAnimationListener implements Animation.AnimationListener {
	final MarkerView marker;

	MarkerAnimationListener(MarkerView markerView) {
		this.marker = markerView;
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		marker.station.updateMarker(marker.mapView.getContext());
		marker.setVisibility(View.GONE);
		((TipMapView) marker.mapView).updateBoundsSilently();
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}
}
