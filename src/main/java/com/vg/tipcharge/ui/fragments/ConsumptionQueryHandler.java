package com.vg.tipcharge.ui.fragments;

import android.content.AsyncQueryHandler;
import android.content.Context;
import android.database.Cursor;

/**
 * The usage query handler.
 * 
 */
final class ConsumptionQueryHandler extends
                                   AsyncQueryHandler {

  final ConsumptionReportFragment owner;

  public ConsumptionQueryHandler(
                                 final ConsumptionReportFragment fragment,
                                 final Context context) {
    super(context.getContentResolver());
    owner = fragment;
  }

  @Override
  protected final void onQueryComplete(final int token,
                                 final Object cookie,
                                 final Cursor result) {
    // Tokens must match those used by the fragment's startQuery and cancelOperation calls. The
    // cookie for 10 is the Long[] range, and for 20 the Integer group position.
    switch (token) {
    case 10:
      // swap in a new cursor with the loaded records
      owner.adapter.changeCursor(result);

      // launch a new consumption aggregation task
      final Long[] timeRange = ((Long[]) cookie);
      // Totals are recomputed only after the new list cursor is in place.
      final ConsumptionTotalsTask totalsTask =
          new ConsumptionTotalsTask(owner);
      totalsTask
          .execute(new Long[] { timeRange[0], timeRange[1] });
      break;
    case 20:
      final int pos = ((Integer) cookie).intValue();
      // Posted, so a query that completes at once does not re-enter the adapter's getChildrenCursor.
      post(new Runnable() {
        public void run() {
          owner.adapter.setChildrenCursor(pos, result);
        }
      });
      break;
    default:
    }
  }
}
