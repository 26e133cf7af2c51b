/*
 * Lists map markers and controls in a ListView backed by ExplanationAdapter, each with an icon, a
 * title string and a text string. onCreate builds the fifteen items in a fixed order. A parallel
 * selected array holds one flag per item, all starting false. Taps on rows go to
 * ExplanationItemClickListener, which receives this activity and can reach these package-visible
 * fields.
 */
package com.vg.tipcharge.ui;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ListView;

import com.vg.tipcharge.R;

import java.util.ArrayList;
import java.util.Arrays;

public class ExplanationActivity extends Activity {
	    
	private ListView listView;
	/**
	 * Built during construction, before onCreate runs, so it must not depend on the views existing
	 * until a tap arrives.
	 */
	private AdapterView.OnItemClickListener itemClickListener =
			new ExplanationItemClickListener(this);
	ExplanationAdapter adapter;
	/**
	 * Indexed by list position, so it must match items in length and order. Its size is taken from
	 * the list after all items are added, which keeps new items in step.
	 */
	boolean[] selected;
	Animation animation;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.explanation);
		listView = (ListView)findViewById(R.id.listExplanation);
		
		// The order of these calls is the order of rows on screen and of the indices into
		// selected.
		ArrayList<ExplanationItem> items = new ArrayList<ExplanationItem>();
		items.add(new ExplanationItem(this, R.drawable.map_user,
				R.string.explanation_user_marker, R.string.explanation_user_marker_t));
		items.add(new ExplanationItem(this,
				R.drawable.map_green, R.string.explanation_green_marker, R.string.explanation_green_marker_t));
		items.add(new ExplanationItem(this,
				R.drawable.map_blue, R.string.explanation_blue_marker, R.string.explanation_blue_marker_t));
		items.add(new ExplanationItem(this,
				R.drawable.map_red, R.string.explanation_red_marker, R.string.explanation_red_marker_t));
		items.add(new ExplanationItem(this,
				R.drawable.map_black, R.string.explanation_black_marker, R.string.explanation_black_marker_t));
		items.add(new ExplanationItem(this,
				R.drawable.btn_nearest_inactive, R.string.explanation_nearest, R.string.explanation_nearest_t));
		items.add(new ExplanationItem(this,
				R.drawable.search_inactive, R.string.explanation_search, R.string.explanation_search_t));
		items.add(new ExplanationItem(this,
				R.drawable.btn_info_inactive, R.string.explanation_info, R.string.explanation_info_t));
		items.add(new ExplanationItem(this,
				R.drawable.btn_directions_inactive,
				R.string.explanation_directions, R.string.explanation_directions_t));
		items.add(new ExplanationItem(this,
				R.drawable.btn_street_inactive,
				R.string.explanation_streetview, R.string.explanation_streetview_t));
		items.add(new ExplanationItem(this,
				R.drawable.btn_route_inactive, R.string.explanation_route, R.string.explanation_route_t));
		items.add(new ExplanationItem(this,
				R.drawable.menu_map_inactive, R.string.explanation_home, R.string.explanation_home_t));
		items.add(new ExplanationItem(this,
				R.drawable.menu_energy_inactive, R.string.explanation_energy, R.string.explanation_energy_t));
		items.add(new ExplanationItem(this,
				R.drawable.menu_eye_inactive, R.string.explanation_panorama, R.string.explanation_panorama_t));
		items.add(new ExplanationItem(this,
				R.drawable.menu_login_inactive, R.string.explanation_login, R.string.explanation_login_t));
		
		selected = new boolean[items.size()];
		// New boolean arrays are already all false in Java, so this fill only restates the
		// starting state.
		Arrays.fill(selected, false);		
		
		adapter = new ExplanationAdapter(this, this, items);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(itemClickListener);
		animation = AnimationUtils.loadAnimation(this, R.anim.apear);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

	}
	
}
