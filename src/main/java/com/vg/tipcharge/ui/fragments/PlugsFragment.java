package com.vg.tipcharge.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.vg.tipcharge.R;
import com.vg.tipcharge.ui.elems.PlugView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plugs editor of the add-charger form: the user picks a plug's mode, current, voltage and
 * amperage, adds it to the list and removes it with its row's button.
 */
public final class PlugsFragment extends Fragment implements View.OnClickListener {
	private static final int[] VOLTS = { 230, 400 };
	private static final int[] AMPS = { 10, 16, 32 };

	/** Each plug as {mode, volt, amp, dcMode}. */
	private final List<int[]> plugs = new ArrayList<int[]>();
	private Spinner modeSpinner, currentSpinner, voltSpinner, ampSpinner;
	private LinearLayout plugList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_plugs, container, false);
		modeSpinner = (Spinner) view.findViewById(R.id.plugModeSpinner);
		currentSpinner = (Spinner) view.findViewById(R.id.plugCurrentSpinner);
		voltSpinner = (Spinner) view.findViewById(R.id.plugVoltSpinner);
		ampSpinner = (Spinner) view.findViewById(R.id.plugAmpSpinner);
		plugList = (LinearLayout) view.findViewById(R.id.plugList);
		view.findViewById(R.id.addPlugButton).setOnClickListener(this);
		showPlugs();
		return view;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.addPlugButton) {
			plugs.add(new int[] { modeSpinner.getSelectedItemPosition() + 1,
					VOLTS[voltSpinner.getSelectedItemPosition()], AMPS[ampSpinner.getSelectedItemPosition()],
					currentSpinner.getSelectedItemPosition() });
		} else {
			plugs.remove(((Integer) v.getTag()).intValue());
		}
		showPlugs();
	}

	private void showPlugs() {
		plugList.removeAllViews();
		for (int i = 0; i < plugs.size(); i++) {
			int[] p = plugs.get(i);
			PlugView row = new PlugView(getActivity(), this);
			row.setDetails(i, p[0], p[1], p[2], p[3]);
			if (p[3] == 1) {
				row.hideDetails();
			}
			plugList.addView(row);
		}
	}

	/**
	 * The plugs as JSON text for the form field "plugs", e.g.
	 * [{"mode":3,"current":"AC","voltage":230,"amperage":16,"number":1}], or "" when there are none.
	 */
	public String getPlugs() {
		JSONArray array = new JSONArray();
		try {
			for (int i = 0; i < plugs.size(); i++) {
				int[] p = plugs.get(i);
				JSONObject plug = new JSONObject().put("mode", p[0]).put("current", p[3] == 1 ? "DC" : "AC");
				if (p[3] == 0) {
					plug.put("voltage", p[1]).put("amperage", p[2]);
				}
				array.put(plug.put("number", i + 1));
			}
		} catch (JSONException e) {
			// Not reached: only numbers and strings are put.
		}
		return plugs.isEmpty() ? "" : array.toString();
	}
}
