/*
 * Follows a settings load through local broadcasts. Progress 15 starts the "settings" progress
 * entry. Progress 16, which is also the default when the extra is missing, ends that entry. It
 * either applies the cached config bundle and restarts the location poller, or shows a connection
 * error toast when responseMsg is 0. It then unregisters itself, so each registration handles one
 * load.
 */
package com.vg.tipcharge.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.vg.tipcharge.R;
import com.vg.tipcharge.io.DataCache;
import com.vg.tipcharge.ui.elems.CustomToast;

final class TipMapSettingsReceiver extends BroadcastReceiver {
   final TipMapActivity activity;

   TipMapSettingsReceiver(TipMapActivity activity) {
      this.activity = activity;
   }

   @Override
   public final void onReceive(Context context, Intent intent) {
      int progress = intent.getIntExtra("progress", 16);
      if (progress == 15) {
         activity.progressBar.startProgress("settings");
      } else if (progress == 16){
         // A missing responseMsg defaults to 1, which takes the default branch like any value
         // other than 0.
         int responseMsg = intent.getIntExtra("responseMsg",
               1);

         switch (responseMsg) {
         default:
            Bundle params = DataCache.getInstance().getConfigBundle();
            if (params != null)
               activity.applyParameters(params);
            // Restart update cycle if paused or cancelled
            activity.handler.removeCallbacks(activity.locationPoller);
            activity.handler.post(activity.locationPoller);
            break;
         case 0:
            CustomToast.makeText(activity,
                  activity.getString(R.string.fragment_charger_conn_error),
                  Toast.LENGTH_LONG).show();
            break;
         }

         android.support.v4.content.LocalBroadcastManager.getInstance(activity).unregisterReceiver(this);
         activity.progressBar.stopProgress("settings");
      }
   }
}
