package com.vg.tipcharge.ui.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.vg.tipcharge.R;
import com.vg.tipcharge.io.AppUtils;
import com.vg.tipcharge.io.DBUpdateService;
import com.vg.tipcharge.io.TipChargeApi;
import com.vg.tipcharge.provider.TipContentProvider;
import com.vg.tipcharge.ui.elems.CustomToast;

/**
 * Charger report list: one group per charger, with address children and per-socket sub-lists, all
 * loaded through ChargeQueryHandler.
 */
public final class ChReportsFragment extends BaseConsumptionFragment {

    /*Colonnes utilisées dans les curseurs*/
    private static final String[] CHARGER_COLUMNS = {"name", "charger_code"};
    private static final String[] ADDRESS_COLUMNS = {"address"};
    /*Ids des vues*/
    private static final int[] NAME_VIEW_IDS = {R.id.chNameText, R.id.serial};
    private static final int[] ADDRESS_VIEW_IDS = {R.id.addressText};
    /*Curseur de bornes*/
    private static final String[] CHARGER_GROUP_COLUMNS = {"charger_report.charger_id as _id", "name", "charger_code"};
    /*Curseur d'adresses*/
    private static final String[] REPORT_COLUMNS = {"_id", "address", "charger_id"};
    /*Curseur de prises*/
    private static final String[] SOCKET_GROUP_COLUMNS = {
        "socket_number",
        String.format("TOTAL(%s)", "socket_kwh"),
        String.format("TOTAL(%s)", "cost"),
        "currency"
    };
    /**
     * SQLite TOTAL returns 0.0 rather than NULL when no row matches. ReportTotalsTask looks these
     * columns up by their exact text, so the strings must stay in sync.
     */
    static final String[] TOTAL_COLUMNS = {
        String.format("TOTAL(%s)", "socket_kwh"),
        String.format("TOTAL(%s)", "cost"),
        "currency"
    };
    /*Colonnes utilisées dans le résumé des informations*/
    static final String TOTAL_KWH_COLUMN = String.format("TOTAL(%s)", "socket_kwh");
    static final String TOTAL_START_TIME_COLUMN = String.format("TOTAL(%s)", "start_time");
    static final String TOTAL_STOP_TIME_COLUMN = String.format("TOTAL(%s)", "stop_time");
    static final String TOTAL_COST_COLUMN = String.format("TOTAL(%s)", "cost");
    static final String[] TIME_COLUMNS = {
        TOTAL_START_TIME_COLUMN,
        TOTAL_STOP_TIME_COLUMN,
        TOTAL_KWH_COLUMN
    };
    static final String[] COST_COLUMNS = {
        TOTAL_COST_COLUMN,
        "currency"
    };
    /**
     * Gestionnaire des tâches asynchrones
     */
    private ChargeQueryHandler queryHandler;

    /**
     * This is appended with AND into every WHERE clause, so it must be a complete SQL condition.
     */
    final String deviceFilter = AppUtils.getUserIdQuery();

    /**
     * Passe les paramètres d'identification des vues au constructeur parent
     */
    public ChReportsFragment() {
        super(
                new IntentFilter("action.chreports.show"),
                R.layout.ch_report_list_parent, CHARGER_COLUMNS, NAME_VIEW_IDS,
                R.layout.ch_report_list_child, ADDRESS_COLUMNS, ADDRESS_VIEW_IDS);
    }
    
    @Override
    final Intent buildServiceIntent(Context context) {
        //Importer les rapports par bornes
        Intent reportsUpdateService = new Intent(context, DBUpdateService.class);
        reportsUpdateService.setAction("action.chreports.update");
        // fromTime and toTime are in milliseconds. Stored start_time values are compared after
        // dividing by 1000, so 1500000 ms becomes 1500 s.
        reportsUpdateService.putExtra("from", fromTime);
        reportsUpdateService.putExtra("to", toTime);
        return reportsUpdateService;
    }
    
    @Override
    final Cursor transformCursor(Cursor curs) {
        //Préparation des requêtes pour le remplissage des sous-listes
        //Constitution du filtre à partir du cursor borne en paramètre
        int position = curs.getPosition();
        // Column 0 is charger_report.charger_id, aliased as _id in CHARGER_GROUP_COLUMNS.
        String filter = "charger_id=" + curs.getInt(0);
        // Token 20 carries the group position as its cookie. null is returned because the children
        // arrive asynchronously.
        queryHandler.startQuery(20, position, TipContentProvider.CHARGERS_URI, REPORT_COLUMNS, filter, null, null);
        return null;
    }

    @Override
    final void setup() {
        //Préparation du gestionnaire de tâches asynchrones
        queryHandler = new ChargeQueryHandler(this, getActivity());
    }

    @Override
    final void inflateHeader(LayoutInflater li, ViewGroup vg) {
    }

    @Override
    final boolean bindCursorView(View v, Cursor c, int i) {
        int id = v.getId();
        switch (id) {
            case R.id.chNameText:
                //Remplissage du nom de borne
                String name = c.getString(i);
                if (TextUtils.isEmpty(name)) {
                    ((TextView) v).setText(R.string.charge_control_unknown);
                } else {
                    ((TextView) v).setText(name);
                }
                return true;
            case R.id.addressText:
                //Remplissage de l'adresse
                String addr = c.getString(i);
                if (TextUtils.isEmpty(addr)) {
                    v.setVisibility(View.GONE);
                } else {
                    v.setVisibility(View.VISIBLE);
                    ((TextView) v).setText(addr);
                }
                //On prépare son filtre de prises
                String socketFilter = "start_time BETWEEN " + fromTime / 1000 + " AND " + toTime / 1000 + " AND charger_id=" + c.getInt(2) + " AND " + deviceFilter;
                ((View) v.getParent()).setTag(socketFilter);
                //On masque sa sous liste de prises par précaution
                ((View) v.getParent()).setVisibility(View.GONE);

                //Et on lance un chargement asynchrone avec le filtre ci dessus
                queryHandler.startQuery(30, v.getParent(), Uri.parse(TipContentProvider.CHARGER_REPORTS_URI + "/sockets_grouped"), SOCKET_GROUP_COLUMNS, socketFilter, null, "socket_number");
                return true;
            default:
                return false;
        }
    }

    @Override
    final void handleIntent(Intent intent) {
        //Récupération des paramètres de l'intent
        int show = intent.getIntExtra("param.consumption.show", 16);
        long from = intent.getLongExtra("from", 0);
        long to = intent.getLongExtra("to", 0);
        int boundEvent = intent.getIntExtra("param.consumption.msg", -1);

        // Message 0 shows only a toast. Message 21 also logs out and closes the activity, skipping
        // the reload.
        if (boundEvent == 0) {
            CustomToast ct = CustomToast.makeToast(getActivity(), getString(R.string.fragment_charger_conn_error), Toast.LENGTH_LONG);
            ct.setText(R.string.fragment_charger_conn_error);
            ct.show();
        } else if (boundEvent == 21) {
            CustomToast ct = CustomToast.makeToast(getActivity(), getString(R.string.fragment_charger_conn_error), Toast.LENGTH_LONG);
            ct.setText(R.string.fragment_charger_conn_error);
            ct.show();            
            TipChargeApi.logout(getActivity());
            getActivity().finish();
            return;
        }
        
        //Et on vérifie la pertinence de la vue à afficher en fonction des préférences utilisateur
        if (from == fromTime && to == toTime) {
            if (show == 15) {
                switcher.setDisplayedChild(0);
            } else if (show == 16) {
                //Lancement asynchrone de la récupération de la liste des bornes
                Long[] filters = new Long[]{from, to};
                // Token 10 carries the {from, to} range in milliseconds as its cookie.
                queryHandler.startQuery(10, filters, Uri.parse(TipContentProvider.CHARGER_REPORTS_FULL_URI + "/chargers_grouped"), CHARGER_GROUP_COLUMNS, deviceFilter, null, "name");
            }
        }
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        //On prévient le gestionnaire que l'activité est détruite afin qu'il n'exécute plus d'autres tâches
        queryHandler.cancelOperation(10);
        queryHandler.cancelOperation(20);
        queryHandler.cancelOperation(30);
        queryHandler.cancelOperation(40);
        queryHandler = null;
    }

}
