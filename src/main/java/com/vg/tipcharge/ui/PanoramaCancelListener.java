/*
 * Dialog button handler that closes the dialog and then finishes the PanoramaActivity.
 */
package com.vg.tipcharge.ui;

import android.content.DialogInterface;

final class PanoramaCancelListener implements DialogInterface.OnClickListener {
   final PanoramaActivity activity;

   PanoramaCancelListener(PanoramaActivity activity) {
      this.activity = activity;
   }

   @Override
   public final void onClick(DialogInterface dialog, int id) {
      dialog.dismiss();
      activity.finish();
   }
}
