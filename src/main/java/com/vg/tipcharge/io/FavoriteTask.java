package com.vg.tipcharge.io;

import android.content.Context;
import android.os.AsyncTask;

import com.vg.tipcharge.ui.model.TipOverlayItem;

/**
 * An async task for adding or removing a favorite POI
 * 
 */
public final class FavoriteTask extends AsyncTask<Void, Void, Integer>{

	// params
	private Context context;
	private TipOverlayItem place;
	private boolean pin;
	
	private ResultListener listener;
	
	/**
	 * Create and start a task  
	 * 
	 * @param pin whether to highlight or unhighlight the place
	 */
	public FavoriteTask(Context context, ResultListener listener, TipOverlayItem place, boolean pin) {
		if (context == null || listener == null || place == null) {
			throw new IllegalArgumentException("params can't be null");
		}
		this.listener = listener;
		this.context = context;
		this.place = place;
		this.pin = pin;
		execute();
	}

	@Override
	protected final Integer doInBackground(Void... params) {
		return TipChargeApi.updateFavorite(context, place, pin);
	}
	
	@Override
    protected final void onPostExecute(Integer result) { 
		// The highlight changes locally only on result 1, but the listener receives every result.
		if (result.intValue() == 1) {
			place.setHighlighted(pin);
		}
		listener.onResult(result);
    }
}
