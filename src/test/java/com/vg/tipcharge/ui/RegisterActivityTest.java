package com.vg.tipcharge.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.vg.tipcharge.R;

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
			field((Integer) idsAndTexts[i]).setText((String) idsAndTexts[i + 1]);
		}
		activity.findViewById(R.id.submitButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		StringBuilder marked = new StringBuilder();
		for (int i = 0; i < idsAndTexts.length; i += 2) {
			EditText f = field((Integer) idsAndTexts[i]);
			marked.append(f.getCompoundDrawables()[2] != null ? f.getHint() + ";" : "");
		}
		return marked.toString();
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
		assertTrue(field(R.id.usernameValue).isFocused());
		assertEquals("User name must be at least 3 characters long", ShadowToast.getTextOfLatestToast());

		((RadioGroup) activity.findViewById(R.id.userTypeGroup)).check(R.id.publicUser);
		assertEquals("User name;Password;Repeat password;Municipality;EAN number;Repeat e-mail;",
				submit(R.id.usernameValue, "", R.id.passwordValue, "123", R.id.passwordRepeatValue, "",
						R.id.municipalityValue, "", R.id.eanValue, "1", R.id.firstnameValue, "Anna",
						R.id.lastNameValue, "Berg", R.id.mobilePhoneValue, "12345", R.id.emailValue, "a@b.dk",
						R.id.emailRepeatValue, "a@b"));
		assertEquals("User name is required", ShadowToast.getTextOfLatestToast());
	}
}
