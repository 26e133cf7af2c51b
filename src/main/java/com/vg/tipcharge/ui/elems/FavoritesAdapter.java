/*
 * Binds TipOverlayItem rows into a list showing a status color, name, address and a favorite
 * toggle, and reuses row views through ListViewHolder. The adapter itself is the click listener
 * for every row's toggle. getView stores the row position in the toggle's tag, and onClick reads
 * it back and passes it, with the new checked state, to the FavoriteToggleListener.
 */
package com.vg.tipcharge.ui.elems;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.vg.tipcharge.R;
import com.vg.tipcharge.ui.model.TipOverlayItem;

import java.util.List;

/** Adapter to render a list of favorite places. */
public final class FavoritesAdapter extends ArrayAdapter implements
		View.OnClickListener {
	private FavoriteToggleListener toggleListener;
	
	public FavoritesAdapter(Context context,
			List items, FavoriteToggleListener listener) {
		super(context, 0, items);
		this.toggleListener = listener;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ListViewHolder holder;
		
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater)
					getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.list_favorites_item, parent, false);
			holder = new ListViewHolder();
			holder.icon = (ImageView) convertView.findViewById(R.id.statusView);
			holder.nameText = (TextView) convertView.findViewById(R.id.chName);
			holder.addressText = (TextView) convertView.findViewById(R.id.chAddress);
			holder.favoriteToggle = (ToggleButton) convertView.findViewById(R.id.buttonFavorite);
			// One listener serves all rows; it is set only when a row is first inflated, and
			// recycled rows keep it.
			holder.favoriteToggle.setOnClickListener(this);
			convertView.setTag(holder);
		} else {
			holder = (ListViewHolder) convertView.getTag();
		}

		TipOverlayItem item = (TipOverlayItem) getItem(position);
		if (item != null) {
			// Color codes 1, 2 and 6 pick green, blue and red, and any other code shows black.
			switch (item.getColor()) {
				case 1:
				     holder.icon.setImageResource(R.color.green_status);
				     break;
				case 2:
				     holder.icon.setImageResource(R.color.blue_status);
				     break;
				case 6:
				     holder.icon.setImageResource(R.color.red_status);
				     break;
				default:
				     holder.icon.setImageResource(R.color.black_status);
			}
			
			holder.nameText.setText(item.getTitle());
			holder.addressText.setText(item.getDescription());
			// Re-tagged on every bind because a recycled row may now stand for a different
			// position.
			holder.favoriteToggle.setTag(position);
			// setChecked does not invoke the click listener, so binding a row does not report a
			// toggle.
			holder.favoriteToggle.setChecked(item.isHighlighted());
		}
		
		return convertView;
	}
	
	@Override
	public void onClick(View v) {
		ToggleButton button = (ToggleButton) v;
		// A ToggleButton flips its state before calling onClick, so isChecked already holds the
		// new value.
		int pos = (Integer) button.getTag();
		
		toggleListener.onFavoriteToggled(pos, button.isChecked());
	}
}
