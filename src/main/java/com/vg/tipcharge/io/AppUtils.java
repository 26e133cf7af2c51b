package com.vg.tipcharge.io;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.widget.EditText;

import com.vg.tipcharge.R;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Utility methods for server requests and input validation.
 */
public final class AppUtils {

	/**
	 * Returns the where statement to retrieve all the data that corresponds to
	 * the login session data.
	 * 
	 * @return Returns the where statement for the logged user's DB identifier.
	 */
	public static String getUserIdQuery() {
		StringBuilder sb = new StringBuilder();
		// The id is appended as a long, so the clause contains only digits and possibly a minus
		// sign. Before login it reads "user_id = -1".
		sb.append("user_id = ").append(LoginSession.getInstance().getDbId());
		return sb.toString();
	}

	/**
	 * Returns the server URL based on the flag that indicates if the app is
	 * debuggable. Both URLs are string resources.
	 * 
	 * @param context
	 *            The context used to read the application flags and resources.
	 * @return The server URL for the development or the production servers.
	 */
	public static String getServerUrl(Context context) {
		String url = null;
		Context appContext = context.getApplicationContext();
		int flags = appContext.getApplicationInfo().flags;
		// The debuggable flag alone decides between the development and production URLs.
		if ((flags & ApplicationInfo.FLAG_DEBUGGABLE) == ApplicationInfo.FLAG_DEBUGGABLE)
			url = context.getString(R.string.url_development);
		else
			url = context.getString(R.string.url_production);
		return url;
	}

	/**
	 * A method that returns an md5 hexadecimal String for an input string.
	 * 
	 * @param input
	 *            The input string to generate the md5 hex string.
	 * @return The md5 hex string, or an empty string if MD5 is unavailable.
	 */
	public static String md5(String input) {
		String md5 = "";
		try {
			MessageDigest messageDigest = MessageDigest.getInstance("MD5");
			// getBytes() uses the platform default charset. A null input throws
			// NullPointerException.
			messageDigest.update(input.getBytes());
			byte[] digest = messageDigest.digest();
			StringBuffer hexString = new StringBuffer();
			for (int i = 0; i < digest.length; i++) {
				// Masking with 0xFF maps the signed byte to 0..255, so -1 becomes "ff" instead of
				// "ffffffff". Single digits are padded, so 10 becomes "0a", and the result is
				// always 32 characters.
				String hexDigit = Integer.toHexString(0xFF & digest[i]);
				while (hexDigit.length() < 2) {
					hexDigit = "0" + hexDigit;
				}
				hexString.append(hexDigit);
			}
			md5 = hexString.toString();
		} catch (NoSuchAlgorithmException nsaEx) {
			nsaEx.printStackTrace();
		}
		return md5;
	}

	/**
	 * Marks an EditText as containing invalid input.
	 * 
	 * @param editText
	 *            The EditText to mark as an error.
	 */
	public static void markInputError(EditText editText) {
		// Index 2 is the right-hand drawable. Any right drawable, not just the error indicator,
		// counts as already marked, which keeps the watcher from being added twice.
		if (editText.getCompoundDrawables()[2] == null) {
			editText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.indicator_input_error, 0);
			editText.addTextChangedListener(new ErrorIndicatorWatcher(editText));
		}
	}

	/**
	 * Marks an EditText as containing invalid input and defines a message to
	 * instruct the user on the specific error when the editText gains focus.
	 * 
	 * @param editText
	 *            The EditText to mark as an error.
	 * @param message
	 *            The message that informs for the error, it is displayed when
	 *            the editText gains focus.
	 */
	public static void markInputErrorWithHint(EditText editText, String message) {
		if (editText.getCompoundDrawables()[2] == null) {
			editText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.indicator_input_error, 0);
			// This replaces any focus listener already set on the field.
			editText.setOnFocusChangeListener(new FocusToastListener(editText, message));
			editText.addTextChangedListener(new ErrorClearWatcher(editText));
		}
	}

	/**
	 * Clears the error indicators from an EditText.
	 * 
	 * @param editText
	 *            The EditText to clear error indicators.
	 */
	public static void clearInputError(EditText editText) {
		// All four compound drawables are cleared, not only the right one. Text watchers added by
		// the mark methods are left in place.
		if (editText.getCompoundDrawables()[2] != null) {
			editText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			editText.setOnFocusChangeListener(null);
		}
	}

}
