package com.vg.tipcharge.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

final class PanoramaLocationSettingsListener implements DialogInterface.OnClickListener {
   final PanoramaActivity activity;

   PanoramaLocationSettingsListener(PanoramaActivity activity) {
      this.activity = activity;
   }

   @Override
   public final void onClick(DialogInterface dialog, int id) {
      // Open location settings to turn gps on
      Intent openLocSettings = new Intent(
            Settings.ACTION_LOCATION_SOURCE_SETTINGS);
      // The activity keeps running while settings are shown; onResume checks GPS again.
      activity.startActivity(openLocSettings);
   }
}
