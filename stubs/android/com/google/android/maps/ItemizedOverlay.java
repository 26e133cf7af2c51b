// Stand-in for the Google Maps v1 add-on class com.google.android.maps.ItemizedOverlay: draws the
// markers of the items taken by populate() and turns a tap on a marker into onTap(index).
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

/** An overlay of items, each drawn with its own marker or the default one. */
public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {

	private final Drawable defaultMarker;
	private final List<Item> items = new ArrayList<Item>();
	private final Point pixel = new Point();

	public ItemizedOverlay(Drawable defaultMarker) {
		this.defaultMarker = defaultMarker;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	/** Takes the current items (size() and createItem) for drawing and hit-testing. */
	protected final void populate() {
		items.clear();
		for (int i = 0; i < size(); i++) {
			items.add(createItem(i));
		}
	}

	/** No item focus is drawn here, so there is nothing to reset. */
	protected void setLastFocusedIndex(int i) {
	}

	private Drawable markerOf(Item item) {
		Drawable marker = item.getMarker(0);
		return marker != null ? marker : defaultMarker;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		for (Item item : items) {
			Drawable marker = markerOf(item);
			if (marker != null) {
				mapView.getProjection().toPixels(item.getPoint(), pixel);
				canvas.save();
				canvas.translate(pixel.x, pixel.y);
				marker.draw(canvas);
				canvas.restore();
			}
		}
	}

	/** Hands a tap on a marker (topmost first) to onTap(int). */
	@Override
	public boolean onTap(GeoPoint point, MapView mapView) {
		Point tap = mapView.getProjection().toPixels(point, null);
		for (int i = items.size() - 1; i >= 0; i--) {
			Drawable marker = markerOf(items.get(i));
			mapView.getProjection().toPixels(items.get(i).getPoint(), pixel);
			if (marker != null && marker.getBounds().contains(tap.x - pixel.x, tap.y - pixel.y)) {
				return onTap(i);
			}
		}
		return false;
	}

	/** Called for a tap on the item at index; returns true when handled. */
	protected boolean onTap(int index) {
		return false;
	}
}
