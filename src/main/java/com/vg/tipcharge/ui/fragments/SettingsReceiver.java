/*
 * Turns "action.settings.show" broadcasts into UI feedback on UserSettingsFragment. A progress of
 * 15 marks a request starting and 16 marks one ending; a missing progress counts as 16, and any
 * other value does nothing. The updateViews extra picks the kind of feedback: a load uses the
 * activity's shared progress bar under the "settings" tag and toggles the buttons, while a save
 * uses the modal saving dialog. When a request ends, responseMsg decides between a refresh, an
 * error toast or a logout.
 */
package com.vg.tipcharge.ui.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.vg.tipcharge.R;
import com.vg.tipcharge.io.TipChargeApi;
import com.vg.tipcharge.ui.elems.CustomToast;

final class SettingsReceiver extends BroadcastReceiver {
	private final UserSettingsFragment fragment;

	SettingsReceiver(UserSettingsFragment fragment) {
		this.fragment = fragment;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		int progress = intent.getIntExtra("progress", 16);
		
		if (progress == 15) {
			if (intent.getBooleanExtra("updateViews", false)) {
				fragment.progressBar.show("settings");
				fragment.setButtonsEnabled(false);
			} else {
				fragment.savingDialog.show();
			}
		} else if (progress == 16) {
			// A missing responseMsg counts as 1 and falls to default, which refreshes the views. 0
			// and 20 show an error toast instead (a refresh would fetch the missing data again),
			// and 21 also logs out and closes the screen.
			int responseMsg = intent.getIntExtra("responseMsg", 1);
			if (intent.getBooleanExtra("updateViews", false)) {
				fragment.progressBar.release("settings");
				// Buttons come back only for responseMsg 1; any other code leaves them disabled,
				// even one that still refreshes the views.
				fragment.setButtonsEnabled(responseMsg == 1);
			} else {
				fragment.savingDialog.hide();
				if (responseMsg == 1) {
					CustomToast.makeToast(fragment.getActivity(), 
							fragment.getString(R.string.settings_save_success), 
							Toast.LENGTH_LONG).show();
				}
			}
			
			switch (responseMsg) {
			case 0:
			case 20:
				CustomToast.makeToast(fragment.getActivity(), 
						fragment.getString(R.string.fragment_charger_conn_error), 
						Toast.LENGTH_LONG).show();
				break;
			case 21:
				CustomToast.makeToast(fragment.getActivity(), fragment.getString(R.string.fragment_charger_conn_error), 
						Toast.LENGTH_LONG).show();
				TipChargeApi.logout(fragment.getActivity());
				fragment.getActivity().finish();
				break;
			default:
				fragment.updateViews();
				break;
			}
		}
	}
}
