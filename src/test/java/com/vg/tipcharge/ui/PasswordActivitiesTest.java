/*
 * Tests the reset-password and change-password screens against the field rules and the server's
 * answers. Each test builds the activity and types into its fields through submit(). submit()
 * presses the submit button, calls Jobs.idle() and returns one character per field, "x" where an
 * error icon is shown and "-" where it is not. Jobs.until then waits for results that the server
 * reports back later, such as a marked field, a toast or the activity finishing.
 */
package com.vg.tipcharge.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import com.vg.tipcharge.R;
import com.vg.tipcharge.io.AppUtils;
import com.vg.tipcharge.io.TipChargeApi;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PasswordActivitiesTest {
	/**
	 * Set by each test before submit() or marked() is called; both helpers read the field through
	 * it.
	 */
	private Activity activity;

	@Before
	public void setUp() {
		Jobs.fresh();
	}

	/** Types the texts into the fields (in the order of ids), submits and returns which fields are marked. */
	private String submit(int[] ids, String... texts) {
		// texts needs at least as many entries as ids, or this loop throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < ids.length; i++) {
			((EditText) activity.findViewById(ids[i])).setText(texts[i]);
		}
		activity.findViewById(R.id.submitButton).performClick();
		Jobs.idle();
		String marked = "";
		for (int id : ids) {
			// Index 2 of getCompoundDrawables is the right-hand drawable (left, top, right,
			// bottom). For example, two marked fields give "xx".
			marked += ((EditText) activity.findViewById(id)).getCompoundDrawables()[2] != null ? "x" : "-";
		}
		return marked;
	}

	private boolean marked(int id) {
		return ((EditText) activity.findViewById(id)).getCompoundDrawables()[2] != null;
	}

	@Test
	public void resetPasswordChecksTheFieldsAndTheServerAnswer() throws Exception {
		activity = Robolectric.buildActivity(ResetPassActivity.class).setup().get();
		int[] fields = { R.id.usernameValue, R.id.emailValue };
		assertEquals("xx", submit(fields, "", "anna@example"));
		assertEquals("User name is required", ShadowToast.getTextOfLatestToast());
		// A two-letter user name and an empty e-mail are both rejected locally, before any server
		// call.
		assertEquals("xx", submit(fields, "an", ""));

		submit(fields, "anna", "bo@example.org");
		// A well-formed pair goes to the server, and its rejection marks the user name only once
		// the reply arrives, hence the wait.
		Jobs.until(() -> marked(R.id.usernameValue));
		assertEquals("No account has this user name and e-mail", ShadowToast.getTextOfLatestToast());

		submit(fields, "anna", "anna@example.org");
		Jobs.until(() -> activity.isFinishing());
		assertEquals("A new password is on its way to your e-mail", ShadowToast.getTextOfLatestToast());
		assertEquals(21, TipChargeApi.login(activity, "anna", AppUtils.md5("anna123")));
	}

	@Test
	public void changePasswordChecksTheFieldsAndTheCurrentPassword() throws Exception {
		Jobs.loggedIn("anna", "anna123");
		activity = Robolectric.buildActivity(ChangePassActivity.class).setup().get();
		int[] fields = { R.id.currentPassValue, R.id.newPassValue, R.id.repeatNewPassValue };
		assertEquals("xxx", submit(fields, "", "12345", ""));
		assertEquals("Current password is required", ShadowToast.getTextOfLatestToast());
		assertEquals("xxx", submit(fields, "12345", "", "12345"));
		// "--x": the current and new passwords pass the field rules, and only the repeat field is
		// marked because it differs from the new password.
		assertEquals("--x", submit(fields, "anna123", "secret1", "secret2"));

		submit(fields, "wrong1", "secret1", "secret1");
		Jobs.until(() -> marked(R.id.currentPassValue));
		assertEquals("The current password is wrong", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());

		submit(fields, "anna123", "secret1", "secret1");
		Jobs.until(() -> activity.isFinishing());
		assertEquals("Your password is changed", ShadowToast.getTextOfLatestToast());
		assertEquals(1, TipChargeApi.login(activity, "anna", AppUtils.md5("secret1")));
		// After a successful change, the password stored under login_pass is cleared, leaving an
		// empty string.
		assertTrue(activity.getSharedPreferences("login_prefs", 0).getString("login_pass", "").isEmpty());
	}
}
