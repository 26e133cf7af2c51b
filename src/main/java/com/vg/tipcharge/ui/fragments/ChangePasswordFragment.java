/*
 * Checks a current, new and repeated password typed on screen and, when every check passes, sends
 * the two passwords through ChangePasswordTask. The fragment is retained across activity
 * re-creation so that a running task survives. onActivityCreated binds the views again, rebuilds
 * the progress dialog, and then either shows the dialog again for a running task or replays the
 * result of a finished one. handleChangeResult turns the server code into a toast, a field error
 * or the closing of the activity. onResume and onPause resume and pause the background's render
 * thread.
 */
package com.vg.tipcharge.ui.fragments;

import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask.Status;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.Toast;

import com.vg.tipcharge.R;
import com.vg.tipcharge.io.AppUtils;
import com.vg.tipcharge.ui.elems.CustomToast;
import com.vg.tipcharge.ui.elems.DashBgThread;
import com.vg.tipcharge.ui.elems.DashBgView;
import com.vg.tipcharge.ui.elems.MessageDialog;
import com.vg.tipcharge.ui.elems.ProgressDialogBuilder;
import com.vg.tipcharge.ui.helpers.InputValidator;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public final class ChangePasswordFragment extends Fragment implements OnClickListener {

	private DashBgView dashBackground;
	private EditText currentPassField;
	private EditText newPassField;
	private EditText repeatPassField;
	/**
	 * Reset at the start of each onClick. showFieldError sets it on the first failed check, so
	 * only that field gets the focus move or toast.
	 */
	private boolean hasErrors;
	/**
	 * Package-visible so that ChangePasswordTask can show and hide it.
	 */
	MessageDialog progressDialog;
	private ChangePasswordTask changeTask;
	/**
	 * Set to null in onDetach. ChangePasswordTask checks it to tell whether a screen is still
	 * attached to receive the result.
	 */
	FragmentActivity activity = null;

	@Override
	public final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps this instance, and with it changeTask, when the activity is re-created.
		setRetainInstance(true);
	}

	@Override
	public final void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		activity = getActivity();
		dashBackground = (DashBgView) activity.findViewById(R.id.dashBackground);
		currentPassField = (EditText) activity.findViewById(R.id.currentPassValue);
		newPassField = (EditText) activity.findViewById(R.id.newPassValue);
		repeatPassField = (EditText) activity.findViewById(R.id.repeatNewPassValue);
		activity.findViewById(R.id.submitButton).setOnClickListener(this);

		progressDialog = new ProgressDialogBuilder(getActivity())
				.create();
		progressDialog.setCancelable(false);
		progressDialog.setMessage(R.string.change_pass_changing);

		// After re-creation the retained task may still be running, so the dialog is shown again.
		// It may also have finished while no activity was attached, in which case its
		// onPostExecute skipped the callback and get() returns the stored result without waiting.
		if (changeTask != null) {
			if (changeTask.getStatus() == Status.RUNNING) {
				progressDialog.show();
			}
			if (changeTask.getStatus() == Status.FINISHED) {
				try {
					final Integer result = changeTask.get();
					handleChangeResult(result);
				} catch (final InterruptedException e) {
					e.printStackTrace();
				} catch (final ExecutionException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public final void onDetach() {
		super.onDetach();
		// The dialog belongs to the old activity, so it is dismissed and dropped;
		// onActivityCreated builds a new one.
		progressDialog.dismiss();
		progressDialog = null;
		activity = null;
	}

	@Override
	public final void onResume() {
		super.onResume();

		final DashBgThread thread = dashBackground.getRenderThread();
		if (thread != null) {
			thread.setPaused(false);
		}
	}

	@Override
	public final void onPause() {
		super.onPause();

		final DashBgThread thread = dashBackground.getRenderThread();
		if (thread != null) {
			thread.setPaused(true);
		}
	}

	@Override
	public final void onClick(final View v) {
		// Every field is checked, so all failing fields get an error mark, but only the first
		// error moves focus or shows a toast.
		hasErrors = false;
		final String currentPass = currentPassField.getText().toString().trim();
		final String newPass = newPassField.getText().toString().trim();
		final String repeatPass = repeatPassField.getText().toString().trim();
		final Resources res = getResources();

		if (InputValidator.isBlank(currentPass)) {
			final String msg = res.getString(R.string.reg_error_empty,
					currentPassField.getHint());
			showFieldError(currentPassField, msg);
		} else if (InputValidator.isShorterThan(currentPass, 6)) {
			final String msg = res.getString(R.string.reg_error_length,
					currentPassField.getHint(), 6);
			showFieldError(currentPassField, msg);
		}

		if (InputValidator.isBlank(newPass)) {
			final String msg = res.getString(R.string.reg_error_empty,
					newPassField.getHint());
			showFieldError(newPassField, msg);
		} else if (InputValidator.isShorterThan(newPass, 6)) {
			final String msg = res.getString(R.string.reg_error_length,
					newPassField.getHint(), 6);
			showFieldError(newPassField, msg);
		}

		if (InputValidator.isBlank(repeatPass)) {
			final String msg = res.getString(R.string.reg_error_empty,
					repeatPassField.getHint());
			showFieldError(repeatPassField, msg);
		} else if (InputValidator.isShorterThan(repeatPass, 6)) {
			final String msg = res.getString(R.string.reg_error_length,
					repeatPassField.getHint(), 6);
			showFieldError(repeatPassField, msg);
		} else {
			// Equality with the new password is checked only after the repeat field passes its own
			// blank and length checks.
			if (repeatPass.equals(newPass)) {
				AppUtils.clearInputError(repeatPassField);
			} else {
				final String msg = res
						.getString(R.string.reg_error_password);
				showFieldError(repeatPassField, msg);
			}
		}

		if (!hasErrors) {
			final List<NameValuePair> params = new ArrayList<NameValuePair>();
			// Only the AppUtils.md5 results of the two passwords go into the request, under the
			// keys current and new; the repeated value is not sent.
			final String currentPassMd5 = AppUtils.md5(currentPass);
			final String newPassMd5 = AppUtils.md5(newPass);
			params.add(new BasicNameValuePair("current", currentPassMd5));
			params.add(new BasicNameValuePair("new", newPassMd5));
			changeTask = new ChangePasswordTask(this, params);
			changeTask.execute();
		}
	}

	void handleChangeResult(final Integer result) {
		// Handled once: a re-created screen does not get the result again.
		changeTask = null;
		final CustomToast toast = CustomToast.makeToast(activity, "", Toast.LENGTH_SHORT);
		// result codes returned by TipChargeApi
		switch (result) {
		// Code 1 shows the success toast and closes the hosting activity.
		case 1: {
			toast.setText(R.string.change_pass_change_success);
			toast.show();
			activity.finish();
			break;
		}
		// Code 6 marks the current-password field. As in showFieldError, a toast appears only if
		// that field already has focus; otherwise focus is moved to it.
		case 6: {
			final String msg = getString(R.string.change_pass_change_failed);
			AppUtils.markInputErrorWithHint(currentPassField, msg);
			if (currentPassField.hasFocus()) {
				final Context context = currentPassField.getContext();
				CustomToast.makeToast(context, msg, Toast.LENGTH_SHORT).show();
			} else {
				currentPassField.requestFocus();
			}
			break;
		}
		case 0:
		case 20: {
			toast.setText(R.string.reg_error_connection);
			toast.show();
			break;
		}
		// Any other code is ignored; the task has already hidden the dialog.
		default:
			break;
		}
	}

	/**
	 * Marks the field on every call. Only the first call of a click shows a toast or moves focus:
	 * it shows the toast when the field is already focused, because a focus move would then change
	 * nothing visible.
	 */
	private void showFieldError(final EditText field, final String message) {
		AppUtils.markInputErrorWithHint(field, message);
		if (!hasErrors) {
			if (field.isFocused()) {
				final Context context = field.getContext();
				CustomToast.makeToast(context, message, Toast.LENGTH_SHORT)
						.show();
			} else {
				field.requestFocus();
			}
			hasErrors = true;
		}
	}
}
