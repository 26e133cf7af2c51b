package com.vg.tipcharge.ui.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver that forwards all received broadcasts to the attached fragment.
 */
final class FragmentReceiver extends BroadcastReceiver {

    // The fragment that will be notified.
    final BaseConsumptionFragment frag;

    /**
     * Construct a new broadcast receiver that notifies a specific fragment.
     * 
     * @param fragment
     *            the {@link BaseConsumptionFragment} that will be notified
     *            about any incoming broadcasts.
     */
    FragmentReceiver(final BaseConsumptionFragment fragment) {
        // The given fragment receives every broadcast this receiver gets.
        super();
        this.frag = fragment;
    }

    /**
     * No filtering happens here; which intents arrive depends only on how the receiver is
     * registered.
     */
    @Override
    public final void onReceive(final Context context, final Intent intent) {
        // Let the fragment handle the intent.
        frag.handleIntent(intent);
    }
}
