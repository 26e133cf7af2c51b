// Stand-in for the Google Maps v1 add-on interface com.google.android.maps.Projection: here the
// Web-Mercator translation between GeoPoints and the MapView's pixels (see MapView).
package com.google.android.maps;

import android.graphics.Point;

/** Translates between geographic points and screen pixels of a MapView. */
public interface Projection {

	/** Pixel of in, relative to the view's top-left; out is filled, or a new Point when null. */
	Point toPixels(GeoPoint in, Point out);

	GeoPoint fromPixels(int x, int y);

	/** Pixels that the given distance covers at the equator at the current zoom. */
	float metersToEquatorPixels(float meters);
}
