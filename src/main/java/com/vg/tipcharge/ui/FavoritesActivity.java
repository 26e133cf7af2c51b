/*
 * Shows favorites_layout and adds no behaviour of its own.
 */
package com.vg.tipcharge.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.vg.tipcharge.R;

public class FavoritesActivity extends FragmentActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.favorites_layout);
		
	}
	
}
