/*
 * Callbacks that markers use to clear selections and re-sort them.
 */
package com.vg.tipcharge.ui.ar;

public interface LayoutListener {
	public void clearSelection();
	public void refreshMarkers();
}
