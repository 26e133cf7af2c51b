/*
 * Calls TipChargeApi.changePasswordRequest with the owner's activity and records off the UI
 * thread. The owner's progress dialog is shown first, and afterwards, if the owner still has an
 * activity, it is dismissed and the returned status is passed to showResetResult.
 */
package com.vg.tipcharge.ui.fragments;

import android.os.AsyncTask;

import com.vg.tipcharge.io.TipChargeApi;

import java.util.List;

/**
 * Sends the owner's request in the background while its progress dialog is
 * shown.
 * 
 */
final class ResetPasswordTask extends AsyncTask<Object, Object, Integer> {

  final ResetPasswordFragment owner;
  final List records;

  public ResetPasswordTask(final ResetPasswordFragment fragment,
                        final List recs) {
    owner = fragment;
    records = recs;
  }

  @Override
  protected final Integer doInBackground(final Object... params) {
    return TipChargeApi.changePasswordRequest(owner.activity, records);
  }

  @Override
  protected final void onPostExecute(final Integer status) {
    // A null activity leaves both the dialog and the result untouched.
    if (owner.activity != null) {
      owner.progressDialog.dismiss();
      owner.showResetResult(status);
    }
  }

  @Override
  protected final void onPreExecute() {
    owner.progressDialog.show();
  }
}
