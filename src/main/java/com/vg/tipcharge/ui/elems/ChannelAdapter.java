/*
 * Binds TipOverlayItem rows to the list_channel_item layout. updateDistances writes each item's
 * distance in place from a given fix and then notifies the adapter, so the next getView pass shows
 * the new distance text; getView reads only item state.
 */
package com.vg.tipcharge.ui.elems;

import android.content.Context;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.vg.tipcharge.R;
import com.vg.tipcharge.ui.model.TipOverlayItem;

import java.util.List;

/** Adapter of the panorama's list mode: one row per charger (TipOverlayItem) with its distance. */
public final class ChannelAdapter extends ArrayAdapter {

	public ChannelAdapter(Context context, List items) {
		// Resource id 0 is never used for inflation, because getView inflates its own row layout.
		super(context, 0, items);
	}

	/** Recomputes every item's distance from the given location. */
	public void updateDistances(Location location) {
		// One-element buffer reused for every item; distanceBetween puts the distance in metres in
		// slot 0.
		final float[] result = new float[1];
		for (int i = 0; i < getCount(); i++) {
			TipOverlayItem item = (TipOverlayItem) getItem(i);
			GeoPoint p = item.getPoint();
			Location.distanceBetween(location.getLatitude(), location.getLongitude(),
					p.getLatitudeE6() / 1E6, p.getLongitudeE6() / 1E6, result);
			// The cast truncates toward zero, e.g. 1234.9 m becomes 1234.
			item.setDistance((int) result[0]);
		}
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused as it is; all four of its views are then overwritten, so
		// nothing from its previous item shows.
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_channel_item, parent, false);
		}
		TipOverlayItem item = (TipOverlayItem) getItem(position);
		// Same status codes as the markers: 1 green, 2 blue, 6 red, anything else black.
		int icon;
		switch (item.getColor()) {
			case 1: icon = R.drawable.marker_square_green; break;
			case 2: icon = R.drawable.marker_square_blue; break;
			case 6: icon = R.drawable.marker_square_red; break;
			default: icon = R.drawable.marker_square_black;
		}
		((ImageView) convertView.findViewById(R.id.statusView)).setImageResource(icon);
		((TextView) convertView.findViewById(R.id.chName)).setText(item.getTitle());
		((TextView) convertView.findViewById(R.id.chAddress)).setText(item.getDescription());
		((TextView) convertView.findViewById(R.id.chDistance)).setText(item.getDistanceText());
		return convertView;
	}
}
