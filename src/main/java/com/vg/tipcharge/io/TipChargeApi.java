/*
 * Sends the app's account, favorite, charger and RFID card requests to a remote server over HTTP
 * and turns each JSON reply into a small integer result code. Most public calls follow one path:
 * initSession fills the shared baseUrl and language, ensureLoggedIn logs in again with the stored
 * name and password when the LoginSession has expired, a URL with the session ticket is built,
 * fetchContent sends it, and the "response" object's "code" is read. When the server answers 21
 * the session is marked expired and the same call is made again, so the retry starts with a fresh
 * login. Successful data goes into DataCache (bundles, maps, item lists) or into the content
 * provider as batched inserts. The static fields are shared by every call, and initSession must
 * run before any URL is built.
 */
package com.vg.tipcharge.io;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.text.TextUtils;

import com.vg.tipcharge.R;
import com.vg.tipcharge.provider.TipContentProvider;
import com.vg.tipcharge.ui.model.TipOverlayItem;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static client for the server API. Public calls return 1 on success, 20 when the server reports a
 * failure and 21 when no valid login could be obtained. They return 0 when there is no response,
 * the JSON cannot be parsed or the code is not recognized. Some calls map the server's "status"
 * field to extra codes such as 2, 4 or 6; addCharger adds 8 and 12.
 */
public final class TipChargeApi extends HttpFetcher {

	/**
	 * Server root, filled from AppUtils.getServerUrl by initSession while still empty; paths such
	 * as "auth/login" are appended with no separator, so this value carries any slash they need.
	 */
	static String baseUrl = "";
	/**
	 * Language code set once by initSession; used as a path segment (consumptions, chargers,
	 * favorites) or as the "lang" query value.
	 */
	private static String language = "";
	/**
	 * Coordinates of the last charger that addCharger posted with a code 1 reply; a later call
	 * with the same pair returns 12 without a request.
	 */
	private static String lastLatitude = "";
	private static String lastLongitude = "";

	/**
	 * Asks for the user's and sub-users' consumptions between from and until, as passed, and
	 * stores them through storeConsumptions. For example, language "en", from 100 and until 200
	 * give baseUrl + "consumption/user/en/100/200?ticket=T&subusers=true". It returns 1 on code 1
	 * even when the list is empty.
	 */
	public static int fetchUserConsumptions(final Context ctx, final long from, final long until) {
		int rc = 0;
		// Must come first: the URL below is built from baseUrl and language, which this fills.
		initSession(ctx);

		// This may itself send a login request when the session has expired.
		if (ensureLoggedIn(ctx)) {
			final StringBuilder builder = new StringBuilder();
			builder.append(baseUrl).append("consumption/user");
			builder.append("/").append(language);
			builder.append("/").append(from);
			builder.append("/").append(until);
			builder.append("?ticket=").append(getTicket());
			builder.append("&subusers=true");

			final HttpGet request = new HttpGet(builder.toString());
			final String response = fetchContent(request);

			if (response != null) {
				try {
					final JSONObject json = new JSONObject(response);
					final JSONObject resp = json.optJSONObject("response");
					// A missing "code" becomes -1, which matches no branch, so rc stays 0.
					final int status = resp.optInt("code", -1);
					final List<JSONObject> consumptions = new ArrayList<JSONObject>();
					if (status == 1) {
						rc = 1;
						// The server may send "consumptions" as an array, or as one bare object
						// when there is a single entry; getJSONArray throws for the object form,
						// and the catch below handles it.
						try {
							final JSONArray array = resp.getJSONArray("consumptions");
							for (int i = 0, size = array.length(); i < size; i++) {
								final JSONObject item = array.getJSONObject(i);
								consumptions.add(item);
							}
						}
						catch (final JSONException ex) {
							// optJSONObject gives null when the key is absent too, so an absent
							// key leaves the list empty.
							final JSONObject item = resp.optJSONObject("consumptions");
							if (item != null) {
								consumptions.add(item);
							}
						}
						finally {
							// Runs after either form was parsed; storeConsumptions does nothing
							// for an empty list.
							storeConsumptions(ctx, consumptions);
						}
					}
					else if (status == 21) {
						// Expiring the session makes ensureLoggedIn in the repeated call log in
						// again; the retry's result is returned in place of this one.
						LoginSession.getInstance().expire();
						return fetchUserConsumptions(ctx, from, until);
					}
					else if (status == 20) {
						rc = 20;
					}
				}
				catch (final JSONException e) {
					e.printStackTrace();
				}
			}
		}
		else {
			rc = 21;
		}

		return rc;
	}

	/**
	 * Posts the passed profile strings together with the cached boolean config flags as one form,
	 * so the server receives both sets in a single call. saveUserFlags is the mirror of this
	 * method. The passed bundle becomes the cached profile only after a code 1 reply.
	 */
	public static int saveUserParameters(final Context ctx, final Bundle data) {
		final List<NameValuePair> args = new ArrayList<NameValuePair>();
		for (final String key : data.keySet()) {
			args.add(new BasicNameValuePair(key, data.getString(key)));
		}
		final DataCache cache = DataCache.getInstance();
		final Bundle bundle = cache.getConfigBundle();
		if (bundle != null) {
			for (final String key : bundle.keySet()) {
				// Flags are sent as the text "true" or "false".
				args.add(new BasicNameValuePair(key, Boolean.toString(bundle.getBoolean(key))));
			}
		}
		final int rc = postUserParameters(ctx, args);
		if (rc == 1) {
			// The cache changes only after the server accepted the values, so a failed save leaves
			// the old profile in place.
			cache.setProfileBundle(data);
		}
		return rc;
	}

	/**
	 * Adds (POST) or removes (DELETE) a favorite. The id comes from item.getAmount() and the type
	 * picks the path segment: 1 gives "post", 2 "station", 4 "battery". For example, id 57 and
	 * type 2 give baseUrl + "favorite/57/station?ticket=T". An id of 0 or a type of 0 or 3 returns
	 * 20 without any request.
	 */
	public static int updateFavorite(final Context ctx, final TipOverlayItem item, final boolean add) {
		int code = 0;
		initSession(ctx);

		if (ensureLoggedIn(ctx) == false) {
			code = 21;
		}
		else {
			final int id = item.getAmount();
			final int type = item.getType();
			// Checked after login but before any network call to the favorite endpoint.
			if (id == 0 || type == 0 || type == 3) {
				code = 20;
			}
			else {
				final StringBuilder builder = new StringBuilder();
				builder.append(baseUrl).append("favorite");
				builder.append("/").append(id).append("/");
				// A type that passes the check but isn't 1, 2 or 4 adds nothing after the trailing
				// slash.
				switch (type) {
					case 1:
						builder.append("post");
						break;
					case 2:
						builder.append("station");
						break;
					case 4:
						builder.append("battery");
						break;
				}
				builder.append("?ticket=").append(getTicket());

				// POST adds the favorite, DELETE removes it
				final HttpUriRequest request = add ? new HttpPost(builder.toString()) : new HttpDelete(builder.toString());
				final String response = fetchContent(request);

				if (response != null) {
					try {
						final JSONObject json = new JSONObject(response);
						final JSONObject resp = json.optJSONObject("response");
						final int status = resp.optInt("code", -1);
						if (status == 1) {
							code = 1;
						}
						else if (status == 21) {
							// Same expire-and-repeat pattern as the other calls; item and add are
							// reused unchanged.
							LoginSession.getInstance().expire();
							return updateFavorite(ctx, item, add);
						}
						else if (status == 20) {
							code = 20;
						}
					}
					catch (final JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}

		return code;
	}

	/**
	 * Posts "user" and "pass" as a UTF-8 form to "auth/login". On code 1 it reads the ticket's
	 * "code" (the token), "ttl" and "user" (the server's user id), makes sure a local users row
	 * exists for this name, then stores everything in LoginSession. It returns 21 when the server
	 * rejects the login and 0 for other codes or bad JSON. ensureLoggedIn calls it with the stored
	 * credentials.
	 */
	public static int login(final Context ctx, final String username, final String password) {
		int rc = 0;
		initSession(ctx);

		final HttpPost request = new HttpPost(baseUrl + "auth/login");
		final List<NameValuePair> args = new ArrayList<NameValuePair>();
		args.add(new BasicNameValuePair("user", username));
		args.add(new BasicNameValuePair("pass", password));
		try {
			// UTF-8 is a charset every Java platform must support, so the catch below is not
			// expected to run.
			final UrlEncodedFormEntity entity = new UrlEncodedFormEntity(args, "UTF-8");
			request.setEntity(entity);
		}
		catch (final UnsupportedEncodingException ex) {
			ex.printStackTrace();
		}
		final String response = fetchContent(request);

		if (response != null) {
			try {
				final JSONObject json = new JSONObject(response);
				final JSONObject resp = json.optJSONObject("response");
				final int code = resp.optInt("code", -1);
				if (code == 21) {
					rc = 21;
				}
				else if (code == 1) {
					final JSONObject ticket = resp.optJSONObject("ticket");
					// getString, getInt and getLong throw when a key is missing; the catch below
					// then leaves rc at 0 and the session untouched.
					final String token = ticket.getString("code");
					final int ttl = ticket.getInt("ttl");
					final long dbUserId = ticket.getLong("user");

					final ContentResolver resolver = ctx.getContentResolver();
					final String[] projection = { "user_id" };
					final String selection = "user_name = ?";
					final String[] selectionArgs = { username };
					final Cursor userCursor = resolver.query(TipContentProvider.USERS_URI, projection, selection, selectionArgs, null);
					// A row is inserted only when none exists for this user name; an existing row
					// keeps the user_id it already has.
					if (userCursor.getCount() == 0) {
						final ContentValues values = new ContentValues();
						values.put("user_id", dbUserId);
						values.put("user_name", username);
						resolver.insert(TipContentProvider.USERS_URI, values);
					}
					userCursor.close();

					// Storing the session last means getDbId, read by storeConsumptions and
					// storeChargers, is only set after a complete login reply.
					LoginSession.getInstance().setLogin(username, password, dbUserId, token, ttl);
					rc = 1;
				}
			}
			catch (final JSONException e) {
				e.printStackTrace();
			}
		}

		return rc;
	}

	public static int fetchCredentials(final Context ctx, final HashMap<String, String> map) {
		int rc = 0;
		initSession(ctx);

		if (ensureLoggedIn(ctx)) {
			final StringBuilder builder = new StringBuilder();
			builder.append(baseUrl);
			builder.append("user/credentials");
			builder.append("?ticket=").append(getTicket());

			final HttpGet request = new HttpGet(builder.toString());
			final String response = fetchContent(request);

			if (response != null) {
				try {
					final JSONObject json = new JSONObject(response);
					final JSONObject resp = json.optJSONObject("response");
					final int code = resp.optInt("code", -1);
					if (code == 1) {
						final JSONObject credentials = resp.getJSONObject("credentials");

						// getString throws when "type" is missing; the catch then leaves rc at 0
						// and the map unchanged.
						final String type = credentials.getString("type");
						map.put("type", type);
						if (type.equals("business")) {
							map.put("company", credentials.optString("company"));
							map.put("cvr", credentials.optString("cvr"));
							map.put("www", credentials.optString("www"));
						}
						else if (type.equals("municipality")) {
							map.put("municipality", credentials.optString("municipality"));
							map.put("ean", credentials.optString("ean"));
							map.put("www", credentials.optString("www"));
						}
						final String fname = credentials.optString("firstName");
						final String lname = credentials.optString("lastName");
						map.put("firstName", fname);
						map.put("lastName", lname);
						// "user" is set only when both names are non-empty: "Ana" with an empty
						// last name gives no "user" key.
						if (!TextUtils.isEmpty(fname) && !TextUtils.isEmpty(lname)) {
							map.put("user", fname + " " + lname);
						}
						map.put("mobile", credentials.optString("mobile"));
						map.put("email", credentials.optString("email"));
						map.put("street", credentials.optString("street"));
						map.put("house", credentials.optString("house"));
						map.put("postal", credentials.optString("postal"));
						map.put("city", credentials.optString("city"));
						map.put("state", credentials.optString("state"));
						map.put("ccode", credentials.optString("ccode"));
						map.put("address", formatAddress(credentials));
						rc = 1;
					}
					else if (code == 21) {
						rc = 21;
						// rc is set here, but the retry's result is what gets returned.
						LoginSession.getInstance().expire();
						return fetchCredentials(ctx, map);
					}
					else if (code == 20) {
						rc = 20;
					}
				}
				catch (final JSONException e) {
					e.printStackTrace();
				}
			}
		}
		else {
			rc = 21;
		}

		return rc;
	}

	/**
	 * Expects the first three pairs to be address parts, joined by spaces for geocoding, and an
	 * optional fourth pair named "house". If pairs named "lat" and "lon" are present, they are
	 * taken as latitude and longitude. Otherwise the address is geocoded and the list is changed
	 * in place.
	 */
	public static int addCharger(final Context ctx, final List<NameValuePair> list) {
		// Result codes: 0 also covers a geocoder IOException, 8 means the address gave no geocoder
		// match, and 12 means the same position as the last accepted charger; 1, 20 and 21 mean
		// the same as in the other calls.
		int rc = 0;
		initSession(ctx);

		if (ensureLoggedIn(ctx) == false) {
			rc = 21;
		}
		else {
			final StringBuilder builder = new StringBuilder();
			// The geocoding query joins the first three values with spaces, plus the house number
			// when the fourth pair is named "house"; values "A", "B", "C" and house "12" give "A B
			// C 12". The query is built even when coordinates are supplied.
			builder.append(list.get(0).getValue());
			builder.append(" " + list.get(1).getValue());
			builder.append(" " + list.get(2).getValue());
			if (list.size() > 3 && list.get(3).getName().equals("house")) {
				builder.append(" " + list.get(3).getValue());
			}

			String latString = null;
			String lonString = null;

			// Looked up by name: the photo's pairs may follow the coordinates.
			for (final NameValuePair pair : list) {
				if (pair.getName().equals("lat")) {
					latString = pair.getValue();
				}
				else if (pair.getName().equals("lon")) {
					lonString = pair.getValue();
				}
			}
			// The presence of a "lon" pair alone decides that the passed coordinates are used and
			// geocoding is skipped.
			if (lonString != null) {
				Logger.log("AuthDataFetcher",  "accurate!");
			}
			else {
				Logger.log("AuthDataFetcher",  "innaccurate!");

				// getFromLocationName is a blocking lookup; asking for at most one result means
				// only the best match is used.
				final Geocoder coder = new Geocoder(ctx);
				List<Address> addresses = null;
				try {
					addresses = coder.getFromLocationName(builder.toString(), 1);
				}
				catch (final IOException e) {
					e.printStackTrace();
					// Returns 0 here, so a lookup failure differs from 8, which means the lookup
					// found nothing.
					return rc;
				}
				if (addresses == null || addresses.isEmpty()) {
					rc = 8;
					return rc;
				}
				else {
					final Address address = addresses.get(0);
					Logger.log("AuthDataFetcher", address.toString());
					latString = String.valueOf(address.getLatitude());
					lonString = String.valueOf(address.getLongitude());
					// Adding the coordinates to the caller's list sends them with the form, and a
					// retry after code 21 finds them in the loop above and skips geocoding.
					list.add(new BasicNameValuePair("lat", latString));
					list.add(new BasicNameValuePair("lon", lonString));
					final String street = address.getThoroughfare();
					final String city = address.getLocality();
					if (street != null) {
						// The geocoder's street and locality replace the first two pairs and
						// rename them "street" and "city"; when either is null the caller's
						// original pair stays.
						list.set(0, new BasicNameValuePair("street", street));
					}
					if (city != null) {
						list.set(1, new BasicNameValuePair("city", city));
					}
				}
			}

			// Same position as the last successful submission
			if (lastLatitude.equals(latString) && lastLongitude.equals(lonString)) {
				rc = 12;
			}
			else {
				Logger.log("AuthDataFetcher", list.toString());
				final HttpPost request = new HttpPost(baseUrl + "charger?ticket=" + getTicket());
				try {
					final UrlEncodedFormEntity entity = new UrlEncodedFormEntity(list, "UTF-8");
					request.setEntity(entity);
				}
				catch (final UnsupportedEncodingException ex) {
					ex.printStackTrace();
				}
				final String response = fetchContent(request);

				if (response != null) {
					try {
						final JSONObject json = new JSONObject(response);
						final JSONObject resp = json.optJSONObject("response");
						final int code = resp.optInt("code", -1);
						if (code == 1) {
							rc = 1;
							// Updated only on code 1, so a failed or rejected post can be sent
							// again for the same spot.
							lastLatitude = latString;
							lastLongitude = lonString;
						}
						else if (code == 21) {
							LoginSession.getInstance().expire();
							// The list now carries lat and lon, so the repeated call goes straight
							// to the post.
							return addCharger(ctx, list);
						}
						else if (code == 20) {
							rc = 20;
						}
					}
					catch (final JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}

		return rc;
	}

	/**
	 * Builds one insert into CHARGER_REPORTS_URI for a consumption nested under a charger, tagged
	 * with that charger's id and the local user id. Missing numbers fall back to org.json
	 * defaults: 0 for optLong and optInt, NaN for optDouble and "" for optString. The timestamp is
	 * in seconds, so 5250 ms becomes 5.
	 */
	private static ContentProviderOperation buildConsumptionOperation(final JSONObject consumption, final long chargerId,
			final long userId) {
		final ContentValues values = new ContentValues();
		values.put("charger_id", chargerId);
		values.put("user_id", userId);
		values.put("socket_id", consumption.optLong("plugId"));
		values.put("socket_number", consumption.optInt("plugNum"));
		values.put("socket_kwh", consumption.optDouble("kwh"));
		values.put("cost", consumption.optDouble("cost"));
		values.put("currency", consumption.optString("currency"));
		values.put("start_time", consumption.optLong("sFrom"));
		values.put("stop_time", consumption.optLong("sTo"));
		values.put("timestamp", System.currentTimeMillis() / 1000);
		return ContentProviderOperation.newInsert(TipContentProvider.CHARGER_REPORTS_URI).withValues(values).build();
	}

	/**
	 * Copies only the non-empty fields, so an absent field is missing from the map and not stored
	 * as "". The pin kept here is what updateRfidPin later overwrites in the cached list.
	 */
	private static HashMap<String, String> parseRfidToMap(final JSONObject rfid) {
		final String id = rfid.optString("id");
		final String name = rfid.optString("name");
		final String serial = rfid.optString("serial");
		final String type = rfid.optString("type");
		final String pin = rfid.optString("pin");

		final HashMap<String, String> map = new HashMap<String, String>();
		if (!TextUtils.isEmpty(id)) {
			map.put("id", id);
		}
		if (!TextUtils.isEmpty(name)) {
			map.put("name", name);
		}
		if (!TextUtils.isEmpty(serial)) {
			map.put("serial", serial);
		}
		if (!TextUtils.isEmpty(type)) {
			map.put("type", type);
		}
		if (!TextUtils.isEmpty(pin)) {
			map.put("pin", pin);
		}

		return map;
	}

	/**
	 * The ticket is read before clearInstance, since clearing the session discards it. The cached
	 * data and the saved auto-login name and password are cleared, commit writes them at once, and
	 * a LogoutThread sends the old token in the background. Without a ticket no logout request is
	 * made.
	 */
	public static void logout(final Context ctx) {
		initSession(ctx);
		final String token = getTicket();
		LoginSession.clearInstance();
		DataCache.clearInstance();

		final SharedPreferences prefs = ctx.getSharedPreferences("login_prefs", Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("login_auto", false);
		editor.putString("login_name", "");
		editor.putString("login_pass", "");
		editor.commit();

		if (token != null) {
			final LogoutThread thread = new LogoutThread(token);
			thread.start();
		}
	}

	/**
	 * The map is cached whatever the result, so a failed fetch leaves an empty or partly filled
	 * map in DataCache.
	 */
	public static int refreshCredentials(final Context ctx) {
		final HashMap<String, String> map = new HashMap<String, String>();
		final int rc = fetchCredentials(ctx, map);
		DataCache.getInstance().setMap(map);
		return rc;
	}

	/**
	 * Requests the user's chargers with their consumptions between from and until, e.g. baseUrl +
	 * "consumption/chargers/en/100/200?ticket=T", and stores them through storeChargers. The
	 * response handling matches fetchUserConsumptions, including the single-object form of
	 * "chargers".
	 */
	public static int fetchChargerHistory(final Context ctx, final long from, final long until) {
		int rc = 0;
		initSession(ctx);

		if (ensureLoggedIn(ctx)) {
			final StringBuilder builder = new StringBuilder();
			builder.append(baseUrl);
			builder.append("consumption/chargers");
			builder.append("/").append(language);
			builder.append("/").append(from);
			builder.append("/").append(until);
			builder.append("?ticket=").append(getTicket());

			final HttpGet request = new HttpGet(builder.toString());
			final String response = fetchContent(request);

			if (response != null) {
				try {
					final JSONObject json = new JSONObject(response);
					final JSONObject resp = json.optJSONObject("response");
					final int status = resp.optInt("code", -1);
					final List<JSONObject> chargers = new ArrayList<JSONObject>();
					if (status == 1) {
						rc = 1;
						// Same array-or-single-object handling as fetchUserConsumptions.
						try {
							final JSONArray array = resp.getJSONArray("chargers");
							for (int i = 0, size = array.length(); i < size; i++) {
								final JSONObject item = array.getJSONObject(i);
								chargers.add(item);
							}
						}
						catch (final JSONException ex) {
							final JSONObject item = resp.optJSONObject("chargers");
							if (item != null) {
								chargers.add(item);
							}
						}
						finally {
							// Runs after either parse path; an empty list is ignored by
							// storeChargers.
							storeChargers(ctx, chargers);
						}
					}
					else if (status == 21) {
						rc = 21;
						LoginSession.getInstance().expire();
						return fetchChargerHistory(ctx, from, until);
					}
					else if (status == 20) {
						rc = 20;
					}
				}
				catch (final JSONException e) {
					e.printStackTrace();
				}
			}
		}
		else {
			rc = 21;
		}

		return rc;
	}

	/**
	 * Sends the passed flags as "true"/"false" together with the cached profile strings, the
	 * reverse of saveUserParameters. The passed bundle becomes the cached config only after a code
	 * 1 reply.
	 */
	public static int saveUserFlags(final Context ctx, final Bundle data) {
		final List<NameValuePair> args = new ArrayList<NameValuePair>();
		for (final String key : data.keySet()) {
			args.add(new BasicNameValuePair(key, Boolean.toString(data.getBoolean(key))));
		}
		final DataCache cache = DataCache.getInstance();
		final Bundle bundle = cache.getProfileBundle();
		if (bundle != null) {
			for (final String key : bundle.keySet()) {
				args.add(new BasicNameValuePair(key, bundle.getString(key)));
			}
		}
		final int rc = postUserParameters(ctx, args);
		if (rc == 1) {
			cache.setConfigBundle(data);
		}
		return rc;
	}

	/**
	 * Sends the args as a PUT form to "user/password" with the ticket. On code 1 the session gets
	 * the new password and the saved auto-login entries are cleared, since they would hold the old
	 * password. A code 20 with "status" 6 returns 6; other statuses return 20.
	 */
	public static Integer changePassword(final Context ctx, final List<NameValuePair> args) {
		Integer rc = 0;
		initSession(ctx);

		if (ensureLoggedIn(ctx)) {
			final StringBuilder builder = new StringBuilder();
			builder.append(baseUrl);
			builder.append("user/password");
			builder.append("?ticket=").append(getTicket());

			final HttpPut request = new HttpPut(builder.toString());
			try {
				final UrlEncodedFormEntity entity = new UrlEncodedFormEntity(args, "UTF-8");
				request.setEntity(entity);
			}
			catch (final UnsupportedEncodingException ex) {
				ex.printStackTrace();
			}
			final String response = fetchContent(request);

			if (response != null) {
				try {
					final JSONObject json = new JSONObject(response);
					final JSONObject resp = json.optJSONObject("response");
					final int code = resp.optInt("code", -1);
					if (code == 1) {
						rc = 1;
						// Precondition: the second pair holds the new password; keeping it in the
						// session lets ensureLoggedIn log in with it after a later expiry.
						final String newPassword = args.get(1).getValue();
						LoginSession.getInstance().setPassword(newPassword);

						final SharedPreferences prefs = ctx.getSharedPreferences("login_prefs", Context.MODE_PRIVATE);
						final SharedPreferences.Editor editor = prefs.edit();
						editor.putBoolean("login_auto", false);
						editor.putString("login_name", "");
						editor.putString("login_pass", "");
						editor.commit();
					}
					else if (code == 20) {
						final int status = resp.optInt("status", -1);
						if (status == 6) {
							rc = 6;
						}
						else {
							rc = 20;
						}
					}
					else if (code == 21) {
						rc = 21;
						LoginSession.getInstance().expire();
						return changePassword(ctx, args);
					}
				}
				catch (final JSONException e) {
					e.printStackTrace();
				}
			}
		}
		else {
			rc = 21;
		}

		return rc;
	}

	/**
	 * Reads the ticket while holding the LoginSession's lock, the same monitor ensureLoggedIn
	 * uses; the result may be null, which logout checks.
	 */
	private static String getTicket() {
		final LoginSession login = LoginSession.getInstance();
		synchronized (login) {
			return login.getTicket();
		}
	}

	/**
	 * Builds "street house,\npostal city, country", skipping parts that are absent or JSON null.
	 * For example, street "Main", house "5", postal "1000", city "Town" and no country give "Main
	 * 5,\n1000 Town". House appears only with a street and postal only with a city. A
	 * JSONException yields "".
	 */
	private static String formatAddress(final JSONObject profile) {
		final StringBuilder sb = new StringBuilder();
		try {
			if (!profile.isNull("street")) {
				sb.append(profile.getString("street"));
				if (!profile.isNull("house")) {
					sb.append(" ");
					sb.append(profile.getString("house"));
				}
			}
			if (!profile.isNull("city")) {
				if (sb.length() != 0) {
					sb.append(",\n");
				}
				if (!profile.isNull("postal")) {
					sb.append(profile.getString("postal"));
					sb.append(" ");
				}
				sb.append(profile.getString("city"));
			}
			if (!profile.isNull("country")) {
				if (sb.length() != 0) {
					sb.append(", ");
				}
				sb.append(profile.getString("country"));
			}
		}
		catch (final JSONException ex) {
			ex.printStackTrace();
			return "";
		}
		return sb.toString();
	}

	/**
	 * Splits the server's parameters into profile strings (email, mobile and language, each only
	 * when non-empty) and twelve boolean flags, where a missing flag becomes false. Both bundles
	 * replace the cached ones even when "parameters" is absent, which leaves both empty.
	 * saveUserParameters and saveUserFlags read these cached bundles to fill in the half they are
	 * not given.
	 */
	public static int fetchUserParameters(final Context ctx) {
		int rc = 0;
		initSession(ctx);

		if (ensureLoggedIn(ctx)) {
			final StringBuilder builder = new StringBuilder();
			builder.append(baseUrl);
			builder.append("user/parameters");
			builder.append("?ticket=").append(getTicket());

			final HttpGet request = new HttpGet(builder.toString());
			final String response = fetchContent(request);

			if (response != null) {
				try {
					final JSONObject json = new JSONObject(response);
					final JSONObject resp = json.optJSONObject("response");
					final int code = resp.optInt("code", -1);
					if (code == 1) {
						rc = 1;
						final Bundle profileData = new Bundle();
						final Bundle configData = new Bundle();

						final JSONObject params = resp.optJSONObject("parameters");
						if (params != null) {
							final String email = params.optString("email");
							final String mobile = params.optString("mobile");
							final String lang = params.optString("language");
							if (!TextUtils.isEmpty(email)) {
								profileData.putString("email", email);
							}
							if (!TextUtils.isEmpty(mobile)) {
								profileData.putString("mobile", mobile);
							}
							if (!TextUtils.isEmpty(lang)) {
								profileData.putString("language", lang);
							}
							configData.putBoolean("ccard", params.optBoolean("ccard"));
							configData.putBoolean("rfid", params.optBoolean("rfid"));
							configData.putBoolean("free", params.optBoolean("free"));
							configData.putBoolean("sms", params.optBoolean("sms"));
							configData.putBoolean("available", params.optBoolean("available"));
							configData.putBoolean("dc", params.optBoolean("dc"));
							configData.putBoolean("mode3", params.optBoolean("mode3"));
							configData.putBoolean("a10", params.optBoolean("a10"));
							configData.putBoolean("a16", params.optBoolean("a16"));
							configData.putBoolean("a32", params.optBoolean("a32"));
							configData.putBoolean("v230", params.optBoolean("v230"));
							configData.putBoolean("v400", params.optBoolean("v400"));
						}

						final DataCache cache = DataCache.getInstance();
						cache.setConfigBundle(configData);
						cache.setProfileBundle(profileData);
					}
					else if (code == 21) {
						rc = 21;
						LoginSession.getInstance().expire();
						return fetchUserParameters(ctx);
					}
					else if (code == 20) {
						rc = 20;
					}
				}
				catch (final JSONException e) {
					e.printStackTrace();
				}
			}
		}
		else {
			rc = 21;
		}

		return rc;
	}

	/**
	 * Sends the card id and new pin as a PUT form to "rfid/card". On code 1 it changes the pin in
	 * the cached card list, which fetchRfidCards fills, so the list shows the new pin without a
	 * new fetch.
	 */
	public static int updateRfidPin(final Context ctx, final Bundle data) {
		int rc = 0;
		initSession(ctx);

		if (ensureLoggedIn(ctx)) {
			final StringBuilder builder = new StringBuilder();
			builder.append(baseUrl);
			builder.append("rfid/card");
			builder.append("?ticket=").append(getTicket());

			final String id = data.getString("id");
			final String pin = data.getString("pin");

			final List<NameValuePair> args = new ArrayList<NameValuePair>();
			args.add(new BasicNameValuePair("id", id));
			args.add(new BasicNameValuePair("pin", pin));

			final HttpPut request = new HttpPut(builder.toString());
			try {
				final UrlEncodedFormEntity entity = new UrlEncodedFormEntity(args, "UTF-8");
				request.setEntity(entity);
			}
			catch (final UnsupportedEncodingException ex) {
				ex.printStackTrace();
			}
			final String response = fetchContent(request);

			if (response != null) {
				try {
					final JSONObject json = new JSONObject(response);
					final JSONObject resp = json.optJSONObject("response");
					final int code = resp.optInt("code", -1);
					if (code == 1) {
						rc = 1;

						final DataCache cache = DataCache.getInstance();
						final List<HashMap<String, String>> list = cache.getItemList();
						for (final HashMap<String, String> item : list) {
							// TextUtils.equals treats two nulls as equal, so a null id matches
							// cached cards that have no "id" key.
							if (TextUtils.equals(item.get("id"), id)) {
								item.put("pin", pin);
							}
						}
					}
					else if (code == 20) {
						rc = 20;
					}
					else if (code == 21) {
						rc = 21;
						LoginSession.getInstance().expire();
						return updateRfidPin(ctx, data);
					}
				}
				catch (final JSONException e) {
					e.printStackTrace();
				}
			}
		}
		else {
			rc = 21;
		}

		return rc;
	}

	/**
	 * Sends no ticket and does no login check; the first pair's value is the user id in the path,
	 * e.g. baseUrl + "user/42?lang=en". A code 20 with "status" 2 returns 2. Code 21 has no branch
	 * here and returns 0.
	 */
	public static Integer updateUserDetails(final Context ctx, final List<NameValuePair> args) {
		Integer rc = 0;
		initSession(ctx);

		final String id = args.get(0).getValue();
		final HttpPost request = new HttpPost(baseUrl + "user/" + id + "?lang=" + language);
		try {
			final UrlEncodedFormEntity entity = new UrlEncodedFormEntity(args, "UTF-8");
			request.setEntity(entity);
		}
		catch (final UnsupportedEncodingException ex) {
			ex.printStackTrace();
		}
		final String response = fetchContent(request);

		if (response != null) {
			try {
				final JSONObject json = new JSONObject(response);
				final JSONObject resp = json.optJSONObject("response");
				final int code = resp.optInt("code", -1);
				if (code == 1) {
					rc = 1;
				}
				else if (code == 20) {
					final int status = resp.optInt("status", -1);
					if (status == 2) {
						rc = 2;
					}
					else {
						rc = 20;
					}
				}
			}
			catch (final JSONException e) {
				e.printStackTrace();
			}
		}

		return rc;
	}

	/**
	 * Accepts "rfids" as an array or, when optJSONArray gives null, as one object. On code 1 the
	 * built list replaces the cached list even when empty. Each card is reduced to its non-empty
	 * fields by parseRfidToMap.
	 */
	public static int fetchRfidCards(final Context ctx) {
		int rc = 0;
		initSession(ctx);

		if (ensureLoggedIn(ctx)) {
			final StringBuilder builder = new StringBuilder();
			builder.append(baseUrl);
			builder.append("rfid/cards");
			builder.append("?ticket=").append(getTicket());

			final HttpGet request = new HttpGet(builder.toString());
			final String response = fetchContent(request);

			if (response != null) {
				try {
					final JSONObject json = new JSONObject(response);
					final JSONObject resp = json.optJSONObject("response");
					final int code = resp.optInt("code", -1);
					if (code == 1) {
						final List<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
						final JSONArray array = resp.optJSONArray("rfids");
						if (array != null) {
							for (int i = 0, size = array.length(); i < size; i++) {
								final JSONObject rfid = array.getJSONObject(i);
								final HashMap<String, String> map = parseRfidToMap(rfid);
								list.add(map);
							}
						}
						else {
							final JSONObject rfid = resp.optJSONObject("rfids");
							if (rfid != null) {
								final HashMap<String, String> map = parseRfidToMap(rfid);
								list.add(map);
							}
						}
						DataCache.getInstance().setItemList(list);
						rc = 1;
					}
					else if (code == 20) {
						rc = 20;
					}
					else if (code == 21) {
						rc = 21;
						LoginSession.getInstance().expire();
						return fetchRfidCards(ctx);
					}
				}
				catch (final JSONException e) {
					e.printStackTrace();
				}
			}
		}
		else {
			rc = 21;
		}

		return rc;
	}

	/**
	 * Sends no ticket and does no login check, unlike changePassword, and asks with only the
	 * language as query. A code 20 with "status" 4 returns 4; code 21 has no branch and returns 0.
	 */
	public static Integer changePasswordRequest(final Context ctx, final List<NameValuePair> args) {
		Integer rc = 0;
		initSession(ctx);

		final HttpPut request = new HttpPut(baseUrl + "user/password?lang=" + language);
		try {
			final UrlEncodedFormEntity entity = new UrlEncodedFormEntity(args, "UTF-8");
			request.setEntity(entity);
		}
		catch (final UnsupportedEncodingException ex) {
			ex.printStackTrace();
		}
		final String response = fetchContent(request);

		if (response != null) {
			try {
				final JSONObject json = new JSONObject(response);
				final JSONObject resp = json.optJSONObject("response");
				final int code = resp.optInt("code", -1);
				if (code == 1) {
					rc = 1;
				}
				else if (code == 20) {
					final int status = resp.optInt("status", -1);
					if (status == 4) {
						rc = 4;
					}
					else {
						rc = 20;
					}
				}
			}
			catch (final JSONException e) {
				e.printStackTrace();
			}
		}

		return rc;
	}

	/**
	 * Sends the args as a PUT form to "user/credentials". On code 1 the cached credentials map is
	 * rebuilt from the sent pairs, not fetched again, so keys not sent drop out of the cache. For
	 * duplicate names the later pair wins. A code 20 with "status" 2 returns 2.
	 */
	public static int updateCredentials(final Context ctx, final List<NameValuePair> args) {
		int rc = 0;
		initSession(ctx);

		if (ensureLoggedIn(ctx)) {
			final StringBuilder builder = new StringBuilder();
			builder.append(baseUrl);
			builder.append("user/credentials");
			builder.append("?ticket=").append(getTicket());

			final HttpPut request = new HttpPut(builder.toString());
			try {
				final UrlEncodedFormEntity entity = new UrlEncodedFormEntity(args, "UTF-8");
				request.setEntity(entity);
			}
			catch (final UnsupportedEncodingException ex) {
				ex.printStackTrace();
			}
			final String response = fetchContent(request);

			if (response != null) {
				try {
					final JSONObject json = new JSONObject(response);
					final JSONObject resp = json.optJSONObject("response");
					final int code = resp.optInt("code", -1);
					if (code == 1) {
						rc = 1;
						final HashMap<String, String> map = new HashMap<String, String>();
						for (final NameValuePair pair : args) {
							map.put(pair.getName(), pair.getValue());
						}

						final String fname = map.get("firstName");
						final String lname = map.get("lastName");
						if (!TextUtils.isEmpty(fname) && !TextUtils.isEmpty(lname)) {
							map.put("user", fname + " " + lname);
						}

						// Same layout as formatAddress, but empty strings are skipped here as well
						// as missing ones; e.g. street "Main", city "Town" and country "DK" give
						// "Main,\nTown, DK".
						final StringBuilder sb = new StringBuilder();
						final String street = map.get("street");
						if (!TextUtils.isEmpty(street)) {
							sb.append(street);
							final String house = map.get("house");
							if (!TextUtils.isEmpty(house)) {
								sb.append(" ");
								sb.append(house);
							}
						}
						final String city = map.get("city");
						if (!TextUtils.isEmpty(city)) {
							if (sb.length() != 0) {
								sb.append(",\n");
							}
							final String postal = map.get("postal");
							if (!TextUtils.isEmpty(postal)) {
								sb.append(postal);
								sb.append(" ");
							}
							sb.append(city);
						}
						final String country = map.get("country");
						if (!TextUtils.isEmpty(country)) {
							if (sb.length() != 0) {
								sb.append(", ");
							}
							sb.append(country);
						}
						map.put("address", sb.toString());

						DataCache.getInstance().setMap(map);
					}
					else if (code == 20) {
						final int status = resp.optInt("status", -1);
						if (status == 2) {
							rc = 2;
						}
						else {
							rc = 20;
						}
					}
					else if (code == 21) {
						rc = 21;
						LoginSession.getInstance().expire();
						return updateCredentials(ctx, args);
					}
				}
				catch (final JSONException e) {
					e.printStackTrace();
				}
			}
		}
		else {
			rc = 21;
		}

		return rc;
	}

	/**
	 * Fills baseUrl and language only while they are empty, so later calls reuse the first values;
	 * a locale change after the first call is not picked up. A device language missing from
	 * R.array.supported_languages, e.g. "xx", falls back to "en".
	 */
	private static void initSession(final Context ctx) {
		if (baseUrl.equals("")) {
			baseUrl = AppUtils.getServerUrl(ctx);
		}
		if (language.equals("")) {
			final Locale locale = Locale.getDefault();
			final List<String> languages = Arrays.asList(ctx.getResources().getStringArray(R.array.supported_languages));
			if (languages.contains(locale.getLanguage())) {
				language = locale.getLanguage();
			}
			else {
				language = "en";
			}
		}
	}

	/**
	 * The whole response text goes to PlaceFetcher.parsePlaces with the "favorites" key, and each
	 * parsed item is marked highlighted. The items are appended to the caller's list, which is not
	 * cleared first. It returns 1 on code 1 even when parsing gives null.
	 */
	public static int fetchFavorites(final Context ctx, final List<TipOverlayItem> items) {
		int rc = 0;
		initSession(ctx);

		if (ensureLoggedIn(ctx)) {
			final StringBuilder builder = new StringBuilder();
			builder.append(baseUrl).append("favorite/").append(language);
			builder.append("?ticket=").append(getTicket());

			final HttpGet request = new HttpGet(builder.toString());
			final String response = fetchContent(request);

			if (response != null) {
				try {
					final JSONObject json = new JSONObject(response);
					final JSONObject resp = json.optJSONObject("response");
					final int code = resp.optInt("code", -1);
					if (code == 1) {
						final List<TipOverlayItem> favorites = PlaceFetcher.parsePlaces(response, "favorites");
						if (favorites != null) {
							for (final TipOverlayItem item : favorites) {
								item.setHighlighted(true);
							}
							items.addAll(favorites);
						}
						rc = 1;
					}
					else if (code == 21) {
						rc = 21;
						LoginSession.getInstance().expire();
						return fetchFavorites(ctx, items);
					}
					else if (code == 20) {
						rc = 20;
					}
				}
				catch (final JSONException e) {
					e.printStackTrace();
				}
			}
		}
		else {
			rc = 21;
		}

		return rc;
	}

	/**
	 * Copies expiry state and credentials under the session lock, then calls login outside it, so
	 * the lock is not held during the network request. A session that is not expired counts as
	 * logged in without any server check. When login does not return 1 this gives false, and
	 * callers return 21.
	 */
	private static boolean ensureLoggedIn(final Context ctx) {
		final LoginSession login = LoginSession.getInstance();
		boolean expired;
		String username;
		String password;
		synchronized (login) {
			expired = login.isExpired();
			username = login.getUserName();
			password = login.getPassword();
		}

		if (expired) {
			final int rc = login(ctx, username, password);
			if (rc == 1) {
				Logger.log("AuthDataFetcher", "was expired");
				return true;
			}
			else {
				return false;
			}
		}
		else {
			Logger.log("AuthDataFetcher", "was not expired");
			return true;
		}
	}

	/**
	 * Adds two inserts per consumption, a CHARGERS_URI row and a USAGE_REPORTS_URI row; 3 items
	 * give 6 operations in one batch. Nothing is written when getDbId is -1, i.e. no login stored
	 * a user id. The authority passed to applyBatch must match the provider's; any failure is only
	 * printed.
	 */
	private static void storeConsumptions(final Context ctx, final List<JSONObject> items) {
		if (!items.isEmpty()) {
			final ContentResolver resolver = ctx.getContentResolver();
			final ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
			final long dbUserId = LoginSession.getInstance().getDbId();

			if (dbUserId != -1) {
				for (final JSONObject item : items) {
					final ContentValues values = new ContentValues();
					final long chargerId = item.optLong("chargerId");
					values.put("charger_id", chargerId);
					values.put("charger_code", item.optString("chargerCode"));
					values.put("name", item.optString("place"));
					values.put("address", formatAddress(item));
					operations.add(ContentProviderOperation.newInsert(TipContentProvider.CHARGERS_URI).withValues(values).build());

					final ContentValues usageValues = new ContentValues();
					usageValues.put("charger_id", chargerId);
					usageValues.put("socket_id", item.optLong("plugId"));
					usageValues.put("cost", item.optDouble("cost"));
					usageValues.put("currency", item.optString("currency"));
					usageValues.put("profile", item.optString("profile"));
					usageValues.put("rating", item.optInt("rating"));
					usageValues.put("start_time", item.optLong("sFrom"));
					usageValues.put("stop_time", item.optLong("sTo"));
					usageValues.put("kwh", item.optDouble("kwh"));
					usageValues.put("timestamp", System.currentTimeMillis() / 1000);
					usageValues.put("user_id", dbUserId);
					operations.add(ContentProviderOperation.newInsert(TipContentProvider.USAGE_REPORTS_URI).withValues(usageValues)
							.build());
				}
				try {
					resolver.applyBatch("com.vg.tipcharge.provider", operations);
				}
				catch (final Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	/**
	 * Adds one CHARGERS_URI insert per charger plus one report insert per nested consumption:
	 * chargers with 3 and 1 consumptions give 2 + 4 = 6 operations. Keys differ from the
	 * consumption feed: "id", "code" and "title" here against "chargerId", "chargerCode" and
	 * "place" there. A missing "consumptions" key on a charger adds only its charger row.
	 */
	private static void storeChargers(final Context ctx, final List<JSONObject> chargers) {
		if (!chargers.isEmpty()) {
			final ContentResolver resolver = ctx.getContentResolver();
			final ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
			final long dbUserId = LoginSession.getInstance().getDbId();

			if (dbUserId != -1) {
				for (final JSONObject item : chargers) {
					final ContentValues values = new ContentValues();
					final long chargerId = item.optLong("id");
					values.put("charger_id", chargerId);
					values.put("charger_code", item.optString("code"));
					values.put("name", item.optString("title"));
					values.put("address", formatAddress(item));
					operations.add(ContentProviderOperation.newInsert(TipContentProvider.CHARGERS_URI).withValues(values).build());

					try {
						// getJSONArray throws for a single object or a missing key; the catch
						// takes the single-object form and skips a missing key.
						final JSONArray array = item.getJSONArray("consumptions");
						for (int i = 0, size = array.length(); i < size; i++) {
							final JSONObject consumption = array.getJSONObject(i);
							operations.add(buildConsumptionOperation(consumption, chargerId, dbUserId));
						}
					}
					catch (final JSONException ex) {
						final JSONObject consumption = item.optJSONObject("consumptions");
						if (consumption != null) {
							operations.add(buildConsumptionOperation(consumption, chargerId, dbUserId));
						}
					}
				}
				try {
					resolver.applyBatch("com.vg.tipcharge.provider", operations);
				}
				catch (final Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	/**
	 * Shared POST to "user/parameters" used by saveUserParameters and saveUserFlags; the list
	 * already holds both profile strings and flags. The caller updates its cached bundle only when
	 * this returns 1.
	 */
	private static int postUserParameters(final Context ctx, final List<NameValuePair> list) {
		int rc = 0;
		initSession(ctx);

		if (ensureLoggedIn(ctx)) {
			final StringBuilder builder = new StringBuilder();
			builder.append(baseUrl);
			builder.append("user/parameters");
			builder.append("?ticket=").append(getTicket());

			final HttpPost request = new HttpPost(builder.toString());
			try {
				final UrlEncodedFormEntity entity = new UrlEncodedFormEntity(list, "UTF-8");
				request.setEntity(entity);
			}
			catch (final UnsupportedEncodingException ex) {
				ex.printStackTrace();
			}
			final String response = fetchContent(request);

			if (response != null) {
				try {
					final JSONObject json = new JSONObject(response);
					final JSONObject resp = json.optJSONObject("response");
					final int code = resp.optInt("code", -1);
					if (code == 1) {
						rc = 1;
					}
					else if (code == 20) {
						rc = 20;
					}
					else if (code == 21) {
						rc = 21;
						LoginSession.getInstance().expire();
						return postUserParameters(ctx, list);
					}
				}
				catch (final JSONException e) {
					e.printStackTrace();
				}
			}
		}
		else {
			rc = 21;
		}

		return rc;
	}
}
