/*
 * Sends the add-charger request on a background thread and passes the integer result back to the
 * ChargerFragment that started it. When an image URI is given, the file at that path is
 * Base64-encoded and added to the request parameters together with an image type. The owner's
 * progress dialog is shown and made non-cancelable before the call, then hidden and made
 * cancelable again afterwards.
 */
package com.vg.tipcharge.ui.fragments;

import android.net.Uri;
import android.os.AsyncTask;

import com.vg.tipcharge.R;
import com.vg.tipcharge.io.TipChargeApi;
import com.vg.tipcharge.ui.helpers.BitmapUtils;

import java.io.File;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

final class AddChargerTask extends AsyncTask<Object, Void, Integer> {
	private final List params;
	private final Uri imageUri;
	final ChargerFragment owner;

	public AddChargerTask(final ChargerFragment owner, final List params, final Uri imageUri) {
		this.owner = owner;
		this.params = params;
		this.imageUri = imageUri;
	}

	@Override
	protected Integer doInBackground(final Object... none) {
		// The image entries are appended to the caller's own list, so the list passed in must
		// accept additions.
		if (imageUri != null) {
			params.add(new BasicNameValuePair("imagetype", "jpg"));
			final String path = imageUri.getPath();
			final File image = new File(path);
			final String imageString = BitmapUtils.encodeFileToBase64(image);
			params.add(new BasicNameValuePair("image", imageString));
		}
		return TipChargeApi.addCharger(owner.getActivity(), params);
	}

	@Override
	protected final void onPreExecute() {
		owner.progressDialog.setMessage(R.string.fragment_charger_adding);
		owner.progressDialog.setCancelable(false);
		owner.progressDialog.show();
	}

	@Override
	protected final void onPostExecute(final Integer result) {
		// ChargerFragment.onDetach sets the dialog to null. A detached owner therefore gets no
		// callback here, and it reads the retained task in onActivityCreated instead.
		if (owner.progressDialog != null) {
			owner.handleAddResult(result);
			owner.progressDialog.hide();
			owner.progressDialog.setCancelable(true);
		}
	}
}
