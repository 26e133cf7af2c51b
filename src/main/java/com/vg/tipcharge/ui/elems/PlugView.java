/*
 * Shows one plug's title, mode, current type, voltage and amperage in an inflated layout, with a
 * remove button that reports to the caller's click listener. setDetails fills every field and tags
 * the remove button with the plug index, so one listener can serve several PlugViews. hideDetails
 * blanks the voltage and amperage.
 */
package com.vg.tipcharge.ui.elems;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vg.tipcharge.R;

/** Class to display information about a single plug.*/
public final class PlugView extends RelativeLayout {
	private TextView titleText;
	private TextView ampText;
	private TextView currentText;
	private TextView modeText;
	private TextView voltageText;
	private ImageButton removeButton;
	private boolean selected = false;
	
	public PlugView(Context context, View.OnClickListener clickListener) {
		super(context);
	
		LayoutInflater.from(context).inflate(R.layout.plug_layout, this, true);
		removeButton = (ImageButton) findViewById(R.id.removeButton);
		removeButton.setOnClickListener(clickListener);

		titleText = (TextView) findViewById(R.id.plugTitle);
		
		modeText = (TextView) findViewById(R.id.plugMode);
		voltageText = (TextView) findViewById(R.id.plugVolt);
		ampText = (TextView) findViewById(R.id.plugAmp);
		currentText = (TextView) findViewById(R.id.plugCurrent);	
	}
	
	public void hideDetails() {
		// INVISIBLE rather than GONE keeps the row's layout space.
		voltageText.setVisibility(INVISIBLE);
		ampText.setVisibility(INVISIBLE);		
	}

	public void setDetails(int tag, int mode, int milliVolt, int mAmp, int dcMode) {
		// The index tag lets the shared click listener tell which plug to remove.
		removeButton.setTag(tag);
		
		Resources res = getResources();
		// This appends rather than replaces, so each call adds to the existing title; index 0
		// shows as 1.
		titleText.append(res.getString(R.string.fragment_plug_plug));
		titleText.append(" " + (tag + 1));

		switch (mode) {
			case 1: modeText.setText(R.string.filter_mode1); break;
			case 2: modeText.setText(R.string.filter_mode2); break;
			case 3: modeText.setText(R.string.filter_mode3); break;
			case 4: modeText.setText(R.string.filter_mode4); break;
			default: modeText.setText(R.string.marker_detailed_unknown);
		}

		switch (dcMode) {
			// 0 shows AC, and 1 or any other value shows DC.
			case 0: currentText.setText(R.string.filter_ac); break;
			case 1: currentText.setText(R.string.filter_dc); break;
			default: currentText.setText(R.string.filter_dc);
		}

		// Only 400 selects the second voltage label; 230 and any other value use the first.
		switch (milliVolt) {
			case 230: voltageText.setText(R.string.filter_vol1); break;
			case 400: voltageText.setText(R.string.filter_vol2); break;
			default: voltageText.setText(R.string.filter_vol1);
		}
		
		switch (mAmp) {
			// 10, 16 and 32 pick the three amperage labels, and any other value shows the first.
			case 10: ampText.setText(R.string.filter_amp1); break;
			case 16: ampText.setText(R.string.filter_amp2); break;
			case 32: ampText.setText(R.string.filter_amp3); break;
			default: ampText.setText(R.string.filter_amp1);
		}
	}
}
