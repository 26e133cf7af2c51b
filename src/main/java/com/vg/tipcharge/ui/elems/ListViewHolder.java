/*
 * Holds a favorites row's child views so recycled rows skip repeated findViewById lookups.
 */
package com.vg.tipcharge.ui.elems;

import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

final class ListViewHolder {
	ImageView icon;
	TextView nameText;
	TextView addressText;
	ToggleButton favoriteToggle;
}
