/*
 * Consumes the first press of the search key by returning true, so the dialog ignores it; repeats
 * and all other keys return false and get normal handling.
 */
package com.vg.tipcharge.ui.elems;

import android.content.DialogInterface;
import android.view.KeyEvent;

/**
 * Key listener to ignore the search button inside dialog.
 */
final class SearchKeyListener implements DialogInterface.OnKeyListener {
	final ProgressDialogBuilder owner;

	SearchKeyListener(ProgressDialogBuilder container) {
		owner = container;
	}

	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
			return true;
		}
		return false;
	}
}
