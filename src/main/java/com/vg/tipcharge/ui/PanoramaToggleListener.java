/*
 * Switches PanoramaActivity between the camera view with floating markers (toggle off) and the
 * charger list (toggle on). The empty-list text appears only in list mode and only when there are
 * no items.
 */
package com.vg.tipcharge.ui;

import android.view.View;
import android.widget.ToggleButton;

final class PanoramaToggleListener implements View.OnClickListener {
   final PanoramaActivity activity;

   PanoramaToggleListener(PanoramaActivity activity) {
      this.activity = activity;
   }

   @Override
   public final void onClick(View v) {
      if (((ToggleButton)v).isChecked()) {
         activity.cameraLayout.setVisibility(View.GONE);
         activity.listView.setVisibility(View.VISIBLE);
         if (activity.items.size() == 0)
            activity.emptyListText.setVisibility(View.VISIBLE);
         activity.floatingLayout.hide();
      } else {
         activity.cameraLayout.setVisibility(View.VISIBLE);
         activity.listView.setVisibility(View.GONE);
         activity.emptyListText.setVisibility(View.GONE);
         activity.floatingLayout.show();
      }
   }
}
