/*
 * A dialog that shows one cached RFID card's name and serial and lets the user change its PIN.
 * onCreateView reads the card at the "pos" argument from DataCache's item list and fills the
 * views. onClick requires a non-blank PIN of at least four characters, then dismisses the dialog
 * and passes the PIN and card id to the target fragment set through setListener. setListener must
 * therefore be given a RfidEditListener before the save button is pressed.
 */
package com.vg.tipcharge.ui.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.vg.tipcharge.R;
import com.vg.tipcharge.io.AppUtils;
import com.vg.tipcharge.io.DataCache;
import com.vg.tipcharge.ui.elems.CustomToast;
import com.vg.tipcharge.ui.elems.StyledDialog;
import com.vg.tipcharge.ui.helpers.InputValidator;

import java.util.HashMap;
import java.util.List;

/**
 * The RFID card edit dialog.
 * 
 */
public final class RfidEditFragment extends DialogFragment implements OnClickListener {

  /** The shown card name. */
  private TextView rfidNameView;
  /** The shown card serial. */
  private TextView rfidSerialView;
  /** The PIN value input. */
  private EditText pinInput;
  /**
   * The card id from the cached map, passed back to the listener with the new PIN; it stays null
   * if the cache had no list.
   */
  private String rfidId;

  /**
   * Shows feedback for the invalid user entry.
   * 
   * @param invalidField
   *          the invalid field
   * @param errorText
   *          the feedback text
   */
  private static void showFieldError(final EditText invalidField,
                                     final String errorText) {
    AppUtils.markInputErrorWithHint(invalidField, errorText);
    // a focused field gets a toast, otherwise it takes the focus
    if (invalidField.isFocused()) {
      CustomToast.makeToast(invalidField.getContext(), errorText,
          Toast.LENGTH_SHORT).show();
    } else {
      invalidField.requestFocus();
    }
  }

  /** {@inheritDoc} */
  @Override
  public final View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                final Bundle savedInstanceState) {
    final View view = inflater.inflate(R.layout.dialog_rfid_edit, container,
        false);
    rfidNameView = (TextView) view.findViewById(R.id.rfidName);
    rfidSerialView = (TextView) view.findViewById(R.id.rfidSerial);
    pinInput = (EditText) view.findViewById(R.id.rfidPinValue);
    view.findViewById(R.id.saveRfidInfo).setOnClickListener(this);

    // The caller must supply "pos" in the arguments, because getArguments() is used without a null
    // check; the value indexes DataCache's item list.
    final int pos = getArguments().getInt("pos");
    List<HashMap<String, String>> list;
    // Without a cached list, the dialog dismisses itself and returns the view unfilled.
    if ((list = DataCache.getInstance().getItemList()) == null) {
      dismiss();
      return view;
    }
    final HashMap<String, String> rfid = list.get(pos);
    rfidId = rfid.get("id");
    final String name = rfid.get("name");
    if (TextUtils.isEmpty(name)) {
      rfidNameView.setText(R.string.charge_control_unknown);
    } else {
      rfidNameView.setText(name);
    }
    final String serial = rfid.get("serial");
    if (TextUtils.isEmpty(serial)) {
      rfidSerialView.setText(R.string.charge_control_unknown);
    } else {
      rfidSerialView.setText(serial);
    }
    // The field is prefilled with the card's current PIN.
    pinInput.setText(rfid.get("pin"));
    getDialog().getWindow().setSoftInputMode(
        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    // This second call replaces the mode set just above, keeping the resize and also hiding the
    // keyboard when the dialog opens.
    getDialog().getWindow().setSoftInputMode(
        WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    return view;
  }

  /** The fragment told of the new PIN; it must be a RfidEditListener. */
  public final void setListener(final Fragment listener) {
    setTargetFragment(listener, 0);
  }

  /** {@inheritDoc} */
  @Override
  public final Dialog onCreateDialog(final Bundle savedInstanceState) {
    // StyledDialog supplies the window whose soft input mode onCreateView configures.
    return new StyledDialog(getActivity());
  }

  /** {@inheritDoc} */
  @Override
  public final void onClick(final View v) {
    // The PIN is trimmed before the checks, so surrounding spaces do not count toward the
    // four-character minimum: " 12 " has length 2 and fails.
    final String pinStr = pinInput.getText().toString().trim();
    // PIN validation
    if (InputValidator.isBlank(pinStr)) {
      showFieldError(pinInput,
          getResources().getString(R.string.reg_error_empty, pinInput.getHint()));
    } else if (InputValidator.isShorterThan(pinStr, 4)) {
      showFieldError(
          pinInput,
          getResources().getString(R.string.reg_error_length, pinInput.getHint(),
              Integer.valueOf(4)));
    } else {
      // The cast throws ClassCastException unless getTargetFragment() returns a RfidEditListener.
      dismiss();
      ((RfidEditListener) getTargetFragment()).saveRfid(pinStr, rfidId);
    }
  }
}
