/*
 * Draws a translucent route from start through optional waypoints to end. The points are projected
 * to pixels again whenever the view's horizontal longitude span changes, which is how a zoom is
 * detected; between zooms the path moves with the map. A path that fits inside the view is drawn
 * once into a view-sized bitmap, anchored at the geo point under the top-left corner. A path that
 * spills outside keeps its pixel arrays and shifts them each frame by the start point's movement.
 */
package com.vg.tipcharge.ui.model;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

import java.util.ArrayList;
import java.util.List;

public final class PathOverlay extends Overlay {

	private final GeoPoint start, end;
	private Float[] xs, ys;

	private GeoPoint originGeo;
	private final RectF viewRect;
	private Point startPixel, endPixel, offset = new Point();
	private int lastLongitudeSpan = 0;
	private float dx, dy;
	private boolean fitsView;

	private final Paint paint;
	private Bitmap cache;
	private Canvas cacheCanvas;

	private final List waypoints;

	public PathOverlay(GeoPoint start, GeoPoint end, MapView mapView, List waypoints, int color) {

		this.start = start;
		this.end = end;
		this.waypoints = waypoints;

		startPixel = new Point();
		endPixel = new Point();

		mapView.getProjection().toPixels(start, startPixel);
		mapView.getProjection().toPixels(end, endPixel);

		// The map must already be laid out, because the cache takes the view's size and
		// Bitmap.createBitmap rejects a zero width or height.
		viewRect = new RectF(0, 0, mapView.getWidth(), mapView.getHeight());
		cache = Bitmap.createBitmap((int)viewRect.width(), (int)viewRect.height(), Bitmap.Config.ARGB_8888);
		cacheCanvas = new Canvas(cache);

		//Initialize paint
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setDither(true);
		paint.setColor(color);
		paint.setAlpha(150);
		paint.setStrokeWidth(4);
		paint.setStyle(Paint.Style.STROKE);
	}

	private void buildPath(Projection projection) {

		Point startMoving = new Point();
		Point endMoving = new Point();

		List<Float> pathX = new ArrayList<Float>();
		List<Float> pathY = new ArrayList<Float>();

		projection.toPixels(start, startPixel);
		projection.toPixels(end, endPixel);

		projection.toPixels(start, startMoving);
		projection.toPixels(end, endMoving);

		pathX.add((float)startMoving.x);
		pathY.add((float)startMoving.y);

		// Waypoints are used only when there are at least two. The first is always added; a later
		// one is added only when both its x and its y differ from the last point added.
		if (waypoints != null && waypoints.size() > 1) {
			
			Point prev = new Point();
			Point pixel = new Point();
			projection.toPixels((GeoPoint)waypoints.get(0), prev);
			pathX.add((float)prev.x);
			pathY.add((float)prev.y);
			for (GeoPoint p : (List<GeoPoint>)waypoints) {
				projection.toPixels(p, pixel);
				if (	pixel.x != prev.x &&
						pixel.y != prev.y) {
					pathX.add((float)pixel.x);
					pathY.add((float)pixel.y);
					projection.toPixels(p, prev);
				}
			}
		}

		pathX.add((float)(endMoving.x) - 5);
		pathY.add((float)endMoving.y);

		xs = new Float[pathX.size()];
		pathX.toArray(xs);

		ys = new Float[pathY.size()];
		pathY.toArray(ys);

		fitsView = true;
		// One point outside the view sends the whole path to the per-frame branch instead of the
		// cached bitmap.
		for (int i=0; i<xs.length; i++) {
			if (!viewRect.contains(xs[i], ys[i])) {
				fitsView = false;
			}
		}

		if (fitsView) {
			// Records which geo point sat at pixel (0, 0), so the bitmap is later drawn wherever
			// that point has moved.
			originGeo = projection.fromPixels(0, 0);
			cache.eraseColor(Color.TRANSPARENT);
			for (int i=1; i<xs.length; i++) {
				cacheCanvas.drawLine(xs[i-1], ys[i-1], xs[i], ys[i], paint);
			}
		}
	}

	@Override
	public final void draw(Canvas canvas, MapView mapView, boolean shadow) {

		Projection projection = mapView.getProjection();

		Point movingStartPoint = new Point();
		Point movingEndPoint = new Point();

		projection.toPixels(start, movingStartPoint);
		projection.toPixels(end, movingEndPoint);

		// Left-edge longitude minus right-edge longitude at mid-height, in microdegrees. For
		// example, -1000000 becomes -500000 after zooming in, and that change triggers a rebuild.
		// The initial 0 makes the first draw build the path.
		int currentLongitudeSpan = projection.fromPixels(0, (int)viewRect.height()/2).getLongitudeE6()
				- projection.fromPixels((int)viewRect.width(), (int)viewRect.height()/2).getLongitudeE6();

		if (currentLongitudeSpan != lastLongitudeSpan) {
			buildPath(projection);
			lastLongitudeSpan = currentLongitudeSpan;
		} else {
			// How far the start point has moved since the last frame. It is added to the stored
			// pixels, so the uncached path follows panning.
			dx = movingStartPoint.x - startPixel.x;
			dy = movingStartPoint.y - startPixel.y;
			startPixel = movingStartPoint;
			endPixel = movingEndPoint;
			if (fitsView) {
				projection.toPixels(originGeo, offset);
				canvas.drawBitmap(cache, offset.x, offset.y, null);
			} else if (xs.length >= 4) {
				for (int i=0; i<xs.length; i++) {
					xs[i] += dx;
					ys[i] += dy;
				}
				for (int i=1; i<xs.length; i++) {
					canvas.drawLine(xs[i-1], ys[i-1], xs[i], ys[i], paint);
				}
			}
		}
	}
}
