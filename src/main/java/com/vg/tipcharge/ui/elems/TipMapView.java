package com.vg.tipcharge.ui.elems;

import android.content.Context;
import android.graphics.Point;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

/**
 * The app's map: tells its MapListener of long presses and of the visible area (north-west and
 * south-east corners) once the user or the app has moved or zoomed the map.
 */
public final class TipMapView extends MapView {
	private MapListener listener;
	/** Centre when the area was last reported, or set by the app through updateCenter. */
	private GeoPoint lastCenter;
	private final GestureDetector gestures;

	public TipMapView(Context context) {
		super(context, "");
		gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public void onLongPress(MotionEvent e) {
				if (listener != null) {
					listener.onPixelLongPress((int) e.getX(), (int) e.getY());
				}
			}
		});
		updateCenter();
	}

	public void setMapListener(MapListener listener) {
		this.listener = listener;
	}

	/** Takes the present centre as known, after the app moved the map, without a report. */
	public void updateCenter() {
		lastCenter = getMapCenter();
	}

	/** Reports the area of a w x h pixel view. */
	public void updateBounds(int w, int h) {
		updateCenter();
		if (listener != null) {
			listener.onBounds(getProjection().fromPixels(0, 0), getProjection().fromPixels(w, h));
		}
	}

	/** Reports the visible area without an animation. */
	public void updateBoundsSilently() {
		updateBounds(getWidth(), getHeight());
	}

	/** Reports the visible area after an animated move or zoom. */
	public void updateBoundsAnimated() {
		updateCenter();
		if (listener != null) {
			listener.onBoundsAnimated(getProjection().fromPixels(0, 0), getProjection().fromPixels(getWidth(), getHeight()));
		}
	}

	/** The map was panned by (dx, dy) pixels; any move reports the new area. */
	public void notifyPixel(int dx, int dy) {
		if (dx != 0 || dy != 0) {
			updateBoundsSilently();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		gestures.onTouchEvent(event);
		final boolean handled = super.onTouchEvent(event);
		if (event.getActionMasked() == MotionEvent.ACTION_UP) {
			final Point last = getProjection().toPixels(lastCenter, null);
			notifyPixel(last.x - getWidth() / 2, last.y - getHeight() / 2);
		}
		return handled;
	}
}
