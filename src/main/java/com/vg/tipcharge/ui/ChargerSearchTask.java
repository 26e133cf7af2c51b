/*
 * Runs a nearby charger search for a PanoramaActivity off the UI thread and pushes the results
 * into that activity's markers, list and toast. onPreExecute shows progress in either the progress
 * dialog or the progress bar. doInBackground makes sure the shared config bundle exists and fills
 * the private chargers list. onPostExecute then reads that list together with the returned status.
 * The task writes straight into the activity's fields (items, adapter, listView, emptyListText),
 * so those must be set up before it runs.
 */
package com.vg.tipcharge.ui;

import android.content.res.Resources;
import android.location.Location;
import android.os.AsyncTask;
import android.view.View;

import com.google.android.maps.GeoPoint;
import com.vg.tipcharge.R;
import com.vg.tipcharge.io.DataCache;
import com.vg.tipcharge.io.PlaceFetcher;
import com.vg.tipcharge.io.TipChargeApi;
import com.vg.tipcharge.ui.elems.ChannelAdapter;
import com.vg.tipcharge.ui.helpers.LocationUtils;
import com.vg.tipcharge.ui.model.TipOverlayItem;

import java.util.ArrayList;

final class ChargerSearchTask extends AsyncTask {
   final PanoramaActivity activity;
   /**
    * Filled by PlaceFetcher.fetchCircle on the background thread and read in onPostExecute only
    * after doInBackground has returned. On success this same list becomes the activity's items.
    */
   private ArrayList<TipOverlayItem> chargers = new ArrayList<TipOverlayItem>();
   private GeoPoint location;


   public ChargerSearchTask(PanoramaActivity activity, Location location) {
      this.activity = activity;
      // Kept as a GeoPoint because that is the form fetchCircle takes as the search centre.
      this.location = LocationUtils.toGeoPoint(location);
   }


   @Override
   protected final Object doInBackground(Object... param) {
      // Fetch user parameters if they are missing
      DataCache cache = DataCache.getInstance();
      // The config bundle is fetched first when it is absent, because the same bundle is passed to
      // fetchCircle below. If that fetch still leaves it null, null is what gets passed.
      if (cache.getConfigBundle() == null)
         TipChargeApi.fetchUserParameters(activity);

      // Fetch nearby charge points
      return PlaceFetcher.fetchCircle(
            19,
            0,
            location,
            5,
            chargers,
            cache.getConfigBundle()
      );
   }


   @Override
   public final void onPostExecute(Object result) {
      Integer status = (Integer) result;

      // Status 1 with results replaces the activity's list and markers with this task's chargers.
      // Status 1 with no results clears them. Any other status leaves markers and list untouched.
      if (status == 1 && !chargers.isEmpty()) {
         activity.floatingLayout.setMarkers(chargers);

         activity.items = chargers;
         activity.adapter = new ChannelAdapter(activity, activity.items);
         activity.listView.setAdapter(activity.adapter);
         if (activity.items.size() == 0)
            activity.emptyListText.setVisibility(View.VISIBLE);
         else
            activity.emptyListText.setVisibility(View.GONE);
      } else if (status == 1 && chargers.isEmpty()) {
         activity.floatingLayout.setMarkers(null);

         // The existing list is cleared in place rather than replaced, so every other holder of
         // that same list object sees it empty too.
         activity.items.clear();
         activity.adapter = new ChannelAdapter(activity, activity.items);
         activity.listView.setAdapter(activity.adapter);
         if (activity.items.size() == 0 &&
               activity.listView.getVisibility() == View.VISIBLE)
            activity.emptyListText.setVisibility(View.VISIBLE);
      }

      // onPreExecute used the dialog when it was showing, so the outcome is reported here by
      // toast. The dialog is closed without its dismiss listener so that closing it does not run
      // that listener's action. Otherwise only the progress bar entry keyed "charger" is stopped.
      if (activity.progressDialog.isShowing()) {
         activity.progressDialog.setOnDismissListener(null);
         activity.progressDialog.dismiss();
         if (status == 1 && !chargers.isEmpty()) {
            Resources res = activity.getResources();
            int count = chargers.size();
            String summary = res.getQuantityString(R.plurals.numberOfChPlaces,
                  count, count);
            // The radius text is appended to the plural count text. For example, 3 results give
            // the quantity string for 3 followed by the searchRadius string.
            summary += res.getString(R.string.searchRadius, 50);
            activity.toaster.setText(summary);
            activity.toaster.show();
         } else if (status == 1 && chargers.isEmpty()) {
            activity.toaster.setText(R.string.loc_no_chargers);
            activity.toaster.show();
         } else {
            activity.toaster.setText(R.string.loc_error_chargers);
            activity.toaster.show();
         }
      } else {
         activity.progressBar.stopProgress("charger");
      }
   }


   @Override
   public final void onPreExecute() {
      if (activity.progressDialog.isShowing())
         activity.progressDialog.setText(R.string.progress_chargers);
      else
         activity.progressBar.startProgress("charger");
   }
}
