package com.vg.tipcharge.io;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Clears the error indicator of an EditText on the first edit and then
 * detaches itself through a runnable posted on the EditText.
 */
final class ErrorClearWatcher implements TextWatcher {

	private final EditText editText;

	ErrorClearWatcher(EditText editText) {
		this.editText = editText;
	}

	@Override
	public final void beforeTextChanged(CharSequence s, int start, int count, int after) {}

	@Override
	public final void onTextChanged(CharSequence s, int start, int before, int count) {}

	@Override
	public final void afterTextChanged(Editable s) {
		this.editText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		// The watcher stores itself in the tag before the detach task is posted.
		this.editText.setTag(this);
		// Detaching is deferred to a posted runnable, so it runs after this callback returns.
		this.editText.post(new DetachTextWatcherTask(this, this.editText));
	}

}
