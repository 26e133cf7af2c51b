// Stand-in for the Google Maps v1 add-on class com.google.android.maps.Overlay: something the
// MapView draws over its blank map and offers touches and taps to.
package com.google.android.maps;

import android.graphics.Canvas;
import android.view.MotionEvent;

/** A layer drawn by MapView; the defaults draw nothing and handle nothing. */
public abstract class Overlay {

	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	/** Returns true when the event is consumed. */
	public boolean onTouchEvent(MotionEvent event, MapView mapView) {
		return false;
	}

	/** Called for a tap at point; returns true when handled. */
	public boolean onTap(GeoPoint point, MapView mapView) {
		return false;
	}
}
