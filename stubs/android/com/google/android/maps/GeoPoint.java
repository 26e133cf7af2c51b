// Stand-in for the Google Maps v1 add-on class com.google.android.maps.GeoPoint (the add-on is
// served by no registry): a latitude/longitude pair in microdegrees.
package com.google.android.maps;

/** A point on the earth in microdegrees (degrees * 1E6). */
public class GeoPoint {

	private final int latitudeE6;
	private final int longitudeE6;

	public GeoPoint(int latitudeE6, int longitudeE6) {
		this.latitudeE6 = latitudeE6;
		this.longitudeE6 = longitudeE6;
	}

	public int getLatitudeE6() {
		return latitudeE6;
	}

	public int getLongitudeE6() {
		return longitudeE6;
	}
}
