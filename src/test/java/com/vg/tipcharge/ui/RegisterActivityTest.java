/*
 * Tests RegisterActivity for new accounts, for editing an existing account, and for its field
 * rules. submit() takes alternating field ids and texts, types them in, presses submit and idles
 * the main looper. It returns the hints of the fields that now show an error icon, joined by
 * semicolons in argument order. Server-dependent outcomes such as a taken name, a finished
 * registration or a form filled for editing arrive later, so the tests wait for them with
 * Jobs.until. TipChargeApi calls at the end confirm what the server stored.
 */
package com.vg.tipcharge.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.vg.tipcharge.R;
import com.vg.tipcharge.io.AppUtils;
import com.vg.tipcharge.io.TipChargeApi;

import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {
	private RegisterActivity activity;

	private EditText field(int id) {
		return (EditText) activity.findViewById(id);
	}

	/** Types the values into the fields (ids and texts alternating), submits and returns the marked fields. */
	private String submit(Object... idsAndTexts) {
		for (int i = 0; i < idsAndTexts.length; i += 2) {
			// An odd number of arguments throws ArrayIndexOutOfBoundsException, and a non-Integer
			// id throws ClassCastException.
			field((Integer) idsAndTexts[i]).setText((String) idsAndTexts[i + 1]);
		}
		activity.findViewById(R.id.submitButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		StringBuilder marked = new StringBuilder();
		for (int i = 0; i < idsAndTexts.length; i += 2) {
			EditText f = field((Integer) idsAndTexts[i]);
			// Only the fields passed in are checked, so a field typed in an earlier call but not
			// passed again never appears in the result.
			marked.append(f.getCompoundDrawables()[2] != null ? f.getHint() + ";" : "");
		}
		return marked.toString();
	}

	@Before
	public void setUp() {
		Jobs.fresh();
	}

	@Test
	public void registersAPrivateUserWhoCanThenLogIn() throws Exception {
		activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		// The private user type is used here, so no business or public-only fields are filled.
		assertEquals("", submit(R.id.usernameValue, "dora", R.id.passwordValue, "dora123", R.id.passwordRepeatValue,
				"dora123", R.id.firstnameValue, "Dora", R.id.lastNameValue, "Dahl", R.id.mobilePhoneValue, "+4520000104",
				R.id.emailValue, "dora@example.org", R.id.emailRepeatValue, "dora@example.org", R.id.houseValue, "7b"));
		// The server registration finishes the activity only when its reply arrives, so the wait
		// comes before checking the toast and logging in with the new account.
		Jobs.until(() -> activity.isFinishing());
		assertEquals("You are registered. You can log in now.", ShadowToast.getTextOfLatestToast());
		assertEquals(1, TipChargeApi.login(activity, "dora", AppUtils.md5("dora123")));
	}

	@Test
	public void aTakenUserNameIsMarked() throws Exception {
		activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		submit(R.id.usernameValue, "anna", R.id.passwordValue, "secret1", R.id.passwordRepeatValue, "secret1",
				R.id.firstnameValue, "Anna", R.id.lastNameValue, "Other", R.id.mobilePhoneValue, "12345",
				R.id.emailValue, "a@example.org", R.id.emailRepeatValue, "a@example.org");
		// The form rules pass for every field here. The user name is marked only after the server
		// reports the name as taken, and the activity stays open.
		Jobs.until(() -> field(R.id.usernameValue).getCompoundDrawables()[2] != null);
		assertEquals("This user name is already taken", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void editModeFillsTheFormFromTheServerAndSavesTheChanges() throws Exception {
		Jobs.loggedIn("bo", "bo123");
		// The edit action switches the screen to editing the logged-in account, whose data is
		// loaded from the server. The wait on a non-empty company name marks the moment the form
		// is filled.
		Intent edit = new Intent("com.vg.tipcharge.editUserInfo");
		activity = Robolectric.buildActivity(RegisterActivity.class, edit).setup().get();
		Jobs.until(() -> field(R.id.companyNameValue).length() > 0);
		assertEquals("Bo Energi ApS", field(R.id.companyNameValue).getText().toString());
		assertEquals("bo@example.org", field(R.id.emailRepeatValue).getText().toString());
		// In edit mode the user name field is hidden, and the registration number field is shown
		// for this business account.
		assertEquals(View.GONE, field(R.id.usernameValue).getVisibility());
		assertEquals(View.VISIBLE, field(R.id.registrationNumberValue).getVisibility());

		// Only the mobile number is changed. The other fields keep the values loaded from the
		// server and are sent back with it.
		submit(R.id.mobilePhoneValue, "+4520000777");
		Jobs.until(() -> activity.isFinishing());
		// A successful save finishes the screen with RESULT_OK, and fetchCredentials then reads
		// back the stored phone and the unchanged account type.
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		HashMap<String, String> saved = new HashMap<String, String>();
		assertEquals(1, TipChargeApi.fetchCredentials(activity, saved));
		assertEquals("+4520000777", saved.get("mobile"));
		assertEquals("business", saved.get("type"));
	}

	@Test
	public void formRulesMarkEachInvalidFieldAndFocusTheFirst() {
		activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		((RadioGroup) activity.findViewById(R.id.userTypeGroup)).check(R.id.businessUser);
		assertEquals("User name;Repeat password;Company name;CVR number;Web page;First name;Last name;"
				+ "Mobile phone;E-mail;Repeat e-mail;Street;House number;Postal code;City;State;",
				submit(R.id.usernameValue, "ab", R.id.passwordValue, "secret1", R.id.passwordRepeatValue, "secret2",
						R.id.companyNameValue, "", R.id.registrationNumberValue, "12", R.id.webpageValue, "not a url",
						R.id.firstnameValue, "A", R.id.lastNameValue, "", R.id.mobilePhoneValue, "123",
						R.id.emailValue, "x@", R.id.emailRepeatValue, "y@example.com", R.id.streetValue, "St",
						R.id.houseValue, "12B", R.id.postalValue, "12", R.id.cityValue, "K", R.id.stateValue, "S"));
		// Focus goes to the first marked field, and the toast gives its message, here the minimum
		// length for the user name.
		assertTrue(field(R.id.usernameValue).isFocused());
		assertEquals("User name must be at least 3 characters long", ShadowToast.getTextOfLatestToast());

		((RadioGroup) activity.findViewById(R.id.userTypeGroup)).check(R.id.publicUser);
		assertEquals("User name;Password;Repeat password;Municipality;EAN number;Repeat e-mail;",
				submit(R.id.usernameValue, "", R.id.passwordValue, "123", R.id.passwordRepeatValue, "",
						R.id.municipalityValue, "", R.id.eanValue, "1", R.id.firstnameValue, "Anna",
						R.id.lastNameValue, "Berg", R.id.mobilePhoneValue, "12345", R.id.emailValue, "a@b.dk",
						R.id.emailRepeatValue, "a@b"));
		// As above, the toast names the first failing field in form order, here the empty user
		// name.
		assertEquals("User name is required", ShadowToast.getTextOfLatestToast());
	}
}
