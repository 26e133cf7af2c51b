/*
 * Shows the preference screen defined in the preferences XML. Clicks on the "cache_clear" entry
 * delete rows through TipContentProvider's content URI with no selection, then a short toast
 * confirms it.
 */
package com.vg.tipcharge.ui;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.Toast;

import com.vg.tipcharge.R;
import com.vg.tipcharge.provider.TipContentProvider;
import com.vg.tipcharge.ui.elems.CustomToast;

public class TipPreferenceActivity extends PreferenceActivity implements Preference.OnPreferenceClickListener {
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        findPreference("cache_clear").setOnPreferenceClickListener(this);
    }

    @Override
    public boolean onPreferenceClick(final Preference preference) {
        /* Clear the cached content */
        getContentResolver().delete(TipContentProvider.CONTENT_URI, null, null);
        CustomToast.makeToast(this, 
            getString(R.string.cache_cleared), Toast.LENGTH_SHORT).show();
        // Returning true marks the click as handled.
        return true;
    }
}
