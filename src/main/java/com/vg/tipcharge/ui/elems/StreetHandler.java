/*
 * Enables or disables the given view from the "hasStreet" flag in each message; Bundle.getBoolean
 * returns false when the key is missing, which disables the view.
 */
package com.vg.tipcharge.ui.elems;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

/** Handles communication between the UI and the marker. */
final class StreetHandler extends Handler {
    private View view;
    
    StreetHandler(View view) {
        this.view = view;
    }

    @Override
    public final void handleMessage(Message msg) {
        Bundle data = msg.getData();
        boolean hasStreet = data.getBoolean("hasStreet");
        view.setEnabled(hasStreet);
    }
}
