package com.vg.tipcharge.ui.elems;

import com.google.android.maps.GeoPoint;

/** Listens to the gestures and visible area changes of a TipMapView. */
public interface MapListener {
	/** A long press at the view pixel (x, y). */
	void onPixelLongPress(int x, int y);

	/** The visible area, from its north-west to its south-east corner, has changed. */
	void onBounds(GeoPoint nw, GeoPoint se);

	/** Like onBounds, after an animated move or zoom of the map. */
	void onBoundsAnimated(GeoPoint nw, GeoPoint se);
}
