/*
 * Keeps one MarkerView bubble as child 0 of the map view and places it in map coordinates, so it
 * moves with panning and zooming. Subclasses supply the items through createItem and size. A tap
 * calls selectItem, which binds the item to the bubble, anchors the bubble at the item's point and
 * hides that item's own marker. hideBubble hides the bubble again and clears the selected place.
 */
package com.vg.tipcharge.ui.model;

import android.graphics.drawable.Drawable;
import android.view.View;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.vg.tipcharge.R;
import com.vg.tipcharge.io.PlaceFetcher;
import com.vg.tipcharge.ui.elems.MarkerView;
import com.vg.tipcharge.ui.elems.TipMapView;
import com.vg.tipcharge.ui.helpers.AppLaunchHelper;

/**
 * Base class for overlays that feature a bubble view that
 * needs to be positioned while zooming/panning the map.
 */
public abstract class BubbleOverlay extends MultiTouchOverlay {

	private TipMapView mapView;
	/**
	 * One instance serves every placement: full width, content height, anchored at its bottom
	 * centre. Each selection replaces the point.
	 */
	private MapView.LayoutParams layoutParams = new MapView.LayoutParams(
			 MapView.LayoutParams.MATCH_PARENT, MapView.LayoutParams.WRAP_CONTENT, new GeoPoint(0, 0), MapView.LayoutParams.BOTTOM_CENTER);

	private MarkerView bubble;

	public BubbleOverlay(Drawable marker, final TipMapView mapView, View.OnClickListener itemViewClickListener, AppLaunchHelper appLaunchHelper) {

		super(marker);

		this.mapView = mapView;

		// bubble
		if (bubble == null) {
			// An existing child at index 0 is reused as the bubble, so overlays on the same map
			// share one bubble. That child is cast to MarkerView.
			if (mapView.getChildCount() != 0) {
				bubble = (MarkerView) mapView.getChildAt(0);
			} else {
				layoutParams.mode = MapView.LayoutParams.MODE_MAP;
				bubble = new MarkerView(mapView, itemViewClickListener, appLaunchHelper);
				mapView.addView(bubble, 0, layoutParams);
				bubble.setVisibility(View.INVISIBLE);
			}
		}
	}

	public final void hideBubble() {
		// A selection counts only while the bubble is visible, so a second call does not clear the
		// selected place again.
		if (bubble != null && bubble.getVisibility() == View.VISIBLE) {
			bubble.hide();
			PlaceFetcher.setSelectedPlace(null);
		}
	}

	public final void selectItem(int position, boolean shouldPan) {

		GeoPoint point = createItem(position).getPoint();

		bubble.setVisibility(View.GONE);
		bubble.bind((TipOverlayItem)createItem(position));
		layoutParams.mode = MapView.LayoutParams.MODE_MAP;
		layoutParams.point = point;
		bubble.setLayoutParams(layoutParams);
		bubble.setVisibility(View.VISIBLE);

		// The selected item's marker becomes the transparent drawable, so only the bubble marks
		// that spot.
		createItem(position).setMarker(mapView.getContext().getResources().getDrawable(R.drawable.bg_trans));

		// update all other marker visuals
		if (shouldPan) {
			for (int x=0; x<size(); x++) {
				if (x != position) {
					((TipOverlayItem)createItem(x)).updateMarker(mapView.getContext());
				}
			}
		}
		bubble.setExpanded(shouldPan);
	}

	@Override
	protected boolean onTap(int i) {
		selectItem(i, true);
		return true;
	}
}
