/*
 * Loads the user's credentials for RegistrationFragment in the background. The loading dialog is
 * shown first, TipChargeApi.fetchCredentials fills the results map off the UI thread, and then the
 * dialog is hidden and the code and map go to populateFields.
 */
package com.vg.tipcharge.ui.fragments;

import android.os.AsyncTask;

import com.vg.tipcharge.R;
import com.vg.tipcharge.io.TipChargeApi;

import java.util.HashMap;

final class LoadUserTask extends AsyncTask<Object, Void, Integer> {

	final RegistrationFragment fragment;
	public HashMap results = new HashMap();
	
	LoadUserTask(RegistrationFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	protected Integer doInBackground(Object... params) {
		return TipChargeApi.fetchCredentials(fragment.activity, results);
	}
	
	@Override
	protected void onPostExecute(Integer result) {
		// Skips all UI work if the fragment no longer has an activity.
		if (fragment.activity == null) {
			return;
		}
		
		fragment.loadingDialog.hide();
		fragment.populateFields(result, results);
	}

	@Override
	protected void onPreExecute() {
		fragment.loadingDialog.setMessage(R.string.user_info_loading);
		fragment.loadingDialog.show();
	}
}
