/*
 * Shows the user's profile, the charger email, phone and language, the map-filter checkboxes and
 * the RFID card list, and sends edits to SettingsSyncService as started-service intents.
 * onCreateView binds the views and restores the scroll offset. onActivityCreated finds the
 * activity's shared progress bar, builds the saving dialog, registers a SettingsReceiver for
 * "action.settings.show" local broadcasts and then fills the views. updateViews reads everything
 * from the DataCache singleton; if any part is missing, it asks the service for all of it instead
 * of drawing. Every save, whether RFID, filters or charger info, uses the "action.settings.set"
 * action and differs only in its extra bundle key.
 */
package com.vg.tipcharge.ui.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.vg.tipcharge.R;
import com.vg.tipcharge.io.DataCache;
import com.vg.tipcharge.io.SettingsSyncService;
import com.vg.tipcharge.ui.ChangePassActivity;
import com.vg.tipcharge.ui.RegisterActivity;
import com.vg.tipcharge.ui.elems.MessageDialog;
import com.vg.tipcharge.ui.elems.ProgressDialogBuilder;
import com.vg.tipcharge.ui.elems.TipProgressBar;
import com.vg.tipcharge.ui.helpers.UiUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public final class UserSettingsFragment extends Fragment implements View.OnClickListener, RfidEditListener, ChargerInfoListener {

	private Button editPersonalButton, changePasswordButton;
	private ImageButton editChargerButton, saveFiltersButton;
	private TextView userValue, addressValue, emailValue, phoneValue, 
		emailChValue, phoneChValue, langChValue;
	private TableLayout settingsTable;
	/**
	 * Package-private so that ScrollToPosition can scroll it.
	 */
	ScrollView settingsScroll;

	/**
	 * Read by SettingsReceiver for save feedback; it exists only between onActivityCreated and
	 * onDestroyView.
	 */
	MessageDialog savingDialog;
	/**
	 * Found in the activity's layout, not this fragment's, so it is shared; this fragment's show
	 * and release calls use the "settings" tag.
	 */
	TipProgressBar progressBar;

	/**
	 * The receiver keeps a reference to this fragment. It is registered in onActivityCreated and unregistered in
	 * onDestroyView, so it only reaches the fragment between those two calls.
	 */
	private final BroadcastReceiver syncReceiver = new SettingsReceiver(UserSettingsFragment.this);
	
	/*========================================================
	 * Fragment implementation
	 ========================================================*/
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the FragmentManager adds the returned view to the
		// container itself.
		View rootView = inflater.inflate(R.layout.fragment_user_setttings,
				container, false);
		// A colon is appended at runtime to each of these three label texts every time the layout
		// is inflated.
		TextView text = (TextView) rootView.findViewById(R.id.emailChText);
		text.append(":");
		text = (TextView) rootView.findViewById(R.id.phoneChText);
		text.append(":");
		text = (TextView) rootView.findViewById(R.id.langChText);
		text.append(":");

		//populate references of Views
		settingsTable = ((TableLayout) rootView.findViewById(R.id.settingsTable));
		userValue = ((TextView) rootView.findViewById(R.id.userValue));
		addressValue = ((TextView) rootView.findViewById(R.id.addressValue));
		emailValue = ((TextView) rootView.findViewById(R.id.emailValue));
		phoneValue = ((TextView) rootView.findViewById(R.id.phoneValue));
		emailChValue = ((TextView) rootView.findViewById(R.id.emailChValue));
		phoneChValue = ((TextView) rootView.findViewById(R.id.phoneChValue));
		langChValue = ((TextView) rootView.findViewById(R.id.langChValue));
		// All four buttons route to onClick, which switches on their view ids.
		editPersonalButton = ((Button) rootView.findViewById(R.id.editPersonalInfo));
		changePasswordButton = ((Button) rootView.findViewById(R.id.changePassword));
		editChargerButton = (ImageButton) rootView.findViewById(R.id.editChargerInfo);
		saveFiltersButton = (ImageButton) rootView.findViewById(R.id.saveMapFilters);
		
		//set listeners.
		editPersonalButton.setOnClickListener(this);
		changePasswordButton.setOnClickListener(this);
		editChargerButton.setOnClickListener(this);
		saveFiltersButton.setOnClickListener(this);
		
		settingsScroll = (ScrollView) rootView.findViewById(R.id.settingsScroll);
		
		//restore previous state
		if (savedInstanceState != null) {
			// This key must match the one written in onSaveInstanceState.
			int scrollPos = savedInstanceState.getInt("scroll_amount");
			// The scroll is posted because the ScrollView's child has not been measured yet, and
			// scrollTo clamps the offset to the child's size, which would pin it to zero at this
			// point.
			settingsScroll.post(new ScrollToPosition(UserSettingsFragment.this, scrollPos));
		}
			

		return rootView;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		//only update views here when the user changed personal info.
		if (requestCode == 16 && resultCode == Activity.RESULT_OK) {
			// This is reached only for request 16 with RESULT_OK; a cancelled edit leaves the
			// views as they were.
			updateViews();
		}
	}
	
	/**
	 * Called by RfidEditFragment, which gets this fragment as its listener in onClick.
	 */
	@Override
	public void saveRfid(String pin, String id) {
		//request service to save current rfid parameters.
		Bundle args = new Bundle();
		args.putString("pin", pin);
		args.putString("id", id);
		// The pin and id travel together in a nested Bundle under "rfidParams"; nothing is stored
		// locally here.
		Intent i = new Intent(getActivity(), SettingsSyncService.class);
		i.setAction("action.settings.set");
		i.putExtra("rfidParams", args);
		getActivity().startService(i);
	}	

	/*========================================================
	 * Custom methods
	 ========================================================*/
	
	/**
	 * Updates altered views after request.
	 */
	final void updateViews() {
		View rootView = getView();
		
		// getView is null before creation and after onDestroyView, and getActivity is null while
		// the fragment is detached; in either case there is nothing to draw into.
		if (rootView == null || getActivity() == null)
			return;
		
		//populate current info.
		DataCache cache = DataCache.getInstance();
		HashMap<String, String> user = cache.getMap();
		Bundle charger = cache.getConfigBundle();
		Bundle personal = cache.getProfileBundle();
		List<HashMap<String, String>> list = cache.getItemList();
		
		// All four groups must be present. If any one is null, the service is asked for userInfo,
		// userSettings and rfidSettings, and the old texts stay on screen. The buttons stay off
		// until SettingsReceiver gets an updateViews response with responseMsg 1.
		if (user == null || personal == null || charger == null || list == null) {
			//some data is missing; request it from the sync service.
			setButtonsEnabled(false);
			
			Intent i = new Intent(getActivity(), SettingsSyncService.class);
			i.setAction("action.settings.get");
			i.putExtra("userInfo", true);
			i.putExtra("userSettings", true);
			i.putExtra("rfidSettings", true);
			getActivity().startService(i);
			return;
		}
	
		// Only the business and municipality account types see the rows toggled below.
		boolean chargerVisible = user.get("type").equals("business") || 
				user.get("type").equals("municipality");
		final int visibility = chargerVisible ? View.VISIBLE : View.GONE;
		
		// Children 8 through 13 of settingsTable, six rows, share this visibility, so adding or
		// moving rows in the layout changes which ones are hidden.
		for (int i = 8; i < 14; i++)
			settingsTable.getChildAt(i).setVisibility(visibility);
		
		// HashMap.get and Bundle.getString give null for absent keys, and TextUtils.isEmpty treats
		// null like an empty string, so a missing field shows settings_unknown.
		String nameStr = user.get("user");
		String addressStr = user.get("address");
		String emailStr = user.get("email");
		String phoneStr = user.get("mobile");
		
		String emailChStr = personal.getString("email");
		String phoneChStr = personal.getString("mobile");
		String langChStr = personal.getString("language");
		
		//user info.
			
		if (TextUtils.isEmpty(nameStr))
			userValue.setText(R.string.settings_unknown);
		else
			userValue.setText(nameStr);
		if (TextUtils.isEmpty(addressStr))
			addressValue.setText(R.string.settings_unknown);
		else
			addressValue.setText(addressStr);
		if (TextUtils.isEmpty(emailStr))
			emailValue.setText(R.string.settings_unknown);
		else
			emailValue.setText(emailStr);
		if (TextUtils.isEmpty(phoneStr))
			phoneValue.setText(R.string.settings_unknown);
		else
			phoneValue.setText(phoneStr);
		
		//user change info.
		if (TextUtils.isEmpty(emailChStr))
			emailChValue.setText(R.string.settings_unknown);
		else
			emailChValue.setText(emailChStr);
		if (TextUtils.isEmpty(phoneChStr))
			phoneChValue.setText(R.string.settings_unknown);
		else
			phoneChValue.setText(phoneChStr);
		
		if (TextUtils.isEmpty(langChStr)) {
			langChValue.setText(R.string.settings_unknown);
		} else {
			// The two arrays must have the same order and length, because the display name is
			// taken at the code's index. A code that is not among them is shown as it is.
			List<String> langs = Arrays.asList(getResources().getStringArray(R.array.lang_codes_ch_array));
			String langCh = !langs.contains(langChStr) ? langChStr
					: getResources().getStringArray(R.array.lang_ch_array)[langs.indexOf(langChStr)];
			langChValue.setText(langCh);
		}
		
		// Bundle.getBoolean gives false for a missing key, so an absent filter shows unchecked.
		// These twelve keys and checkboxes must stay in step with the ones written by the
		// saveMapFilters branch of onClick.
		boolean available = charger.getBoolean("available");
		boolean fastCharge = charger.getBoolean("dc");
		boolean mode3 = charger.getBoolean("mode3");
		boolean v230 = charger.getBoolean("v230");
		boolean v400 = charger.getBoolean("v400");
		boolean a10 = charger.getBoolean("a10");
		boolean a16 = charger.getBoolean("a16");
		boolean a32 = charger.getBoolean("a32");
		boolean creditCard = charger.getBoolean("ccard");
		boolean rfid = charger.getBoolean("rfid");
		boolean free = charger.getBoolean("free");
		boolean sms = charger.getBoolean("sms");
		
		//map filters
		CheckBox availCh = (CheckBox) rootView.findViewById(R.id.checkBoxAvailable);
		availCh.setChecked(available);
		
		CheckBox mode3Ch = (CheckBox) rootView.findViewById(R.id.checkBoxMode3);
		mode3Ch.setChecked(mode3);
		CheckBox v230Ch = (CheckBox) rootView.findViewById(R.id.checkBoxVol1);
		v230Ch.setChecked(v230);
		CheckBox v400Ch = (CheckBox) rootView.findViewById(R.id.checkBoxVol2);
		v400Ch.setChecked(v400);
		CheckBox a10Ch = (CheckBox) rootView.findViewById(R.id.checkBoxAmp1);
		a10Ch.setChecked(a10);
		CheckBox a16Ch = (CheckBox) rootView.findViewById(R.id.checkBoxAmp2);
		a16Ch.setChecked(a16);
		CheckBox a32Ch = (CheckBox) rootView.findViewById(R.id.checkBoxAmp3);
		a32Ch.setChecked(a32);
		CheckBox fastChTypeCh = (CheckBox) rootView.findViewById(R.id.checkBoxFastCh);
		fastChTypeCh.setChecked(fastCharge);
		CheckBox creditcardCh = (CheckBox) rootView.findViewById(R.id.checkBoxCreditcard);
		creditcardCh.setChecked(creditCard);
		CheckBox rfidCh = (CheckBox) rootView.findViewById(R.id.checkBoxRFID);
		rfidCh.setChecked(rfid);
		CheckBox freeCh = (CheckBox) rootView.findViewById(R.id.checkBoxFree);
		freeCh.setChecked(free);
		CheckBox smsCh = (CheckBox) rootView.findViewById(R.id.checkBoxSMS);
		smsCh.setChecked(sms);
		
		//rfid info from view
		TextView noCardsText = (TextView) rootView.findViewById(R.id.noCardsText);
		LinearLayout rfidCardsLayout = (LinearLayout) rootView.findViewById(R.id.rfidCardsLayout);
		// Clearing first keeps repeated updateViews calls from stacking duplicate card rows.
		rfidCardsLayout.removeAllViews();
		if (list.isEmpty()) {
			noCardsText.setVisibility(View.VISIBLE);
			rfidCardsLayout.setVisibility(View.GONE);
		} else {
			noCardsText.setVisibility(View.GONE);
			rfidCardsLayout.setVisibility(View.VISIBLE);
			
			LayoutInflater inflater = (LayoutInflater) getActivity()
					.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
	
			// Each card adds a divider and then its row, and one more divider closes the list, so
			// two cards give divider, card, divider, card, divider.
			for (int i = 0; i < list.size(); i ++) {
				HashMap<String, String> card = list.get(i);
				// With a null root, the layout_ attributes on each XML root are not applied, and
				// addView gives the rows the LinearLayout's default params.
				View divider = inflater.inflate(R.layout.divider, null);
				View line = inflater.inflate(R.layout.rfid_line, null);
				
				TextView cardName = (TextView) line.findViewById(R.id.rfidCardName);
				TextView cardSerial = (TextView) line.findViewById(R.id.rfidCardSerial);
				TextView cardType = (TextView) line.findViewById(R.id.rfidCardType);
				View editButton = line.findViewById(R.id.editRfidInfo);
				
				String name = card.get("name");
				String serial = card.get("serial");
				int type;
				// Integer.parseInt throws NumberFormatException on null as well as on bad text, so
				// a missing or malformed type becomes 0. That matches no case below and leaves
				// cardType with its layout text.
				try {
					type = Integer.parseInt(card.get("type"));
				} catch (NumberFormatException ex) {
					type = 0;
				}
					
				
				// An empty or missing name or serial keeps whatever text the row layout defines.
				if (!TextUtils.isEmpty(name))
					cardName.setText(name);
				if(!TextUtils.isEmpty(serial))
					cardSerial.setText(serial);
				
				// Only type 3 gets an edit button; the other types, including unknown ones, leave
				// the button as the row layout has it.
				switch (type) {
				//pre paid card
				case 5:
					cardType.setText(R.string.rfid_type_prepaid);
					break;
				case 3:
					cardType.setText(R.string.rfid_type_pin);
					
					editButton.setVisibility(View.VISIBLE);
					editButton.setOnClickListener(this);
					// The tag is the card's index in the cached list; onClick reads it back as an
					// Integer and passes it on as "pos".
					editButton.setTag(i);
					break;
				case 1:
					cardType.setText(R.string.rfid_type_free);
					break;
				}
					
				rfidCardsLayout.addView(divider);
				rfidCardsLayout.addView(line);
			}
			rfidCardsLayout.addView(inflater.inflate(R.layout.divider, null));
		}
	}
	
	/**
	 * Enables/disables the edit and save buttons.
	 * @param enabled whether the buttons are enabled.
	 */
	void setButtonsEnabled(boolean enabled) {
		// Only these four are toggled; the edit buttons inside the RFID card rows keep their own
		// state.
		UiUtils.setEnabledAnimated(editPersonalButton, enabled);
		UiUtils.setEnabledAnimated(editChargerButton, enabled);
		UiUtils.setEnabledAnimated(changePasswordButton, enabled);
		UiUtils.setEnabledAnimated(saveFiltersButton, enabled);
	}

	/*========================================================
	 * Lifecycle control
	 ========================================================*/

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		progressBar = (TipProgressBar) getActivity().findViewById(R.id.progressBar);
		
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(syncReceiver, 
				new IntentFilter("action.settings.show"));
		
		ProgressDialogBuilder builder = new ProgressDialogBuilder(getActivity());
		savingDialog = builder.create();
		// The dialog is not cancelable, so it stays until SettingsReceiver hides it when the save
		// ends.
		savingDialog.setCancelable(false);
		savingDialog.setMessage(R.string.settings_saving);
		
		// This is called after registration so that, if the cache is incomplete and a fetch is
		// started, its broadcasts already have a receiver.
		updateViews();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// The ScrollView's offset is saved here and read back in onCreateView on re-creation.
		outState.putInt("scroll_amount", settingsScroll.getScrollY());
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(syncReceiver);
		
		// Releases this fragment's "settings" claim on the shared progress bar, since the
		// receiver, now unregistered, can no longer do it.
		progressBar.release("settings");
		
		// The dialog is dismissed so it does not outlive the view; a new one is built in
		// onActivityCreated.
		savingDialog.dismiss();
		savingDialog = null;
	}

	/*========================================================
	 * On Click implementation
	 ========================================================*/

	@Override
	public void onClick(View view) {
		// Every RFID card's edit button shares the editRfidInfo id, and its tag tells them apart.
		switch (view.getId()) {
		case R.id.changePassword:
			startActivity(new Intent(getActivity(), ChangePassActivity.class));
			break;
		case R.id.editPersonalInfo:
			Intent intent = new Intent(getActivity(), RegisterActivity.class);
			intent.setAction("com.vg.tipcharge.editUserInfo");
			// This must match the request code checked in onActivityResult.
			startActivityForResult(intent, 16);
			break;
		case R.id.editChargerInfo:
			// The dialog starts from the cached profile bundle, and its result comes back through
			// onChargerInfoSubmitted.
			ChargerInfoEditDialog info = new ChargerInfoEditDialog();
			//pass current info
			info.setArguments(DataCache.getInstance().getProfileBundle());
			info.setListener(UserSettingsFragment.this);
			info.show(getFragmentManager(), "ch_info_edit_fragment");
			break;
		case R.id.saveMapFilters:
			// The filters are read from the checkboxes as they are now, not from DataCache, and
			// the cache is not changed here.
			Bundle args = new Bundle();
			
			View rootView = getView();
			
			//map filters
			CheckBox availCh = (CheckBox) rootView.findViewById(R.id.checkBoxAvailable);
			args.putBoolean("available", availCh.isChecked());
			
			CheckBox mode3Ch = (CheckBox) rootView.findViewById(R.id.checkBoxMode3);
			args.putBoolean("mode3", mode3Ch.isChecked());
			CheckBox v230Ch = (CheckBox) rootView.findViewById(R.id.checkBoxVol1);
			args.putBoolean("v230", v230Ch.isChecked());
			CheckBox v400Ch = (CheckBox) rootView.findViewById(R.id.checkBoxVol2);
			args.putBoolean("v400", v400Ch.isChecked());
			CheckBox a10Ch = (CheckBox) rootView.findViewById(R.id.checkBoxAmp1);
			args.putBoolean("a10", a10Ch.isChecked());
			CheckBox a16Ch = (CheckBox) rootView.findViewById(R.id.checkBoxAmp2);
			args.putBoolean("a16", a16Ch.isChecked());
			CheckBox a32Ch = (CheckBox) rootView.findViewById(R.id.checkBoxAmp3);
			args.putBoolean("a32", a32Ch.isChecked());
			CheckBox fastChTypeCh = (CheckBox) rootView.findViewById(R.id.checkBoxFastCh);
			args.putBoolean("dc", fastChTypeCh.isChecked());
			CheckBox creditcardCh = (CheckBox) rootView.findViewById(R.id.checkBoxCreditcard);
			args.putBoolean("ccard", creditcardCh.isChecked());
			CheckBox rfidCh = (CheckBox) rootView.findViewById(R.id.checkBoxRFID);
			args.putBoolean("rfid", rfidCh.isChecked());
			CheckBox freeCh = (CheckBox) rootView.findViewById(R.id.checkBoxFree);
			args.putBoolean("free", freeCh.isChecked());
			CheckBox smsCh = (CheckBox) rootView.findViewById(R.id.checkBoxSMS);
			args.putBoolean("sms", smsCh.isChecked());
			
			
			Intent mapFilterIntent = new Intent(getActivity(), SettingsSyncService.class);
			mapFilterIntent.setAction("action.settings.set");
			mapFilterIntent.putExtra("mapFilterParams", args);
			
			getActivity().startService(mapFilterIntent);
			
			break;
		// The tag read here is the Integer list index that updateViews sets on PIN cards.
		case R.id.editRfidInfo:
			//get the index of current card.
			int index = (Integer) view.getTag();
			
			RfidEditFragment rfidDialog = new RfidEditFragment();
			Bundle arg = new Bundle();
			arg.putInt("pos", index);
			
			rfidDialog.setArguments(arg);
			rfidDialog.setListener(UserSettingsFragment.this);
			rfidDialog.show(getFragmentManager(), "rfid_edit_fragment");
			break;
		}
	}
	
	@Override
	public void onChargerInfoSubmitted(String mobile, String email,
			String language) {
		//save obtained information.
		Bundle params = new Bundle();
		// These keys are the same ones updateViews reads from the profile bundle.
		params.putString("email", email);
		params.putString("mobile", mobile);
		params.putString("language", language);
		
		Intent settingsSetIntent = new Intent(getActivity(), SettingsSyncService.class);
		settingsSetIntent.setAction("action.settings.set");
		settingsSetIntent.putExtra("chInfoParams", params);
		
		// This is sent as "chInfoParams", beside the "rfidParams" and "mapFilterParams" variants
		// of the same action.
		getActivity().startService(settingsSetIntent);
	}
}
