/*
 * A base fragment for showing consumption data over a date range that the user can slide;
 * subclasses supply the list header, the view binding, the service request and the per-range
 * setup. The range is held in fromTime and toTime and moves by one Calendar interval, set either
 * from the year/month/week radio group or by the Previous and Next buttons. Each change goes
 * through refreshRange, which updates the label, starts the subclass's service intent and closes
 * any open group. onCreateView must run first to find the views, because onActivityCreated then
 * builds the formatter, the adapter and the receiver and sets the first range.
 */
package com.vg.tipcharge.ui.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.SimpleCursorTreeAdapter;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.vg.tipcharge.R;
import com.vg.tipcharge.ui.elems.TipToggler;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public abstract class BaseConsumptionFragment extends Fragment implements View.OnClickListener,
		ExpandableListView.OnGroupCollapseListener, ExpandableListView.OnGroupExpandListener,
		RadioGroup.OnCheckedChangeListener, SimpleCursorTreeAdapter.ViewBinder {
	
	/**
	 * Created in onActivityCreated; its cursor is cleared in onPause.
	 */
	protected ChildCursorTreeAdapter adapter;
	protected ExpandableListView dataList;
	protected TableLayout totalTable;
	protected TipToggler toggler;
	protected ViewAnimator switcher;
	private ImageButton nextButton;
	
	private RadioGroup dateRangeGroup;
	private TextView dateRangeText;
	private DateFormat dateFormat;
	/**
	 * Range bounds in epoch milliseconds. refreshRange will not load anything while fromTime is
	 * after toTime.
	 */
	protected long fromTime, toTime;
	/**
	 * One scratch calendar reused by every range shift; each use first resets it with
	 * setTimeInMillis.
	 */
	private final Calendar calendar = Calendar.getInstance();
	/**
	 * Calendar field the range moves by. onActivityCreated replaces this week default with the
	 * saved value or with the year selection.
	 */
	private int interval = Calendar.WEEK_OF_YEAR;
	
	private EmptyStateObserver observer;
	/**
	 * English fallback, replaced by the device locale only when that language is listed in
	 * supported_languages.
	 */
	protected Locale locale = Locale.ENGLISH;
	/**
	 * -1 means no group is open; the expand and collapse handlers keep at most one group open.
	 */
	private int expandedGroup = -1;

	private final IntentFilter filter;
	private final int groupLayout, childLayout;
	private final String[] groupFrom, childFrom;
	private final int[] groupTo, childTo;

	/**
	 * Only stores the layouts and the column-to-view mappings; the adapter is built from them
	 * later, in onActivityCreated.
	 */
	public BaseConsumptionFragment(IntentFilter filter, int groupLayout,
			String[] groupFrom, int[] groupTo, int childLayout,
			String[] childFrom, int[] childTo) {
		this.filter = filter;
		this.groupLayout = groupLayout;
		this.childLayout = childLayout;
		this.groupFrom = groupFrom;
		this.childFrom = childFrom;
		this.groupTo = groupTo;
		this.childTo = childTo;
	}

	/**
	 * Next is enabled only while toTime is not today. For example, after selecting week, toTime is
	 * now and Next is off; one Previous moves toTime back a week and turns Next on.
	 */
	private void refreshRange() {
		// not loading data with wrong range
		if (fromTime > toTime) {
			return;
		}
		// lock 'Next' button
		if (DateUtils.isToday(toTime)) {
			nextButton.setEnabled(false);
		} else {
			nextButton.setEnabled(true);
		}
		
		// Both ends use the locale's medium date format, joined by " - ".
		String range = dateFormat.format(new Date(fromTime))
			+ " - " + dateFormat.format(new Date(toTime));
		dateRangeText.setText(range);
		
		// load new data for range
		getActivity().startService(buildServiceIntent(getActivity()));
		
		// collapse expanded group
		if (expandedGroup != -1) {
			// Closes the group that was open for the old range, so it is not left expanded over
			// the new data.
			dataList.collapseGroup(expandedGroup);
			expandedGroup = -1;
		}
	}
	
	/**
	 * An unmatched id keeps the previous interval. The range always ends now and starts one
	 * interval back; with MONTH it runs from this time a month ago up to now.
	 */
	private void selectInterval(int checkedId) {
		switch (checkedId) {
		case R.id.year:
			interval = Calendar.YEAR;
			break;
		case R.id.month:
			interval = Calendar.MONTH;
			break;
		case R.id.week:
			interval = Calendar.WEEK_OF_YEAR;
			break;
		}
		
		toTime = System.currentTimeMillis();
		
		calendar.setTimeInMillis(System.currentTimeMillis());
		calendar.add(interval, -1);
		fromTime = calendar.getTimeInMillis();

		refreshRange();
	}

	/**
	 * Built once per fragment, so the same instance is registered in onActivityCreated and
	 * unregistered in onDestroyView.
	 */
	private final BroadcastReceiver receiver = new FragmentReceiver(this);

	/**
	 * Final, so subclasses only add to the layout through inflateHeader, which fills the
	 * dataListHeader container.
	 */
	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_consumption, container, false);
		
		inflateHeader(inflater, (ViewGroup) view.findViewById(R.id.dataListHeader));
		dataList = (ExpandableListView) view.findViewById(R.id.dataList);
		
		dataList.setGroupIndicator(getResources().getDrawable(R.drawable.expander_group));
		dataList.setOnGroupExpandListener(this);
		dataList.setOnGroupCollapseListener(this);

		view.findViewById(R.id.previous).setOnClickListener(this);
		(nextButton = (ImageButton) view.findViewById(R.id.next)).setOnClickListener(this);
		(toggler = (TipToggler) view.findViewById(R.id.toggler)).setOnClickListener(this);
		// Switcher children are used by index: 1 is the empty view, 2 the list and 3 the total
		// table (see onClick and onResume).
		switcher = (ViewAnimator) view.findViewById(R.id.switcher);
		
		totalTable = (TableLayout) view.findViewById(R.id.tableTotal);
		dateRangeText = (TextView) view.findViewById(R.id.dateRange);
		dateRangeGroup = (RadioGroup) view.findViewById(R.id.dateRangeGroup);
		
		return view;
	}
	
	/**
	 * Called in onActivityCreated before the adapter is created.
	 */
	abstract void setup();
	
	abstract void inflateHeader(LayoutInflater inflater, ViewGroup parent);
	
	/**
	 * Backs setViewValue, which the adapter calls through the view binder set in
	 * onActivityCreated.
	 */
	abstract boolean bindCursorView(View view, Cursor cursor, int columnIndex);
	
	abstract void handleIntent(Intent intent);

	/**
	 * Called by refreshRange on every range change.
	 */
	abstract Intent buildServiceIntent(Context context);
	
	abstract Cursor transformCursor(Cursor cursor);
	
	/**
	 * Order matters here. The locale must be resolved before dateFormat is built, the adapter must
	 * exist before it is given to the list, and the receiver is registered before the first
	 * refreshRange starts the service.
	 */
	@Override
	public final void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		Context context = getActivity();
		String language = context.getResources().getConfiguration().locale.getLanguage();
		List<String> supportedLanguages = Arrays.asList(context.getResources().getStringArray(R.array.supported_languages));
		if (supportedLanguages.contains(language)) {
			locale = getResources().getConfiguration().locale;
		}
		dateFormat = SimpleDateFormat.getDateInstance(DateFormat.MEDIUM, locale);
		
		getActivity();
		setup();
		// setup data list
		adapter = new ChildCursorTreeAdapter(this, getActivity(),
				groupLayout, groupFrom, groupTo, childLayout, childFrom, childTo);
		observer = new EmptyStateObserver(this);
		adapter.registerDataSetObserver(observer);
		adapter.setViewBinder(this);
		dataList.setAdapter(adapter);
		
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, filter);
		
		// A restored range is reused as it was saved, not recomputed from the current time.
		if (savedInstanceState != null) {
			// restore state
			fromTime = savedInstanceState.getLong("from");
			toTime = savedInstanceState.getLong("to");
			interval = savedInstanceState.getInt("interval");
			
			refreshRange();
		} else {
			// default selection - year
			toggler.selectRight();
			// No change listener is attached until onResume, so this check does not trigger
			// onCheckedChanged; that is why selectInterval is called directly.
			dateRangeGroup.check(R.id.year);
			selectInterval(dateRangeGroup.getCheckedRadioButtonId());
		}
	}
	

	/**
	 * The keys must match the ones read back in onActivityCreated.
	 */
	@Override
	public final void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		outState.putLong("from", fromTime);
		outState.putLong("to", toTime);
		outState.putInt("interval", interval);
	}
	
	@Override
	public final void onResume() {
		super.onResume();
		
		adapter.notifyDataSetChanged(true);
		// If the empty view is showing, the view goes back to child 0 and the range is loaded
		// again.
		if (switcher.getDisplayedChild() == 1) {
			switcher.setDisplayedChild(0);
			refreshRange();
		}
		// Attached only here, after onActivityCreated has set the first selection.
		dateRangeGroup.setOnCheckedChangeListener(this);
	}
	
	@Override
	public final void onPause() {
		super.onPause();
		
		adapter.changeCursor(null);
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		adapter.unregisterDataSetObserver(observer);
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
	}
	
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		selectInterval(checkedId);
	}

	/**
	 * The toggler does nothing while child 0 is shown. Otherwise an empty list shows the empty
	 * view, and a non-empty list shows the total table when the right side is checked, or the list
	 * itself.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.toggler:
			if (switcher.getDisplayedChild() == 0) {
				break;
			}
			if (dataList.getCount() == 0) {
				switcher.setDisplayedChild(1); // switch to empty list view
			} else {
				if (toggler.isRightChecked()) {
					switcher.setDisplayedChild(3); // switch to total table
				} else {
					switcher.setDisplayedChild(2); // switch to list
				}
			}
			break;
		// Both ends move back one interval, so the range keeps its length. Calendar.add clamps the
		// day, so a 31st moved back a month can land on the 30th.
		case R.id.previous:
			calendar.setTimeInMillis(fromTime);
			calendar.add(interval, -1);
			fromTime = calendar.getTimeInMillis();
			calendar.setTimeInMillis(toTime);
			calendar.add(interval, -1);
			toTime = calendar.getTimeInMillis();
			
			refreshRange();
			break;
		// Mirror of Previous; refreshRange turns this button off once toTime is today.
		case R.id.next:
			calendar.setTimeInMillis(fromTime);
			calendar.add(interval, 1);
			fromTime = calendar.getTimeInMillis();
			calendar.setTimeInMillis(toTime);
			calendar.add(interval, 1);
			toTime = calendar.getTimeInMillis();
			
			refreshRange();
			break;
		}
	}

	@Override
	public void onGroupCollapse(int groupPosition) {
		expandedGroup = -1;
	}

	/**
	 * collapseGroup fires onGroupCollapse, which sets expandedGroup to -1. The assignment after it
	 * must therefore come last so it records the new group.
	 */
	@Override
	public void onGroupExpand(int groupPosition) {
		if (expandedGroup != -1) {
			dataList.collapseGroup(expandedGroup);
		}
		expandedGroup = groupPosition;
	}
	
	@Override
	public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
		return bindCursorView(view, cursor, columnIndex);
	}
}
