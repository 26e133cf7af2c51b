/*
 * Exercises the login screen against the app server. A valid login with the remember box ticked
 * stores the account, starts the intent wrapped in the after-login action, and finishes. An empty
 * or wrong password keeps the screen open and reports the problem by toast. logIn fills both
 * fields and clicks the button on the current activity.
 */
package com.vg.tipcharge.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.TextView;

import com.vg.tipcharge.R;
import com.vg.tipcharge.io.AppUtils;
import com.vg.tipcharge.io.LoginSession;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
	private LoginActivity activity;

	@Before
	public void setUp() {
		Jobs.fresh();
	}

	private void logIn(String name, String password) {
		((TextView) activity.findViewById(R.id.usernameInput)).setText(name);
		((TextView) activity.findViewById(R.id.passwordInput)).setText(password);
		activity.findViewById(R.id.loginButton).performClick();
	}

	@Test
	public void loginRemembersTheAccountAndOpensTheWrappedScreen() throws Exception {
		Intent user = new Intent(RuntimeEnvironment.getApplication(), UserActivity.class).putExtra("starting_tab", 2);
		// The target travels as the "activity_intent" extra and is started only after a successful
		// login.
		Intent intent = new Intent("com.vg.tipcharge.action.launch.activity.after.login").putExtra("activity_intent", user);
		activity = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
		// Ticking the checkbox turns on remembering, which is checked below through login_auto.
		activity.findViewById(R.id.checkBoxLogin).performClick();
		// The surrounding spaces are deliberate: the stored name is "anna" and the stored hash is
		// that of "anna123", so both inputs are trimmed.
		logIn(" anna ", "anna123 ");
		// Finishing signals that the background login completed and the wrapped screen was
		// started.
		Jobs.until(() -> activity.isFinishing());

		assertTrue(LoginSession.getInstance().isLoggedIn());
		SharedPreferences prefs = activity.getSharedPreferences("login_prefs", 0);
		assertTrue(prefs.getBoolean("login_auto", false));
		assertEquals("anna", prefs.getString("login_name", null));
		assertEquals(AppUtils.md5("anna123"), prefs.getString("login_pass", null));
		// 101 is anna's user id in the seeded server data.
		assertEquals(101, prefs.getLong("login_user_id", 0));
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(UserActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(2, next.getIntExtra("starting_tab", 0));
	}

	@Test
	public void wrongPasswordAndEmptyFieldsAreReportedAndTheButtonsOpenTheOtherScreens() throws Exception {
		activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		logIn("anna", "");
		EditText password = (EditText) activity.findViewById(R.id.passwordInput);
		// Index 2 of the compound drawables is the right-hand one; an empty password shows an
		// error icon there and a toast, without waiting for the server.
		assertNotNull(password.getCompoundDrawables()[2]);
		assertEquals("Enter your password", ShadowToast.getTextOfLatestToast());

		logIn("anna", "wrong");
		// A wrong password is only known once the server answers, hence the wait on the toast
		// text.
		Jobs.until(() -> "Wrong user name or password".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(LoginSession.getInstance().isLoggedIn());
		assertFalse(activity.isFinishing());

		activity.findViewById(R.id.registerButton).performClick();
		assertEquals(RegisterActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		activity.findViewById(R.id.remindButton).performClick();
		assertEquals(ResetPassActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
