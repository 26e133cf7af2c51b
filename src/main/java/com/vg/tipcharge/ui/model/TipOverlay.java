/*
 * Bubble overlay backed by a list of TipOverlayItems; adding an item that is marked open selects
 * it at once.
 */
package com.vg.tipcharge.ui.model;

import android.graphics.drawable.Drawable;
import android.view.View;

import com.google.android.maps.OverlayItem;
import com.vg.tipcharge.ui.elems.TipMapView;
import com.vg.tipcharge.ui.helpers.AppLaunchHelper;

import java.util.ArrayList;

public final class TipOverlay extends BubbleOverlay {

	private ArrayList<OverlayItem> items = new ArrayList<OverlayItem>();
	private TipMapView mapView;

	public TipOverlay(Drawable marker, final TipMapView mapView, View.OnClickListener itemViewClickListener, AppLaunchHelper appLaunchHelper) {
		super(TipOverlayItem.centerMarker(marker), mapView, itemViewClickListener, appLaunchHelper);
		this.mapView = mapView;
	}

	public final void addItem(TipOverlayItem item) {
		item.updateMarker(mapView.getContext());
		items.add(item);
		// Clears ItemizedOverlay's remembered focus index before populate, so it cannot point to a
		// position from the previous list.
		setLastFocusedIndex(-1);
		populate();
		if (item.isOpen()) {
			// false shows the bubble collapsed and leaves the other markers as they are.
			selectItem(items.indexOf(item), false);
		}
	}

	@Override
	public final OverlayItem createItem(int i) {
		return items.get(i);
	}

	@Override
	public final int size() {
		return items.size();
	}
}
