/*
 * Handles connectivity broadcasts for TipMapActivity. On loss it replaces any existing network
 * alert with a new one whose dismissal finishes the activity. It also stops the controller's tasks
 * and closes the GPS dialog. When the connection returns while the alert shows, the alert is
 * closed without its listener, so the activity stays open.
 */
package com.vg.tipcharge.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.vg.tipcharge.ui.helpers.UiUtils;

final class TipMapConnectivityReceiver extends BroadcastReceiver {
   final TipMapActivity activity;

   TipMapConnectivityReceiver(TipMapActivity activity) {
      this.activity = activity;
   }

   @Override
   public final void onReceive(Context context, Intent intent) {
      // Without the EXTRA_NO_CONNECTIVITY extra, the broadcast counts as connected.
      boolean connected = !intent.getBooleanExtra(
            ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);

      if (!connected) {
         // An alert of an earlier loss is closed without its listener before a new one is shown.
         if (activity.errorDialog != null) {
            activity.errorDialog.setOnDismissListener(null);
            activity.errorDialog.dismiss();
         }
         activity.errorDialog = UiUtils.createNetworkAlert(context);
         activity.errorDialog.setOnDismissListener(
               new TipMapDismissListener(this));
         activity.errorDialog.show();

         // Disable updates
         activity.tipMapController.stopTasks();
         // Dismiss gps dialog
         if (activity.locationDialog != null && activity.locationDialog.isShowing())
            activity.locationDialog.dismiss();
      } else if (activity.errorDialog != null && activity.errorDialog.isShowing()) {
         activity.errorDialog.setOnDismissListener(null);
         activity.errorDialog.dismiss();
      }
   }
}
