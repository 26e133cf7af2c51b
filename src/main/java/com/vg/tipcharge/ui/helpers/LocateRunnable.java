/*
 * Runnable that, when run, starts a charger search around the owner's current userPoint.
 */
package com.vg.tipcharge.ui.helpers;

final class LocateRunnable implements Runnable 
{
	final MapOverlayManager owner;
	
	LocateRunnable(MapOverlayManager _owner)
	{
		owner = _owner;
	}
	
	public final void run()
	{												
		owner.loadChargersNearUser();
	}
}
