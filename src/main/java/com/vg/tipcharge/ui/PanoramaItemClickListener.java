/*
 * Opens the map for a tapped list entry. It records the activity's current location and the chosen
 * TipOverlayItem as the map selection, then starts TipMapActivity with the map action.
 */
package com.vg.tipcharge.ui;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.google.android.maps.GeoPoint;
import com.vg.tipcharge.ui.helpers.MapOverlayManager;
import com.vg.tipcharge.ui.model.TipOverlayItem;

final class PanoramaItemClickListener implements AdapterView.OnItemClickListener {
   final PanoramaActivity activity;

   PanoramaItemClickListener(PanoramaActivity activity) {
      this.activity = activity;
   }

   @Override
   public final void onItemClick(AdapterView<?> adapter, View v, int pos, long id) {
      TipOverlayItem point = (TipOverlayItem) activity.listView.getItemAtPosition(pos);
      // Degrees are scaled by 1E6 into the integer microdegrees that GeoPoint uses, so latitude
      // 52.5 becomes 52500000. activity.location must be non-null here.
      MapOverlayManager.setSelection(
            new GeoPoint(
                  (int) (activity.location.getLatitude() * 1E06),
                  (int) (activity.location.getLongitude() * 1E06)
            ),
            point
      );
      Intent mapIntent = new Intent(activity, TipMapActivity.class);
      mapIntent.setAction("com.vg.tipcharge.ui.helpers.MAP_ACTION");
      // Bring an existing map activity to the front
      mapIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
      activity.startActivity(mapIntent);
   }
}
