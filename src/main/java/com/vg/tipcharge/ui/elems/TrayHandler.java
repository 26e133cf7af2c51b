/*
 * Advances the tray animation one step for each message whose what is 1000, and ignores every
 * other message; the byte constructor ignores its extra argument.
 */
package com.vg.tipcharge.ui.elems;

import android.os.Handler;
import android.os.Message;

/** Class to handle animation callbacks. */
final class TrayHandler extends Handler {
	final SlidingTray tray;

	private TrayHandler(SlidingTray tray) {
		this.tray = tray;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
			case 1000:
				tray.stepAnimation();
				break;
			default:
				break;
		}
	}

	TrayHandler(SlidingTray slidingTray, byte b) {
		this(slidingTray);
	}
}
