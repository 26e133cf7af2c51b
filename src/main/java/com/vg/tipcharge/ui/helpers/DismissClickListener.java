/*
 * Button listener that only dismisses its own dialog; UiUtils uses it for the network alert's OK
 * button.
 */
package com.vg.tipcharge.ui.helpers;

import android.content.DialogInterface;

final class DismissClickListener implements DialogInterface.OnClickListener {
	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss(); // dismiss alert
	}
}
