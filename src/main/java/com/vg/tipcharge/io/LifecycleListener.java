package com.vg.tipcharge.io;

/**
 * Callback pair run when a lifecycle starts and when it stops.
 */
public interface LifecycleListener {
	
	void onStart();
	
	void onStop();

}
