/*
 * Saves the given items for RegistrationFragment off the UI thread. fragment.editMode chooses both
 * the dialog message and the call: updateCredentials when editing, updateUserDetails otherwise.
 * The result code goes to handleRegisterResult unless the fragment has lost its activity.
 */
package com.vg.tipcharge.ui.fragments;

import android.os.AsyncTask;

import com.vg.tipcharge.R;
import com.vg.tipcharge.io.TipChargeApi;

import java.util.List;

final class SaveUserTask extends AsyncTask<Object, Void, Integer> {

	final RegistrationFragment fragment;
	final List items;
	
	public SaveUserTask(RegistrationFragment fragment, List items) {
		this.fragment = fragment;
		this.items = items;
	}
	
	@Override
	protected Integer doInBackground(Object... params) {
		Integer result;
		if (fragment.editMode) {
			result = TipChargeApi.updateCredentials(fragment.activity, items);
		} else {
			result = TipChargeApi.updateUserDetails(fragment.activity, items);
		}
		return result;
	}
	
	@Override
	protected void onPostExecute(Integer result) {
		if (fragment.activity == null) {
			return;
		}
		
		fragment.loadingDialog.hide();
		fragment.handleRegisterResult(result);
	}

	@Override
	protected void onPreExecute() {
		if (fragment.editMode) {
			fragment.loadingDialog.setMessage(R.string.user_info_saving);
		} else {
			fragment.loadingDialog.setMessage(R.string.reg_registering);
		}
		fragment.loadingDialog.show();
	}
}
