/*
 * Toggles the explanation text of tapped rows in ExplanationActivity so that at most one is open
 * at a time. The open row is tracked in selectedPosition, and each row's state in the activity's
 * selected array.
 */
package com.vg.tipcharge.ui;

import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.vg.tipcharge.R;

final class ExplanationItemClickListener implements AdapterView.OnItemClickListener {
   final ExplanationActivity activity;
   private int selectedPosition;

   ExplanationItemClickListener(ExplanationActivity activity) {
      this.activity = activity;
      // INVALID_POSITION marks that no row is open.
      selectedPosition = AdapterView.INVALID_POSITION;
   }

   @Override
   public final void onItemClick(AdapterView<?> parent, View v, int position, long id) {
      TextView explanation = (TextView) v.findViewById(R.id.textExplanation);

      // Opening goes through the selected array and a full redraw, so the adapter shows the new
      // row and hides the previous one. Closing hides the view directly without a redraw.
      if (explanation.getVisibility() == View.GONE) {
         if (selectedPosition != position && selectedPosition != AdapterView.INVALID_POSITION)
            activity.selected[selectedPosition] = false;
         activity.selected[position] = true;
         selectedPosition = position;

         activity.adapter.notifyDataSetChanged();
      } else {
         explanation.setVisibility(View.GONE);
         activity.selected[position] = false;
         selectedPosition = AdapterView.INVALID_POSITION;
      }
   }
}
