/*
 * Runnable that scrolls UserSettingsFragment's settingsScroll to a vertical offset fixed at
 * construction; onCreateView posts it to restore the saved scroll.
 */
package com.vg.tipcharge.ui.fragments;

final class ScrollToPosition implements Runnable {
	private final UserSettingsFragment fragment;
	private final int scrollY;

	ScrollToPosition(UserSettingsFragment fragment, int scrollY) {
		this.fragment = fragment;
		this.scrollY = scrollY;
	}
	
	@Override
	public void run() {
		fragment.settingsScroll.scrollTo(0, scrollY);
	}
}
