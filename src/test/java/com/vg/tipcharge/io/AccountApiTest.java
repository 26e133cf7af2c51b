/*
 * Robolectric tests that drive TipChargeApi against AppServer and check the result codes of login,
 * account and password calls. They also check what those calls leave in LoginSession, DataCache,
 * the users table and the login_prefs shared preferences. Each test starts from reset server state
 * with no session and no cache, so tickets and cached data never carry over between tests.
 */
package com.vg.tipcharge.io;

import static com.vg.tipcharge.io.AppUtils.md5;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import com.vg.tipcharge.provider.TipContentProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.AppServer;

/** Log in and out, registration, credentials, passwords and the re-login on code 21, against the app server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountApiTest {
	private final Context ctx = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		// All three must be reset, because a session or cached map left by an earlier test would
		// change the codes and the cached values the assertions read.
		AppServer.reset();
		LoginSession.clearInstance();
		DataCache.clearInstance();
	}

	/**
	 * Turns alternating name and value arguments into form pairs: pairs("a", "1", "b", "2") gives
	 * a=1 and b=2. An odd count throws ArrayIndexOutOfBoundsException on the last name.
	 * FavoritesAndChargersTest also uses it.
	 */
	static List<NameValuePair> pairs(String... nameValues) {
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		for (int i = 0; i < nameValues.length; i += 2) {
			list.add(new BasicNameValuePair(nameValues[i], nameValues[i + 1]));
		}
		return list;
	}

	@Test
	public void logsInWithTheMd5PasswordAndLogsOutTellingTheServer() throws Exception {
		// login takes the password already md5-hashed. A wrong hash yields 21 and the right one
		// yields 1.
		assertEquals(21, TipChargeApi.login(ctx, "anna", md5("wrong")));
		assertEquals(1, TipChargeApi.login(ctx, "anna", md5("anna123")));
		assertEquals(101, LoginSession.getInstance().getDbId());
		// A successful login also stores the account in the users table, exactly once.
		Cursor users = ctx.getContentResolver().query(TipContentProvider.USERS_URI, new String[] { "user_id" },
				"user_name = ?", new String[] { "anna" }, null);
		assertEquals(1, users.getCount());
		users.close();
		String ticket = LoginSession.getInstance().getTicket();
		ctx.getSharedPreferences("login_prefs", 0).edit().putBoolean("login_auto", true).commit();

		LoginSession held = LoginSession.getInstance(); // as a request running during the logout holds it
		TipChargeApi.logout(ctx);
		// expire affects only the held object. After logout, getInstance hands out a logged-out
		// session, while the held one stays logged in but expired.
		held.expire();
		assertTrue(held.isLoggedIn() && held.isExpired());
		assertFalse(LoginSession.getInstance().isLoggedIn());
		// Logout clears the auto-login flag set above. Reading it with a default of true means a
		// flag that was removed also passes the check.
		assertFalse(ctx.getSharedPreferences("login_prefs", 0).getBoolean("login_auto", true));
		// the logout thread hands the ticket to the server, which then refuses it
		int code = 1;
		// Logout tells the server from another thread, so the test polls the credentials URL up to
		// 250 times, 20 ms apart (about 5 s), until the old ticket is refused with 21.
		for (int i = 0; i < 250 && code != 21; i++) {
			Thread.sleep(20);
			String reply = HttpFetcher.fetchContent(new HttpGet(AppUtils.getServerUrl(ctx) + "user/credentials?ticket=" + ticket));
			code = new JSONObject(reply).getJSONObject("response").getInt("code");
		}
		assertEquals(21, code);
	}

	@Test
	public void registersOnceThenReadsAndUpdatesTheCredentials() {
		List<NameValuePair> form = pairs("userType", "public", "municipality", "Roskilde Kommune", "ean", "5798000000001",
				"username", "dora", "password", md5("dora123"), "firstName", "Dora", "lastName", "Berg", "mobile", "+4520000104",
				"email", "dora@example.org", "street", "Algade", "house", "1", "postal", "4000", "city", "Roskilde", "ccode", "DK");
		assertEquals(1, (int) TipChargeApi.updateUserDetails(ctx, form));
		// Sending the same registration form a second time yields 2 instead of 1.
		assertEquals(2, (int) TipChargeApi.updateUserDetails(ctx, form));

		assertEquals(1, TipChargeApi.login(ctx, "dora", md5("dora123")));
		assertEquals(1, TipChargeApi.refreshCredentials(ctx));
		// refreshCredentials fills DataCache's map with display values. For example, userType
		// public with a municipality becomes type municipality, the first and last names are
		// joined, and the street, house, postal code and city are joined into one address with a
		// line break.
		HashMap<?, ?> map = DataCache.getInstance().getMap();
		assertEquals("municipality", map.get("type"));
		assertEquals("Roskilde Kommune", map.get("municipality"));
		assertEquals("Dora Berg", map.get("user"));
		assertEquals("Algade 1,\n4000 Roskilde", map.get("address"));

		// updateCredentials also updates the cached display name. fetchCredentials fills the given
		// map with the raw fields, and the street, which the update did not send, is kept.
		assertEquals(1, TipChargeApi.updateCredentials(ctx, pairs("type", "municipality", "firstName", "Dora", "lastName", "Storm")));
		assertEquals("Dora Storm", DataCache.getInstance().getMap().get("user"));
		HashMap<String, String> fresh = new HashMap<String, String>();
		assertEquals(1, TipChargeApi.fetchCredentials(ctx, fresh));
		assertEquals("Storm", fresh.get("lastName"));
		assertEquals("Algade", fresh.get("street"));
	}

	@Test
	public void changesAndResetsThePasswordWithCodes6And4() {
		assertEquals(1, TipChargeApi.login(ctx, "anna", md5("anna123")));
		// A wrong current password yields 6. The right one yields 1 and stores the new hash in the
		// session, so a later re-login uses it.
		assertEquals(6, (int) TipChargeApi.changePassword(ctx, pairs("current", md5("nope"), "new", md5("x"))));
		assertEquals(1, (int) TipChargeApi.changePassword(ctx, pairs("current", md5("anna123"), "new", md5("anna456"))));
		assertEquals(md5("anna456"), LoginSession.getInstance().getPassword());
		assertEquals(21, TipChargeApi.login(ctx, "anna", md5("anna123")));
		assertEquals(1, TipChargeApi.login(ctx, "anna", md5("anna456")));

		// A username and email that do not belong to the same account yield 4. After a reset
		// succeeds, the last password is refused.
		assertEquals(4, (int) TipChargeApi.changePasswordRequest(ctx, pairs("username", "anna", "email", "bo@example.org")));
		assertEquals(4, (int) TipChargeApi.changePasswordRequest(ctx, pairs("username", "nobody", "email", "anna@example.org")));
		assertEquals(1, (int) TipChargeApi.changePasswordRequest(ctx, pairs("username", "anna", "email", "anna@example.org")));
		assertEquals(21, TipChargeApi.login(ctx, "anna", md5("anna456")));
	}

	@Test
	public void rejectedTicketLogsInAgainWithTheStoredAccountAndRepeatsTheCall() {
		assertEquals(1, TipChargeApi.login(ctx, "bo", md5("bo123")));
		String first = LoginSession.getInstance().getTicket();
		AppServer.reset(); // the server forgets every ticket
		// The refused ticket makes the call log in again with the stored name and password, take a
		// new ticket and repeat itself, so the result is 1.
		assertEquals(1, TipChargeApi.fetchRfidCards(ctx));
		assertNotEquals(first, LoginSession.getInstance().getTicket());
		// bo's only card comes as a single object where an array is usual
		assertEquals(1, DataCache.getInstance().getItemList().size());
		assertEquals("Bo prepaid", ((HashMap<?, ?>) DataCache.getInstance().getItemList().get(0)).get("name"));

		AppServer.reset();
		// With a wrong stored password the re-login itself is refused, so the call yields 21.
		LoginSession.getInstance().setPassword(md5("changed elsewhere"));
		assertEquals(21, TipChargeApi.fetchRfidCards(ctx));
	}
}
