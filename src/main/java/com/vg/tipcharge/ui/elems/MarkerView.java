/*
 * Shows the details of one TipOverlayItem in a bubble over the map and keeps PlaceFetcher's
 * selected place in step with it. The constructor inflates the layout and wires the info,
 * directions, street, route and favorite buttons to a listener the caller supplies, while the
 * square and the close button go to MarkerClickListener. bind fills the texts, status colors and
 * button states and tags each button so the shared listener can tell what was pressed. It also
 * starts a street view check, whose answer comes back through StreetCallback and StreetHandler to
 * enable the street button. setExpanded selects the place and can animate the bubble in, and hide
 * clears the selection and collapses the bubble, with MarkerAnimationListener finishing the hide.
 */
package com.vg.tipcharge.ui.elems;

import android.content.Context;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Projection;
import com.vg.tipcharge.R;
import com.vg.tipcharge.io.LoginSession;
import com.vg.tipcharge.io.PlaceFetcher;
import com.vg.tipcharge.ui.helpers.AppLaunchHelper;
import com.vg.tipcharge.ui.helpers.StreetviewCallback;
import com.vg.tipcharge.ui.model.TipOverlayItem;

/**
 * Implementation of a bubble shown at the bottom of the map.
 */
public final class MarkerView extends LinearLayout {
	private ViewGroup square;
	private View pointer;
	private Animation collapseAnim;
	private Animation expandAnim;
	
	final StreetHandler streetHandler;
	private TextView stationName;
	private TextView statusText;
	private TextView distanceText;
	private TextView distanceLabel;
	private TextView locationText;
	private ImageButton infoButton;
	private ImageButton directionsButton;
	private ToggleButton routeButton;
	private ImageButton streetButton;
	private ToggleButton favoriteButton;
	/**
	 * Field initializers run before the constructor body, so both listeners exist when the
	 * constructor registers them.
	 */
	private View.OnClickListener clickListener = new MarkerClickListener(this);
	private StreetviewCallback launchListener = new StreetCallback(this);
	
	TipOverlayItem station;
	MapView mapView;
	MapController mapController;
	private AppLaunchHelper launchHelper;

	public MarkerView(MapView mapView, View.OnClickListener infoListener,
			AppLaunchHelper launchHelper) {
		super(mapView.getContext());
		this.mapView = mapView;
		this.mapController = mapView.getController();
		this.launchHelper = launchHelper;
		
		final Context ctx = mapView.getContext();
		LayoutInflater.from(ctx).inflate(R.layout.marker_expanded, this, true);
		setOrientation(LinearLayout.VERTICAL);
		setPadding(10, 0, 10, 0);
		// Street view results for later checkStreetView calls arrive through this callback.
		launchHelper.setListener(launchListener);
		
		collapseAnim = AnimationUtils.loadAnimation(ctx, R.anim.collapse_marker);
		expandAnim = AnimationUtils.loadAnimation(mapView.getContext(), R.anim.expand_marker);
		square = (ViewGroup) findViewById(R.id.square);
		square.setOnClickListener(clickListener);
		pointer = findViewById(R.id.pointer);

		stationName = (TextView) this.findViewById(R.id.txtChargerStation);

		statusText = (TextView) this.findViewById(R.id.txtStatusValue);
		distanceLabel = (TextView) this.findViewById(R.id.txtDistance);
		distanceText = (TextView) this.findViewById(R.id.txtDistanceValue);
		locationText = (TextView) this.findViewById(R.id.txtLocationValue);

		infoButton = (ImageButton) this.findViewById(R.id.buttonMarkerInfo);
		directionsButton = (ImageButton) this.findViewById(R.id.buttonMarkerDirections);
		routeButton = (ToggleButton) this.findViewById(R.id.buttonMarkerRoute);
		streetButton = (ImageButton) this.findViewById(R.id.buttonMarkerStreet);
		favoriteButton = (ToggleButton) this.findViewById(R.id.buttonMarkerFavorite);
		// Favorites need a login; updateFavoriteVisibility applies this rule again later.
		if (!LoginSession.getInstance().isLoggedIn()) {
			favoriteButton.setVisibility(View.GONE);
		}
		// Route and street start disabled; bind decides the route button, and the street view
		// result decides the street button.
		routeButton.setEnabled(false);
		streetButton.setEnabled(false);
		// A Handler binds to the Looper of the thread running this constructor, so street results
		// are applied to the button on that thread.
		streetHandler = new StreetHandler(streetButton);

		// One listener serves all five buttons, and the tags set in bind tell it which station or
		// bubble a click belongs to.
		infoButton.setOnClickListener(infoListener);
		directionsButton.setOnClickListener(infoListener);
		streetButton.setOnClickListener(infoListener);
		routeButton.setOnClickListener(infoListener);
		favoriteButton.setOnClickListener(infoListener);

		final View closeButton = this.findViewById(R.id.buttonMarkerClose);
		closeButton.setOnClickListener(clickListener);
	}
	
	/**
	 * Moves the pointer of the bubble to the markers lat lon. In fact, it centers
	 * on the marker, and the offset to the center of the bubble's pointer.
	 */
	final void centerOnStation() {
		if (this.station != null) {
			Projection proj = mapView.getProjection();
			Point pt = new Point();
			proj.toPixels(station.getPoint(), pt);
			// Example: a station at pixel (200, 500) with a bubble height of 300 gives a target of
			// (200, 350), and centering the map there puts the station 150 pixels below the screen
			// center.
			pt.offset(0, -getHeight() / 2);
			
			GeoPoint gp = proj.fromPixels(pt.x, pt.y);
			// RecenterRunnable runs when the scroll finishes and refreshes the map's bounds.
			mapController.animateTo(gp, new RecenterRunnable(this));
		}

	}

	/**
	 * Clears the selected place and hides the bubble with the collapse animation.
	 */
	public void hide() {
		PlaceFetcher.setSelectedPlace(null);
		// The bubble stays visible until the listener sets it to GONE at the end of the animation.
		square.startAnimation(collapseAnim);
		collapseAnim.setAnimationListener(new MarkerAnimationListener(this));
	}

	/**
	 * Binds the station to this bubble and shows it. If the given station is the
	 * pinned one, the route button is pressed, otherwise it is unpressed. The
	 * route button is only enabled for stations with a known distance below 200000.
	 */
	public void bind(TipOverlayItem tip) {
		this.station = tip;
		
		com.google.android.maps.GeoPoint routePoint = PlaceFetcher.getPinnedPoint();
		GeoPoint tipPoint = station.getPoint();
		// Route shows as pressed only when the pinned point matches this station exactly in both
		// E6 coordinates; with no pinned point it is unpressed.
		if (routePoint != null &&
				routePoint.getLatitudeE6() == tipPoint.getLatitudeE6() &&
				routePoint.getLongitudeE6() == tipPoint.getLongitudeE6()) {
			routeButton.setChecked(true);
		} else {
			routeButton.setChecked(false);
		}
		// The answer arrives later through StreetCallback; bind itself leaves the street button's
		// enabled state as it is.
		this.launchHelper.checkStreetView(tip.getPoint());

		setVisibility(View.VISIBLE);

		if (tip.getTitle() != null) {
			this.stationName.setText(tip.getTitle());
		} else {
			this.stationName.setText("");
		}
		
		switch (tip.getColor()) {
			case 1:
			     this.statusText.setText(R.string.marker_status_available);
			     this.square.setBackgroundResource(R.drawable.marker_square_green);
			     this.pointer.setBackgroundResource(R.drawable.marker_pointer_green);
			     break;
			case 2:
			     this.statusText.setText(R.string.marker_status_unavailable);
			     this.square.setBackgroundResource(R.drawable.marker_square_blue);
			     this.pointer.setBackgroundResource(R.drawable.marker_pointer_blue);
			     break;
			case 6:
			     this.statusText.setText(R.string.marker_status_error);
			     this.square.setBackgroundResource(R.drawable.marker_square_red);
			     this.pointer.setBackgroundResource(R.drawable.marker_pointer_red);
			     break;
			default:
			     this.statusText.setText(R.string.marker_status_unknown);
			     this.square.setBackgroundResource(R.drawable.marker_square_black);
			     this.pointer.setBackgroundResource(R.drawable.marker_pointer_black);
		}

		// Example: a distance of 150000 enables the route button, while -1 or 250000 disables it.
		if (tip.getDistance() != -1 && tip.getDistance() < 200000) {
			routeButton.setEnabled(true);
		} else {
			routeButton.setEnabled(false);
		}

		// The distance text shows only when it is present and the distance is under 10000000;
		// otherwise the label is hidden too.
		if (tip.getDistanceText() != null && tip.getDistance() < 10000000) {
			this.distanceText.setText(tip.getDistanceText());
			this.distanceLabel.setVisibility(View.VISIBLE);
		} else {
			this.distanceText.setText("");
			this.distanceLabel.setVisibility(View.GONE);
		}

		if (tip.getDescription() != null) {
			this.locationText.setText(tip.getDescription());
		} else {
			this.locationText.setText("");
		}
		
		favoriteButton.setChecked(tip.isHighlighted());

		// The info button carries this bubble and the other buttons carry the station, so the
		// shared listener can cast each tag by button.
		this.infoButton.setTag(this);
		this.directionsButton.setTag(tip);
		this.streetButton.setTag(tip);
		this.routeButton.setTag(tip);
		this.favoriteButton.setTag(tip);
	}
	
	public void setExpanded(boolean zoom) {
		if (station != null) {
			PlaceFetcher.setSelectedPlace(station);
		}
		// The selection is registered even when zoom is false; only the expand animation and the
		// recentering depend on zoom.
		if (zoom) {
			square.startAnimation(expandAnim);
			centerOnStation();
		}
	}

	public TipOverlayItem getStation() {
		return station;
	}
	
	/** Returns true, if the launcher has reported existing street view previously. */
	public boolean hasStreet() {
		return this.streetButton.isEnabled();
	}
	
	public void updateFavoriteVisibility() {
		if (LoginSession.getInstance().isLoggedIn()) {
			favoriteButton.setVisibility(View.VISIBLE);
		} else {
			favoriteButton.setVisibility(View.GONE);
		}
	}
}
