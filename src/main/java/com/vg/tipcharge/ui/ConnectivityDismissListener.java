/*
 * Runs when the no-network alert from PanoramaConnectivityReceiver is dismissed. It closes the GPS
 * alert and the progress dialog if they are still up, sends a finish request to TipMapActivity
 * with CLEAR_TOP, and finishes the panorama activity.
 */
package com.vg.tipcharge.ui;

import android.content.DialogInterface;
import android.content.Intent;

final class ConnectivityDismissListener implements DialogInterface.OnDismissListener {
   final PanoramaConnectivityReceiver receiver;

   ConnectivityDismissListener(PanoramaConnectivityReceiver receiver) {
      this.receiver = receiver;
   }

   @Override
   public final void onDismiss(DialogInterface dialog) {
      if (receiver.activity.gpsAlert != null && receiver.activity.gpsAlert.isShowing())
         receiver.activity.gpsAlert.dismiss();
      if (receiver.activity.progressDialog.isShowing()) {
         // The progress dialog's own listener is removed first, so closing it here does not also
         // run that listener's handling.
         receiver.activity.progressDialog.setOnDismissListener(null);
         receiver.activity.progressDialog.dismiss();
      }
      Intent i = new Intent(receiver.activity, TipMapActivity.class);
      i.setAction("com.vg.tipcharge.ui.helpers.FINISH_ACTION");
      i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      receiver.activity.startActivity(i);
      receiver.activity.finish();
   }
}
