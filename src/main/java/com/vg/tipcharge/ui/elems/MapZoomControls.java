package com.vg.tipcharge.ui.elems;

import android.view.View;
import android.widget.ZoomControls;

/** Zoom in and out buttons of the map; each zoom loads the chargers of the new visible area. */
public final class MapZoomControls extends ZoomControls {
	public MapZoomControls(final TipMapView mapView) {
		super(mapView.getContext());
		setOnZoomInClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mapView.getController().zoomIn()) {
					mapView.updateBoundsAnimated();
				}
			}
		});
		setOnZoomOutClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mapView.getController().zoomOut()) {
					mapView.updateBoundsAnimated();
				}
			}
		});
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		setIsZoomInEnabled(enabled);
		setIsZoomOutEnabled(enabled);
	}
}
