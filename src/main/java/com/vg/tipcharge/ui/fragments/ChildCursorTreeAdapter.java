package com.vg.tipcharge.ui.fragments;

import android.content.Context;
import android.database.Cursor;
import android.widget.SimpleCursorTreeAdapter;

/**
 * Tree adapter that asks the owning fragment's
 * {@link BaseConsumptionFragment#transformCursor(Cursor)} method for the
 * children cursor of each group.
 */
public final class ChildCursorTreeAdapter extends SimpleCursorTreeAdapter {

    // The fragment that provides the children cursors.
    final BaseConsumptionFragment owner;

    /**
     * Construct a new {@link SimpleCursorTreeAdapter} instance without an
     * initial cursor.
     * 
     * @param fragment
     *            the fragment that provides the children cursors.
     * @param context
     *            the fragment's context.
     * @param groupLayout
     *            the group layout resource id.
     * @param groupFrom
     *            group columns to bind the data from.
     * @param groupTo
     *            group views ids to bind the data to.
     * @param childLayout
     *            the child layout resource id.
     * @param childFrom
     *            child columns to bind the data from.
     * @param childTo
     *            child views ids to bind the data to.
     */
    public ChildCursorTreeAdapter(final BaseConsumptionFragment fragment,
            final Context context, final int groupLayout,
            final String[] groupFrom, final int[] groupTo,
            final int childLayout, final String[] childFrom, final int[] childTo) {
        // Starts without a group cursor; rows appear only after one is supplied later.
        super(context, null, groupLayout, groupFrom, groupTo, childLayout,
                childFrom, childTo);

        owner = fragment;
    }

    /**
     * Called once per group; the cursor that owner returns becomes that group's children.
     */
    @Override
    protected final Cursor getChildrenCursor(final Cursor groupCursor) {
        // Let the fragment transform the group cursor.
        return owner.transformCursor(groupCursor);
    }
}
