/*
 * Handles the bubble's own clicks. Tapping the square recenters the map so the bubble sits over
 * its station, and the close button hides the bubble and scrolls the map to the station's point;
 * other ids are ignored.
 */
package com.vg.tipcharge.ui.elems;

import android.view.View;

import com.vg.tipcharge.R;

/** Listens to clicks on different business elements of the infobubble. */
final class MarkerClickListener implements View.OnClickListener {
    final MarkerView owner;

    MarkerClickListener(MarkerView markerView) {
        this.owner = markerView;
    }

    @Override
    public final void onClick(View v) {
        switch (v.getId()) {
            case R.id.square:
            	this.owner.centerOnStation();
            	break;
            case R.id.buttonMarkerClose:
            	owner.hide();
            	owner.mapController.animateTo(owner.station.getPoint());
                break;
            default: break;
        }
    }
}
