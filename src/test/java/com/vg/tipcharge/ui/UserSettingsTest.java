/*
 * Checks the settings tab of the user screen against data fetched from the app server. It covers
 * the account fields, the map filter checkboxes, the charger contact dialog of a business account,
 * the RFID card PIN dialog and the links to edit the account. openSettings logs in, opens the
 * screen, clicks the fifth tab and waits until the save button is enabled, which marks loaded
 * data. save clicks, runs the started services and waits for a toast. Stored values are then
 * checked by clearing DataCache and fetching again through TipChargeApi.
 */
package com.vg.tipcharge.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.vg.tipcharge.R;
import com.vg.tipcharge.io.DataCache;
import com.vg.tipcharge.io.TipChargeApi;

import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The settings page of the user screen, against the app server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UserSettingsTest {
	/**
	 * Set by openSettings, which each test calls before touching these fields.
	 */
	private UserActivity activity;
	private View page;

	@Before
	public void setUp() {
		Jobs.fresh();
		Jobs.locationService();
	}

	/** Opens the user screen on the settings tab and lets the page fetch its data. */
	private void openSettings(String name, String password) throws Exception {
		// The login must come before building the activity, since the screen finishes at once
		// without a session.
		Jobs.loggedIn(name, password);
		activity = Robolectric.buildActivity(UserActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), UserActivity.class)).setup().get();
		((ViewGroup) ((ViewGroup) activity.findViewById(R.id.tabView)).getChildAt(0)).getChildAt(4).performClick();
		Jobs.idle();
		page = activity.findViewById(R.id.settingsScroll);
		// The page fetches through a started service that the test runner does not run by itself;
		// the save button turns enabled only once the data is shown.
		Jobs.runStartedServices();
		Jobs.until(() -> page.findViewById(R.id.saveMapFilters).isEnabled());
	}

	private String text(int id) {
		return ((TextView) page.findViewById(id)).getText().toString();
	}

	/** Clicks the view, runs the save it starts, and waits for the screen to show its end. */
	private void save(View button) throws Exception {
		// Resets the toast count so the wait below ends on this save's toast, not an earlier one
		// such as a validation message.
		ShadowToast.reset();
		button.performClick();
		Jobs.runStartedServices();
		Jobs.until(() -> ShadowToast.shownToastCount() > 0);
	}

	@Test
	public void showsTheAccountAndSavesTheMapFilters() throws Exception {
		openSettings("anna", "anna123");
		assertEquals("Anna Holm", text(R.id.userValue));
		assertEquals("anna@example.org", text(R.id.emailChValue));
		assertEquals("English", text(R.id.langChValue));
		assertEquals("Language:", text(R.id.langChText));
		// Row 9 of the settings table is hidden for this account and shown for the business
		// account in the next test.
		assertEquals(View.GONE, ((ViewGroup) page.findViewById(R.id.settingsTable)).getChildAt(9).getVisibility());
		assertTrue(((CheckBox) page.findViewById(R.id.checkBoxAvailable)).isChecked());
		ViewGroup cards = (ViewGroup) page.findViewById(R.id.rfidCardsLayout);
		assertEquals(5, cards.getChildCount());
		assertEquals("PIN", ((TextView) cards.getChildAt(1).findViewById(R.id.rfidCardType)).getText().toString());
		// The card in row 3 has no edit button, unlike the PIN card in row 1 that
		// changesThePinOfAPinCard edits.
		assertEquals(View.GONE, cards.getChildAt(3).findViewById(R.id.editRfidInfo).getVisibility());

		// Ticking checkBoxAmp2 turns on the "a16" flag and unticking checkBoxAvailable turns off
		// "available", as the refetch below confirms.
		page.findViewById(R.id.checkBoxAmp2).performClick();
		page.findViewById(R.id.checkBoxAvailable).performClick();
		save(page.findViewById(R.id.saveMapFilters));
		assertEquals("Settings saved", ShadowToast.getTextOfLatestToast());
		// The latest dialog is the saving progress dialog; it must already be dismissed once the
		// toast has appeared.
		Dialog saving = ShadowDialog.getLatestDialog();
		assertEquals("Saving…", ((TextView) saving.findViewById(R.id.message)).getText().toString());
		assertFalse(saving.isShowing());
		// Clearing the cache makes fetchUserParameters read the values the server stored rather
		// than what the page left behind.
		DataCache.clearInstance();
		TipChargeApi.fetchUserParameters(activity);
		assertTrue(DataCache.getInstance().getConfigBundle().getBoolean("a16"));
		assertFalse(DataCache.getInstance().getConfigBundle().getBoolean("available"));
	}

	@Test
	public void editsTheChargerContactDataOfABusiness() throws Exception {
		openSettings("bo", "bo123");
		assertEquals(View.VISIBLE, ((ViewGroup) page.findViewById(R.id.settingsTable)).getChildAt(9).getVisibility());
		assertEquals("Dansk", text(R.id.langChValue));
		page.findViewById(R.id.editChargerInfo).performClick();
		Jobs.idle();
		View dialog = ((DialogFragment) activity.getSupportFragmentManager()
				.findFragmentByTag("ch_info_edit_fragment")).getView();
		assertEquals("+4520000199", ((EditText) dialog.findViewById(R.id.phoneChargerValue)).getText().toString());
		((EditText) dialog.findViewById(R.id.emailChargerValue)).setText("help@bo");
		// An address without a full domain is refused: the dialog stays open and no save is
		// started.
		dialog.findViewById(R.id.saveChargerInfo).performClick();
		assertTrue(dialog.isShown());
		((EditText) dialog.findViewById(R.id.emailChargerValue)).setText("help@bo-energi.example");
		((Spinner) dialog.findViewById(R.id.langChargerValue)).setSelection(0);
		save(dialog.findViewById(R.id.saveChargerInfo));
		// The toast can come before the page refreshes its rows, so the test waits for the new
		// address.
		Jobs.until(() -> text(R.id.emailChValue).equals("help@bo-energi.example"));
		assertEquals("English", text(R.id.langChValue));
	}

	@Test
	public void aLanguageSetByAnotherClientIsShownAsItsCode() throws Exception {
		Jobs.loggedIn("bo", "bo123");
		Bundle profile = new Bundle();
		profile.putString("language", "de");
		// Saves the language code straight through the API, outside the app's spinner; the call
		// returns 1 here.
		assertEquals(1, TipChargeApi.saveUserParameters(RuntimeEnvironment.getApplication(), profile));
		openSettings("bo", "bo123");
		// A code that is not one of the app's languages is shown as the raw code instead of a
		// language name.
		assertEquals("de", text(R.id.langChValue));
	}

	@Test
	public void changesThePinOfAPinCard() throws Exception {
		openSettings("anna", "anna123");
		((ViewGroup) page.findViewById(R.id.rfidCardsLayout)).getChildAt(1).findViewById(R.id.editRfidInfo).performClick();
		Jobs.idle();
		View dialog = ((DialogFragment) activity.getSupportFragmentManager()
				.findFragmentByTag("rfid_edit_fragment")).getView();
		assertEquals("Anna PIN card", ((TextView) dialog.findViewById(R.id.rfidName)).getText().toString());
		EditText pin = (EditText) dialog.findViewById(R.id.rfidPinValue);
		// Two digits are rejected on the spot with a toast, without starting a save.
		pin.setText("98");
		dialog.findViewById(R.id.saveRfidInfo).performClick();
		assertEquals("PIN must be at least 4 characters long", ShadowToast.getTextOfLatestToast());
		pin.setText("98765");
		save(dialog.findViewById(R.id.saveRfidInfo));
		assertEquals("Settings saved", ShadowToast.getTextOfLatestToast());
		TipChargeApi.fetchRfidCards(activity);
		// After the refetch, the PIN card is the first entry of the cached card list.
		assertEquals("98765", ((List<HashMap<String, String>>) DataCache.getInstance().getItemList()).get(0).get("pin"));
	}

	@Test
	public void opensEditAccountAndChangePassword() throws Exception {
		openSettings("anna", "anna123");
		page.findViewById(R.id.editPersonalInfo).performClick();
		// Each click starts one activity, and getNextStartedActivity returns them in the order
		// they were started.
		Intent edit = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.vg.tipcharge.editUserInfo", edit.getAction());
		assertEquals(RegisterActivity.class.getName(), edit.getComponent().getClassName());
		page.findViewById(R.id.changePassword).performClick();
		assertEquals(ChangePassActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
