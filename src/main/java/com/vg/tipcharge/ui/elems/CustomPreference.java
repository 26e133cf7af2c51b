/*
 * A plain preference whose row has its title restyled to the app's large text appearance and its
 * summary to the small one.
 */
package com.vg.tipcharge.ui.elems;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vg.tipcharge.R;

public class CustomPreference extends Preference
{
    
    public CustomPreference(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);
    }
    
    @Override
    protected View onCreateView(final ViewGroup parent)
    {
        // Restyling happens after super builds the row, so the standard layout and its binding
        // stay as they are and only the text appearance changes.
        final View retView = super.onCreateView(parent);
        final TextView title = (TextView) retView.findViewById(android.R.id.title);
        title.setTextAppearance(getContext(), R.style.TextAppearance_Large);
        final TextView summary = (TextView) retView.findViewById(android.R.id.summary);
        summary.setTextAppearance(getContext(), R.style.TextAppearance_Small);
        return retView;
    }
    
}
