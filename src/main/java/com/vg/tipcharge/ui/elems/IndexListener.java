package com.vg.tipcharge.ui.elems;

/** Observer interface for a selection made on an item by its index. */
public interface IndexListener {
	/**
	 * index is the selected item's position in the caller's list.
	 */
	public void onIndexSelected(int index);
}
