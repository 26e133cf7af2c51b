package com.vg.tipcharge.io;

import android.location.Location;

/**
 * Runnable that finishes the widget service: if no location has been received,
 * the widget is refreshed without one.
 */
final class WidgetRefresher implements Runnable {
    
    final TipWidgetService service;
    WidgetRefresher(TipWidgetService service) {
	this.service = service;
    }

    @Override
    public final void run() {
	// Only when no location ever arrived is the widget refreshed, with a null location that
	// produces the no-location message.
	boolean refreshData = service.lastLocation == null;
	if (refreshData)
	    (new NearbyWidgetTask(this.service, this.service)).execute(new Location[] {null});
	if (this.service.locationService != null)
	    this.service.locationService.setLocationListener(null);
	// The task runs asynchronously, so the service is stopped without waiting for it.
	this.service.stopSelf();
    }

}
