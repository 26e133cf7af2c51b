/*
 * Receives whether Street View is available at the point passed to
 * AppLaunchHelper.checkStreetView.
 */
package com.vg.tipcharge.ui.helpers;

public interface StreetviewCallback {
	void onStreetviewResult(boolean result);
}
