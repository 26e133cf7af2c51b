/*
 * Lets the user request a password reset: onActivityCreated binds views from the host activity and
 * builds a progress dialog, onClick validates the username and email and starts a
 * ResetPasswordTask, and showResetResult turns the task's integer result into a toast, a field
 * error or finishing the activity. setRetainInstance keeps this instance and its resetTask across
 * activity re-creation, so onActivityCreated reshows the dialog for a running task or replays a
 * finished task's result. onResume and onPause resume and pause the background view's render
 * thread.
 */
package com.vg.tipcharge.ui.fragments;

import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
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

/**
 * A {@link Fragment} subclass that will let the user reset the account
 * password.
 */
public final class ResetPasswordFragment extends Fragment implements View.OnClickListener {

    /**
     * Reset to false at the start of each onClick and set by the first showFieldError call; while
     * it is true, no reset request is sent.
     */
    private boolean validationFailed;

    private EditText usernameField;
    private EditText emailField;
    private DashBgView backgroundView;

    MessageDialog progressDialog;
    private ResetPasswordTask resetTask;
    FragmentActivity activity = null;

    /**
     * Every invalid field is marked, but only the first one in a click gets focus, or a toast if
     * it already has focus. Example: a blank username and a bad email mark both fields, and only
     * the username field takes focus.
     */
    private void showFieldError(final EditText field, final String text) {
        // Mark the field as invalid.
        AppUtils.markInputErrorWithHint(field, text);
        // Request focus for the first edit text that
        // fails validation.
        if (!validationFailed) {
            if (field.isFocused()) {
                CustomToast.makeToast(field.getContext(), text,
                        Toast.LENGTH_SHORT).show();
            } else {
                field.requestFocus();
            }
            validationFailed = true;
        }
    }

    /**
     * Codes 0 and 20 show a connection error, 4 marks the username field, and 1 shows success and
     * finishes the activity; any other code only clears resetTask.
     */
    void showResetResult(final int resultCode) {
        // Handled once: a re-created screen does not get the result again.
        resetTask = null;
        final CustomToast toast = CustomToast.makeToast(activity, "",
                Toast.LENGTH_SHORT);
        switch (resultCode) {
        case 0:
            // Fall-through.
        case 20:
            toast.setText(R.string.reg_error_connection);
            toast.show();
            break;
        case 4:
            AppUtils.markInputErrorWithHint(usernameField,
                    getString(R.string.reset_pass_fail));
            if (usernameField.hasFocus()) {
                CustomToast.makeToast(usernameField.getContext(),
                        getString(R.string.reset_pass_fail),
                        Toast.LENGTH_SHORT).show();
            } else {
                usernameField.requestFocus();
            }
            break;
        case 1:
            toast.setText(R.string.reset_pass_success);
            toast.show();
            activity.finish();
        }
    }

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }
    
    /**
     * The dialog was built with the old activity as its context, so it is dismissed and dropped
     * together with the activity reference; onActivityCreated builds a new one.
     */
    @Override
    public final void onDetach(){
        super.onDetach();
        progressDialog.dismiss();
        progressDialog = null;
        activity = null;
    }

    @Override
    public final void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        activity = getActivity();

        // Views come from the activity's layout, so they are looked up again for each new activity
        // the retained fragment attaches to.
        backgroundView = (DashBgView) activity.findViewById(R.id.dashBackground);
        usernameField = (EditText) activity.findViewById(R.id.usernameValue);
        emailField = (EditText) activity.findViewById(R.id.emailValue);
        activity.findViewById(R.id.submitButton).setOnClickListener(this);

        progressDialog = new ProgressDialogBuilder(
                getActivity()).create();
        progressDialog.setCancelable(false);
        progressDialog.setMessage(R.string.reset_reseting);

        // A running task only needs the dialog shown again. A finished task is replayed through
        // get(), which returns at once because the task is done, and showResetResult then clears
        // resetTask so a later re-creation does nothing.
        if (resetTask != null) {
            if (resetTask.getStatus() == AsyncTask.Status.RUNNING) {
                progressDialog.show();
            }
            if (resetTask.getStatus() == AsyncTask.Status.FINISHED) {
                try {
                    showResetResult(resetTask.get());
                } catch (final InterruptedException e) {
                    e.printStackTrace();
                } catch (final ExecutionException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public final void onClick(final View view) {
        // Reset password request started.
        validationFailed = false;
        // Get input data and text resources.
        final String usernameStr = usernameField.getText().toString().trim();
        final String emailStr = emailField.getText().toString()
                .trim();
        // Error texts are formatted with the field's hint, so each message names the field it
        // refers to.
        final Resources res = activity.getResources();
        // Start input validation.
        if (InputValidator.isBlank(usernameStr)) {
            showFieldError(usernameField, res.getString(
                    R.string.reg_error_empty,
                    usernameField.getHint()));
        } else if (InputValidator.isShorterThan(
                usernameStr,
                3)) {
            // Example: "ab" is not blank but is shorter than 3, so the length error is shown with
            // the hint and the number 3.
            showFieldError(usernameField, res.getString(
                    R.string.reg_error_length,
                    usernameField.getHint(),
                    3));
        }
        // The email checks run even when the username already failed, so one click can mark both
        // fields.
        if (InputValidator.isBlank(emailStr)) {
            showFieldError(emailField, res.getString(
                    R.string.reg_error_empty,
                    emailField.getHint()));
        }
        else if (!InputValidator.isValidEmail(emailStr)) {
            showFieldError(emailField, res.getString(R.string.reg_error_email));
        }
        // We send the reset request only if
        // the input validation succeeds.
        if (validationFailed == false) {
            // Create the parameters from the values typed by the user.
            final List<NameValuePair> postParameters = new ArrayList<NameValuePair>();
            postParameters.add(new BasicNameValuePair("username", usernameStr));
            postParameters.add(new BasicNameValuePair("email", emailStr));
            // Start the reset request.
            resetTask = new ResetPasswordTask(this,
                    postParameters);
            // The new task replaces any earlier reference, so only its result is replayed after
            // re-creation.
            resetTask.execute();
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // The render thread may not exist yet, hence the null check. It resumes here and is paused
        // again in onPause().
        final DashBgThread renderThread = backgroundView.getRenderThread();
        // The render thread may not exist yet when the fragment resumes, so it is only resumed
        // when present.
        if (renderThread != null) {
            renderThread.setPaused(false);
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        final DashBgThread renderThread = backgroundView.getRenderThread();
        if (renderThread != null) {
            renderThread.setPaused(true);
        }
    }
}
