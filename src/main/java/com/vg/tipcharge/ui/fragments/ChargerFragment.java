/*
 * A retained helper for the add-charger form registered through setCaller. It binds to
 * LocationService, reverse-geocodes the last known location into the form's address fields, and
 * submits new chargers through AddChargerTask. Both tasks hold this fragment and call back
 * fillAddress or handleAddResult. Because the instance survives activity re-creation,
 * onActivityCreated shows the progress dialog again for a task still running, or replays the
 * result of one that finished while detached. The dialog is rebuilt for each activity and set to
 * null on detach, and both tasks check for null before calling back.
 */
package com.vg.tipcharge.ui.fragments;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask.Status;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.vg.tipcharge.R;
import com.vg.tipcharge.io.LocationBinder;
import com.vg.tipcharge.io.LocationService;
import com.vg.tipcharge.io.TipChargeApi;
import com.vg.tipcharge.ui.elems.CustomToast;
import com.vg.tipcharge.ui.elems.MessageDialog;
import com.vg.tipcharge.ui.elems.ProgressDialogBuilder;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.apache.http.NameValuePair;

public final class ChargerFragment extends Fragment implements OnCancelListener, ServiceConnection {

	/**
	 * True from onServiceConnected until unbinding or disconnection; requestLocation does nothing
	 * while it is false.
	 */
	private boolean bound;
	/**
	 * The location sent to the pending geocode. fillAddress hands it to the form and checks its
	 * provider.
	 */
	private Location location = null;
	private AddChargerTask addTask;
	private GeocodeTask geocodeTask;
	private CustomToast toast;
	private LocationService locationService;
	MessageDialog progressDialog;

	@Override
	public final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
	}

	@Override
	public final void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		progressDialog = new ProgressDialogBuilder(getActivity()).create();
		// Lets cancelling the progress dialog stop a running geocode through onCancel.
		progressDialog.setOnCancelListener(this);
		toast = CustomToast.makeToast(getActivity(), "", Toast.LENGTH_SHORT);
		final Intent serviceIntent = new Intent(getActivity(), LocationService.class);
		// Binding completes asynchronously; locationService is usable only after
		// onServiceConnected has set bound.
		getActivity().bindService(serviceIntent, this, Context.BIND_AUTO_CREATE);
		if (addTask != null) {
			if (addTask.getStatus() == Status.RUNNING) {
				progressDialog.show();
			}
			// get() does not wait here because the task has already finished.
			if (addTask.getStatus() == Status.FINISHED) {
				try {
					final Integer result = addTask.get();
					handleAddResult(result);
				} catch (final InterruptedException e) {
					e.printStackTrace();
				} catch (final ExecutionException e) {
					e.printStackTrace();
				}
			}
		}
		if (geocodeTask != null) {
			if (geocodeTask.getStatus() == Status.RUNNING) {
				progressDialog.show();
			}
			if (geocodeTask.getStatus() == Status.FINISHED) {
				try {
					final Address address = geocodeTask.get();
					fillAddress(address);
				} catch (final InterruptedException e) {
					e.printStackTrace();
				} catch (final ExecutionException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public final void onPause() {
		super.onPause();
		// Only hidden; the dialog is released in onDetach.
		progressDialog.hide();
	}

	@Override
	public final void onDetach() {
		super.onDetach();
		// unbindService is called only while a connection is recorded as bound.
		if (bound) {
			getActivity().unbindService(this);
			bound = false;
		}
		progressDialog.dismiss();
		progressDialog = null;
	}

	@Override
	public final void onCancel(final DialogInterface dialogInterface) {
		// Only the geocode is cancelled by the dialog. AddChargerTask makes the dialog
		// non-cancelable while it runs.
		if (geocodeTask != null && geocodeTask.getStatus() == Status.RUNNING) {
			geocodeTask.cancel(true);
			geocodeTask = null;
		}
	}

	@Override
	public final void onServiceConnected(final ComponentName className,
			final IBinder service) {
		final LocationBinder binder = (LocationBinder) service;
		locationService = binder.getService();
		locationService.setUpdateTiming(300000, 100);
		bound = true;
	}

	@Override
	public final void onServiceDisconnected(final ComponentName name) {
		bound = false;
	}

	/**
	 * The add form that gets the results, or null while it has no view.
	 */
	public final void setCaller(final Fragment caller) {
		setTargetFragment(caller, 0);
	}

	public final void requestLocation() {
		if (bound) {
			final boolean gpsEnabled = locationService.isGpsEnabled();
			final boolean networkEnabled = locationService.isNetworkEnabled();
			// Either provider is enough. With neither, only an alert toast is shown and no task
			// starts.
			if (gpsEnabled || networkEnabled) {
				progressDialog
						.setMessage(R.string.fragment_charger_getting_address);
				progressDialog.show();
				// The last known location may be null; GeocodeTask then returns null, and
				// fillAddress shows the no-address toast.
				location = locationService.requestLastKnownLocation();
				geocodeTask = new GeocodeTask(this);
				geocodeTask.execute(location);
			} else {
				final CustomToast alertToast = CustomToast.makeAlertToast(getActivity(),
						"", Toast.LENGTH_SHORT);
				alertToast.setText(R.string.alert_netloc_title);
				alertToast.show();
			}
		}
	}

	public final void addCharger(final List<NameValuePair> params,
			final Uri imageUri) {
		// Each call replaces addTask, so onActivityCreated tracks only the latest request.
		addTask = new AddChargerTask(this, params, imageUri);
		addTask.execute();
	}

	void fillAddress(final Address address) {
		// Handled once: a re-created form does not get the address again.
		geocodeTask = null;
		// Each form field is written only when the geocoder supplied that part, so entries for
		// missing parts are left as they are.
		if (address != null) {
			final View view = getTargetFragment().getView();
			final String addressValue = address.getThoroughfare();
			final String cityValue = address.getLocality();
			final String zipValue = address.getPostalCode();
			final String countryCode = address.getCountryCode();
			final String regionValue = address.getSubAdminArea();
			if (addressValue != null) {
				// Street and house number are joined with a space, so "Main Street" and "12" give
				// "Main Street 12"; without a number only the street is set.
				final String houseNumber = address.getSubThoroughfare();
				((EditText) view.findViewById(R.id.addressValue))
						.setText(houseNumber != null ? addressValue + " "
								+ houseNumber : addressValue);
			}
			if (cityValue != null) {
				((EditText) view.findViewById(R.id.cityValue))
						.setText(cityValue);
			}
			if (regionValue != null) {
				((EditText) view.findViewById(R.id.regionValue))
						.setText(regionValue);
			}
			if (zipValue != null) {
				((EditText) view.findViewById(R.id.zipCodeValue))
						.setText(zipValue);
			}
			if (countryCode != null) {
				// The country spinner is positioned at the index of the geocoded code within
				// country_code_array.
				final String[] codes = getResources().getStringArray(
						R.array.country_code_array);
				((Spinner) view.findViewById(R.id.countrySelector))
						.setSelection(Arrays.asList(codes).indexOf(countryCode));
			}
			((AddChargerFragment) getTargetFragment()).onLocationReceived(location);
			// Any provider other than GPS adds a long warning toast about accuracy.
			if (!location.getProvider().equals(LocationManager.GPS_PROVIDER)) {
				final CustomToast inaccurateToast = CustomToast
						.makeAlertToast(getActivity(), "", Toast.LENGTH_LONG);
				inaccurateToast
						.setText(R.string.fragment_charger_inaccurate_location);
				inaccurateToast.show();
			}
		} else {
			final CustomToast toast = CustomToast.makeAlertToast(getActivity(), "",
					Toast.LENGTH_LONG);
			toast.setText(R.string.loc_no_address);
			toast.show();
		}
	}

	void handleAddResult(final Integer result) {
		// Handled once: a re-created form does not get the result again.
		addTask = null;
		// result codes returned by TipChargeApi
		switch (result) {
		case 1: {
			((AddChargerFragment) getTargetFragment()).resetForm();
			toast.setText(R.string.fragment_charger_success);
			toast.show();
			break;
		}
		case 12: {
			toast.setText(R.string.fragment_charger_already_added);
			toast.show();
			break;
		}
		case 8: {
			getTargetFragment().getView().findViewById(R.id.addressValue).requestFocus();
			toast.setText(R.string.fragment_charger_wrong_address);
			toast.show();
			break;
		}
		case 20: {
			toast.setText(R.string.fragment_charger_incorrect_params);
			toast.show();
			break;
		}
		case 0: {
			toast.setText(R.string.fragment_charger_conn_error);
			toast.show();
			break;
		}
		case 21: {
			toast.setText(R.string.fragment_charger_conn_error);
			toast.show();
			TipChargeApi.logout(getActivity());
			getActivity().finish();
			break;
		}
		default:
			break;
		}
	}
}
