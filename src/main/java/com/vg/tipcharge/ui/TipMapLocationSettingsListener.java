/*
 * Dialog button handler that opens the system location source settings and then cancels the
 * dialog. The map stays underneath while the user changes location settings.
 */
package com.vg.tipcharge.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

final class TipMapLocationSettingsListener implements DialogInterface.OnClickListener {
   final TipMapActivity activity;

   TipMapLocationSettingsListener(TipMapActivity activity) {
      this.activity = activity;
   }

   @Override
   public final void onClick(DialogInterface dialog, int id) {
      // Open location settings to turn gps on
      Intent openLocSettings = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
      activity.startActivity(openLocSettings);
      dialog.cancel();
   }
}
