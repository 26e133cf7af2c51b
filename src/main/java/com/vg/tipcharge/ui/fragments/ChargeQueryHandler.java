/*
 * Receives the results of asynchronous content-provider queries for the charger reports screen and
 * routes each one by its token. Token 10 puts the group cursor into the fragment's adapter and
 * starts a ReportTotalsTask. Token 20 hands a child cursor to the adapter. Token 30 rebuilds the
 * per-socket usage table and then starts the token 40 query. Token 40 appends the total rows below
 * that table, so the totals only ever follow a table that is already filled.
 */
package com.vg.tipcharge.ui.fragments;

import android.content.AsyncQueryHandler;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.vg.tipcharge.R;
import com.vg.tipcharge.provider.TipContentProvider;

final class ChargeQueryHandler extends AsyncQueryHandler {

	public ChargeQueryHandler(ChReportsFragment fragment, Context context) {
		super(context.getContentResolver());
		this.fragment = fragment;
	}

	final ChReportsFragment fragment;

	@Override
	protected final void onQueryComplete(int token, Object cookie, Cursor cursor) {
		// The cookie's type depends on the token, so each case casts it to what its matching
		// startQuery call passed in.
		switch (token) {
		// group cursor for the report list
		case 10:
			fragment.adapter.changeCursor(cursor);
			
			// The cookie must be a Long array of at least two values; only the first two are
			// passed on to the totals task.
			Long[] range = (Long[]) cookie;
			new ReportTotalsTask(fragment).execute(new Long[] { range[0], range[1] });
			break;
			
		// children cursor for one group
		case 20:
			int groupPos = (Integer) cookie;
			// Posted, so a query that completes at once does not re-enter the adapter's getChildrenCursor.
			post(new Runnable() {
				public void run() {
					fragment.adapter.setChildrenCursor(groupPos, cursor);
				}
			});
			break;
			
		// per-socket usage table
		case 30:
			TableLayout usageLay = (TableLayout) cookie;
			// Keeps the first child of the table and removes every later one; with 5 children, the
			// 4 from index 1 on are dropped, so repeated queries do not stack old rows.
			usageLay.removeViewsInLayout(1, usageLay.getChildCount()-1);
			
			// For an empty result the table shows only a message row, and no totals query is
			// started.
			if (!cursor.moveToFirst()) {
				TextView t = new TextView(fragment.getActivity());
				t.setTextColor(fragment.getResources().getColor(android.R.color.white));
				t.setText(R.string.ch_no_charges);
				usageLay.addView(t);
				
				usageLay.setVisibility(View.VISIBLE);
				// The handler owns this cursor, since no adapter takes it, so it closes it here.
				cursor.close();

			} else {
				TableRow usageHdr = new TableRow(fragment.getActivity());
				TextView cell = new TextView(fragment.getActivity());
				cell.setTextColor(fragment.getResources().getColor(android.R.color.white));
				cell.setText(R.string.ch_socket_no);
				usageHdr.addView(cell);
				
				cell = new TextView(fragment.getActivity());
				cell.setGravity(Gravity.RIGHT);
				cell.setTextColor(fragment.getResources().getColor(android.R.color.white));
				cell.setText(R.string.usage_kwh);
				usageHdr.addView(cell);
				cell = new TextView(fragment.getActivity());
				cell.setGravity(Gravity.RIGHT);
				cell.setTextColor(fragment.getResources().getColor(android.R.color.white));
				cell.setText(R.string.usage_price);
				usageHdr.addView(cell);

				View line = LayoutInflater.from(fragment.getActivity()).inflate(R.layout.line, null, false);

				usageLay.addView(usageHdr);
				usageLay.addView(line);

				// Columns are read by position: 0 is the socket label, 1 is the kWh value, 2 is
				// the price and 3 is the text printed after the price. With the default format,
				// 3.5 kWh shows as "3.50".
				while (!cursor.isAfterLast()) {
					
					TableRow row = new TableRow(fragment.getActivity());
					
					cell = new TextView(fragment.getActivity());
					cell.setTextColor(fragment.getResources().getColor(android.R.color.white));
					cell.setText(cursor.getString(0));
					TextView kwhCell = new TextView(fragment.getActivity());
					kwhCell.setGravity(Gravity.RIGHT);
					kwhCell.setTextColor(fragment.getResources().getColor(android.R.color.white));
					kwhCell.setText(String.format("%.2f", cursor.getFloat(1)));
					
					float pricePerkwh = cursor.getFloat(2);
					
					TextView priceCell = new TextView(fragment.getActivity());
					priceCell.setGravity(Gravity.RIGHT);
					priceCell.setTextColor(fragment.getResources().getColor(android.R.color.white));
					priceCell.setText(String.format("%.2f %s", pricePerkwh, cursor.getString(3)));
					row.addView(cell);
					row.addView(kwhCell);
					row.addView(priceCell);
					
					usageLay.addView(row);
					cursor.moveToNext();
				}
				
				cursor.close();
				
				// Chains the totals query with the same table as cookie, so case 40 appends to it.
				// The selection comes from the table's tag and the rows are ordered by
				// socket_number.
				startQuery(40, usageLay,
						Uri.parse(TipContentProvider.CHARGER_REPORTS_URI+"/total_grouped"), ChReportsFragment.TOTAL_COLUMNS, (String)usageLay.getTag(), null, "socket_number");
			}
			
			break;
		// totals appended below the usage table
		case 40:
			TableLayout totalLay = (TableLayout) cookie;

			// On an empty cursor the loop below does not run, but the divider is still added and
			// the table is still made visible.
			cursor.moveToFirst();
			
			View line = LayoutInflater.from(fragment.getActivity()).inflate(R.layout.line, null, false);
			totalLay.addView(line);
			
			// Only the first totals row gets the "Total:" label; later rows of the grouped result
			// get an empty label cell, which keeps the three columns aligned.
			boolean first = false;
			while (!cursor.isAfterLast()) {
				TableRow row = new TableRow(fragment.getActivity());
				 
				TextView kwhCell = new TextView(fragment.getActivity());
				kwhCell.setGravity(Gravity.RIGHT);
				kwhCell.setTextColor(fragment.getResources().getColor(android.R.color.white));
				kwhCell.setText(String.format("%.2f", cursor.getFloat(0)));
				TextView priceCell = new TextView(fragment.getActivity());
				priceCell.setGravity(Gravity.RIGHT);
				priceCell.setTextColor(fragment.getResources().getColor(android.R.color.white));
				priceCell.setText(String.format("%.2f %s", cursor.getFloat(1), cursor.getString(2)));
				
				TextView labelCell = new TextView(fragment.getActivity());
				labelCell.setTextColor(fragment.getResources().getColor(android.R.color.white));
				if (!first) {
					labelCell.setText("Total:");
					first = true;
				}
				
				row.addView(labelCell);
				row.addView(kwhCell);
				row.addView(priceCell);
				
				totalLay.addView(row);
				cursor.moveToNext();
			}
			
			cursor.close();
			
			totalLay.setVisibility(View.VISIBLE);
			break;
		}
	}

}
