/*
 * Fills the home-screen widget from one Location in the background and pushes the widget views
 * twice. The first push only sets the tap-to-refresh intent. The second push shows one of three
 * results: the nearest place from PlaceFetcher.fetchCircle with map and navigation buttons, a
 * connection message, or a no-location message. It reads the config bundle from DataCache and
 * calls TipChargeApi.fetchUserParameters first when that bundle is null. The background result is
 * true only for a GPS fix, and onPostExecute then stops the service. WidgetRefresher starts it
 * with a null location.
 */
package com.vg.tipcharge.io;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.widget.RemoteViews;

import com.google.android.maps.GeoPoint;
import com.vg.tipcharge.R;
import com.vg.tipcharge.ui.TipMapActivity;
import com.vg.tipcharge.ui.TipWidgetProvider;
import com.vg.tipcharge.ui.helpers.LocationUtils;
import com.vg.tipcharge.ui.helpers.MapOverlayManager;
import com.vg.tipcharge.ui.model.TipOverlayItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Retrieves data for the widget represented by the UI. The remote view is
 * updated with the nearest charger, or with a message when there is no
 * location or the connection fails. The widget service is stopped once a GPS
 * location has been processed.
 */
final class NearbyWidgetTask extends AsyncTask<Location, Integer, Boolean> {

    /**
     * Gives the package name for the RemoteViews and is stopped once a GPS fix has been handled.
     */
    final TipWidgetService service;

    public NearbyWidgetTask(TipWidgetService service, Context ctx) {
        this.service = service;
        this.context = ctx;
    }

    @Override
    protected final Boolean doInBackground(Location... args) {

        // Some required settings.
        Resources r = this.context.getResources();
        RemoteViews views = new RemoteViews(this.service.getPackageName(), R.layout.widget_layout);
        ComponentName component = new ComponentName(this.context, TipWidgetProvider.class);
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(this.context);
        // An update replaces the whole view set, so each one carries the tap-to-refresh intent.
        views.setOnClickPendingIntent(R.id.widget, PendingIntent.getService(this.context, 0,
                new Intent(this.context, TipWidgetService.class), PendingIntent.FLAG_CANCEL_CURRENT));
        // Pushed before the server query, so the widget can already be tapped while the query
        // runs.
        widgetManager.updateAppWidget(widgetManager.getAppWidgetIds(component), views);

        String status = r.getString(R.string.widget_unknown_ch);
        String address = r.getString(R.string.widget_unknown_address);
        // Stays 0 when there is no location, and that branch never reads it.
        int result = 0;

        // Only the first argument is read, and it may be null.
        Location location = args[0];
        List<TipOverlayItem> itemList = new ArrayList<TipOverlayItem>(1);

        // Query the server for places.
        if (location != null) {
            GeoPoint center = LocationUtils.toGeoPoint(location);
            DataCache cache = DataCache.getInstance();
            // getConfigBundle is called again in the fetch below instead of being kept in a local,
            // so a bundle set during this fetch is passed on.
            if (cache.getConfigBundle() == null)
                TipChargeApi.fetchUserParameters(this.context);
            PlaceFetcher.init(this.context);
            result = PlaceFetcher.fetchCircle(19, 0, center, 1, itemList
                    , cache.getConfigBundle());

            // Only 1 counts as success; any other result falls to the connection-problem branch. A
            // success with an empty list keeps the unknown status and shows only the no-nearby
            // address.
            if (result == 1) {
            	if (itemList.isEmpty()) {
            		address = r.getString(R.string.widget_no_nearby_ch);
            	} else {
	                TipOverlayItem item = itemList.get(0);
	                status = item.getTitle();
	                address = item.getDescription();
	                MapOverlayManager.setSelection(center, item);

					// Map intent.
					Intent intent = new Intent(this.context, TipMapActivity.class);
					intent.setAction("com.vg.tipcharge.ui.helpers.MAP_ACTION");
					// Brings an existing map activity to the front instead of stacking a new one.
					intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					PendingIntent pendingMapIntent = PendingIntent.getActivity(this.context, 0, intent
							, PendingIntent.FLAG_CANCEL_CURRENT);
					views.setOnClickPendingIntent(R.id.mapButton, pendingMapIntent);

					// Navigation intent.
					GeoPoint target = item.getPoint();
					// E6 coordinates are integer microdegrees, so 40416775 becomes 40.416775.
					double lat = target.getLatitudeE6() / 1E6;
					double lng = target.getLongitudeE6() / 1E6;
					intent = new Intent(Intent.ACTION_VIEW, Uri
							.parse("google.navigation:q=" + lat + "," + lng));
					intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
							| Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
					PendingIntent pendingNavIntent = PendingIntent.getActivity(this.context, 0, intent
							, PendingIntent.FLAG_CANCEL_CURRENT);
					views.setOnClickPendingIntent(R.id.navButton, pendingNavIntent);

					// Set the icon of the charger.
					int colorId = item.getColor();
					boolean discount = item.isDiscounted();
					String distanceText = item.getDistanceText();

					views.setViewVisibility(R.id.distance, View.VISIBLE);
					views.setTextViewText(R.id.distance, distanceText);
					int drawable = 0;
					// Colors 1, 2 and 6 pick green, blue and red, and any other value picks black;
					// discount picks the dc variant, so colorId 2 with a discount gives
					// map_dc_blue.
					switch (colorId) {
					case 1:
						drawable = discount ? R.drawable.map_dc_green
								: R.drawable.map_green;
						break;
					case 2:
						drawable = discount ? R.drawable.map_dc_blue
								: R.drawable.map_blue;
						break;
					case 6:
						drawable = discount ? R.drawable.map_dc_red
								: R.drawable.map_red;
						break;
					default:
						drawable = discount ? R.drawable.map_dc_black
								: R.drawable.map_black;
					}
					views.setImageViewResource(R.id.chargerImage, drawable);
					views.setViewVisibility(R.id.chargerImage, View.VISIBLE);
					views.setViewVisibility(R.id.address, View.VISIBLE);
            		views.setViewVisibility(R.id.navButton, View.VISIBLE);
            		views.setViewVisibility(R.id.mapButton, View.VISIBLE);
            	}
            } else {
            	// The views object is new on each run, so the distance text and buttons keep the
            	// hidden or default state from the layout here.
            	views.setImageViewResource(R.id.chargerImage, R.drawable.ic_alert);
            	views.setViewVisibility(R.id.chargerImage, View.VISIBLE);
            	status = r.getString(R.string.widget_connection_problem);
    			address = r.getString(R.string.widget_connection_problem_description);
    		}
        } else {
        	views.setImageViewResource(R.id.chargerImage, R.drawable.ic_alert);
        	views.setViewVisibility(R.id.chargerImage, View.VISIBLE);
        	status = r.getString(R.string.widget_no_location);
			address = r.getString(R.string.widget_no_location_description);
        }

        // Set in every branch, because only the success branch sets it before this point.
        views.setViewVisibility(R.id.address, View.VISIBLE);
	views.setTextViewText(R.id.status, status);
	views.setTextViewText(R.id.address, address);

        // Push the updated views to the widget.
        widgetManager.updateAppWidget(widgetManager.getAppWidgetIds(component), views);

        // A network-provider fix returns false, so the service keeps running and waits for a
        // better fix.
        return location != null && location.getProvider().equals(LocationManager.GPS_PROVIDER);
    }

    @Override
    protected final void onPostExecute(Boolean doPerformStop) {
        // Runs on the main thread after doInBackground and gets its return value.
        if (doPerformStop)
            this.service.stopSelf();
    }

    /**
     * Used for the resources, intents and widget manager; it is set once in the constructor.
     */
    private Context context;

}
