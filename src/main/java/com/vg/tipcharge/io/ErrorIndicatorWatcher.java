package com.vg.tipcharge.io;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Clears the error indicator of an EditText on the first edit and then removes
 * itself through a runnable posted on the EditText.
 */
final class ErrorIndicatorWatcher implements TextWatcher {

	private final EditText editText;

	ErrorIndicatorWatcher(EditText editText) {
		this.editText = editText;
	}

	@Override
	public final void beforeTextChanged(CharSequence s, int start, int count, int after) {}

	@Override
	public final void onTextChanged(CharSequence s, int start, int before, int count) {}

	@Override
	public final void afterTextChanged(Editable s) {
		// The tag is overwritten with this watcher because the posted task reads the watcher to
		// remove from the tag.
		this.editText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		this.editText.setTag(this);
		// Removal is deferred to a posted runnable, so it happens after this callback returns.
		this.editText.post(new RemoveWatcherTask(this, this.editText));
	}

}
