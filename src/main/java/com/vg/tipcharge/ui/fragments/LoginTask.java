/*
 * Calls TipChargeApi.login on a worker thread with the username and hashed password from
 * LoginFragment.login, and returns its code: 1 is success, 21 is a failed login, 0 is a connection
 * error.
 */
package com.vg.tipcharge.ui.fragments;

import android.os.AsyncTask;

import com.vg.tipcharge.io.TipChargeApi;

final class LoginTask extends AsyncTask<Object, Object, Object> {

	static final int MSG_SUCCESS = 1;
	static final int MSG_ERR = 21;
	static final int MSG_CONN_ERR = 0;

	final LoginFragment fragment; 
	LoginTask(LoginFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	protected final Object doInBackground(Object... params) {
		String[] args = (String[]) params; 
		return TipChargeApi.login(fragment.getActivity(), args[0], args[1]);
	}

	@Override
	protected final void onPostExecute(Object result) {
		int code = (Integer) result;
		// A null dialog means the fragment is detached; the result is then picked up later in
		// onActivityCreated.
		if (fragment.loadingDialog != null) {
			fragment.handleLoginResult(code);
			fragment.loadingDialog.hide();
		}
	}

	@Override
	protected final void onPreExecute() {
		fragment.loadingDialog.show();
	}
}
