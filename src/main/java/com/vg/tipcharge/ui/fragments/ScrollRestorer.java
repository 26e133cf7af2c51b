/*
 * Runnable that scrolls the owner fragment's scrollView back to its saved scrollPosition, with the
 * horizontal offset at zero.
 */
package com.vg.tipcharge.ui.fragments;

final class ScrollRestorer implements Runnable {
	final AddChargerFragment owner;

	ScrollRestorer(AddChargerFragment fragmentOwner) {
		this.owner = fragmentOwner;
	}
	
	@Override
	public void run() {
		owner.scrollView.scrollTo(0, owner.scrollPosition);
	}
}
