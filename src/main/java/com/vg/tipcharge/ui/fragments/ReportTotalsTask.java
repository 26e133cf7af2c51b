package com.vg.tipcharge.ui.fragments;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TableRow;
import android.widget.TextView;

import com.vg.tipcharge.R;
import com.vg.tipcharge.database.ChargeDatabaseHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Tâche asynchrone de récupération des informations croisées que sont l'énergie totale consommée
 * durant la période et le coût de ladite période
 */
final class ReportTotalsTask extends AsyncTask {

    /**
     * The task fills totalKwh, chargeDuration and costLines in the background; onPostExecute only
     * reads them.
     */
    final ChReportsFragment fragment; //Référence au fragment associé qui porte notamment la liste de données
    private float totalKwh;
    private long chargeDuration;
    private List<String> costLines = new ArrayList<String>();

    ReportTotalsTask(ChReportsFragment fragment) {
        super();
        this.fragment = fragment;
    }

    /**
     * Génère la chaîne de requête nécessaire à la récupération des informations croisées.
     * Etape 1 : Récupération de l'énergie totale consommée (charger_report.socket_kwh)
     * et des temps de début (charger_report.start_time) et fin (charger_report.stop_time) de recharge
     * Etape 2 : Récupération des coûts et devises associés (charger_report), groupés par devise
     * @param params Filtres sous forme de tableau de long = {from, to}
     * @return
     */
    @Override
    protected Object doInBackground(Object... params) {
        // Expects two Long values in milliseconds: {from, to}.
        long from = (Long) params[0];
        long to = (Long) params[1];
        if (fragment.getActivity() != null) {
            // A zero bound or a reversed range skips both queries, which leaves the totals at 0
            // and costLines empty.
            if (from != 0 && to != 0 && from <= to) {
                //Préparation du filtre
                String where = "start_time >= " + (from / 1000) + " AND start_time < " + (to / 1000) + " AND " + fragment.deviceFilter;
                //Lancement de la première requête (énergie)
                ChargeDatabaseHelper dbHelper = new ChargeDatabaseHelper(fragment.getActivity().getBaseContext());
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                Cursor timeCursor = db.query("charger_report", ChReportsFragment.TIME_COLUMNS, where, null, null, null, null);
                // An aggregate without GROUP BY always yields one row, so moveToFirst succeeds
                // even when nothing matches.
                timeCursor.moveToFirst();
                int kwhIndex = timeCursor.getColumnIndex(ChReportsFragment.TOTAL_KWH_COLUMN);
                int startIndex = timeCursor.getColumnIndex(ChReportsFragment.TOTAL_START_TIME_COLUMN);
                int stopIndex = timeCursor.getColumnIndex(ChReportsFragment.TOTAL_STOP_TIME_COLUMN);
                totalKwh = timeCursor.getFloat(kwhIndex);
                long chargeStart = timeCursor.getLong(startIndex);
                long chargeStop = timeCursor.getLong(stopIndex);
                // The sum of stops minus the sum of starts equals the sum of the individual
                // durations. For example, sessions 100→400 and 1000→1600 give 2000-1100=900 s.
                chargeDuration = chargeStop - chargeStart;
                timeCursor.close();

                //Lancement de la seconde requête (coûts)
                Cursor costCursor = db.query("charger_report", ChReportsFragment.COST_COLUMNS, where, null, "currency", null, "currency");
                if (costCursor.moveToFirst()) {
                    int costIndex = costCursor.getColumnIndex(ChReportsFragment.TOTAL_COST_COLUMN);
                    int currencyIndex = costCursor.getColumnIndex("currency");
                    while (!costCursor.isAfterLast()) {
                        String costLine = String.format("%.2f %s", costCursor.getFloat(costIndex), costCursor.getString(currencyIndex));
                        costLines.add(costLine);
                        costCursor.moveToNext();
                    }
                }
                costCursor.close();
                dbHelper.close();
            }
        }
        return null;
    }

    /**
     * La tâche ne retournant pas de valeur, il reste juste à mettre à jour l'interface
     * Assez simple par rapport à la complexité de la requête
     * @param o
     */
    @Override
    protected void onPostExecute(Object o) {
        if (fragment.getActivity() != null) {
            // The first 5 table children are fixed rows. Extra cost rows from a previous run are
            // removed first.
            if (fragment.totalTable.getChildCount() > 5) {
                fragment.totalTable.removeViews(5, fragment.totalTable.getChildCount() - 5);
            }
            // chargeDuration is in seconds. 5400 gives "1 h 30 min", 3600 gives "1 h", and
            // anything under 60 gives "0 min".
            int hours = (int) (chargeDuration / 3600);
            int minutes = (int) (chargeDuration / 60 % 60);
            String time;
            if(hours > 0 && minutes > 0)
                time = String.format("%d h %d min", hours, minutes);
            else if (hours > 0)
                time = String.format("%d h", hours);
            else
                time = String.format("%d min", minutes);
            ((TextView) fragment.totalTable.findViewById(R.id.chargeTimeTotal)).setText(time);
            ((TextView) fragment.totalTable.findViewById(R.id.kwhTotal)).setText(String.format("%.2f kWh", totalKwh));
            // Child 2 is always hidden. Children 3 and 4 hold the first cost line.
            fragment.totalTable.getChildAt(2).setVisibility(View.GONE);

            if (!costLines.isEmpty()) {
                fragment.totalTable.getChildAt(3).setVisibility(View.VISIBLE);
                fragment.totalTable.getChildAt(4).setVisibility(View.VISIBLE);
                ((TextView) fragment.totalTable.findViewById(R.id.costTotalDesc)).setText(R.string.ch_total_price);
                ((TextView) fragment.totalTable.findViewById(R.id.costTotal)).setText(costLines.get(0));
                LayoutInflater li = fragment.getActivity().getLayoutInflater();
                // Each currency after the first gets its own appended row.
                for (int i = 1; i < costLines.size(); ++i) {
                    TableRow row = (TableRow) li.inflate(R.layout.reports_table_row, null);
                    ((TextView) row.findViewById(R.id.costTotal)).setText(costLines.get(i));
                    fragment.totalTable.addView(row);
                }
            } else {
                fragment.totalTable.getChildAt(3).setVisibility(View.GONE);
                fragment.totalTable.getChildAt(4).setVisibility(View.GONE);
            }

            //Finalement, on choisit opur l'utilisateur entre vue empty et vue list
            if (fragment.dataList.getCount() == 0) {
                fragment.switcher.setDisplayedChild(1);
            } else if (fragment.toggler.isToggled()) {
                fragment.switcher.setDisplayedChild(3);
            } else {
                fragment.switcher.setDisplayedChild(2);
            }
        }
    }
}
