package com.vg.tipcharge.ui.elems;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

/** The address field of the map's search bar. */
public final class TipAutoCompleteText extends AutoCompleteTextView {
	public TipAutoCompleteText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
