package com.vg.tipcharge.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Toast;

import com.vg.tipcharge.R;
import com.vg.tipcharge.io.AppUtils;
import com.vg.tipcharge.ui.elems.CustomToast;
import com.vg.tipcharge.ui.elems.TipToggler;
import com.vg.tipcharge.ui.helpers.BitmapUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Form for submitting a new charger. Uploading and location requests go to a ChargerFragment kept
 * under the tag "add_task", which outlives this fragment's views.
 */
public final class AddChargerFragment extends Fragment implements
android.view.View.OnClickListener {
private String[] countryCodes;

private CheckBox checkBoxFastCharge;
private CheckBox ownerCheckBox;
private CheckBox creditCardCheckBox;
private CheckBox rfidCheckBox;
private CheckBox checkBoxSms;
private CheckBox freeCheckBox;

private ImageButton clearImageButton;
private ImageView chargerImageView;

private EditText nameField;
private EditText addressField;
private EditText cityField;
private EditText zipCodeField;
private EditText regionField;

private Uri imageUri;
private Bitmap imageBitmap;

private ChargerFragment addTask;
private android.support.v4.app.FragmentManager fragmentManager;
private Fragment plugFragment;

private TipToggler featuresToggler;
private Spinner countrySpinner;

private CustomToast messageToast;

ScrollView scrollView;
/**
 * Read back after re-creation and applied by ScrollRestorer.
 */
int scrollPosition = 0;

Location location = null;

private void showImagePreview() {
if (imageBitmap != null) {
chargerImageView.setImageBitmap(imageBitmap);
// Display the "clear image" button.
clearImageButton.setVisibility(View.VISIBLE);
}
}

/**
 * Set bitmap variable to null and reset charger image.
 */
private void clearImage() {
imageBitmap = null;
imageUri = null;
// Reset the image displayed in imageView.
chargerImageView.setImageResource(R.drawable.default_image);
// Hide the 'clear image' button.
clearImageButton.setVisibility(View.GONE);
}

@Override
public final View onCreateView(LayoutInflater inflater,
                               ViewGroup container, Bundle savedInstanceState) {
// Get the saved image Uri.
if (savedInstanceState != null) {
// Restored early because the camera result reads the photo from imageUri. If the fragment is
// re-created while the camera is open, the path would otherwise be lost.
imageUri = savedInstanceState
.getParcelable("tipcharge.file.uri");
}
View rootView = inflater.inflate(R.layout.fragment_add_charger,
container, false);
// Instantiate the toast that we're going to use
// for messaging.
messageToast = CustomToast.makeToast(getActivity(), "",
Toast.LENGTH_LONG);

scrollView = (ScrollView) rootView.findViewById(R.id.addChargerScroll);

if (savedInstanceState != null) {
scrollPosition = savedInstanceState.getInt("tipcharge.scroll");
// Posted to the view so the scroll is applied after layout; it cannot be applied from inside
// onCreateView.
scrollView.post(new ScrollRestorer(this));
}
// Initialize the charger add form view
// elements.
nameField = (EditText) rootView.findViewById(R.id.nameValue);
addressField = (EditText) rootView.findViewById(R.id.addressValue);
cityField = (EditText) rootView.findViewById(R.id.cityValue);
zipCodeField = (EditText) rootView.findViewById(R.id.zipCodeValue);
regionField = (EditText) rootView.findViewById(R.id.regionValue);
// Set onClick listener to the Get address button
// found inside the layout resource.
final View getAddressBtn = rootView.findViewById(R.id.getAddress);
getAddressBtn.setOnClickListener(this);
// Set onClick listener to the take image button.
final View takeImageBtn = rootView
.findViewById(R.id.takeImageButton);
takeImageBtn.setOnClickListener(this);
// Set onClick listener to the use gallery button.
final View useGalleryBtn = rootView
.findViewById(R.id.galleryButton);
useGalleryBtn.setOnClickListener(this);
// Set onClick listener to the submit button.
final View submitBtn = rootView.findViewById(R.id.submitButton);
submitBtn.setOnClickListener(this);

featuresToggler = (TipToggler) rootView
.findViewById(R.id.featuresToggler);
featuresToggler.setOnClickListener(this);

clearImageButton = (ImageButton) rootView
.findViewById(R.id.clearImgButton);
clearImageButton.setOnClickListener(this);

checkBoxFastCharge = (CheckBox) rootView.findViewById(R.id.checkBoxFastCh);
ownerCheckBox = (CheckBox) rootView.findViewById(R.id.checkBoxOwner);
creditCardCheckBox = (CheckBox) rootView.findViewById(R.id.checkBoxCreditcard);
rfidCheckBox = (CheckBox) rootView.findViewById(R.id.checkBoxRFID);
freeCheckBox = (CheckBox) rootView.findViewById(R.id.checkBoxFree);
checkBoxSms = (CheckBox) rootView.findViewById(R.id.checkBoxSMS);

chargerImageView = (ImageView) rootView
.findViewById(R.id.chargerImageView);

if (savedInstanceState != null) {
// Restore the picture.
imageBitmap = savedInstanceState.getParcelable("tipcharge.bitmap");
showImagePreview();
}
// Spinner for countries
countrySpinner = (Spinner) rootView
.findViewById(R.id.countrySelector);
// Spinner positions index countryCodes on submit, so country_array and country_code_array must
// stay the same length and order.
final ArrayAdapter<CharSequence> adapter = ArrayAdapter
.createFromResource(getActivity(),
R.array.country_array,
R.layout.simple_spinner_item);
// Specify the layout to use when the list of choices appears.
adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
// Apply the adapter to the spinner.
countrySpinner.setAdapter(adapter);
// Read country code array
countryCodes = getResources().getStringArray(R.array.country_code_array);

// Select the country of the default locale.
final String countryCode = Locale.getDefault().getCountry();
// indexOf gives -1 when the locale's country is not in the code array.
final int index = Arrays.asList(countryCodes).indexOf(countryCode);
countrySpinner.setSelection(index);

return rootView;

}

/**
 * Resets the input fields to their default values.
 */
public final void resetForm() {

nameField.setText("");
addressField.setText("");
cityField.setText("");
zipCodeField.setText("");
regionField.setText("");

ownerCheckBox.setChecked(false);
creditCardCheckBox.setChecked(false);
rfidCheckBox.setChecked(false);
freeCheckBox.setChecked(false);
checkBoxSms.setChecked(false);
checkBoxFastCharge.setChecked(false);
ownerCheckBox.setChecked(false);

clearImage();

// Only replaced if a plug fragment was created before; the new instance drops the plugs entered so
// far.
if (plugFragment != null) {
plugFragment = new PlugsFragment();
final android.support.v4.app.FragmentTransaction transaction = fragmentManager
.beginTransaction();
transaction.replace(R.id.plugsContainer, plugFragment, "plug_fragment");

// The fresh plug fragment stays visible only while the plugs side of the toggler is checked.
if (!featuresToggler.isRightChecked()) {
transaction.hide(plugFragment);
}
transaction.commit();
}
}

/**
 * Request codes 200 and 300 must match the camera and gallery launches in onClick.
 */
@Override
public final void onActivityResult(final int requestCode,
                                   final int resultCode, Intent data) {
// Result of the camera app.
if (requestCode == 200) {
// Picture taken and the user is returned
// with the result.
if (resultCode == Activity.RESULT_OK) {
if (imageBitmap != null) {
// Clear preview bitmap.
imageBitmap = null;
}
// Decode captured file.
imageBitmap = BitmapUtils.decodeFile(new File(imageUri.getPath()));
// Show Image preview.
showImagePreview();
// Change focus to image view.
chargerImageView.requestFocus();
} else if (resultCode == Activity.RESULT_CANCELED) {
// The user has canceled the camera task.
// Set the toast's text.
messageToast.setText(R.string.toast_cam_cancel);
// Show the message to the user.
messageToast.show();
} else {
// Some unexpected error happened.
// Set the toast's text.
messageToast.setText(R.string.toast_cam_error);
// Show the message to the user.
messageToast.show();
}
}

// Result of the gallery app.
if (requestCode == 300) {
if (resultCode == Activity.RESULT_OK) {
// A picture was chosen from the gallery and the
// result was OK.
if (imageBitmap != null) {
// Clear preview bitmap.
imageBitmap = null;
}
// Set imgUri from gallery.
final Uri originalUri = data.getData();
String imagePath = null;
final String[] imageProjection = { MediaStore.Images.Media.DATA };
final Cursor imageCursor = new android.support.v4.content.CursorLoader(
      getActivity(), originalUri, imageProjection, null, null, null)
      .loadInBackground();
// The DATA column is tried first. If there is no cursor or no path, the URI's own path is used.
if (imageCursor != null) {
final int columnIndex = imageCursor
.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
imageCursor.moveToFirst();
imagePath = imageCursor.getString(columnIndex);
imageCursor.close();
}
if (imagePath == null) {
// No path from the cursor. We'll get the path
// directly from data.
imagePath = originalUri.getPath();
}
// imageUri is replaced so the submit uploads the gallery file and not an earlier camera file.
imageUri = Uri.fromFile(new File(imagePath));
// Prepare image for preview.
imageBitmap = BitmapUtils.decodeFile(new File(imageUri.getPath()));
// Set the preview on imageView.
showImagePreview();
} else if (resultCode == Activity.RESULT_CANCELED) {
// User returned without choosing an image from
// the gallery.
// Set the message text.
messageToast.setText(R.string.toast_gallery_cancel);
// Show the toast.
messageToast.show();
} else {
// Return some unexpected error message.
messageToast.setText(R.string.toast_gallery_error);
messageToast.show();
}
}
}

@Override
public final void onActivityCreated(Bundle savedInstanceState) {
super.onActivityCreated(savedInstanceState);

fragmentManager = getFragmentManager();

// Looked up by tag so a re-created fragment reuses the existing task instead of adding a second
// one.
addTask = (ChargerFragment) fragmentManager
.findFragmentByTag("add_task");

// Instantiate task to add charger
if (addTask == null) {
addTask = new ChargerFragment();
fragmentManager.beginTransaction()
.add(addTask, "add_task").commit();
}
// Rebinds the task to this instance; it is cleared again in onDestroyView().
addTask.setCaller(this);
}

@Override
public final void onSaveInstanceState(Bundle outState) {
super.onSaveInstanceState(outState);
// Keys must match those read in onCreateView. Absent values are simply not restored.
if (imageUri != null) {
// Save image uri variable as a parcelable
outState.putParcelable("tipcharge.file.uri", imageUri);
}

if (imageBitmap != null) {
outState.putParcelable("tipcharge.bitmap", imageBitmap);
}

outState.putInt("tipcharge.scroll", scrollView.getScrollY());
}

@Override
public final void onStart() {
super.onStart();

// The plugs side of the toggler replaces the single fast-charge checkbox, so the checkbox is
// hidden while it is checked.
if (featuresToggler.isRightChecked()) {
checkBoxFastCharge.setVisibility(View.GONE);
plugFragment = fragmentManager.findFragmentByTag("plug_fragment");
if (plugFragment != null && plugFragment.isHidden()) {
fragmentManager.beginTransaction()
.show(plugFragment).commit();
}
} else {
checkBoxFastCharge.setVisibility(View.VISIBLE);
}
}

@Override
public final void onStop() {
super.onStop();
// If the plug fragment exists, hide it.
if (plugFragment != null) {
fragmentManager.beginTransaction()
.hide(plugFragment).commitAllowingStateLoss();
}
}

/**
 * A null location changes nothing. Otherwise it supplies lat and lon on submit and adds
 * EditTextWatchers. The address field only gets a watcher if it already has text.
 */
public final void onLocationReceived(Location location) {
// Check if the location is null
if (location != null) {
this.location = location;
// If the address field is not empty
if (!addressField.getText().toString().equals("")) {
// Listen for changes in the field
addressField
.addTextChangedListener(new EditTextWatcher(this,
addressField));
}
cityField.addTextChangedListener(new EditTextWatcher(this, cityField));
zipCodeField
.addTextChangedListener(new EditTextWatcher(this,
zipCodeField));
regionField
.addTextChangedListener(new EditTextWatcher(this,
regionField));
}
}

/**
 * An address field filled from the location was edited: the location no longer matches the address.
 */
void onTextEdited() {
location = null;
}

@Override
public final void onDestroyView() {
super.onDestroyView();
addTask.setCaller(null);
}

@Override
public final void onClick(View v) {
switch (v.getId()) {
case R.id.submitButton:
String address = "";
String plugs = "";
final List<NameValuePair> formValues = new ArrayList<NameValuePair>();
final String name = nameField.getText().toString().trim();
address = addressField.getText().toString().trim();
final String city = cityField.getText().toString().trim();
final String zipCode = zipCodeField.getText().toString().trim();
final String region = regionField.getText().toString().trim();

boolean formEmpty = false;

String house = "";

// Name, address and city are required. Every empty one is marked, but only the first in that order
// gets focus, tracked by formEmpty.
if (name.equals("")) {
AppUtils.markInputError(nameField);
// Request focus for the charger name field.
nameField.requestFocus();
formEmpty = true;
}
if (address.equals("")) {
AppUtils.markInputError(addressField);
if (!formEmpty) {
formEmpty = true;
// Request focus for the address field.
addressField.requestFocus();
}
}
if (city.equals("")) {
AppUtils.markInputError(cityField);
if (!formEmpty) {
formEmpty = true;
// Request focus for the city field.
cityField.requestFocus();
}
}
if (!formEmpty) {

// Gets country from adapter
final String country = countryCodes[countrySpinner
.getSelectedItemPosition()];

// Search for a number in the String

final Pattern p = Pattern.compile("\\d+");
final Matcher m = p.matcher(address);
if (m.find()) {
house = m.group();
address = m.replaceFirst("").trim();
}

// Built in card, rfid, sms, free order, for example ["card","sms"]. Sent only when at least one
// box is checked.
final JSONArray payments = new JSONArray();

if (creditCardCheckBox.isChecked()) {
payments.put("card");
}
if (rfidCheckBox.isChecked()) {
payments.put("rfid");
}
if (checkBoxSms.isChecked()) {
payments.put("sms");
}
if (freeCheckBox.isChecked()) {
payments.put("free");
}

if (featuresToggler.isRightChecked()) {
// Get the plugs from the plugs fragment. We need to
// check if the fragment exists.
if (plugFragment != null && !plugFragment.isHidden()) {
plugs = ((PlugsFragment) plugFragment).getPlugs();
}
} else if (checkBoxFastCharge.isChecked()) {
// Determine fast charge checkbox status
try {
// Produces one plug object, {"mode":4,"current":"DC","number":1}, as a string.
final JSONObject charge = new JSONObject();
charge.put("mode", 4);
charge.put("current", "DC");
charge.put("number", 1);
plugs = charge.toString();
} catch (final JSONException e) {
// Do nothing. This should never happen.
}
}

// Street, city and country code are always sent; the other values only when non-empty.
formValues.add(new BasicNameValuePair("street", address));
formValues.add(new BasicNameValuePair("city", city));
formValues.add(new BasicNameValuePair("ccode", country));
if (!house.equals("")) {
formValues.add(new BasicNameValuePair("house", house));
}
if (!name.equals("")) {
formValues.add(new BasicNameValuePair("title", name));
}
if (!zipCode.equals("")) {
formValues.add(new BasicNameValuePair("zipcode", zipCode));
}
if (!region.equals("")) {
formValues.add(new BasicNameValuePair("state", region));
}
if (!plugs.equals("")) {
formValues.add(new BasicNameValuePair("plugs", plugs));
}
if (ownerCheckBox.isChecked()) {
formValues.add(new BasicNameValuePair("owner", "true"));
}
if (payments.length() != 0) {
formValues.add(new BasicNameValuePair("payments", payments.toString()));
}
// Coordinates are sent only if onLocationReceived has delivered a location.
if (location != null) {
final String lat = String.valueOf(location.getLatitude());
final String lon = String.valueOf(location.getLongitude());
formValues.add(new BasicNameValuePair("lat", lat));
formValues.add(new BasicNameValuePair("lon", lon));
}
// Add charger to the server.
addTask.addCharger(formValues, imageUri);
} else {
// Set the toast's text.
messageToast
.setText(R.string.fragment_charger_empty_fields);
// Show the message to the user.
messageToast.show();
}
break;
case R.id.getAddress:
addTask.requestLocation();
break;
case R.id.clearImgButton:
clearImage();
break;
case R.id.takeImageButton:
// Create intent to call native camera application.
final Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
// Every capture uses the same ChargerPics/charger.jpg, so a new photo overwrites the previous one.
final File chargerImageFile = new File(
      getActivity().getExternalFilesDir(
            Environment.DIRECTORY_PICTURES),
      "ChargerPics");
// The file where the image is to be saved, or null if
// the directory isn't available.
final File file = !chargerImageFile.exists() && !chargerImageFile.mkdirs() ? null
      : new File(
      chargerImageFile.getPath() + File.separator
            + "charger.jpg");
if (file == null) {
messageToast.setText(R.string.toast_cam_error);
messageToast.show();
break;
}
// Must be set before launch because onActivityResult decodes the captured photo from this URI.
imageUri = Uri.fromFile(file);
cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
startActivityForResult(cameraIntent,
      200);
break;
case R.id.galleryButton:
// Create new intent to open gallery app.
final Intent intentGallery = new Intent();
// Set the intent type of retrieving data.
intentGallery.setType("image/*");
intentGallery
.setAction(Intent.ACTION_GET_CONTENT);
startActivityForResult(intentGallery,
      300);
break;
case R.id.featuresToggler:
nameField.clearFocus();
addressField.clearFocus();
cityField.clearFocus();
zipCodeField.clearFocus();
regionField.clearFocus();
if (featuresToggler.isRightChecked()) {
// Get the plug fragment based on its tag. If it exists
// we'll show it, otherwise we'll add it.
plugFragment = fragmentManager.findFragmentByTag("plug_fragment");
if (plugFragment == null) {
plugFragment = new PlugsFragment();
fragmentManager
      .beginTransaction()
      .add(R.id.plugsContainer, plugFragment, "plug_fragment")
      .commit();
} else {
fragmentManager.beginTransaction()
.show(plugFragment).commit();
}
checkBoxFastCharge.setVisibility(View.GONE);
} else {
// If the plug fragment was shown, it should be
// hidden by the current transaction.
if (plugFragment != null && plugFragment.isVisible()) {
fragmentManager.beginTransaction()
.hide(plugFragment).commit();
}
checkBoxFastCharge.setVisibility(View.VISIBLE);
}
break;
}
}
}// AddChargerFragment
