/*
 * Attached to the network alert by TipMapConnectivityReceiver, so dismissing that alert finishes
 * TipMapActivity. The receiver avoids this on reconnect by removing the listener first.
 */
package com.vg.tipcharge.ui;

import android.content.DialogInterface;

final class TipMapDismissListener implements DialogInterface.OnDismissListener {
   final TipMapConnectivityReceiver receiver;

   TipMapDismissListener(TipMapConnectivityReceiver receiver) {
      this.receiver = receiver;
   }

   @Override
   public final void onDismiss(DialogInterface dialog) {
      // Close this instance of the app
      receiver.activity.errorDialog.dismiss();
      receiver.activity.finish();
   }
}
