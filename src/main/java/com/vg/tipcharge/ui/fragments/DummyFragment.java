/*
 * Shows the fragment_dummy layout and nothing else; the view is inflated without attaching it to
 * the container, which the fragment manager attaches itself.
 */
package com.vg.tipcharge.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.vg.tipcharge.R;

public final class DummyFragment extends Fragment {

	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    View view = inflater.inflate(R.layout.fragment_dummy, container, false);
	    return view;
	}
}
