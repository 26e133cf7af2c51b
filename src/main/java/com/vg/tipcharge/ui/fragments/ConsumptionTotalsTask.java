/*
 * Computes consumption totals for a time range on a background thread and writes them into the
 * owner's totals table. doInBackground runs three SQLite queries on usage_report, each restricted
 * to the range and owner.accountKey: summed kWh with summed start and stop times, the sum and
 * count of non-zero ratings, and cost summed per currency. The results are kept in fields.
 * onPostExecute then runs on the UI thread, formats those fields into the table, adds a row for
 * each extra currency and chooses the switcher child based on the list and the toggler.
 * ConsumptionQueryHandler starts it with the range in milliseconds.
 */
package com.vg.tipcharge.ui.fragments;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;

import com.vg.tipcharge.R;
import com.vg.tipcharge.database.ChargeDatabaseHelper;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

/**
 * The asynchronous energy consumption aggregation task.
 * 
 */
final class ConsumptionTotalsTask extends
                                 AsyncTask<Long, Void, Object> {

  /**
   * These fields are written only in doInBackground and read in onPostExecute, which AsyncTask
   * runs afterwards.
   */
  private float totalKwh;
  private long chargeSeconds;
  private int averageRating;
  /**
   * Holds one "cost currency" line per currency, in currency order.
   */
  private List<String> costLines = new ArrayList<String>();

  final ConsumptionReportFragment owner;

  ConsumptionTotalsTask(
                        final ConsumptionReportFragment fragment) {
    owner = fragment;
  }

  @Override
  protected final Object doInBackground(final Long... params) {
    // params[0] and params[1] are the range start and end in milliseconds.
    final long from = params[0].longValue();
    final long to = params[1].longValue();
    // sanity check
    if (owner.getActivity() == null || from == 0
        || to == 0 || from > to) {
      // A detached fragment, a zero bound or a reversed range leaves every total at zero and
      // costLines empty, and onPostExecute still formats those values.
      return null;
    }
    // query DB for totals
    final String selection =
        "start_time"
            + " >= "
        + from / 1000L
            + " AND "
            + "start_time"
            + " < "
            + to / 1000L
            + " AND "
            + owner.accountKey;
    // The selection above uses seconds, with from inclusive and to exclusive; the database opened
    // here is closed after the last query.
    final ChargeDatabaseHelper openHelper =
            new ChargeDatabaseHelper(owner.getActivity().getBaseContext());
    final SQLiteDatabase db =
        openHelper.getWritableDatabase();
    /* get total consumption and charging time */
    Cursor cursor;
    cursor =
        db.query(
            "usage_report",
            ConsumptionReportFragment.totalsKwhTimeColumns,
            selection,
            null,
            null,
            null,
            null);
    // An aggregate query without GROUP BY returns exactly one row, even when no records match, so
    // moveToFirst succeeds.
    cursor.moveToFirst();
    // total consumption
    int columnPos =
        cursor.getColumnIndex(
            ConsumptionReportFragment.totalKwhExpr);
    totalKwh = cursor.getFloat(columnPos);
    // total charging time
    columnPos =
        cursor.getColumnIndex(
            ConsumptionReportFragment.totalStartTimeExpr);
    final long chargeStart = cursor.getLong(columnPos);
    columnPos =
        cursor.getColumnIndex(
            ConsumptionReportFragment.totalStopTimeExpr);
    final long chargeStop = cursor.getLong(columnPos);
    // The sum of stop times minus the sum of start times equals the total of the session
    // durations: sessions 100–400 and 1000–1600 give 1700 − 1100 = 600 seconds.
    chargeSeconds = chargeStop - chargeStart;

    cursor.close();
    /* get average rating of rated charge sessions */
    // take only rated sessions into account
    final String selectionRating = selection + " AND "
        + "rating" + " <> 0";
    // Sessions rated 0 are excluded, so unrated sessions neither add to the sum nor to the count.
    cursor =
        db.query(
            "usage_report",
            ConsumptionReportFragment.totalsRatingColumns,
            selectionRating,
            null,
            null,
            null,
            null);
    cursor.moveToFirst();
    columnPos =
        cursor.getColumnIndex(
            ConsumptionReportFragment.totalRatingExpr);
    final int totalRating = cursor.getInt(columnPos);
    columnPos =
        cursor.getColumnIndex(
            ConsumptionReportFragment.countRatingExpr);
    final int totalSessions = cursor.getInt(columnPos);
    // calculate the average rating rounded to one significant digit
    if (totalRating != 0 && totalSessions != 0) {
      // For example, 13 over 3 sessions is 4.33 and rounds to 4, and 7 over 2 is 3.5 and rounds to
      // 4 with HALF_UP. With no rated sessions, averageRating stays 0.
      averageRating =
          new BigDecimal(
              (float) totalRating / totalSessions,
              new MathContext(1, RoundingMode.HALF_UP))
          .intValue();
    }
    cursor.close();
    /* retrieve charging fees for each currency possibly involved */
    cursor =
        db.query(
            "usage_report",
            ConsumptionReportFragment.totalsCostColumns,
            selection,
            null,
            "currency",
            null,
            "currency");
    // No rows come back when no records fall in the range; costLines then stays empty and the cost
    // cell keeps its previous text.
    if (cursor.moveToFirst()) {
      final int costIndex =
          cursor.getColumnIndex(
              ConsumptionReportFragment.totalCostExpr);
      final int currencyIndex =
          cursor.getColumnIndex("currency");
      String costLine;
      while (!cursor.isAfterLast()) {
        // format "cost currency"
        costLine =
            String.format("%.2f %s",
                Float.valueOf(cursor.getFloat(costIndex)),
                cursor.getString(currencyIndex));
        costLines.add(costLine);
        cursor.moveToNext();
      }
    }
    cursor.close();
    openHelper.close();
    return null;
  }

  @Override
  protected final void onPostExecute(final Object nothing) {
    // If the fragment has been detached, the table is left unchanged.
    if (owner.getActivity() == null) {
      return;
    }
    // remove extra cost rows that may have been previously added
    if (owner.totalTable.getChildCount() > 5) {
      owner.totalTable
          .removeViews(5, owner.totalTable.getChildCount() - 5);
    }
    // format charging time
    String chargeTime;
    // For example, 5400 s gives "1 h 30 min", 7200 s gives "2 h" and 600 s gives "10 min";
    // leftover seconds under a minute are dropped.
    final int chargeHours = (int) (chargeSeconds / 3600L);
    final int chargeMinutes =
        (int) (chargeSeconds / 60L % 60L);
    if (chargeHours > 0 && chargeMinutes > 0) {
      chargeTime =
          String.format(
              "%d h %d min",
              Integer.valueOf(chargeHours),
              Integer.valueOf(chargeMinutes));
    } else if (chargeHours > 0) {
      chargeTime =
          String
              .format("%d h", Integer.valueOf(chargeHours));
    } else {
      chargeTime =
          String.format(
              "%d min", Integer.valueOf(chargeMinutes));
    }

    ((TextView) owner.totalTable
        .findViewById(R.id.chargeTimeTotal))
        .setText(chargeTime);
    ((TextView) owner.totalTable
            .findViewById(R.id.kwhTotal)).setText(String
            .format("%.2f kWh", Float.valueOf(totalKwh)));
    ((ImageView) owner.totalTable
        .findViewById(R.id.ratingTotal)).setImageLevel(averageRating);
    // display charging fees
    final LayoutInflater inflater =
        owner.getActivity()
            .getLayoutInflater();
    // The first currency goes into the existing cost cell, and each further currency gets its own
    // inflated row, which the removal above clears on the next run.
    if (!costLines.isEmpty()) {
      // set very first cost
      ((TextView) owner.totalTable
          .findViewById(R.id.costTotal)).setText(costLines.get(0));
      // add additional rows with extra currencies
      for (int i = 1; i < costLines.size(); ++i) {
        final TableRow additionalCosts =
            (TableRow) inflater.inflate(
                R.layout.reports_table_row, null);
        ((TextView) additionalCosts
            .findViewById(R.id.costTotal)).setText(costLines.get(i));
        owner.totalTable.addView(additionalCosts);
      }
    }
    // no records; we need to switch the UI
    if (owner.dataList.getCount() == 0) {
      // The switcher shows child 1 when the list is empty, 3 when the toggler is toggled and 2
      // otherwise; handleIntent shows child 0 for show 15.
      owner.switcher
          .setDisplayedChild(1);
    } else if (owner.toggler.isToggled()) {
      owner.switcher.setDisplayedChild(
          3);
    } else {
      owner.switcher.setDisplayedChild(
          2);
    }
  }

}
