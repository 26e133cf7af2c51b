/*
 * Keeps map items in a list served through createItem and size. Tapping a TipOverlayItem centres
 * the map on it and zooms in. Tapping any other item looks up its address and animates to it.
 */
package com.vg.tipcharge.ui.model;

import android.graphics.drawable.Drawable;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;
import com.vg.tipcharge.ui.elems.TipMapView;
import com.vg.tipcharge.ui.helpers.AddressLookup;

import java.util.ArrayList;

public final class TipItemOverlay extends MultiTouchOverlay {

	TipMapView mapView;

	private ArrayList<OverlayItem> items = new ArrayList<OverlayItem>();

	public TipItemOverlay(Drawable marker, TipMapView mapView) {
		super(TipOverlayItem.centerMarker(marker));
		this.mapView = mapView;
	}

	public final void addItem(OverlayItem item) {
		if (item instanceof TipOverlayItem) {
			((TipOverlayItem)item).updateMarker(mapView.getContext());
		}
		items.add(item);
		// populate must follow every change so ItemizedOverlay reads size and createItem again.
		populate();
	}

	@Override
	protected final OverlayItem createItem(int i) {
		return items.get(i);
	}

	@Override
	protected final boolean onTap(int i) {

		GeoPoint moveCenter = createItem(i).getPoint();

		mapView.updateCenter();

		if (createItem(i) instanceof TipOverlayItem) {
			mapView.getController().setCenter(moveCenter);
			mapView.getController().zoomIn();
			mapView.updateBoundsAnimated();

		} else {
			AddressLookup.lookupAddress(mapView.getContext(), moveCenter);
			// The callback runs when the animation ends and refreshes the map bounds without
			// animating.
			mapView.getController().animateTo(moveCenter, new RefreshOnAnimateEnd(this));
		}
		return true;
	}

	@Override
	public final int size() {
		return items.size();
	}
}
