/*
 * Finishes PanoramaActivity whenever the dialog it is attached to is dismissed, whether by a
 * button, by cancel or by code.
 */
package com.vg.tipcharge.ui;

import android.content.DialogInterface;

final class PanoramaDismissListener implements DialogInterface.OnDismissListener {
   final PanoramaActivity activity;

   PanoramaDismissListener(PanoramaActivity activity) {
      this.activity = activity;
   }

   @Override
   public final void onDismiss(DialogInterface dialog) {
      activity.finish();
   }
}
