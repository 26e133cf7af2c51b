/*
 * A check-box preference whose row has its title restyled to the app's large text appearance and
 * its summary to the small one, after the standard preference code has built it.
 */
package com.vg.tipcharge.ui.elems;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vg.tipcharge.R;

public class CustomCheckBoxPreference extends CheckBoxPreference
{
    
    public CustomCheckBoxPreference(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);
    }
    
    @Override
    protected View onCreateView(final ViewGroup parent)
    {
        final View retView = super.onCreateView(parent);
        // The row from super must contain views with the framework title and summary ids, because
        // each lookup is used without a null check.
        final TextView title = (TextView) retView.findViewById(android.R.id.title);
        title.setTextAppearance(getContext(), R.style.TextAppearance_Large);
        final TextView summary = (TextView) retView.findViewById(android.R.id.summary);
        summary.setTextAppearance(getContext(), R.style.TextAppearance_Small);
        return retView;
    }
    
}
