/*
 * Watches one EditText for its first edit: after a text change it notifies the owning
 * AddChargerFragment, then posts a RemoveWatcherTask so the watcher detaches itself.
 */
package com.vg.tipcharge.ui.fragments;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

final class EditTextWatcher implements TextWatcher {
	final AddChargerFragment owner;

	EditText editText;
	
	public EditTextWatcher(AddChargerFragment fragmentOwner, 
			EditText editText) {
		this.owner = fragmentOwner;
		this.editText = editText;
	}
	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}
	
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {}
	
	@Override
	public void afterTextChanged(Editable s) {			
		// After notifying the owner, the removal is posted, which defers it until this callback
		// has returned.
		owner.onTextEdited();
		//the watcher fires only once; remove it afterwards.
		editText.post(new RemoveWatcherTask(EditTextWatcher.this));
	}
		
}
