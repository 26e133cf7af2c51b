package com.vg.tipcharge.ui.elems;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ToggleButton;

/**
 * Two-sided switch: checked means the right side. A click flips the side before the click
 * listener runs, and the side is kept when the screen is re-created.
 */
public class TipToggler extends ToggleButton {

	public TipToggler(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void selectRight() {
		setChecked(true);
	}

	public boolean isRightChecked() {
		return isChecked();
	}

	public boolean isToggled() {
		return isChecked();
	}
}
