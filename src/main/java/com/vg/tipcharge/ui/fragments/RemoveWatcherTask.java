/*
 * Runnable that detaches a given EditTextWatcher from the EditText it watches.
 */
package com.vg.tipcharge.ui.fragments;

final class RemoveWatcherTask implements Runnable {
	final EditTextWatcher watcher;

	RemoveWatcherTask(EditTextWatcher watcher) {
		this.watcher = watcher;
	}
	
	@Override
	public void run() {
		watcher.editText.removeTextChangedListener(watcher);
	}
}
