/*
 * Reacts to connectivity broadcasts for PanoramaActivity, keeping the current network alert in
 * secondaryDialog between broadcasts. On loss it shows a network alert whose dismissal, through
 * ConnectivityDismissListener, leaves the screen. It also hides the GPS alert and closes the
 * progress dialog. When the connection returns while that alert is up, it closes the alert without
 * triggering that exit and shows the GPS alert again.
 */
package com.vg.tipcharge.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.vg.tipcharge.ui.helpers.UiUtils;

final class PanoramaConnectivityReceiver extends BroadcastReceiver {
   final PanoramaActivity activity;

   PanoramaConnectivityReceiver(PanoramaActivity activity) {
      this.activity = activity;
   }

   @Override
   public final void onReceive(Context context, Intent intent) {
      // A missing EXTRA_NO_CONNECTIVITY counts as connected, since the default is false.
      boolean connected = !intent.getBooleanExtra(
            ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);

      if (!connected) {
         // An alert of an earlier loss is closed without its listener before a new one is shown.
         if (activity.secondaryDialog != null) {
            activity.secondaryDialog.setOnDismissListener(null);
            activity.secondaryDialog.dismiss();
         }
         activity.secondaryDialog = UiUtils.createNetworkAlert(context);
         activity.secondaryDialog.setOnDismissListener(
               new ConnectivityDismissListener(this));
         activity.secondaryDialog.show();

         // The GPS alert is hidden rather than dismissed, so the same dialog can be shown again
         // when the connection returns.
         if (activity.gpsAlert != null && activity.gpsAlert.isShowing())
            activity.gpsAlert.hide();

         if (activity.progressDialog.isShowing()) {
            activity.progressDialog.setOnDismissListener(null);
            activity.progressDialog.dismiss();
         }
      } else if (activity.secondaryDialog != null && activity.secondaryDialog.isShowing()) {
         activity.secondaryDialog.setOnDismissListener(null);
         activity.secondaryDialog.dismiss();

         if (activity.gpsAlert != null)
            activity.gpsAlert.show();
         if (activity.progressDialog.isShowing())
            activity.progressDialog.hide();
      }
   }
}
