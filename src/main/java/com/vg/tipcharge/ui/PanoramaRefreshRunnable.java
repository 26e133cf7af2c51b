/*
 * Starts a ChargerSearchTask when the activity has a location, then posts activity.refreshTask
 * again after 300000 ms (five minutes). It reposts with or without a location, so the cycle runs
 * until the callback is removed.
 */
package com.vg.tipcharge.ui;

final class PanoramaRefreshRunnable implements Runnable {
   final PanoramaActivity activity;

   PanoramaRefreshRunnable(PanoramaActivity activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      if (activity.location != null) {
         activity.searchTask = new ChargerSearchTask(activity, activity.location);
         activity.searchTask.execute(new Void[0]);
      }
      activity.handler.postDelayed(activity.refreshTask, 300000L);
   }
}
