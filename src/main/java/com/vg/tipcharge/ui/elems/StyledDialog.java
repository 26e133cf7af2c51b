package com.vg.tipcharge.ui.elems;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

/**
 * Dialog in the app's style: no title bar, its content view is all it shows.
 */
public class StyledDialog extends Dialog {

	public StyledDialog(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}
}
