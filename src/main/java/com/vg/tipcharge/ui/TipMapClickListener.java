/*
 * Dispatches the map screen's button clicks by view id: nearest chargers, showing or hiding the
 * search bar, jumping to the user's position, and switching between map and satellite views.
 * Clicks from other ids fall through and do nothing.
 */
package com.vg.tipcharge.ui;

import android.view.View;

import com.vg.tipcharge.R;

final class TipMapClickListener implements View.OnClickListener {
   final TipMapActivity activity;

   TipMapClickListener(TipMapActivity activity) {
      this.activity = activity;
   }

   @Override
   public final void onClick(View v) {
      switch (v.getId()) {
      case R.id.buttonNearest:
         activity.hideSearchBar();
         activity.topPanel.collapse();
         activity.tipMapController.loadChargers();
         break;
      case R.id.buttonSearch:
         // Hide / Show search bar
         if (activity.searchBar.getVisibility() == View.GONE)
            activity.searchBar.setVisibility(View.VISIBLE);
         else
            activity.hideSearchBar();
         break;
      case R.id.buttonPos:
         // This runs only when the location service is bound. The last known fix goes to the
         // controller at once, then the activity becomes the location listener and the poller is
         // restarted. Removing the poller first keeps just one copy queued.
         if (activity.serviceBound) {
            activity.hideSearchBar();
            activity.tipMapController.onLocationUpdate(activity.locationService.requestLastKnownLocation());

            activity.locationService.setLocationListener(activity);
            activity.handler.removeCallbacks(activity.locationPoller);
            activity.handler.post(activity.locationPoller);
         }
         break;
      case R.id.toggleMap:
         // The satellite flag is the source of truth, and the toggle is set from it so the button
         // and the map stay in step.
         activity.satelliteOn = !activity.satelliteOn;
         activity.mapToggle.setChecked(activity.satelliteOn);
         activity.mapView.setSatellite(activity.satelliteOn);
         break;
      }
   }
}
