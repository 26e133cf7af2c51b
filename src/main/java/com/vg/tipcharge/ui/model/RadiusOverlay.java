/*
 * Draws a translucent circle of a fixed radius in metres around one location. The circle, a faint
 * fill plus an outline, is rendered once into a bitmap. On each draw that bitmap is scaled into a
 * square whose side is twice the radius in pixels, centred on the location's pixel position.
 */
package com.vg.tipcharge.ui.model;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

public final class RadiusOverlay extends Overlay {

	private Bitmap radiusBitmap;

	private final GeoPoint location;
	private int radius;
	private int radiusMeters;
	private int mapWidth;
	private int mapHeight;
	private int radiusPixels;
	private Rect bounds;

	private final Paint paint = new Paint();
	private final Point point = new Point();

	private int lastLongitudeSpan;

	public RadiusOverlay(GeoPoint location, int meters, int color) {
		paint.setAntiAlias(true);
		paint.setColor(color);
		paint.setFilterBitmap(true);
		radiusMeters = meters;
		this.location = location;
	}

	@Override
	public final void draw(Canvas canvas, MapView mapView, boolean shadow) {

		Projection projection = mapView.getProjection();
		// Recomputed on every draw at the equator scale of the current zoom, so the drawn size
		// follows zooming.
		radiusPixels = (int)projection.metersToEquatorPixels(radiusMeters);

		// Built on the first draw only, with a diameter of half the map width. Later frames only
		// scale this bitmap.
		if (radiusBitmap == null) {
			mapWidth = mapView.getWidth();
			mapHeight = mapView.getHeight();
			radius = mapWidth / 4;
			radiusBitmap = Bitmap.createBitmap(radius * 2, radius * 2, Bitmap.Config.ARGB_8888);
			Canvas radiusCanvas = new Canvas(radiusBitmap);
			paint.setStyle(Paint.Style.FILL);
			paint.setStrokeWidth(1);
			paint.setAlpha(30);
			// The 2 px inset keeps the 2 px outline inside the bitmap.
			radiusCanvas.drawCircle(radius, radius, radius - 2, paint);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(2);
			paint.setAlpha(150);
			radiusCanvas.drawCircle(radius, radius, radius - 2, paint);
			bounds = new Rect(0, 0, radius * 2, radius * 2);
		}

		// Circles with a radius of 15 px or less are not drawn at all, nor in the shadow pass.
		if (radiusPixels > 15 && !shadow) {
			int currentLongitudeSpan = projection.fromPixels(0, mapHeight / 2).getLongitudeE6()
					- projection.fromPixels(mapWidth, mapHeight / 2).getLongitudeE6();
			// The square is resized only when the longitude span changes; a radius of 40 px gives
			// 80 by 80. It is then moved every frame so its centre sits on the location.
			if (currentLongitudeSpan != lastLongitudeSpan) {
				bounds.set(0, 0, radiusPixels*2, radiusPixels*2);
				lastLongitudeSpan = currentLongitudeSpan;
			}
			projection.toPixels(location, point);
			bounds.offsetTo(point.x - radiusPixels, point.y - radiusPixels);
			canvas.drawBitmap(radiusBitmap, null, bounds, null);
		}
	}
}
