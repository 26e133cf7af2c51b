package com.vg.tipcharge.ui;

final class TipMapUpdateRunnable implements Runnable {
   final TipMapActivity activity;

   TipMapUpdateRunnable(TipMapActivity activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      // Filters are applied after the reload so the new overlays are filtered. Bounds use the map
      // view's own size.
      activity.tipMapController.clearChargerHighlight();
      activity.tipMapController.loadChargersNearUser();
      activity.tipMapController.restoreState(activity.filterBundle);
      activity.mapView.updateBounds(activity.mapView.getWidth(), activity.mapView.getHeight());
   }
}
