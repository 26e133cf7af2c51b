package com.vg.tipcharge.ui.fragments;

import android.os.AsyncTask;

import com.vg.tipcharge.io.TipChargeApi;

import java.util.ArrayList;
import java.util.List;

final class FavoritesTask extends AsyncTask<Object, Object, Object> {

	final FavoritesFragment fragment;
	private final List<FavoriteListItem> items;

	FavoritesTask(FavoritesFragment fragment) {
		items = new ArrayList<FavoriteListItem>();
		this.fragment = fragment;
	}

	public final List<FavoriteListItem> getItems() {
		return items;
	}

	@Override
	protected final Object doInBackground(Object... params) {

		return TipChargeApi.fetchFavorites(fragment.getActivity(), items);
	}

	@Override
	protected final void onPostExecute(Object result) {
		int code = (Integer) result;
		if (fragment.getActivity() != null) {
			fragment.showResults(code, items);
		}
	}
}
