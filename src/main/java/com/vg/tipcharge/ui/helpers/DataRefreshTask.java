/*
 * Calls PlaceFetcher.refreshStatuses on an AsyncTask background thread. It returns null and has no
 * UI-thread callback, so the map is not changed when it finishes.
 */
package com.vg.tipcharge.ui.helpers;

import android.os.AsyncTask;

import com.vg.tipcharge.io.PlaceFetcher;

final class DataRefreshTask extends AsyncTask 
{
	final MapOverlayManager owner;
	
	DataRefreshTask(MapOverlayManager owner)
	{
		super();
		
		this.owner = owner;
	}

	protected final Object doInBackground(Object... theParams)
    {
		PlaceFetcher.refreshStatuses();
		return null;
   }
	
}
