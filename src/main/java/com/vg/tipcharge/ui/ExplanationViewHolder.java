/*
 * Caches a row's icon, title and explanation views in the row's tag for reuse.
 */
package com.vg.tipcharge.ui;

import android.widget.ImageView;
import android.widget.TextView;

final class ExplanationViewHolder {
   ImageView icon;
   TextView title;
   TextView explanation;
}
