/*
 * Runnable that ChInfoLoadTask posts five minutes ahead to start the fragment's next data load.
 */
package com.vg.tipcharge.ui.fragments;

final class RefreshRunnable implements Runnable {

    final ChargerInfoFragment fragment;

    RefreshRunnable(ChargerInfoFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        fragment.loadChargerInfo();
    }
}
