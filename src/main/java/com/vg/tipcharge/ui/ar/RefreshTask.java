/*
 * Repeatedly repositions the markers: each run calls updateMarkers, passing the location only once
 * after it changes, then reposts itself 20 ms later.
 */
package com.vg.tipcharge.ui.ar;

final class RefreshTask implements Runnable {
	private final FloatingLayout layout;
	
	RefreshTask(FloatingLayout layout) {
		this.layout = layout;
	}
	
	@Override
	public final void run() {
		if (layout.locationChanged) {
			layout.updateMarkers(layout.lastAzimuth, (float) layout.tilt,
				layout.location);
			layout.locationChanged = false;
		}
		else {
			layout.updateMarkers(layout.lastAzimuth, (float) layout.tilt, null);
		}
		
		layout.handler.postDelayed(layout.refreshTask, 20);
	}
}
