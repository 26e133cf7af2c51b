package com.vg.tipcharge.ui.elems;

/** Interface to listen to tray states. */
public interface TrayStateListener {
	/** Called when the tray has fully opened. */
	void onTrayOpened();
	
	/** Called when the tray has closed. */
	void onTrayClosed();
}
