/*
 * Routes clicks on a marker's buttons by view id. The info button opens MarkerActivity for the
 * station behind the MarkerView in the tag. The other buttons read a TipOverlayItem from the tag
 * to toggle the favourite, launch navigation or street view, or draw a route. Each button's tag
 * must hold the type its case casts to.
 */
package com.vg.tipcharge.ui;

import android.content.Intent;
import android.view.View;
import android.widget.ToggleButton;

import com.vg.tipcharge.R;
import com.vg.tipcharge.io.FavoriteTask;
import com.vg.tipcharge.ui.elems.MarkerView;
import com.vg.tipcharge.ui.model.TipOverlayItem;

final class TipMapMarkerClickListener implements View.OnClickListener {
   final TipMapActivity activity;

   TipMapMarkerClickListener(TipMapActivity activity) {
      this.activity = activity;
   }

   @Override
   public final void onClick(View v) {
      TipOverlayItem marker;

      switch (v.getId()) {
      case R.id.buttonMarkerInfo:
         // The MarkerView is kept in the activity's favoriteMarker field, so it stays reachable
         // after this click returns. It is hidden before MarkerActivity starts with request code
         // 2.
         activity.favoriteMarker = (MarkerView) v.getTag();
         // Collect site information from the view
         marker = activity.favoriteMarker.getStation();
         Intent intent = new Intent(activity, MarkerActivity.class);
         intent.putExtra("status", marker.getColor());
         intent.putExtra("type", marker.getType());
         intent.putExtra("id", marker.getAmount());
         intent.putExtra("title", marker.getTitle());
         intent.putExtra("distance", marker.getDistance());
         intent.putExtra("street_view", activity.favoriteMarker.hasStreet());
         // Coordinates are sent as the GeoPoint's integer microdegrees, not as decimal degrees.
         intent.putExtra("lat", marker.getPoint().getLatitudeE6());
         intent.putExtra("lon", marker.getPoint().getLongitudeE6());
         intent.putExtra("favorite", marker.isHighlighted());
         // update_dist is added only when the location service is bound, so MarkerActivity can
         // receive the intent without it.
         if (activity.serviceBound) {
            intent.putExtra("update_dist", activity.initialLocation);
         }
         // Save focus and set hidden for rendering
         activity.favoriteMarker.setVisibility(View.GONE);
         activity.tipMapController.hideRoute();
         activity.startActivityForResult(intent, 2);
         activity.overridePendingTransition(R.anim.expand_fast, 0);
         break;
      case R.id.buttonMarkerFavorite:
         marker = (TipOverlayItem) v.getTag();
         // A ToggleButton has already flipped by the time onClick runs, so checked is the state
         // the user just asked for.
         boolean checked = ((ToggleButton) v).isChecked();
         new FavoriteTask(activity, activity, marker, checked);
         break;
      case R.id.buttonMarkerDirections:
         marker = (TipOverlayItem) v.getTag();
         activity.appLaunchHelper.launchNavigation(marker.getPoint());
         break;
      case R.id.buttonMarkerStreet:
         marker = (TipOverlayItem) v.getTag();
         activity.appLaunchHelper.launchStreetView(marker.getPoint());
         break;
      case R.id.buttonMarkerRoute:
         marker = (TipOverlayItem) v.getTag();
         activity.tipMapController.routeTo(marker, true);
         break;
      }
   }
}
