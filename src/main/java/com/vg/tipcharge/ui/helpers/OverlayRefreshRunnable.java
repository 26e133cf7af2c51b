/*
 * Posted by ChargerSearchTask after a mode 1 search so the map view updates its bounds with
 * animation on the UI thread.
 */
package com.vg.tipcharge.ui.helpers;

final class OverlayRefreshRunnable implements Runnable 
{
	final ChargerSearchTask task;
	
	OverlayRefreshRunnable(ChargerSearchTask _task)
	{
		task = _task;
	}
	
	public final void run()
	   {
		task.owner.mapView.updateBoundsAnimated();
	   }
}
