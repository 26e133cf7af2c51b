/*
 * Drives one form that either registers a new user or edits existing user details, chosen by the
 * boolean "edit_info" argument. onActivityCreated binds the views. In edit mode it hides the
 * account fields and starts or resumes a LoadUserTask, whose status code and result map feed
 * populateFields. The radio group decides which company or municipality fields are visible.
 * onClick validates the fields that apply to the checked type and marks failures through
 * showFieldError; if all pass, it builds name/value pairs for a SaveUserTask, whose status code
 * ends up in handleRegisterResult. The instance is retained across activity re-creation, so both
 * task fields outlive the views and are checked again each time the views are bound.
 */
package com.vg.tipcharge.ui.fragments;

import android.app.Activity;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.regex.Pattern;

import org.apache.http.message.BasicNameValuePair;

import com.vg.tipcharge.R;
import com.vg.tipcharge.io.AppUtils;
import com.vg.tipcharge.ui.elems.CustomToast;
import com.vg.tipcharge.ui.elems.MessageDialog;
import com.vg.tipcharge.ui.elems.ProgressDialogBuilder;
import com.vg.tipcharge.ui.helpers.InputValidator;

/**
 * Fragment for handling user registration and user info editing.
 */
public final class RegistrationFragment extends Fragment implements View.OnClickListener,
        RadioGroup.OnCheckedChangeListener {

    /**
     * Host activity, set in onActivityCreated and cleared in onDetach; onCheckedChanged tests it
     * for null before clearing the fields.
     */
    FragmentActivity activity = null;

    /**
     * Labels and other views whose visibility onCheckedChanged switches with the user type; like
     * every view field, they are looked up again on each onActivityCreated, because a retained
     * instance outlives the layout they came from.
     */
    private View companyInfoView;
    private View companyNameView;
    private View registrationNumberView;
    private View municipalityInfoView;
    private View municipalityView;
    private View eanView;
    private View dividerView;
    private View webpageLabelView;

    /**
     * Input fields read and trimmed by onClick, filled by populateFields and emptied by
     * onCheckedChanged.
     */
    private EditText usernameField;
    private EditText passwordField;
    private EditText passwordRepeatField;
    private EditText companyNameField;
    private EditText registrationNumberField;
    private EditText municipalityField;
    private EditText eanField;
    private EditText webpageField;
    private EditText firstNameField;
    private EditText lastNameField;
    private EditText mobileField;
    private EditText emailField;
    private EditText emailRepeatField;
    private EditText streetField;
    private EditText houseField;
    private EditText postalField;
    private EditText cityField;
    private EditText stateField;
    /**
     * Its positions index both R.array.country_array (the shown text) and countryCodes (the value
     * sent), so the two arrays must keep the same length and order.
     */
    private Spinner countrySpinner;

    private RadioGroup userTypeGroup;
    /**
     * Type string from the loaded user map, set in populateFields and sent back as the "type"
     * parameter only in edit mode; it stays empty during registration.
     */
    private String selectedUserType = "";

    /**
     * Reset at the start of each onClick and set by the first showFieldError call; while true,
     * later errors are only marked, and a true value at the end stops the save from starting.
     */
    private boolean errorShown;

    /**
     * Codes matched by position with the spinner entries; used to preselect from the locale or a
     * loaded code, and to pick the "ccode" value sent.
     */
    private String[] countryCodes;

    /**
     * Built anew for each host activity in onActivityCreated and dismissed and dropped in
     * onDetach, so it never outlives the window it was made for.
     */
    MessageDialog loadingDialog;

    /**
     * True only when the "edit_info" argument is true; it switches which checks run, which
     * parameters are sent and how success is handled.
     */
    boolean editMode;
    /**
     * Both task fields survive re-creation because the instance is retained; a non-null
     * registerTask keeps a user info load from starting or being applied, and it is set back to
     * null once its result is handled.
     */
    private LoadUserTask userInfoTask;
    private SaveUserTask registerTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, and with it the tasks and editMode, across re-creation such as
        // rotation; onCreate does not run again then, but onActivityCreated does, which is why
        // that method re-binds views and re-checks task status.
        setRetainInstance(true);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // The dialog belongs to the departing activity's window, so it is dismissed here; the next
        // onActivityCreated builds a new one.
        loadingDialog.dismiss();
        loadingDialog = null;
        // From here until the next onActivityCreated, onCheckedChanged skips its field clearing.
        activity = null;
    }

    /**
     * Initializes UI elements.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Views are found through the activity rather than a fragment view, and each lookup is
        // repeated on re-creation because the old references point into the previous layout.
        activity = getActivity();

        companyInfoView = activity.findViewById(R.id.companyInfoText);
        companyNameView = activity.findViewById(R.id.companyNameText);
        registrationNumberView = activity.findViewById(R.id.registrationNumberText);
        municipalityInfoView = activity.findViewById(R.id.municipalityInfoText);
        municipalityView = activity.findViewById(R.id.municipalityText);
        eanView = activity.findViewById(R.id.eanText);
        dividerView = activity.findViewById(R.id.divider);
        webpageLabelView = activity.findViewById(R.id.webpageText);

        usernameField = (EditText) activity.findViewById(R.id.usernameValue);
        passwordField = (EditText) activity.findViewById(R.id.passwordValue);
        passwordRepeatField = (EditText) activity.findViewById(R.id.passwordRepeatValue);
        companyNameField = (EditText) activity.findViewById(R.id.companyNameValue);
        registrationNumberField = (EditText) activity.findViewById(R.id.registrationNumberValue);
        municipalityField = (EditText) activity.findViewById(R.id.municipalityValue);
        eanField = (EditText) activity.findViewById(R.id.eanValue);
        webpageField = (EditText) activity.findViewById(R.id.webpageValue);
        firstNameField = (EditText) activity.findViewById(R.id.firstnameValue);
        lastNameField = (EditText) activity.findViewById(R.id.lastNameValue);
        mobileField = (EditText) activity.findViewById(R.id.mobilePhoneValue);
        emailField = (EditText) activity.findViewById(R.id.emailValue);
        emailRepeatField = (EditText) activity.findViewById(R.id.emailRepeatValue);
        streetField = (EditText) activity.findViewById(R.id.streetValue);
        houseField = (EditText) activity.findViewById(R.id.houseValue);
        postalField = (EditText) activity.findViewById(R.id.postalValue);
        cityField = (EditText) activity.findViewById(R.id.cityValue);
        stateField = (EditText) activity.findViewById(R.id.stateValue);
        countrySpinner = (Spinner) activity.findViewById(R.id.countrySelector);

        // Entries come from R.array.country_array, so spinner position N stands for
        // countryCodes[N].
        ArrayAdapter<CharSequence> spinnerAdapter = ArrayAdapter.createFromResource(getActivity(),
                R.array.country_array, R.layout.simple_spinner_item);
        spinnerAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        countrySpinner.setAdapter(spinnerAdapter);

        userTypeGroup = (RadioGroup) activity.findViewById(R.id.userTypeGroup);
        // Registered before populateFields can run below, so checking a type there also updates
        // visibility and clears the fields through onCheckedChanged.
        userTypeGroup.setOnCheckedChangeListener(this);

        // Only the submit button is registered, so onClick does not look at which view was
        // clicked.
        activity.findViewById(R.id.submitButton).setOnClickListener(this);

        // Visual loading indicator
        loadingDialog = new ProgressDialogBuilder(getActivity()).create();
        loadingDialog.setCancelable(false);

        countryCodes = getResources().getStringArray(R.array.country_code_array);

        Bundle bundle = getArguments();
        // getBoolean returns false for a missing key, so arguments without "edit_info" open
        // registration mode.
        if (bundle != null && bundle.getBoolean("edit_info") == true) {
            editMode = true;

            // Title
            TextView title = (TextView) activity.findViewById(R.id.registrationText);
            title.setText(R.string.settings_personal_info);

            // Hide UI elements from user info that cannot be manually edited
            activity.findViewById(R.id.divider2).setVisibility(View.GONE);
            // Username, password and user type are not editable in this mode, so their fields and
            // labels are hidden; onClick also skips their checks when editMode is set.
            userTypeGroup.setVisibility(View.GONE);
            activity.findViewById(R.id.userInfoText).setVisibility(View.GONE);
            activity.findViewById(R.id.userTypeText).setVisibility(View.GONE);
            activity.findViewById(R.id.usernameText).setVisibility(View.GONE);
            activity.findViewById(R.id.passwordText).setVisibility(View.GONE);
            activity.findViewById(R.id.passwordRepeatText).setVisibility(View.GONE);
            usernameField.setVisibility(View.GONE);
            passwordField.setVisibility(View.GONE);
            passwordRepeatField.setVisibility(View.GONE);

            // While a save task exists, its result decides what happens next, and a load here
            // would replace the typed values through populateFields.
            if (registerTask == null) {
                if (userInfoTask != null) {
                    // A load still running from before re-creation is not restarted; only the new
                    // dialog is shown.
                    if (userInfoTask.getStatus() == AsyncTask.Status.RUNNING) {
                        loadingDialog.show();
                    }
                    // A load that finished while the views were gone is applied now; get() returns
                    // at once for a finished task, and its status code and results map go to
                    // populateFields.
                    if (userInfoTask.getStatus() == AsyncTask.Status.FINISHED) {
                        try {
                            populateFields(userInfoTask.get(), userInfoTask.results);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        } catch (ExecutionException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    // The first binding in edit mode has no task yet, so the load starts here.
                    userInfoTask = new LoadUserTask(this);
                    userInfoTask.execute();
                }
            }
        } else {
            // Pre-select country based on system locale
            final String country = Locale.getDefault().getCountry();
            // Locale.getCountry gives a code such as "SE", whose index in countryCodes becomes the
            // spinner position; this relies on the array using the same code form.
            int id = Arrays.asList(countryCodes).indexOf(country);
            countrySpinner.setSelection(id);
        }

        // Runs in both modes: a save started before re-creation shows the dialog again if it is
        // still running, and if it finished while the views were gone its status code is handled
        // now.
        if (registerTask != null) {
            if (registerTask.getStatus() == AsyncTask.Status.RUNNING) {
                loadingDialog.show();
            }
            if (registerTask.getStatus() == AsyncTask.Status.FINISHED) {
                try {
                    handleRegisterResult(registerTask.get());
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (ExecutionException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Updates UI visibility based on selected user type after it has changed.
     *
     * @param group the radio group
     * @param checkedId the selected radio button from the group
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Each case sets every toggled view explicitly, so the result does not depend on the type
        // checked before: private hides all company and municipality views, business shows company
        // name, registration number and webpage, and public shows municipality, ean and webpage.
        switch (checkedId) {
            case R.id.privateUser:
                companyInfoView.setVisibility(View.GONE);
                companyNameView.setVisibility(View.GONE);
                companyNameField.setVisibility(View.GONE);
                registrationNumberView.setVisibility(View.GONE);
                registrationNumberField.setVisibility(View.GONE);
                municipalityInfoView.setVisibility(View.GONE);
                municipalityView.setVisibility(View.GONE);
                municipalityField.setVisibility(View.GONE);
                eanView.setVisibility(View.GONE);
                eanField.setVisibility(View.GONE);
                webpageLabelView.setVisibility(View.GONE);
                webpageField.setVisibility(View.GONE);

                // The divider is changed only during registration; in edit mode it keeps the state
                // it already has.
                if (!editMode) {
                    dividerView.setVisibility(View.GONE);
                }
                break;
            case R.id.businessUser:
                companyInfoView.setVisibility(View.VISIBLE);
                companyNameView.setVisibility(View.VISIBLE);
                companyNameField.setVisibility(View.VISIBLE);
                registrationNumberView.setVisibility(View.VISIBLE);
                registrationNumberField.setVisibility(View.VISIBLE);
                municipalityInfoView.setVisibility(View.GONE);
                municipalityView.setVisibility(View.GONE);
                municipalityField.setVisibility(View.GONE);
                eanView.setVisibility(View.GONE);
                eanField.setVisibility(View.GONE);
                webpageLabelView.setVisibility(View.VISIBLE);
                webpageField.setVisibility(View.VISIBLE);

                if (!editMode) {
                    dividerView.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.publicUser:
                companyInfoView.setVisibility(View.GONE);
                companyNameView.setVisibility(View.GONE);
                companyNameField.setVisibility(View.GONE);
                registrationNumberView.setVisibility(View.GONE);
                registrationNumberField.setVisibility(View.GONE);
                municipalityInfoView.setVisibility(View.VISIBLE);
                municipalityView.setVisibility(View.VISIBLE);
                municipalityField.setVisibility(View.VISIBLE);
                eanView.setVisibility(View.VISIBLE);
                eanField.setVisibility(View.VISIBLE);
                webpageLabelView.setVisibility(View.VISIBLE);
                webpageField.setVisibility(View.VISIBLE);

                if (!editMode) {
                    dividerView.setVisibility(View.VISIBLE);
                }
                break;
            default:
                break;
        }

        // Switching the type empties every field and clears the username error, even when
        // populateFields does the switch, which is why populateFields checks a button before it
        // writes any text.
        if (activity != null) {
            AppUtils.clearInputError(usernameField);
            usernameField.setText("");
            passwordField.setText("");
            passwordRepeatField.setText("");
            companyNameField.setText("");
            registrationNumberField.setText("");
            municipalityField.setText("");
            eanField.setText("");
            webpageField.setText("");
            firstNameField.setText("");
            lastNameField.setText("");
            mobileField.setText("");
            emailField.setText("");
            emailRepeatField.setText("");
            streetField.setText("");
            houseField.setText("");
            postalField.setText("");
            cityField.setText("");
            stateField.setText("");
            usernameField.requestFocus();
        }
    }

    /**
     * Validates the input and starts a task to save the user when the submit button is pressed.
     *
     * @param view the button view
     */
    @Override
    public void onClick(View view) {
        // Checks run top to bottom and each field reports at most one error. With a blank username
        // and a bad email, both are marked but only the username takes focus.
        errorShown = false;
        // Every value is trimmed before it is checked and before it is sent, so "  anna " is
        // validated and sent as "anna".
        String username = usernameField.getText().toString().trim();
        String password = passwordField.getText().toString().trim();
        String passwordRepeat = passwordRepeatField.getText().toString().trim();
        String companyName = companyNameField.getText().toString().trim();
        String registrationNumber = registrationNumberField.getText().toString().trim();
        String municipality = municipalityField.getText().toString().trim();
        String ean = eanField.getText().toString().trim();
        String webpage = webpageField.getText().toString().trim();
        String firstName = firstNameField.getText().toString().trim();
        String lastName = lastNameField.getText().toString().trim();
        String mobile = mobileField.getText().toString().trim();
        String email = emailField.getText().toString().trim();
        String emailRepeat = emailRepeatField.getText().toString().trim();
        String street = streetField.getText().toString().trim();
        String house = houseField.getText().toString().trim();
        String postal = postalField.getText().toString().trim();
        String city = cityField.getText().toString().trim();
        String state = stateField.getText().toString().trim();

        Resources resources = activity.getResources();

        // Username/password are not editable when editing user info, so we skip them
        if (!editMode) {
            // For each required field, blank is tested first and length second; the minimum passed
            // to isShorterThan is 3 for username and 6 for both password fields.
            if (InputValidator.isBlank(username)) {
                showFieldError(usernameField, resources.getString(R.string.reg_error_empty,
                        usernameField.getHint()));
            } else if (InputValidator.isShorterThan(username, 3)) {
                showFieldError(usernameField, resources.getString(R.string.reg_error_length,
                        usernameField.getHint(), 3));
            }

            if (InputValidator.isBlank(password)) {
                showFieldError(passwordField, resources.getString(R.string.reg_error_empty,
                        passwordField.getHint()));
            } else if (InputValidator.isShorterThan(password, 6)) {
                showFieldError(passwordField, resources.getString(R.string.reg_error_length,
                        passwordField.getHint(), 6));
            }

            if (InputValidator.isBlank(passwordRepeat)) {
                showFieldError(passwordRepeatField, resources.getString(R.string.reg_error_empty,
                        passwordRepeatField.getHint()));
            } else if (InputValidator.isShorterThan(passwordRepeat, 6)) {
                showFieldError(passwordRepeatField, resources.getString(R.string.reg_error_length,
                        passwordRepeatField.getHint(), 6));
            } else if (!passwordRepeat.equals(password)) {
                showFieldError(passwordRepeatField, resources.getString(R.string.reg_error_password));
            } else {
                AppUtils.clearInputError(passwordRepeatField);
            }
        }

        // Type-specific fields are checked only for the checked type, whose fields
        // onCheckedChanged made visible; company name, registration number, municipality and ean
        // all pass 4 as the minimum length.
        if (userTypeGroup.getCheckedRadioButtonId() == R.id.businessUser) {
            if (InputValidator.isBlank(companyName)) {
                showFieldError(companyNameField, resources.getString(R.string.reg_error_empty,
                        companyNameField.getHint()));
            } else if (InputValidator.isShorterThan(companyName, 4)) {
                showFieldError(companyNameField, resources.getString(R.string.reg_error_length,
                        companyNameField.getHint(), 4));
            }

            if (InputValidator.isBlank(registrationNumber)) {
                showFieldError(registrationNumberField, resources.getString(R.string.reg_error_empty,
                        registrationNumberField.getHint()));
            } else if (InputValidator.isShorterThan(registrationNumber, 4)) {
                showFieldError(registrationNumberField, resources.getString(R.string.reg_error_length,
                        registrationNumberField.getHint(), 4));
            }
        } else if (userTypeGroup.getCheckedRadioButtonId() == R.id.publicUser) {
            if (InputValidator.isBlank(municipality)) {
                showFieldError(municipalityField, resources.getString(R.string.reg_error_empty,
                        municipalityField.getHint()));
            } else if (InputValidator.isShorterThan(municipality, 4)) {
                showFieldError(municipalityField, resources.getString(R.string.reg_error_length,
                        municipalityField.getHint(), 4));
            }

            if (InputValidator.isBlank(ean)) {
                showFieldError(eanField, resources.getString(R.string.reg_error_empty,
                        eanField.getHint()));
            } else if (InputValidator.isShorterThan(ean, 4)) {
                showFieldError(eanField, resources.getString(R.string.reg_error_length,
                        eanField.getHint(), 4));
            }
        }

        // The webpage is optional: it is tested against Patterns.WEB_URL only when a non-blank
        // value is given and the checked type is anything but private, including no type at all.
        if (userTypeGroup.getCheckedRadioButtonId() != R.id.privateUser
                && !InputValidator.isBlank(webpage)) {
            if (!Patterns.WEB_URL.matcher(webpage).matches()) {
                showFieldError(webpageField, resources.getString(R.string.reg_error_webpage));
            }
        }

        // Names, mobile and email are required in both modes; the minimum lengths passed are 2 for
        // each name and 5 for mobile.
        if (InputValidator.isBlank(firstName)) {
            showFieldError(firstNameField, resources.getString(R.string.reg_error_empty,
                    firstNameField.getHint()));
        } else if (InputValidator.isShorterThan(firstName, 2)) {
            showFieldError(firstNameField, resources.getString(R.string.reg_error_length,
                    firstNameField.getHint(), 2));
        }

        if (InputValidator.isBlank(lastName)) {
            showFieldError(lastNameField, resources.getString(R.string.reg_error_empty,
                    lastNameField.getHint()));
        } else if (InputValidator.isShorterThan(lastName, 2)) {
            showFieldError(lastNameField, resources.getString(R.string.reg_error_length,
                    lastNameField.getHint(), 2));
        }

        if (InputValidator.isBlank(mobile)) {
            showFieldError(mobileField, resources.getString(R.string.reg_error_empty,
                    mobileField.getHint()));
        } else if (InputValidator.isShorterThan(mobile, 5)) {
            showFieldError(mobileField, resources.getString(R.string.reg_error_length,
                    mobileField.getHint(), 5));
        }

        if (InputValidator.isBlank(email)) {
            showFieldError(emailField, resources.getString(R.string.reg_error_empty,
                    emailField.getHint()));
        } else if (!InputValidator.isValidEmail(email)) {
            showFieldError(emailField, resources.getString(R.string.reg_error_email));
        }

        // The repeat must be non-blank, well formed and exactly equal to the trimmed first email,
        // so two addresses that differ only in letter case fail with the match error.
        if (InputValidator.isBlank(emailRepeat)) {
            showFieldError(emailRepeatField, resources.getString(R.string.reg_error_empty,
                    emailRepeatField.getHint()));
        } else if (!InputValidator.isValidEmail(emailRepeat)) {
            showFieldError(emailRepeatField, resources.getString(R.string.reg_error_email));
        } else if (!emailRepeat.equals(email)) {
            showFieldError(emailRepeatField, resources.getString(R.string.reg_error_email_match));
        } else {
            AppUtils.clearInputError(emailRepeatField);
        }

        // Address fields are optional: a blank value skips the check, and only a non-blank value
        // below the passed minimum is an error (4 for street, 3 for postal code, 2 for city and
        // state).
        if (!InputValidator.isBlank(street) && InputValidator.isShorterThan(street, 4)) {
            showFieldError(streetField, resources.getString(R.string.reg_error_length,
                    streetField.getHint(), 4));
        }

        // When a house number is given, the whole trimmed value must match the pattern, so "12"
        // and "12b" pass while "12B", "b12" and "12 b" fail.
        if (!InputValidator.isBlank(house)) {
            // House number: digits optionally followed by one lowercase letter
            if (!Pattern.compile("\\d+[a-z]?").matcher(house).matches()) {
                showFieldError(houseField, resources.getString(R.string.reg_error_house));
            }
        }

        if (!InputValidator.isBlank(postal) && InputValidator.isShorterThan(postal, 3)) {
            showFieldError(postalField, resources.getString(R.string.reg_error_length,
                    postalField.getHint(), 3));
        }

        if (!InputValidator.isBlank(city) && InputValidator.isShorterThan(city, 2)) {
            showFieldError(cityField, resources.getString(R.string.reg_error_length,
                    cityField.getHint(), 2));
        }

        if (!InputValidator.isBlank(state) && InputValidator.isShorterThan(state, 2)) {
            showFieldError(stateField, resources.getString(R.string.reg_error_length,
                    stateField.getHint(), 2));
        }

        // Built only if no check failed. The type-specific pairs come first, then either the
        // credentials or the type, then the personal values, the non-blank address values, and the
        // country code last.
        if (!errorShown) {
            List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
            // The code is taken from countryCodes at the spinner's position, which relies on the
            // country and code arrays lining up.
            final String ccode = countryCodes[countrySpinner.getSelectedItemPosition()];
            // With no button checked, no "userType" pair and no type-specific values are added.
            switch (userTypeGroup.getCheckedRadioButtonId()) {
                case R.id.privateUser:
                    params.add(new BasicNameValuePair("userType", "private"));
                    break;
                case R.id.businessUser:
                    params.add(new BasicNameValuePair("userType", "business"));
                    params.add(new BasicNameValuePair("company", companyName));
                    params.add(new BasicNameValuePair("cvr", registrationNumber));
                    if (!InputValidator.isBlank(webpage)) {
                        params.add(new BasicNameValuePair("www", webpage));
                    }
                    break;
                case R.id.publicUser:
                    params.add(new BasicNameValuePair("userType", "public"));
                    params.add(new BasicNameValuePair("municipality", municipality));
                    params.add(new BasicNameValuePair("ean", ean));
                    if (!InputValidator.isBlank(webpage)) {
                        params.add(new BasicNameValuePair("www", webpage));
                    }
                    break;
                default:
                    break;
            }

            // Registration sends the username and the value AppUtils.md5 returns for the password,
            // not the typed text; edit mode sends the loaded type string as "type" instead, since
            // the credentials cannot be changed here.
            if (!editMode) {
                params.add(new BasicNameValuePair("username", username));
                params.add(new BasicNameValuePair("password", AppUtils.md5(password)));
            } else {
                params.add(new BasicNameValuePair("type", selectedUserType));
            }
            params.add(new BasicNameValuePair("firstName", firstName));
            params.add(new BasicNameValuePair("lastName", lastName));
            params.add(new BasicNameValuePair("mobile", mobile));
            params.add(new BasicNameValuePair("email", email));
            // Optional values are sent only when non-blank, so an empty street leaves the "street"
            // key out entirely rather than sending an empty value.
            if (!InputValidator.isBlank(street)) {
                params.add(new BasicNameValuePair("street", street));
            }
            if (!InputValidator.isBlank(house)) {
                params.add(new BasicNameValuePair("house", house));
            }
            if (!InputValidator.isBlank(postal)) {
                params.add(new BasicNameValuePair("postal", postal));
            }
            if (!InputValidator.isBlank(city)) {
                params.add(new BasicNameValuePair("city", city));
            }
            if (!InputValidator.isBlank(state)) {
                params.add(new BasicNameValuePair("state", state));
            }
            params.add(new BasicNameValuePair("ccode", ccode));

            // Kept in a field so a re-created screen can show the dialog again or handle the
            // finished result in onActivityCreated.
            registerTask = new SaveUserTask(this, params);
            registerTask.execute();
        }
    }

    /**
     * Fills the form from the loaded map when statuscode is 1; any other code shows a connection
     * error toast and finishes the host activity. For "business" or "municipality" it checks the
     * matching button first, which through onCheckedChanged shows the right fields and empties
     * every field, and only then writes the values. A null or empty map value leaves its field as
     * it is. The email is written to both email fields, so an unchanged form passes the repeat
     * check in onClick.
     */
    void populateFields(int statuscode, HashMap result) {
        if (statuscode == 1) {
            String userType = (String) result.get("type");
            selectedUserType = userType;
            if (userType.equals("business")) {
                userTypeGroup.check(R.id.businessUser);
                // divider2, hidden when edit mode started, is shown again for these two types.
                activity.findViewById(R.id.divider2).setVisibility(View.VISIBLE);
            } else if (userType.equals("municipality")) {
                userTypeGroup.check(R.id.publicUser);
                activity.findViewById(R.id.divider2).setVisibility(View.VISIBLE);
            }
            String company = (String) result.get("company");
            String cvr = (String) result.get("cvr");
            String municipality = (String) result.get("municipality");
            String ean = (String) result.get("ean");
            String www = (String) result.get("www");
            String firstName = (String) result.get("firstName");
            String lastName = (String) result.get("lastName");
            String mobile = (String) result.get("mobile");
            String email = (String) result.get("email");
            String street = (String) result.get("street");
            String house = (String) result.get("house");
            String postal = (String) result.get("postal");
            String city = (String) result.get("city");
            String state = (String) result.get("state");
            String ccode = (String) result.get("ccode");

            if (!TextUtils.isEmpty(company)) {
                companyNameField.setText(company);
            }
            if (!TextUtils.isEmpty(cvr)) {
                registrationNumberField.setText(cvr);
            }
            if (!TextUtils.isEmpty(municipality)) {
                municipalityField.setText(municipality);
            }
            if (!TextUtils.isEmpty(ean)) {
                eanField.setText(ean);
            }
            if (!TextUtils.isEmpty(www)) {
                webpageField.setText(www);
            }
            if (!TextUtils.isEmpty(firstName)) {
                firstNameField.setText(firstName);
            }
            if (!TextUtils.isEmpty(lastName)) {
                lastNameField.setText(lastName);
            }
            if (!TextUtils.isEmpty(mobile)) {
                mobileField.setText(mobile);
            }
            if (!TextUtils.isEmpty(email)) {
                emailField.setText(email);
                emailRepeatField.setText(email);
            }
            if (!TextUtils.isEmpty(street)) {
                streetField.setText(street);
            }
            if (!TextUtils.isEmpty(house)) {
                houseField.setText(house);
            }
            if (!TextUtils.isEmpty(postal)) {
                postalField.setText(postal);
            }
            if (!TextUtils.isEmpty(city)) {
                cityField.setText(city);
            }
            if (!TextUtils.isEmpty(state)) {
                stateField.setText(state);
            }

            // The reverse of what onClick does when sending: the loaded code is looked up in
            // countryCodes, and its index becomes the spinner position.
            int id = Arrays.asList(countryCodes).indexOf(ccode);
            countrySpinner.setSelection(id);
        } else {
            CustomToast toast = CustomToast.makeToast(activity, "", Toast.LENGTH_SHORT);
            toast.setText(R.string.reg_error_connection);
            toast.show();
            // Without the user data the edit form cannot be filled, so the host activity is closed
            // after the toast.
            activity.finish();
        }
    }

    /**
     * Marks the field through AppUtils.markInputErrorWithHint on every call, but goes further only
     * for the first error of a submit: a field that already has focus gets a toast with the
     * message, and any other field requests focus. Later errors in the same submit stay marked
     * without moving focus, and errorShown set here stops onClick from starting the save.
     */
    private void showFieldError(EditText view, String message) {
        AppUtils.markInputErrorWithHint(view, message);
        if (!errorShown) {
            if (view.isFocused()) {
                CustomToast.makeToast(view.getContext(), message, Toast.LENGTH_SHORT).show();
            } else {
                view.requestFocus();
            }
            errorShown = true;
        }
    }

    /**
     * Applies the save task's status code. 0 and 20 show a connection error and keep the form
     * open; 1 shows a success toast and finishes the host activity; 2 marks the username field
     * with the user-exists message; any other code does nothing. onActivityCreated also calls it
     * when a save finished while the views were gone.
     */
    void handleRegisterResult(int statuscode) {
        // Handled once: a re-created screen does not get the result again.
        registerTask = null;
        // Created with empty text and filled in per case; the user-exists case and the default
        // case never show it.
        CustomToast toast = CustomToast.makeToast(activity, "", Toast.LENGTH_SHORT);
        switch (statuscode) {
            case 0:
            case 20:
                toast.setText(R.string.reg_error_connection);
                toast.show();
                break;
            case 1:
                if (editMode) {
                    toast.setText(R.string.user_info_save_success);
                    // Only the edit path sets RESULT_OK before finishing; the registration path
                    // sets no result here.
                    activity.setResult(Activity.RESULT_OK);
                } else {
                    toast.setText(R.string.reg_success);
                }
                toast.show();
                activity.finish();
                break;
            case 2:
                // If user already exists, show error under username field
                AppUtils.markInputErrorWithHint(usernameField,
                        getString(R.string.reg_error_user_exists));
                // Same pattern as showFieldError: a toast when the field already has focus,
                // otherwise focus moves there. The form stays open so another username can be
                // entered.
                if (usernameField.hasFocus()) {
                    CustomToast.makeToast(usernameField.getContext(),
                            getString(R.string.reg_error_user_exists), Toast.LENGTH_SHORT).show();
                } else {
                    usernameField.requestFocus();
                }
                break;
            default:
                break;
        }
    }
}
