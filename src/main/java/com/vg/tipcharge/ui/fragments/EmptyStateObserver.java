package com.vg.tipcharge.ui.fragments;

import android.database.DataSetObserver;

/**
 * Class that notifies base fragment about adapter changes. If the adapter data
 * changes from valid to empty we handle that state transition by hiding the
 * listview and displaying the empty/placeholder view.
 */
final class EmptyStateObserver extends DataSetObserver {

    /**
     * The owner's switcher children are 0 for loading, 1 for empty and 2 for the list.
     */
    final BaseConsumptionFragment owner;

    /**
     * Create a new observer used to notify the parent fragment if the
     * adapter's data changes.
     * 
     * @param fragment
     *            the parent fragment responsible for managing the layout state.
     */
    EmptyStateObserver(final BaseConsumptionFragment fragment) {
        super();
        owner = fragment;
    }

    /**
     * The loading view is never replaced from here. Once past it, a change shows the list when
     * rows exist and the empty view when there are none.
     */
    @Override
    public final void onChanged() {
        // Only if the switcher is not currently showing the
        // loading view we check the current count.
        if (owner.switcher.getDisplayedChild() != 0) {
            if (owner.dataList.getCount() > 0) {
                owner.switcher.setDisplayedChild(2);
            } else {
                owner.switcher.setDisplayedChild(1);
            }
        }
    }
}
