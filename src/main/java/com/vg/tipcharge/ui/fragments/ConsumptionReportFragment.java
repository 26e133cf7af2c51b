/*
 * Shows charging-session usage for a chosen time range as an expandable list: each group row is
 * one usage record, and its child rows come from a separate per-record detail query. handleIntent
 * reacts to intents by showing error toasts or logging out on service messages. When the intent's
 * from/to match the fragment's current fromTime/toTime, it either switches the view or starts an
 * asynchronous usage query through ConsumptionQueryHandler. That handler's completion swaps in the
 * group cursor and starts ConsumptionTotalsTask, while detail queries started in transformCursor
 * finish later and fill each group's children by position. handleIntent and transformCursor both
 * use queryHandler, which setup creates and onDestroyView clears.
 */
package com.vg.tipcharge.ui.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.vg.tipcharge.R;
import com.vg.tipcharge.io.AppUtils;
import com.vg.tipcharge.io.DBUpdateService;
import com.vg.tipcharge.io.TipChargeApi;
import com.vg.tipcharge.provider.TipContentProvider;
import com.vg.tipcharge.ui.elems.CustomToast;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Displays the list of energy consumption reports.
 * 
 */
public final class ConsumptionReportFragment extends
                                            BaseConsumptionFragment {

  /**
   * Parallel to groupToIds: the column at index i binds to the view id at index i.
   */
  private static final String[] groupFromColumns = new String[] {
      "start_time",
      "kwh",
      "cost" };

  /**
   * Parallel to childToIds, index by index.
   */
  private static final String[] childFromColumns = new String[] {
      "name",
      "address",
      "start_time",
      "stop_time",
      "profile",
      "rating" };

  /**
   * Same length and order as groupFromColumns, passed with it to the base class; bindCursorView
   * switches on these ids to format each value.
   */
  private static final int[] groupToIds = new int[] {
      R.id.dateText,
      R.id.kwhText,
      R.id.costText };

  /**
   * Same length and order as childFromColumns, so the rating column lands on the rating icon and
   * the times on the two time views.
   */
  private static final int[] childToIds = new int[] {
      R.id.nameText,
      R.id.addressText,
      R.id.startTimeText,
      R.id.stopTimeText,
      R.id.profileText,
      R.id.ratingIcon };

  /**
   * _id must stay first because transformCursor reads the record id with getInt(0); currency is
   * projected so the cost view can look it up by name in the same row.
   */
  private static final String[] usageColumns =
      new String[] { "_id",
          "start_time",
          "kwh",
          "cost",
          "currency" };

  /**
   * _id is qualified with the usage_report table name, matching the selection that transformCursor
   * builds for the detail query.
   */
  private static final String[] usageDetailColumns =
      new String[] { "usage_report._id",
          "name",
          "address",
          "start_time",
          "stop_time",
          "profile",
          "rating" };

  /**
   * The set of usage totals columns.
   */
  static final String totalKwhExpr = String.format("TOTAL(%s)",
          "kwh"),
      totalStartTimeExpr = String.format("TOTAL(%s)",
          "start_time"),
      totalStopTimeExpr = String.format("TOTAL(%s)",
          "stop_time"),
      totalRatingExpr = String.format("TOTAL(%s)",
          "rating"),
      totalCostExpr = String.format("TOTAL(%s)",
          "cost"),
      countRatingExpr = String.format("COUNT(%s)",
          "rating");
  /**
   * The TOTAL expressions also serve as the result column names, so ConsumptionTotalsTask finds
   * each column with the same string it projected.
   */
  static final String[] totalsKwhTimeColumns = new String[] {
      totalStartTimeExpr,
      totalStopTimeExpr,
      totalKwhExpr };
  /**
   * Sum and count of ratings; ConsumptionTotalsTask divides the first by the second to get the
   * average.
   */
  static final String[] totalsRatingColumns = new String[] {
      totalRatingExpr,
      countRatingExpr };
  /**
   * Queried with GROUP BY currency, so each result row holds one currency's summed cost.
   */
  static final String[] totalsCostColumns = new String[] {
      totalCostExpr,
      "currency" };

  /**
   * Created in setup; onDestroyView cancels its pending tokens 10 and 20 and then sets it to null.
   */
  private ConsumptionQueryHandler queryHandler;

  private DateFormat shortDateFormat, timeFormat;

  /**
   * A selection condition appended with AND to the usage queries here and in
   * ConsumptionTotalsTask, restricting rows to the current account.
   */
  final String accountKey = AppUtils.getUserIdQuery();

  public ConsumptionReportFragment() {
    super(
        new IntentFilter("action.consumption.show"),
        R.layout.usage_list_parent,
        groupFromColumns,
        groupToIds,
        R.layout.usage_list_child,
        childFromColumns,
        childToIds);
  }

  /**
   * Sends the current range as from/to extras; handleIntent compares incoming from/to extras with
   * these same fields before acting.
   */
  @Override
  final Intent buildServiceIntent(final Context context) {
    final Intent intent =
        new Intent(context, DBUpdateService.class);
    intent.setAction("action.consumption.update");
    intent.putExtra("from", fromTime);
    intent.putExtra("to", toTime);
    return intent;
  }

  /**
   * Returns null for every group, so the children arrive later: an async detail query with token
   * 20 carries the group's cursor position as its cookie, and the handler then calls
   * setChildrenCursor for that position. The record id is read from column 0, which is _id in
   * usageColumns.
   */
  @Override
  final Cursor transformCursor(final Cursor c) {
    final int pos = c.getPosition();
    final int usageId = c.getInt(0);
    final String selection = "usage_report._id=" + usageId;
    queryHandler.startQuery(
        20,
        pos,
        TipContentProvider.USAGE_REPORTS_FULL_URI,
        usageDetailColumns,
        selection,
        null,
        null);
    return null;
  }

  /**
   * Dates are shown in the short date style and session start/stop times in the medium time style,
   * both in the base class's locale.
   */
  @Override
  final void setup() {
    queryHandler = new ConsumptionQueryHandler(this, getActivity());
    shortDateFormat =
        SimpleDateFormat.getDateInstance(DateFormat.SHORT, locale);
    timeFormat =
        SimpleDateFormat.getTimeInstance(DateFormat.MEDIUM, locale);
  }

  @Override
  final void inflateHeader(final LayoutInflater inflater,
                           final ViewGroup container) {
    inflater.inflate(
        R.layout.list_header_consumption, container, true);
  }

  /**
   * Returns true when this method set the view, and false for any view id it does not handle.
   */
  @Override
  final boolean bindCursorView(final View view,
                               final Cursor cursor,
                               final int columnIndex) {
    String strVal;
    String currency;
    float f;
    long millis;
    Date date;

    switch (view.getId()) {
    case R.id.dateText:
      // Stored times are in seconds and Date takes milliseconds; for example, 86,400 becomes
      // 86,400,000.
      millis = cursor.getLong(columnIndex) * 1000L;
      date = new Date(millis);
      ((TextView) view).setText(shortDateFormat.format(date));
      break;
    case R.id.kwhText:
      f = cursor.getFloat(columnIndex);
      strVal = String.format("%.2f", Float.valueOf(f));
      ((TextView) view).setText(strVal);
      break;
    case R.id.costText:
      // Currency is read by column name from the same row, which works because usageColumns
      // projects it.
      currency =
          cursor.getString(cursor.getColumnIndex("currency"));
      f = cursor.getFloat(columnIndex);
      // For example, a cost of 12.5 with currency EUR is shown as "12.50 EUR".
      strVal = String.format("%.2f %s", Float.valueOf(f), currency);
      ((TextView) view).setText(strVal);
      break;
    case R.id.nameText:
      strVal = cursor.getString(columnIndex);
      if (TextUtils.isEmpty(strVal)) {
        ((TextView) view).setText(R.string.charge_control_unknown);
      } else {
        ((TextView) view).setText(strVal);
      }
      break;
    case R.id.addressText:
      strVal = cursor.getString(columnIndex);
      // An empty address hides the view, and the else branch sets VISIBLE again so a view hidden
      // on an earlier bind shows its address.
      if (TextUtils.isEmpty(strVal)) {
        view.setVisibility(View.GONE);
      } else {
        view.setVisibility(View.VISIBLE);
        ((TextView) view).setText(strVal);
      }
      break;
    case R.id.startTimeText:
      millis = cursor.getLong(columnIndex) * 1000L;
      ((TextView) view).setText(timeFormat.format(new Date(millis)));
      break;
    case R.id.stopTimeText:
      millis = cursor.getLong(columnIndex) * 1000L;
      ((TextView) view).setText(timeFormat.format(new Date(millis)));
      break;
    case R.id.profileText:
      strVal = cursor.getString(columnIndex);
      if (TextUtils.isEmpty(strVal)) {
        ((TextView) view).setText(R.string.charge_control_unknown);
      } else {
        ((TextView) view).setText(strVal);
      }
      break;
    case R.id.ratingIcon:
      // The integer rating becomes the drawable level of the icon.
      int intVal = cursor.getInt(columnIndex);
      ((ImageView) view).setImageLevel(intVal);
      break;
    default:
      return false;
    }

    return true;
  }

  @Override
  final void handleIntent(final Intent intent) {
    // If the show extra is missing, the default of 16 leads to a record query when the range
    // matches.
    final int show =
        intent.getIntExtra(
            "param.consumption.show",
            16);
    // get time range
    final long from =
        intent.getLongExtra(
            "from", 0L);
    final long to =
        intent.getLongExtra(
            "to", 0L);
    // handle service messages
    final int msg =
        intent.getIntExtra(
            "param.consumption.msg", -1);
    // Message 0 only shows a toast and then continues to range handling; message 21 also logs out,
    // finishes the activity and returns.
    if (msg == 0) {
      final CustomToast toast =
          CustomToast.makeToast(
              getActivity(),
              getString(R.string.fragment_charger_conn_error),
              Toast.LENGTH_LONG);
      toast.setText(R.string.fragment_charger_conn_error);
      toast.show();
    } else if (msg == 21) {
      final CustomToast toast =
          CustomToast.makeToast(
              getActivity(),
              getString(R.string.fragment_charger_conn_error),
              Toast.LENGTH_LONG);
      toast.setText(R.string.fragment_charger_conn_error);
      toast.show();
      TipChargeApi.logout(getActivity());
      getActivity().finish();
      return;
    }
    // filter time range
    if (from == fromTime && to == toTime) {
      // A show value of 15 shows the switcher's first child, and 16 starts the record query.
      if (show == 15) {
        switcher.setDisplayedChild(0);
      } else if (show == 16) {
        // get the usage records
        final String selection =
            "start_time"
                + " BETWEEN "
                + from / 1000L
                + " AND "
                + to / 1000L
                + " AND "
                + accountKey;
        // The cookie keeps the range in milliseconds because ConsumptionTotalsTask divides by 1000
        // itself; the selection above uses seconds, so 5,000 ms becomes 5.
        final Long[] timeRange = new Long[] { from, to };
        // Records come back newest first.
        queryHandler.startQuery(
            10,
            timeRange,
            TipContentProvider.USAGE_REPORTS_URI,
            usageColumns,
            selection,
            null,
            "start_time DESC");
      }
    }
  }

  /**
   * Releases UI resources.
   */
  @Override
  public final void onDestroyView() {
    // Pending operations for both tokens are cancelled before the handler is dropped, so their
    // callbacks are not delivered to a fragment without views.
    super.onDestroyView();
    queryHandler
            .cancelOperation(10);
    queryHandler
            .cancelOperation(20);
    queryHandler = null;
  }
}
