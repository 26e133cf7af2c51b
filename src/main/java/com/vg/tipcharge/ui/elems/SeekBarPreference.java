/*
 * A preference row that lets the user pick a value from 1 to 10 on a seek bar and stores it as an
 * int under the preference key. Bar positions 0 to 9 map to stored values by adding one. The
 * chosen value is kept in progress while the user drags and is written to shared preferences only
 * when the touch ends.
 */
package com.vg.tipcharge.ui.elems;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.vg.tipcharge.R;

public class SeekBarPreference extends Preference implements
        SeekBar.OnSeekBarChangeListener
{
    
    private int progress;
    private TextView progressText;
    
    public SeekBarPreference(final Context context)
    {
        super(context);
    }
    
    public SeekBarPreference(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);
    }
    
    @Override
    protected View onCreateView(final ViewGroup parent)
    {
        final LayoutInflater li = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final LinearLayout retView = (LinearLayout) li.inflate(
                R.layout.preference_widget_seekbar, null);
        
        final TextView title = (TextView) retView
                .findViewById(android.R.id.title);
        final TextView summary = (TextView) retView
                .findViewById(android.R.id.summary);
        title.setText(this.getTitle());
        summary.setText(this.getSummary());
        
        progressText = (TextView) retView.findViewById(R.id.textProgress);
        final SeekBar seekBar = (SeekBar) retView
                .findViewById(R.id.seekBarSettings);
        seekBar.setThumbOffset(getContext().getResources()
                .getDimensionPixelOffset(R.dimen.seekbar_thumb_offset));
        // A maximum of 9 plus a +1 offset gives the 1 to 10 range; the default stored value of 3
        // places the thumb at position 2.
        seekBar.setMax(9);
        progress = getSharedPreferences().getInt(
                this.getKey(), 3);
        seekBar.setProgress(progress - 1);
        progressText.setText(String.valueOf(progress) + "/10");
        seekBar.setOnSeekBarChangeListener(this);
        
        return retView;
    }
    
    @Override
    public void onProgressChanged(final SeekBar seekBar, int progress,
            final boolean fromUser)
    {
        // Only user drags count, and a change listener that returns false leaves the value and
        // label unchanged. The listener receives the raw 0-based position, before the +1 is added.
        if (fromUser && this.callChangeListener(progress))
        {
            progress++;
            this.progress = progress;
            progressText.setText(String.valueOf(progress) + "/" + 10);
        }
    }
    
    @Override
    public void onStartTrackingTouch(final SeekBar seekBar)
    {
        // nothing
    }
    
    @Override
    public void onStopTrackingTouch(final SeekBar seekBar)
    {
        // Writing here happens once per drag. progress holds the last value accepted in
        // onProgressChanged, or the loaded value if no change was accepted.
        final SharedPreferences.Editor prefs = getEditor();
        prefs.putInt(this.getKey(), progress);
        prefs.commit();
    }
    
}
