/*
 * A dialog for editing a charger's phone number, email and language, prefilled from the arguments
 * mobile, email and language. On save it validates the two text fields, maps the spinner position
 * to a code from lang_codes_ch_array, dismisses itself and passes the values to the target
 * fragment as a ChargerInfoListener. onCreateDialog only supplies the StyledDialog, and
 * onCreateView builds and fills its content.
 */
package com.vg.tipcharge.ui.fragments;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager.LayoutParams;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.vg.tipcharge.R;
import com.vg.tipcharge.io.AppUtils;
import com.vg.tipcharge.ui.elems.CustomToast;
import com.vg.tipcharge.ui.elems.StyledDialog;
import com.vg.tipcharge.ui.helpers.InputValidator;

import java.util.Arrays;

public final class ChargerInfoEditDialog extends DialogFragment implements
		OnClickListener {

	private Spinner languageSpinner;
	private EditText phoneField, emailField;
	private Button saveButton;
	/**
	 * Indexed by spinner position, both when the stored language is preselected and when the
	 * choice is saved.
	 */
	private String[] languageCodes;
	/**
	 * Reset on each click and set by the first failed check, so only that field gets focus or a
	 * toast.
	 */
	private boolean hasErrors;

	/** The fragment told of the submitted data; it must be a ChargerInfoListener. */
	public final void setListener(final Fragment listener) {
		setTargetFragment(listener, 0);
	}

	@Override
	public final Dialog onCreateDialog(final Bundle savedInstanceState) {
		final Dialog dialog = new StyledDialog(getActivity());
		return dialog;
	}

	@Override
	public final View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		final View root = inflater.inflate(R.layout.dialog_ch_info_edit,
				container, false);
		phoneField = (EditText) root.findViewById(R.id.phoneChargerValue);
		emailField = (EditText) root.findViewById(R.id.emailChargerValue);
		saveButton = (Button) root.findViewById(R.id.saveChargerInfo);
		saveButton.setOnClickListener(this);
		languageSpinner = (Spinner) root.findViewById(R.id.langChargerValue);
		final ArrayAdapter<CharSequence> langAdapter = ArrayAdapter
				.createFromResource(getActivity(), R.array.lang_ch_array,
						R.layout.simple_spinner_item);
		langAdapter
				.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
		languageSpinner.setAdapter(langAdapter);

		languageCodes = getResources().getStringArray(R.array.lang_codes_ch_array);
		// The stored language is preselected by looking up its code in languageCodes and using
		// that index.
		final String prefLanguage = getArguments().getString("language");
		final int selectedIndex = Arrays.asList(languageCodes).indexOf(
				prefLanguage);
		languageSpinner.setSelection(selectedIndex);

		phoneField.setText(getArguments().getString("mobile"));
		emailField.setText(getArguments().getString("email"));

		getDialog().getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		getDialog().getWindow().setSoftInputMode(
				LayoutParams.SOFT_INPUT_STATE_HIDDEN | LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		return root;
	}

	@Override
	public final void onClick(final View v) {
		hasErrors = false;
		final String phone = phoneField.getText().toString().trim();
		final String email = emailField.getText().toString().trim();

		// The phone number needs at least 3 characters after trimming; " 12 " trims to "12" and
		// fails.
		if (InputValidator.isBlank(phone)) {
			final String msg = getResources().getString(R.string.reg_error_empty,
					phoneField.getHint());
			showFieldError(phoneField, msg);
		} else {
			if (InputValidator.isShorterThan(phone, 3)) {
				final String msg = getResources().getString(R.string.reg_error_length,
						phoneField.getHint(), 3);
				showFieldError(phoneField, msg);
			}
		}

		if (InputValidator.isBlank(email)) {
			final String msg = getResources().getString(R.string.reg_error_empty,
					emailField.getHint());

			showFieldError(emailField, msg);
		} else {
			// The format check is left to InputValidator.isValidEmail and runs only for non-blank
			// input.
			if (!InputValidator.isValidEmail(email)) {
				final String msg = getResources()
						.getString(R.string.reg_error_email);
				showFieldError(emailField, msg);
			}
		}

		if (!hasErrors) {
			// The selected position picks the code at the same index, so the listener receives a
			// code rather than the displayed label.
			final int langPos = languageSpinner.getSelectedItemPosition();
			final String langCode = languageCodes[langPos];
			dismiss();
			((ChargerInfoListener) getTargetFragment()).onChargerInfoSubmitted(phone, email, langCode);
		}
	}

	/**
	 * Every failing field is marked. Only the first failure of a click gets a toast, when that
	 * field is already focused, or the focus.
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
