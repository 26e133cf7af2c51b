// Stand-in for the Google Maps v1 add-on class com.google.android.maps.OverlayItem: a point with
// an optional marker, drawn and hit-tested by ItemizedOverlay.
package com.google.android.maps;

import android.graphics.drawable.Drawable;

/** An item of an ItemizedOverlay. */
public class OverlayItem {

	private final GeoPoint point;
	private Drawable marker;

	/** The title and snippet are not kept: nothing here reads them. */
	public OverlayItem(GeoPoint point, String title, String snippet) {
		this.point = point;
	}

	public GeoPoint getPoint() {
		return point;
	}

	/** The marker, bounds relative to the item's pixel; null means the overlay's default marker. */
	public void setMarker(Drawable marker) {
		this.marker = marker;
	}

	public Drawable getMarker(int stateBitset) {
		return marker;
	}
}
