/*
 * Small UI helpers: a styled network alert with a single OK button, and a way to enable or disable
 * a view with a visible dimming effect.
 */
package com.vg.tipcharge.ui.helpers;

import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.vg.tipcharge.R;
import com.vg.tipcharge.ui.elems.DialogBuilder;
import com.vg.tipcharge.ui.elems.StyledDialog;

public final class UiUtils {
	
	public static StyledDialog createNetworkAlert(Context context) {
		DialogBuilder builder = new DialogBuilder(context);
		builder.setMessage(R.string.alert_network_msg)
			.setPositiveButton(R.string.ok, new DismissClickListener())
			.setTitle(R.string.alert_network_title);
		StyledDialog alertDialog = builder.create();
		// Not cancelable, so only the OK button closes the alert.
		alertDialog.setCancelable(false);
		
		return alertDialog;
	}
	
	/**
	 * On Honeycomb and later, alpha is set directly to 0.7 or 1.0. On older versions a fade
	 * animation with fillAfter holds the dimmed look, and setting a null animation when enabling
	 * clears it.
	 */
	public static void setEnabledAnimated(View view, boolean enabled) {
		view.setEnabled(enabled);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			if (enabled) {
				view.setAlpha(1.0f);
			} else {
				view.setAlpha(0.7f);
			}
			return;
		}
		
		Animation fadingAnimation = null;
		if (!enabled) {
			fadingAnimation = AnimationUtils.loadAnimation(view.getContext(), R.anim.fade_disabled);
			fadingAnimation.setFillAfter(true);
		}
		view.setAnimation(fadingAnimation);
	}
}
