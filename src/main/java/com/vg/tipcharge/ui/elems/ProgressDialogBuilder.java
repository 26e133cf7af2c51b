/*
 * Each create call inflates the progress_dialog layout into a new MessageDialog that swallows the
 * search key through SearchKeyListener, and attaches dismissListener only when one is set.
 */
package com.vg.tipcharge.ui.elems;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;

import com.vg.tipcharge.R;

/**
 * Custom dialog builder.
 */
public final class ProgressDialogBuilder {
	private Context context;
	private DialogInterface.OnDismissListener dismissListener;

	public ProgressDialogBuilder(Context context) {
		this.context = context;
	}
	
	public MessageDialog create() {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// With a null parent, the root's layout parameters from the layout file are not applied
		// here.
		View v = inflater.inflate(R.layout.progress_dialog, null);
		
		final MessageDialog dialog = new MessageDialog(context, v);
		dialog.setOnKeyListener(new SearchKeyListener(this));
		
		if (dismissListener != null) {
			dialog.setOnDismissListener(dismissListener);
		}
		
		return dialog;		
	}
}
