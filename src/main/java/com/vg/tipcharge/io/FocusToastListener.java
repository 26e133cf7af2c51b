/*
 * Shows the stored hint in a short toast each time the EditText gains focus. It is attached by
 * AppUtils.markInputErrorWithHint and detached when clearInputError sets the listener to null.
 */
package com.vg.tipcharge.io;

import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.widget.EditText;
import android.widget.Toast;

import com.vg.tipcharge.ui.elems.CustomToast;

/**
 * Displays a hint message as a toast when the EditText gains focus.
 */
final class FocusToastListener implements OnFocusChangeListener {

	private final EditText editText;

	private final String hint;

	FocusToastListener(EditText editText, String hint) {
		this.editText = editText;
		this.hint = hint;
	}

	@Override
	public final void onFocusChange(View v, boolean hasFocus) {
		// Losing focus does nothing, and the toast repeats on every later focus gain.
		if (hasFocus)
			CustomToast.makeToast(editText.getContext(), hint, Toast.LENGTH_SHORT).show();
	}

}
