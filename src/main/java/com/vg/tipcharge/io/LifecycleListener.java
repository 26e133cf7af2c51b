package com.vg.tipcharge.io;

/**
 * Callback pair run when the GPS engine starts and when it stops.
 */
public interface LifecycleListener {
	
	void onGpsEnabled();
	
	void onGpsDisabled();

}
