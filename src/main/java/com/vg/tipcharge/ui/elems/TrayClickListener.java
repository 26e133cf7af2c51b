/*
 * Toggles the tray on each click, closing it when expanded and opening it otherwise, and does
 * nothing while it is locked; the byte constructor ignores its extra argument.
 */
package com.vg.tipcharge.ui.elems;

import android.view.View;

/** Listens to clicks on the sliding tray. */
final class TrayClickListener implements View.OnClickListener {
	final SlidingTray tray;

	private TrayClickListener(SlidingTray tray) {
		this.tray = tray;
	}

	@Override
	public void onClick(View v) {
		if (!tray.locked) {
			if (tray.expanded) {
				tray.close();
			} else {
				tray.open();
			}
		}
	}
	
	TrayClickListener(SlidingTray slidingTray, byte b) {
		this(slidingTray);
	}
}
