/*
 * Loads favorites off the main thread: TipChargeApi.fetchFavorites fills the task's own list and
 * returns a code, and both are then handed to the fragment.
 */
package com.vg.tipcharge.ui.fragments;

import android.os.AsyncTask;

import com.vg.tipcharge.io.TipChargeApi;

import com.vg.tipcharge.ui.model.TipOverlayItem;

import java.util.ArrayList;
import java.util.List;

final class FavoritesTask extends AsyncTask<Object, Object, Integer> {

	final FavoritesFragment fragment;
	private final List<TipOverlayItem> items;

	FavoritesTask(FavoritesFragment fragment) {
		items = new ArrayList<TipOverlayItem>();
		this.fragment = fragment;
	}

	public final List<TipOverlayItem> getItems() {
		return items;
	}

	@Override
	protected final Integer doInBackground(Object... params) {

		return TipChargeApi.fetchFavorites(fragment.getActivity(), items);
	}

	@Override
	protected final void onPostExecute(Integer result) {
		// Skipped once the fragment has no activity, so a result that arrives after the screen is
		// gone is dropped.
		if (fragment.getActivity() != null) {
			fragment.showResults(result, items);
		}
	}
}
