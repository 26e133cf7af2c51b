/*
 * Binds ExplanationItem rows to list_explanation_item views for ExplanationActivity, reusing
 * recycled rows through an ExplanationViewHolder stored in each view's tag. Whether a row's
 * explanation text is shown comes from the activity's selected array. ExplanationItemClickListener
 * updates that array and then asks this adapter to redraw.
 */
package com.vg.tipcharge.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.vg.tipcharge.R;

import java.util.ArrayList;

final class ExplanationAdapter extends ArrayAdapter<ExplanationItem> {
   final ExplanationActivity activity;
   private ArrayList<ExplanationItem> items;

   public ExplanationAdapter(ExplanationActivity activity,
         Context context, ArrayList<ExplanationItem> objects) {
      super(context, R.id.textName, objects);

      this.activity = activity;
      items = objects;
   }

   @Override
   public final View getView(int position, View convertView, ViewGroup parent) {
      View v = convertView;
      ExplanationViewHolder holder;

      // A null convertView means there is no row to recycle, so the layout is inflated here. Its
      // three views are looked up once and cached in the tag, so later reuse skips findViewById.
      if (v == null) {
         LayoutInflater inflater = (LayoutInflater)
               activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

         // Find fields from the resource layout
         v = inflater.inflate(R.layout.list_explanation_item, parent, false);
         holder = new ExplanationViewHolder();
         holder.icon = (ImageView) v.findViewById(R.id.image);
         holder.title = (TextView) v.findViewById(R.id.textName);
         holder.explanation = (TextView) v.findViewById(R.id.textExplanation);

         v.setTag(holder);
      } else {
         holder = (ExplanationViewHolder) v.getTag();
      }

      ExplanationItem item = items.get(position);
      if (item != null) {

         holder.icon.setImageResource(item.iconRes);
         holder.title.setText(item.title);
         holder.explanation.setText(item.explanation);
         // The selected array is indexed by the same position as items, so it must be at least as
         // long as the list. A selected row replays the activity's animation every time it is
         // bound, including after notifyDataSetChanged.
         if (activity.selected[position]) {
            holder.explanation.startAnimation(activity.animation);
            holder.explanation.setVisibility(View.VISIBLE);
         } else {
            holder.explanation.setVisibility(View.GONE);
         }
      }

      return v;
   }
}
