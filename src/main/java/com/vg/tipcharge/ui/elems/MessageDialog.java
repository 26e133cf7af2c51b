package com.vg.tipcharge.ui.elems;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.vg.tipcharge.R;

/**
 * Dialog showing a content view (the progress layout) whose TextView {@code message} holds the
 * text set by setMessage.
 */
public class MessageDialog extends StyledDialog {
	private final TextView message;

	public MessageDialog(Context context, View content) {
		super(context);
		setContentView(content);
		message = (TextView) content.findViewById(R.id.message);
	}

	public void setMessage(int resId) {
		message.setText(resId);
	}

	/**
	 * Same as setMessage.
	 */
	public void setText(int resId) {
		setMessage(resId);
	}
}
