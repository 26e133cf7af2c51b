package com.vg.tipcharge.io;

import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Removes the text watcher that's been set up as a tag in a View.
 */
final class RemoveWatcherTask implements Runnable {

	private final EditText editText;

	final ErrorIndicatorWatcher watcher;

	RemoveWatcherTask(ErrorIndicatorWatcher watcher, EditText editText) {
		this.watcher = watcher;
		this.editText = editText;
	}

	@Override
	public final void run() {
		// This removes whatever the tag holds when the task runs, not the watcher field.
		this.editText.removeTextChangedListener((TextWatcher) this.editText.getTag());
	}

}
