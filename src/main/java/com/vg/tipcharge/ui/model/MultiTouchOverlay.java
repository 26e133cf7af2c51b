/*
 * Swallows the tap that would end a two-finger gesture. A move with two pointers marks the
 * gesture, the next up event is consumed, and a new down clears the mark. Every other event goes
 * to ItemizedOverlay.
 */
package com.vg.tipcharge.ui.model;

import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;

public abstract class MultiTouchOverlay extends ItemizedOverlay {

	public MultiTouchOverlay(Drawable marker) {
		super(marker);
	}

	private boolean multiTouch = false;

	@Override
	public boolean onTouchEvent(MotionEvent event, MapView mapView) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				multiTouch = false;
				break;
			case MotionEvent.ACTION_MOVE:
				if (event.getPointerCount() == 2) {
					multiTouch = true;
				}
				break;
			case MotionEvent.ACTION_UP:
				if (multiTouch) {
					return true;
				}
		}
		return super.onTouchEvent(event, mapView);
	}
}
