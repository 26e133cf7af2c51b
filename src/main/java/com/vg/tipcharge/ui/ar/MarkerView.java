/*
 * Draws one charger marker and holds the geometry FloatingLayout uses to place it. The constructor
 * turns the item's microdegree point into a Location and computes bearing, distance and elevation
 * from the user's position. It also inflates the marker layout and colours it by the item's status
 * code. updateDistance and setSelected switch between collapsed, expanded and selected widths, and
 * a tap toggles selection through the static LayoutListener. The map and directions buttons pass
 * the item to the map screen or to navigation. userLocation is static, so all markers share the
 * last position set by the constructor or by FloatingLayout.setLocation.
 */
package com.vg.tipcharge.ui.ar;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.vg.tipcharge.R;
import com.vg.tipcharge.ui.TipMapActivity;
import com.vg.tipcharge.ui.helpers.AppLaunchHelper;
import com.vg.tipcharge.ui.helpers.MapOverlayManager;
import com.vg.tipcharge.ui.model.TipOverlayItem;

public final class MarkerView extends RelativeLayout
		implements View.OnClickListener, View.OnTouchListener {

	/* Static */
	private static LayoutListener listener;
	public static Location userLocation;
	
	/* Public */
	public Location location;
	public float bearing = 0f;
	public float distance = 0f;
	/**
	 * FloatingLayout.updateMarkers reads it as a vertical offset; the width modes below overwrite
	 * it with -3 or 6.
	 */
	public float elevation = -1f;
	/**
	 * Screen point set by FloatingLayout.updateMarkers; FloatingLayout.onLayout centres the marker
	 * on it.
	 */
	public int screenX;
	public int screenY;
	public boolean selected = false;
	
	/* Other member variables */
	private TipOverlayItem item;
	private View plainLayout;
	private View detailedLayout;
	private TextView titleView;
	private TextView locationView;
	private TextView plainDistanceView;
	private TextView distanceValueView;
	private TextView statusView;
	private TextView channelTitleView;
	private ImageButton closeButton;
	private ImageButton mapButton;
	private ImageButton dirButton;
	private ImageView pointer;
	private final Animation fadeAnimation;
	
	/* Layout params */
	private final FrameLayout.LayoutParams layoutParams
		= new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	
	/* Constants */
	private final int collapsedWidth;
	private final int expandedWidth;
	private final int selectedWidth;
	private final float collapsedTextSize;
	private final float expandedTextSize;
	
	
	public MarkerView(Context context, Location userLocation, TipOverlayItem item) {
		super(context);

		// Constants resources
		Resources resources = context.getResources();
		expandedWidth = resources.getDimensionPixelSize(R.dimen.pan_exp_width);
		expandedTextSize = resources.getDimension(R.dimen.pan_exp_textSize);
		collapsedWidth = resources.getDimensionPixelSize(R.dimen.pan_col_width);
		collapsedTextSize = resources.getDimension(R.dimen.pan_col_textSize);
		selectedWidth = resources.getDimensionPixelSize(R.dimen.pan_selected_width);
		
		// Animations
        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade_disabled);
        fadeAnimation.setFillAfter(true);
		
		// Data
		this.item = item;
		GeoPoint p = item.getPoint();

		Location markerLoc = new Location(LocationManager.NETWORK_PROVIDER);
		// Microdegrees to degrees: 52500000 becomes 52.5.
		markerLoc.setLatitude(p.getLatitudeE6() / 1E6);
		markerLoc.setLongitude(p.getLongitudeE6() / 1E6);
		location = markerLoc;
		
		if (userLocation != null) {
			MarkerView.userLocation = userLocation;
			
			bearing = userLocation.bearingTo(markerLoc);

			// Moves bearingTo's -180 to 180 result into 0 to 360, so -30 becomes 330.
			if (bearing < 0) {
				bearing = 360 + bearing;
			}

			distance = userLocation.distanceTo(markerLoc);

			if (userLocation.hasAccuracy() && markerLoc.hasAltitude()) {
				boolean below = false;
				double altD;

				if (markerLoc.getAltitude() > userLocation.getAltitude()) {
					altD = markerLoc.getAltitude() - userLocation.getAltitude();
				}
				else {
					below = true;
					altD = userLocation.getAltitude() - markerLoc.getAltitude();
				}

				// Angle in radians from the height difference over the ground distance; it is
				// negated when the marker is lower.
				elevation = (float) Math.atan(altD / distance);
				
				if (below) {
					elevation = elevation * -1;
				}
			}
		}

		// Views are inflated and wired only for a non-null item.
		if (this.item != null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			inflater.inflate(R.layout.marker_floating, this, true);
			
			plainLayout = findViewById(R.id.plainLayout);
			detailedLayout = findViewById(R.id.detailedLayout);
			titleView = (TextView) findViewById(R.id.txtTitle);
			channelTitleView = (TextView) findViewById(R.id.txtChTitle);
			locationView = (TextView) findViewById(R.id.txtLocationValue);
			plainDistanceView = (TextView) findViewById(R.id.txtDistValue);
			distanceValueView = (TextView) findViewById(R.id.txtDistanceValue);
			statusView = (TextView) findViewById(R.id.txtStatusValue);
			closeButton = (ImageButton) findViewById(R.id.buttonMarkerClose);
			mapButton = (ImageButton) findViewById(R.id.mapButton);
			dirButton = (ImageButton) findViewById(R.id.dirButton);
			pointer = (ImageView) findViewById(R.id.pointer);

			// Status code 1 is green and available; 2 (blue) and 6 (red) are both unavailable; any
			// other code is black and unknown.
			switch (this.item.getColor()) {
				case 1:
					plainLayout.setBackgroundResource(R.drawable.marker_square_green);
					detailedLayout.setBackgroundResource(R.drawable.marker_square_green);
					pointer.setBackgroundResource(R.drawable.marker_pointer_green);
					statusView.setText(R.string.marker_status_available);
					break;
				case 2:
					plainLayout.setBackgroundResource(R.drawable.marker_square_blue);
					detailedLayout.setBackgroundResource(R.drawable.marker_square_blue);
					pointer.setBackgroundResource(R.drawable.marker_pointer_blue);
					statusView.setText(R.string.marker_status_unavailable);
					break;
				case 6:
					plainLayout.setBackgroundResource(R.drawable.marker_square_red);
					detailedLayout.setBackgroundResource(R.drawable.marker_square_red);
					pointer.setBackgroundResource(R.drawable.marker_pointer_red);
					statusView.setText(R.string.marker_status_unavailable);
					break;
				default:
					plainLayout.setBackgroundResource(R.drawable.marker_square_black);
					detailedLayout.setBackgroundResource(R.drawable.marker_square_black);
					pointer.setBackgroundResource(R.drawable.marker_pointer_black);
					statusView.setText(R.string.marker_status_unknown);
			}
			
			titleView.setText(this.item.getTitle());
			channelTitleView.setText(this.item.getTitle());
			locationView.setText(this.item.getDescription());
			
			updateDistance();

			setOnTouchListener(this);
			setOnClickListener(this);
			mapButton.setOnClickListener(this);
			dirButton.setOnClickListener(this);
		}
	}

	public static void setListener(LayoutListener listener) {
		MarkerView.listener = listener;
	}
	
	/**
	 * elevation 6 lifts collapsed markers above expanded ones at -3. The difference of 9 is 9/50
	 * of the screen height, about 58 px at 320.
	 */
	private void collapse() {
		layoutParams.width = collapsedWidth;
		setLayoutParams(layoutParams);
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, collapsedTextSize);
		plainDistanceView.setTextSize(TypedValue.COMPLEX_UNIT_PX, collapsedTextSize);
		elevation = 6;
	}

	/**
	 * Does nothing without a user location. An unselected marker is expanded below 1000 m and
	 * collapsed from 1000 m, so 999.5 m expands; a selected marker keeps its width. Both labels
	 * get the metres truncated to an int.
	 */
	public final void updateDistance() {
		if (userLocation == null || location == null) {
			return;
		}

		distance = userLocation.distanceTo(location);
		
		if (!selected) {
			if (distance < 1000.0f) {
				layoutParams.width = expandedWidth;
				setLayoutParams(layoutParams);
				titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, expandedTextSize);
				plainDistanceView.setTextSize(TypedValue.COMPLEX_UNIT_PX, expandedTextSize);
				elevation = -3;
			}
			else {
				collapse();
			}
		}
		
		plainDistanceView.setText(TipOverlayItem.formatDistance((int)distance));
		distanceValueView.setText(TipOverlayItem.formatDistance((int)distance));
	}

	@Override
	public final void onClick(View view) {
		switch (view.getId()) {
			case R.id.mapButton:
				// Without a fix yet the map has no point to show the charger from.
				if (userLocation == null) {
					break;
				}
				// Degrees back to microdegrees for the map, so 52.5 becomes 52500000.
				GeoPoint curLoc = new GeoPoint((int)(userLocation.getLatitude() * 1E6), (int)(userLocation
						.getLongitude() * 1E6));
				item.setDistance((int)distance);
				// The selection is handed to MapOverlayManager before the map activity starts;
				// reorder-to-front brings an existing instance forward.
				MapOverlayManager.setSelection(curLoc, item);
				Intent intent = new Intent(this.getContext(), TipMapActivity.class);
				intent.setAction("com.vg.tipcharge.ui.helpers.MAP_ACTION");
				intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				getContext().startActivity(intent);
				break;
			case R.id.dirButton:
				(new AppLaunchHelper(getContext())).launchNavigation(item.getPoint());
				break;
			// Reached by taps on the marker itself or on a selected marker's close button.
			// Selecting first asks the listener to clear other selections; refreshMarkers then
			// re-sorts so the selected marker draws on top.
			default:
				if (selected) {
					setSelected(false);
				}
				else {
					if (listener != null) {
						listener.clearSelection();
					}
					
					setSelected(true);
				}
				
				if (listener != null) {
					listener.refreshMarkers();
				}
				
				break;
		}
	}

	@Override
	public final boolean onTouch(View view, MotionEvent event) {
		int action = event.getAction();
		
		// Fades the marker while pressed; returning false still lets the click through.
		if (action == MotionEvent.ACTION_DOWN) {
			startAnimation(fadeAnimation);
		}
		
		else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			setAnimation(null);
		}
		
		return false;
	}

	@Override
	public final void setSelected(boolean selected) {
		if (selected) {
			layoutParams.width = selectedWidth;
			setLayoutParams(layoutParams);
			titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, expandedTextSize);
			plainDistanceView.setTextSize(TypedValue.COMPLEX_UNIT_PX, expandedTextSize);
			elevation = -3;
			
			plainLayout.setVisibility(View.GONE);
			detailedLayout.setVisibility(View.VISIBLE);
			closeButton.setOnClickListener(this);
			
			setOnClickListener(null);
			setOnTouchListener(null);
			setClickable(false);
			
			this.selected = true;
		}
		else {
			if (distance >= 1000.0f) {
				collapse();
			}
			else {
				layoutParams.width = expandedWidth;
				setLayoutParams(layoutParams);
			}
			
			plainLayout.setVisibility(View.VISIBLE);
			detailedLayout.setVisibility(View.GONE);
			closeButton.setOnClickListener(null);
			
			setOnClickListener(this);
			setOnTouchListener(this);
			setClickable(true);
			
			this.selected = false;
		}
	}
}
