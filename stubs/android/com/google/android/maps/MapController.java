// Stand-in for the Google Maps v1 add-on class com.google.android.maps.MapController: moves and
// zooms its MapView at once (no animation); animateTo's runnable is posted to run after the move.
package com.google.android.maps;

import android.util.DisplayMetrics;

/** Centre and zoom control of one MapView. */
public class MapController {

	private final MapView map;

	MapController(MapView map) {
		this.map = map;
	}

	public void animateTo(GeoPoint point) {
		setCenter(point);
	}

	/** Moves to point, then runs done on the view's thread, as at the end of an animation. */
	public void animateTo(GeoPoint point, Runnable done) {
		setCenter(point);
		map.post(done);
	}

	public void setCenter(GeoPoint point) {
		map.center = point;
		map.moved();
	}

	/** Sets the zoom, kept within 1 to 21; returns the new zoom. */
	public int setZoom(int zoom) {
		map.zoom = Math.max(MapView.MIN_ZOOM, Math.min(MapView.MAX_ZOOM, zoom));
		map.moved();
		return map.zoom;
	}

	public boolean zoomIn() {
		int old = map.zoom;
		return setZoom(old + 1) != old;
	}

	public boolean zoomOut() {
		int old = map.zoom;
		return setZoom(old - 1) != old;
	}

	/**
	 * Sets the largest zoom at which the spans fit around the centre in the view, or in the
	 * screen while the view has no size yet.
	 */
	public void zoomToSpan(int latSpanE6, int lonSpanE6) {
		DisplayMetrics screen = map.getResources().getDisplayMetrics();
		int w = map.getWidth() > 0 ? map.getWidth() : screen.widthPixels;
		int h = map.getHeight() > 0 ? map.getHeight() : screen.heightPixels;
		double lat = map.center.getLatitudeE6() / 1E6, halfSpan = latSpanE6 / 2E6;
		double lonPart = Math.abs(lonSpanE6) / 360E6;
		double latPart = Math.abs(MapView.mercatorY(lat + halfSpan) - MapView.mercatorY(lat - halfSpan));
		int zoom = MapView.MAX_ZOOM;
		while (zoom > MapView.MIN_ZOOM && (lonPart * MapView.worldSize(zoom) > w || latPart * MapView.worldSize(zoom) > h)) {
			zoom--;
		}
		setZoom(zoom);
	}
}
