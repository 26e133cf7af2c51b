package com.vg.tipcharge.ui.elems;

/** Interface to catch favorite toggle events. */
public interface FavoriteToggleListener {
	/** Called when button has been toggled. */
	void onFavoriteToggled(int index, boolean isChecked);
}
