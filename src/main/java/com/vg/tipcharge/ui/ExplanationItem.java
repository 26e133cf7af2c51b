/*
 * Holds one explanation row: an icon resource and two string resource ids that ExplanationAdapter
 * binds to the row's views.
 */
package com.vg.tipcharge.ui;

final class ExplanationItem {
   final ExplanationActivity activity;
   int iconRes;
   int title, explanation;

   ExplanationItem(ExplanationActivity activity, int iconRes, int title, int explanation) {
      this.activity = activity;
      this.iconRes = iconRes;
      this.title = title;
      this.explanation = explanation;
   }
}
