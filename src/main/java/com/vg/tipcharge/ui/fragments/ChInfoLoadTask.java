package com.vg.tipcharge.ui.fragments;

import android.os.AsyncTask;
import android.os.SystemClock;

import com.vg.tipcharge.io.ChInfo;
import com.vg.tipcharge.io.PlaceFetcher;

/**
 * Tâche asynchrone chargée du rafraîchissement des données dans l'interface du fragment d'informations
 */
final class ChInfoLoadTask extends AsyncTask<Object, Void, ChInfo> {
    
    final ChargerInfoFragment fragment;

    ChInfoLoadTask(ChargerInfoFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Récupère et retourne les données de la borne
     * Pour cela, 2 possibilités :
     * - Elles ont déjà été téléchargées, on met donc juste à jour l'état de la borne
     * - Elles n'ont pas encore été téléchargées, on les récupère par le biais de PlaceFetcher
     * @param params Non utilisé
     * @return
     */
    @Override
    protected ChInfo doInBackground(Object... params) {
        // Without both ids the task returns null, which makes showChargerInfo finish the activity.
        if(fragment.chargerType != 0 && fragment.chargerId != -1) {
            // After the first successful fetch, only the status of the existing ChInfo is
            // refreshed.
            if(fragment.loaded && fragment.chargerInfo != null) {
                return PlaceFetcher.updateStatus(fragment.chargerType, fragment.chargerId, fragment.chargerInfo);
            } else {
                return PlaceFetcher.fetchInfo(fragment.chargerType, fragment.chargerId);
            }
        }
        return null;
    }
    
    /**
     * Met à jour l'interface et planifie la prochaine tâche de mise à jour
     * Dans le cas où la tâche actuelle est le premier téléchargement des données, le flag loaded est positionné
     * @param chInfo 
     */
    @Override
    protected void onPostExecute(ChInfo chInfo) {
        //On met à jour l'interface en conséquence
        fragment.showChargerInfo(chInfo);
        //On notifie d'un téléchargement positif des données (dans le cas où elles ne l'avaient pas encore été)
        if(!fragment.loaded && chInfo != null) {
            // loaded is set only by a non-null result, so a failed first fetch is retried as a
            // full fetch.
            fragment.loaded = true;
        }
        //On planifie la prochaine tâche dans 5 minutes
        long nextUpdate = SystemClock.uptimeMillis() + 300000;
        fragment.handler.postAtTime(fragment.refreshRunnable, nextUpdate);
    }

    @Override
    protected void onPreExecute() {
        // Child 1 is the loading view; showChargerInfo switches back to child 0.
        fragment.chargerSwitcher.setDisplayedChild(1);
    }
    
}
