/*
 * Drives the login screen around a LoginTask that can outlive the activity. login() hashes the
 * password and starts the task. The task shows loadingDialog before it runs and calls
 * handleLoginResult when it ends. Because the instance is retained, onActivityCreated rebinds
 * views and the dialog after re-creation, shows the dialog again if the task is still running, or
 * reads a finished task's result. onResume and onPause resume and pause the background renderer.
 */
package com.vg.tipcharge.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.CheckBox;
import android.widget.Toast;

import com.vg.tipcharge.R;
import com.vg.tipcharge.io.AppUtils;
import com.vg.tipcharge.io.LoginSession;
import com.vg.tipcharge.ui.elems.CustomToast;
import com.vg.tipcharge.ui.elems.DashBgThread;
import com.vg.tipcharge.ui.elems.DashBgView;
import com.vg.tipcharge.ui.elems.MessageDialog;
import com.vg.tipcharge.ui.elems.ProgressDialogBuilder;

import java.util.concurrent.ExecutionException;

public final class LoginFragment extends Fragment {

	private CheckBox loginCheckBox;

	private DashBgView backgroundView;

	private String userName;
	private String password;

	private CustomToast messageToast;
	MessageDialog loadingDialog;
	private LoginTask loginTask;

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retaining the instance keeps loginTask, userName and password across activity
		// re-creation.
		setRetainInstance(true);
	}

	public final void login(String username, String password) {
		loginTask = new LoginTask(this);
		userName = username;
		// The value kept, and later saved to preferences, is the AppUtils.md5 output, not the
		// typed password.
		this.password = AppUtils.md5(password);
		loginTask.execute(new String[] { userName, this.password });
	}

	@Override
	public final void onDetach() {
		super.onDetach();
		
		// Nulling the dialog tells LoginTask.onPostExecute that the fragment is detached; it then
		// skips handling, and the result is read in onActivityCreated instead.
		loadingDialog.dismiss();
		loadingDialog=null;
	}

	@Override
	public final void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// These views are looked up in the activity's layout, which must contain them.
		backgroundView = (DashBgView) getActivity().findViewById(R.id.dashBackground);
		loginCheckBox = (CheckBox) getActivity().findViewById(R.id.checkBoxLogin);
		loadingDialog = new ProgressDialogBuilder(getActivity()).create();
		loadingDialog.setMessage(R.string.login_progress);
		loadingDialog.setCancelable(false);
		messageToast = CustomToast.makeToast(getActivity(), "", Toast.LENGTH_SHORT);

		if (loginTask != null) {
			if (loginTask.getStatus() == AsyncTask.Status.RUNNING) {
				loadingDialog.show();
			}

			if (loginTask.getStatus() == AsyncTask.Status.FINISHED) {
				try {
					// get() on a FINISHED task returns at once with its stored result.
					int result = (Integer) loginTask.get();
					this.handleLoginResult(result);
				} catch (InterruptedException e) {
					e.printStackTrace();
				} catch (ExecutionException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public final void onResume() {
		super.onResume();

		// backgroundView is set in onActivityCreated, which runs before onResume.
		DashBgThread renderer = backgroundView.getRenderThread();
		if (renderer != null) {
			renderer.setPaused(false);
		}
	}

	@Override
	public final void onPause() {
		super.onPause();

		DashBgThread renderer = backgroundView.getRenderThread();
		if (renderer != null) {
			renderer.setPaused(true);
		}
	}

	void handleLoginResult(int code) {
		// Handled once: a re-created screen does not get the result again.
		loginTask = null;

		switch (code) {
		case LoginTask.MSG_SUCCESS:
			// With the box checked, the name, hashed password, session database id and an
			// auto-login flag are stored in "login_prefs".
			if (loginCheckBox.isChecked()) {
				// store for future use
				SharedPreferences prefs = getActivity().getSharedPreferences("login_prefs", Activity.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("login_auto", true);
				editor.putString("login_name", userName);
				editor.putString("login_pass", password);
				editor.putLong("login_user_id", LoginSession.getInstance().getDbId());
				editor.commit();
			}

			Activity context = this.getActivity();
			String action = context.getIntent().getAction();
			// When the screen was opened with this action, the "activity_intent" extra is started
			// as the next screen; on success the login activity is finished either way.
			if (action != null && action.equals("com.vg.tipcharge.action.launch.activity.after.login")) {
				Intent newActivity = context.getIntent().getParcelableExtra("activity_intent");
				if (newActivity != null) {
					startActivity(newActivity);
				}
			}

			context.finish();
			break;
		case LoginTask.MSG_ERR:
			messageToast.setText(R.string.login_msg_failed);
			messageToast.show();
			break;
		case LoginTask.MSG_CONN_ERR:
			messageToast.setText(R.string.login_msg_conn_error);
			messageToast.show();
			break;

		// Codes other than the three task constants are ignored.
		default:
			break;
		}
	}

}
