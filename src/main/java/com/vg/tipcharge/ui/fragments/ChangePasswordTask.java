/*
 * Runs the password-change request on a background thread for ChangePasswordFragment. It shows the
 * fragment's progress dialog first and passes the integer result back afterwards.
 */
package com.vg.tipcharge.ui.fragments;

import android.os.AsyncTask;

import com.vg.tipcharge.io.TipChargeApi;

import java.util.List;

final class ChangePasswordTask extends AsyncTask<Void, Void, Integer> {

	final ChangePasswordFragment owner;
	final List params;

	public ChangePasswordTask(final ChangePasswordFragment owner, final List params) {
		this.owner = owner;
		this.params = params;
	}

	@Override
	protected final Integer doInBackground(final Void... none) {
		return TipChargeApi.changePassword(owner.activity, params);
	}

	@Override
	protected final void onPreExecute() {
		owner.progressDialog.show();
	}

	@Override
	protected final void onPostExecute(final Integer result) {
		// onDetach sets activity to null, so a result that arrives with no screen attached is left
		// for the fragment's onActivityCreated to fetch.
		if (owner.activity != null) {
			owner.progressDialog.hide();
			owner.handleChangeResult(result);
		}
	}
}
