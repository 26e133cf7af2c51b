/*
 * Chained setters collect resource ids and listeners, and create turns them into a StyledDialog.
 * The dialog holds a vertical layout with a large title, a medium message and a row of buttons. A
 * text whose id is 0 is left out, and so is a button whose listener is null, so the setters called
 * decide what appears.
 */
package com.vg.tipcharge.ui.elems;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Builds a StyledDialog alert with a title, a message and up to two buttons. A button calls its
 * listener, then closes the dialog.
 */
public final class DialogBuilder {
	private final Context context;
	/**
	 * Resource ids. 0 is the default and means that part is not shown.
	 */
	private int title, message, positiveText;
	private DialogInterface.OnClickListener positiveListener, negativeListener;

	public DialogBuilder(Context context) {
		this.context = context;
	}

	public DialogBuilder setTitle(int resId) {
		title = resId;
		return this;
	}

	public DialogBuilder setMessage(int resId) {
		message = resId;
		return this;
	}

	public DialogBuilder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
		positiveText = textId;
		positiveListener = listener;
		return this;
	}

	/**
	 * The negative button bears the platform's "no" label.
	 */
	public DialogBuilder setNegativeButton(DialogInterface.OnClickListener listener) {
		negativeListener = listener;
		return this;
	}

	public StyledDialog create() {
		final StyledDialog dialog = new StyledDialog(context);
		final LinearLayout content = new LinearLayout(context);
		content.setOrientation(LinearLayout.VERTICAL);
		addText(content, title, android.R.style.TextAppearance_Large);
		addText(content, message, android.R.style.TextAppearance_Medium);
		final LinearLayout buttons = new LinearLayout(context);
		addButton(dialog, buttons, positiveText, positiveListener, DialogInterface.BUTTON_POSITIVE);
		// The negative button appears only when setNegativeButton was given a non-null listener.
		addButton(dialog, buttons, android.R.string.no, negativeListener, DialogInterface.BUTTON_NEGATIVE);
		content.addView(buttons);
		dialog.setContentView(content);
		return dialog;
	}

	private void addText(LinearLayout parent, int resId, int appearance) {
		if (resId != 0) {
			final TextView text = new TextView(context);
			text.setTextAppearance(context, appearance);
			text.setPadding(16, 16, 16, 16);
			text.setText(resId);
			parent.addView(text);
		}
	}

	private void addButton(final StyledDialog dialog, LinearLayout parent, int textId,
			final DialogInterface.OnClickListener listener, final int which) {
		if (listener != null) {
			final Button button = new Button(context);
			button.setText(textId);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The listener runs before dismiss, so it still sees the dialog open. It gets
					// the dialog and the same which constant that was passed to addButton.
					listener.onClick(dialog, which);
					dialog.dismiss();
				}
			});
			// Width 0 with weight 1 splits the row evenly: a single button takes the full width,
			// and two buttons take half each.
			parent.addView(button, new LinearLayout.LayoutParams(0,
					ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		}
	}
}
