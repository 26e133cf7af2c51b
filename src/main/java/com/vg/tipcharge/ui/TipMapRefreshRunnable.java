/*
 * Every 300000 ms (five minutes), resizes the map bounds to the display size and refreshes the
 * controller's data. It then reposts itself on the activity's handler until removed.
 */
package com.vg.tipcharge.ui;

import android.graphics.Point;
import android.os.Build;
import android.view.Display;

final class TipMapRefreshRunnable implements Runnable {
   final TipMapActivity activity;

   TipMapRefreshRunnable(TipMapActivity activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      Display display = activity.getWindowManager().getDefaultDisplay();
      // Display.getSize is not available before HONEYCOMB_MR2, so older releases use getWidth and
      // getHeight. Both give the display size in pixels.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
         activity.mapView.updateBounds(
               display.getWidth(),
               display.getHeight()
         );
      } else {
         Point size = new Point();
         display.getSize(size);
         activity.mapView.updateBounds(
               size.x,
               size.y
         );
      }
      activity.tipMapController.refreshData();
      activity.handler.postDelayed(this, 300000L);
   }
}
