/*
 * Dialog button handler that cancels the dialog, so any cancel listener on it runs while the map
 * screen stays open.
 */
package com.vg.tipcharge.ui;

import android.content.DialogInterface;

final class TipMapCancelListener implements DialogInterface.OnClickListener {
   final TipMapActivity activity;

   TipMapCancelListener(TipMapActivity activity) {
      this.activity = activity;
   }

   @Override
   public final void onClick(DialogInterface dialog, int id) {
      // Return to activity after dialog is finished
      dialog.cancel();
   }
}
