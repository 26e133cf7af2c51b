/*
 * Fetches charging places from the server and turns the JSON replies into map markers. fetchCircle
 * and fetchSquare choose a path prefix by zoom, build the URL with buildUrl and parse the reply
 * through parsePlaces and parsePlace. mergeResults then folds in cached posts and stations plus
 * the selected and pinned places. fetchInfo and fetchStatus read one place's details or status by
 * type and id. All state is static: init must run first to set the base URL, debug flag and
 * languages, and loadUserId adds the user id to later requests.
 */
package com.vg.tipcharge.io;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;

import com.google.android.maps.GeoPoint;
import com.vg.tipcharge.R;
import com.vg.tipcharge.io.ChInfo.PlugInfo;
import com.vg.tipcharge.ui.model.TipOverlayItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helper that builds place-search URLs, turns the JSON replies into TipOverlayItem markers
 * and keeps posts and stations between fetches. selectedPlace and pinnedPlace are read and written
 * only while holding the PlaceFetcher class lock.
 */
public class PlaceFetcher extends HttpFetcher {
	
	/** The selected POI for refreshing */
	private static TipOverlayItem selectedPlace;
	/** The currently pinned POI */
	private static TipOverlayItem pinnedPlace;

	/**
	 * -1 means no logged-in user; buildUrl then leaves out the user and favorite parameters.
	 */
	private static long userId = -1L;
	/**
	 * Set by init; until then every URL starts with an empty string.
	 */
	private static String baseUrl = "";
	/**
	 * currentLanguage falls back to "en" when the device language is not in this list.
	 */
	private static String[] languages = { "en" };
	/**
	 * True for a debuggable application; it makes the URL builders log each request URL.
	 */
	private static boolean debug = false;
	
	/**
	 * Chosen by zoom in fetchCircle and fetchSquare just before buildUrl reads it and puts it
	 * after baseUrl.
	 */
	private static String pathPrefix;
	
	/** Posts and stations of previous fetches, keyed by id */
	private static SparseArray<TipOverlayItem> postCache = new SparseArray<TipOverlayItem>(20);
	/**
	 * Keyed by the place id that getAmount returns. mergeResults fills both caches and reads them
	 * back; the fetch methods decide when they are cleared.
	 */
	private static SparseArray<TipOverlayItem> stationCache = new SparseArray<TipOverlayItem>(20);

	/**
	 * Try to fetch places around a central point with a given radius
	 * 
	 * @param pivot circle center coordinates
	 * @param params extra request parameters
	 * @return 1 on success, 0 otherwise
	 */
	public static int fetchCircle(int zoom, int mapType, GeoPoint pivot, int radius, List<TipOverlayItem> list, Bundle params) {
		// Success only reflects whether content came back, so a reply that fails to parse still
		// returns 1.
		boolean success = false;	
		// Below zoom 16 the cluster path is used, and buildUrl also adds zoom and map type to the
		// path.
		if (zoom < 16) {
			pathPrefix = "place/circle_clusters/";
		} else {
			pathPrefix = "place/circle/";
		}
		
		// The mods segment is the radius followed by a fixed "/50000"; a radius of 800 gives
		// ".../800/50000/".
		String url = buildUrl(zoom, mapType, pivot, radius + "/50000", params);			
    	String content = fetchContent(new HttpGet(url));
		if (content != null)
			success = true;
		
		// parsePlaces returns null for null content or bad JSON; the list is then left as given.
		List<TipOverlayItem> fetchedList = parsePlaces(content, null);	
		if (fetchedList != null)
			list.addAll(fetchedList);
		
		// Circle fetches always empty the caches, so mergeResults works only from what list now
		// holds.
		postCache.clear();
		stationCache.clear();
		
		// Rewrites list in place; merging does not change the returned code.
		mergeResults(list);
		return (success ? 1 : 0);
	}
	
	/**
	 * Try to fetch places from a rectangular area
	 * 
	 * @param scroll whether to drop previously cached places
	 * @param bundle extra request parameters
	 * @return 1 on success, 0 otherwise
	 */
	public static int fetchSquare(int zoom, int mapType, GeoPoint pivot, GeoPoint corner1, GeoPoint corner2, boolean scroll, List<TipOverlayItem> list, Bundle bundle) {
		boolean success = false;
		if (zoom < 16) {
			pathPrefix = "place/square_clusters/";
		} else {
			pathPrefix = "place/square/"; 
		}
		
		// Bounds go in the order corner2 latitude, corner1 latitude, corner1 longitude, corner2
		// longitude, in degrees; a latitudeE6 of 48123456 becomes 48.123456.
		String bounds = "" + corner2.getLatitudeE6() / 1E6 + "/"
				+ corner1.getLatitudeE6() / 1E6                + "/"
				+ corner1.getLongitudeE6() / 1E6               + "/"
				+ corner2.getLongitudeE6() / 1E6;
		String url = buildUrl(zoom, mapType, pivot, bounds, bundle);
		
    	String content = fetchContent(new HttpGet(url));
		if (content != null)
			success = true;
		
		List<TipOverlayItem> fetchedList = parsePlaces(content, null);
		if (fetchedList != null)
			list.addAll(fetchedList);
		
		// Caches survive only when scroll is false and zoom is 16 or more, so earlier posts and
		// stations are merged with this reply; clustered views always start fresh.
		if (scroll || zoom < 16) {
			postCache.clear();
			stationCache.clear();
		}

		mergeResults(list);
		return (success ? 1 : 0);
	}
	
	/**
	 * Fetch details for a chosen place
	 * 
	 * @param type either 1 (post) or 2 (station)
	 * @return info container or null if sth went wrong
	 */
	public static ChInfo fetchInfo(int type, int id) {
		final StringBuilder url = new StringBuilder();
		url.append(baseUrl);
		// Only types 1 and 2 have an info path; any other type returns null before any request is
		// made.
		if (type == 1) {
			url.append("place/post/");
		} else if (type == 2) {
			url.append("place/station/");
		} else {
			return null;
		}
		// For example, post 42 with a supported device language "de" gives baseUrl +
		// "place/post/42/de".
		url.append(id).append("/").append(currentLanguage());
		
		if (debug) Logger.log("ChPlaceFetcher", url.toString());
			
    	String content = fetchContent(new HttpGet(url.toString()));
		if (content != null) {
			try {
				// A missing "response" or "place" object, a payment without a name, or a
				// non-object array entry throws JSONException, and the method returns null.
				JSONObject item = new JSONObject(content);
				item = item.getJSONObject("response");
				item = item.getJSONObject("place");
				
				ChInfo info = new ChInfo();
				info.name = item.optString("name");
				info.image = item.optString("image");
				info.street = item.optString("street");
				info.house = item.optString("house");
				info.zipcode = item.optString("zipcode");
				info.city = item.optString("city");
				info.country = item.optString("country");
				int status = item.optInt("status");
				// Status values other than 1 and 2, including a missing status read as 0, are
				// stored as 9.
				switch (status) {
				case 1:
				case 2:
					info.status = status;
					break;
				default:
					// any other status is reported as 9
					info.status = 9;
				}
				
				// Only a value of exactly "Y" sets fastCharge; anything else leaves the field at
				// its default.
				String fastCharge = item.optString("fastCharge");
				if (fastCharge != null && fastCharge.equals("Y"))
					info.fastCharge = true;
				
				info.coordinates = item.optString("iso6709");
				info.price = item.optString("price");
				
				// payments come either as an array
				JSONArray array = item.optJSONArray("payments");
				List<String> payments = new ArrayList<String>();
				if (array != null) {
					for (int i = 0; i < array.length(); i++) {
						JSONObject payment = array.getJSONObject(i);
						payments.add(payment.getString("name"));
					}
				} else {
					// or as a single object
					JSONObject payment = item.optJSONObject("payments");
					if (payment != null) {
						payments.add(payment.getString("name"));
					}
				}
				
				// Names must match exactly: "card", "rfid", "free" and "sms" each set one flag,
				// and other names are ignored.
				if (!payments.isEmpty()) {
					if (payments.contains("card"))
						info.acceptsCard = true;
					if (payments.contains("rfid"))
						info.acceptsRfid = true;
					if (payments.contains("free"))
						info.isFree = true;
					if (payments.contains("sms"))
						info.acceptsSms = true;
				}
				
				// Plugs, like payments and owners, may come as an array or as a single object, and
				// both shapes are handled the same way.
				array = item.optJSONArray("plugs");
				if (array != null) {
					for (int i = 0; i < array.length(); i++) {
						JSONObject plug = array.getJSONObject(i);
						PlugInfo plugInfo = parsePlug(plug);
						info.plugs.add(plugInfo);
					}
				} else {
					JSONObject plug = item.optJSONObject("plugs");
					if (plug != null) {
						PlugInfo plugInfo = parsePlug(plug);
						info.plugs.add(plugInfo);
					}
				}
				
				array = item.optJSONArray("owners");
				if (array != null) {
					for (int i = 0; i < array.length(); i++) {
						JSONObject owner = array.getJSONObject(i);
						OwnerInfo ownerInfo = parseOwner(owner);
						info.owners.add(ownerInfo);
					}
				} else {
					JSONObject owner = item.optJSONObject("owners");
					if (owner != null) {
						OwnerInfo ownerInfo = parseOwner(owner );
						info.owners.add(ownerInfo);
					}
				}
				
				return info;
			} catch (JSONException e) {
				e.printStackTrace(); 
			}
		}
		
		// Reached when the request returns no content or the JSON cannot be parsed.
		return null;
	}
	
	/**
	 * Utility method that fetches current status of a place
	 * 
	 * @param type either 1 (post) or 2 (station)
	 * @param info current info object
	 */
	public static ChInfo updateStatus(int type, int id, ChInfo info) {
		// Overwrites info.status in place and returns the same object; the status is 9 when the
		// fetch fails.
		info.status = fetchStatus(type, id);
		return info;
	}
	
	private static TipOverlayItem parsePlace(JSONObject item) {
		// Returns null when latitude, longitude or type is missing or null, or when any getter
		// throws. A bad entry therefore drops only that one place.
		if (item.isNull("latitude") || item.isNull("longitude")
				|| item.isNull("type")) {
			return null;
		}
		
		TipOverlayItem overlay = null;
		try {
			double latitude = item.getDouble("latitude");
			double longitude = item.getDouble("longitude");
			// Degrees are scaled to microdegrees and truncated; 48.1234567 becomes 48123456.
			GeoPoint point = new GeoPoint((int) (latitude * 1E6),
					(int) (longitude * 1E6));

			int status = 0;
			if (!item.isNull("status")) {
				status = item.getInt("status");
			}
			// Type "post" maps to marker type 1 and "station" to 2. Any other type is read as a
			// cluster and needs a "count" value.
			if (item.getString("type").equals("post")) {
				int postId = item.getInt("id");
				overlay = new TipOverlayItem(postId, point, status, 1);
			} else if (item.getString("type").equals("station")) {
				int stationId = item.getInt("id");
				overlay = new TipOverlayItem(stationId, point, status, 2);
			} else {
				int amount = item.getInt("count");
				overlay = new TipOverlayItem(point, amount);
			}

			// optBoolean gives false when "favorite" is absent.
			overlay.setHighlighted(item.optBoolean("favorite"));
		
			if (item.optString("fastCharge").equals("Y")) {
				overlay.setDiscounted();
			}			
			
			if (!item.isNull("distance")) {
				overlay.setDistance(item.getInt("distance"));
			} else {
				// -1 marks an unknown distance.
				overlay.setDistance(-1);
			}
			
			// Street "Main", house "5", zipcode "1000", city "Town" and country "Land" give "Main
			// 5,\n1000 Town, Land". Separators are added only after earlier text, and house and
			// zipcode appear only alongside street or city.
			StringBuilder sb = new StringBuilder();
			if (!item.isNull("street")) {
				sb.append(item.getString("street"));
				if (!item.isNull("house")) {
					sb.append(" ");
					sb.append(item.getString("house"));
				}
			}
			if (!item.isNull("city")) {
				if (sb.length() != 0)
					sb.append(",\n");
				if (!item.isNull("zipcode")) {
					sb.append(item.getString("zipcode"));
					sb.append(" ");
				}
				sb.append(item.getString("city"));
			}
			if (!item.isNull("country")) {
				if (sb.length() != 0)
					sb.append(", ");
				sb.append(item.getString("country"));
			}
			overlay.setDescription(sb.toString());
			if (!item.isNull("info")) {
				overlay.setSubtitle(item.getString("info"));
			}
			if (!item.isNull("name")) {
				overlay.setTitle(item.getString("name"));
			}
		} catch (JSONException e) {
			return null;
		}
		
		return overlay;
	}

	/**
	 * Create a request url
	 */
	private static String buildUrl(int zoom, int mapType, GeoPoint pivot, String mods, Bundle params) {
		StringBuilder url = new StringBuilder();
		// Zoom 14, map type 0, pivot 48.1/11.5 and mods "800/50000" give
		// ".../place/circle_clusters/en/14/0/48.1/11.5/800/50000/".
		url.append(baseUrl).append(pathPrefix).append(currentLanguage()).append("/");
		
		if (zoom < 16) {
			url.append(zoom).append("/"); 
			url.append(mapType).append("/"); 
		}
		
		if (pivot != null) {
			final double centerLatitude = pivot.getLatitudeE6() / 1E6;
			url.append(centerLatitude).append("/");
			final double centerLongitude = pivot.getLongitudeE6() / 1E6;
			url.append(centerLongitude).append("/");
		}
		url.append(mods).append("/");
		
		final List<NameValuePair> urlParams = new LinkedList<NameValuePair>();
		// Filters are read only from a non-empty bundle. Bundle.getBoolean returns false for
		// missing keys, so absent filters add nothing.
		boolean hasParams = params != null && !params.isEmpty();
		if (hasParams) {
			// sb collects comma-prefixed values: substring(1) drops the leading comma, and
			// setLength(0) empties it for the next group. With mode3 and mode4 both set, this
			// gives "mode=3,4".
			StringBuilder sb = new StringBuilder();
			// * status, only available places
			boolean isAvailable = params
					.getBoolean("available");
			if (isAvailable) {
				urlParams.add(new BasicNameValuePair("status", "1"));
			}

			// * current, charging current type
			boolean currentDC = params.getBoolean("dc");
			// A DC filter adds two parameters, current=dc and fast=true.
			if (currentDC) {
				urlParams.add(new BasicNameValuePair("current", "dc"));
				urlParams.add(new BasicNameValuePair("fast", "true"));
			}

			// * mode, charging mode
			boolean isMode3 = params.getBoolean("mode3");
			boolean isMode4 = params.getBoolean("mode4");
			if (isMode3 || isMode4) {
				if (isMode3)
					sb.append(",3");
				if (isMode4)
					sb.append(",4");
				urlParams.add(new BasicNameValuePair("mode", sb
						.substring(1)));
				sb.setLength(0);
			}

			// * v, charging voltage
			boolean is230V = params.getBoolean("v230");
			boolean is400V = params.getBoolean("v400");
			if (is230V || is400V) {
				if (is230V)
					sb.append(",230");
				if (is400V)
					sb.append(",400");
				urlParams.add(new BasicNameValuePair("v", sb
						.substring(1)));
				sb.setLength(0);
			}

			// * a, amperage
			boolean is10A = params.getBoolean("a10");
			boolean is16A = params.getBoolean("a16");
			boolean is32A = params.getBoolean("a32");
			if (is10A || is16A || is32A) {
				if (is10A)
					sb.append(",10");
				if (is16A)
					sb.append(",16");
				if (is32A)
					sb.append(",32");
				urlParams.add(new BasicNameValuePair("a", sb
						.substring(1)));
				sb.setLength(0);
			}

			// * pay
			boolean hasCard = params.getBoolean("ccard");
			boolean hasRfid = params.getBoolean("rfid");
			boolean hasFree = params.getBoolean("free");
			boolean hasSms = params.getBoolean("sms");
			if (hasCard || hasRfid || hasFree || hasSms) {
				if (hasCard)
					sb.append(",card");
				if (hasRfid)
					sb.append(",rfid");
				if (hasFree)
					sb.append(",free");
				if (hasSms)
					sb.append(",sms");
				urlParams.add(new BasicNameValuePair("pay", sb
						.substring(1)));
				sb.setLength(0);
			}
			
			// * favorite
			if (userId != -1) {
				boolean isFavorite = params.getBoolean("favorite");
				if (isFavorite) {
					urlParams.add(new BasicNameValuePair("favorite", "true"));
				}
			}
		}
		
		// The pinned place is read under the class lock, and its id and type are sent as exclude
		// and type parameters. mergeResults appends the pinned place to the results itself.
		synchronized (PlaceFetcher.class) {
			if (pinnedPlace != null) {
				urlParams.add(new BasicNameValuePair("exclude", String
						.valueOf(pinnedPlace.getAmount())));
				// Any type other than 1 is sent as "station".
				String type = (pinnedPlace.getType() == 1) ? "post"
						: "station";
				urlParams.add(new BasicNameValuePair("type", type));
			}
		}
		
		if (userId != -1) {
			urlParams.add(new BasicNameValuePair("user", String.valueOf(userId)));
		}
		
		// Parameters are UTF-8 form-encoded; when there are none, the URL has no query string.
		if (!urlParams.isEmpty()) {
			url.append("?");
			url.append(URLEncodedUtils.format(urlParams, HTTP.UTF_8));
		}
		if (debug) Logger.log("ChPlaceFetcher", url.toString());
		return url.toString();
	}
	
	/**
	 * Parses the server's JSON response
	 * 
	 * @param content server response string
	 * @param key JSON key of the places, "places" if empty
	 * @return the list with markers found in the response
	 */
	public static List<TipOverlayItem> parsePlaces(String content, String key) {
		// Returns null when content is null, the JSON is invalid, "response" is missing, or key
		// holds neither an array nor an object. Otherwise it returns a list, which may be empty.
		List<TipOverlayItem> list = null;
		if (content != null) {
			// A null or empty key falls back to "places".
			if (TextUtils.isEmpty(key)) {
				key = "places";
			}
			try {
				JSONObject json = new JSONObject(content);
				json = json.getJSONObject("response");
				List<TipOverlayItem> parsed = new ArrayList<TipOverlayItem>();

				JSONArray items = json.optJSONArray(key);
				// check if we got multiple places
				if (items != null) {
					JSONObject item;
					for (int i = 0; i < items.length(); i++) {
						item = items.getJSONObject(i);
						// a place parsePlace cannot read is left out
						TipOverlayItem place = parsePlace(item);
						if (place != null)
							parsed.add(place);
					}
					list = parsed;
				} else {
					// or a single place object
					JSONObject item = json.optJSONObject(key);
					if (item != null) {
						TipOverlayItem place = parsePlace(item);
						if (place != null)
							parsed.add(place);
						list = parsed;
					}
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return list;
	}
	
	/**
	 * Retrieve the current user's id
	 */
	public static void loadUserId() {
		LoginSession session = LoginSession.getInstance();
		// A logged-out session resets the id to -1, which removes the user and favorite parameters
		// from later URLs.
		userId = session.isLoggedIn() ? session.getDbId() : -1;
	}
	
	/**
	 * Initialize the utility class for use
	 */
	public static void init(Context context) {
		// Must run before any fetch, since every URL starts with baseUrl and currentLanguage
		// checks languages.
		baseUrl = AppUtils.getServerUrl(context);
		
		ApplicationInfo appInfo = context.getApplicationContext().getApplicationInfo();
		// FLAG_DEBUGGABLE is set for debuggable builds and turns on URL logging.
		debug = (appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) == ApplicationInfo.FLAG_DEBUGGABLE;
		
		Resources res = context.getResources();
		languages = res.getStringArray(R.array.supported_languages);
	}
	
	/**
	 * Remember present selection for refreshing
	 */
	public static void setSelectedPlace(TipOverlayItem place) {
		synchronized (PlaceFetcher.class) {
			selectedPlace = place;
		}
	}

	private static void mergeResults(final List<TipOverlayItem> list) {
		// Posts and stations go into the caches by id, so a later item with the same id replaces
		// an earlier one. Clusters go straight into the new list, and items of any other type are
		// dropped. The result is ordered as clusters, cached posts, then cached stations, followed
		// by selection and pin handling.
		if (list != null) {
			final List<TipOverlayItem> mergeList = new ArrayList<TipOverlayItem>();
			// store posts and stations by id, keep clusters (type 3)
			for (TipOverlayItem o : list) {
				if (o.getType() == 1) {
					postCache.put(o.getAmount(), o);
				} else if (o.getType() == 2) {
					stationCache.put(o.getAmount(), o);
				} else if (o.getType() == 3) {
					mergeList.add(o);
				}
			}

			// merge them back to a new list
			if (postCache.size() > 0) {
				for (int i = 0; i < postCache.size(); i++) {
					mergeList.add(postCache.valueAt(i));
				}
			}

			if (stationCache.size() > 0) {
				for (int i = 0; i < stationCache.size(); i++) {
					mergeList.add(stationCache.valueAt(i));
				}
			}

			// Every merged item's open flag is reset. The item matching selectedPlace is opened
			// and becomes the new selectedPlace instance, and all others are closed.
			synchronized (PlaceFetcher.class) {
				// check that the selected place is in the new list
				if (selectedPlace != null) {
					boolean matched = false;
					for (TipOverlayItem tipOverlay : mergeList) {
						if (TipOverlayItem.isSameTip(tipOverlay, selectedPlace)) {
							tipOverlay.setOpen(true);
							selectedPlace = tipOverlay;
							matched = true;
						} else {
							tipOverlay.setOpen(false);
						}
					}
					// A selection missing from the results is reopened and appended, so it stays
					// on the map after a refresh.
					if (!matched) {
						// the selected place was not in the results,
						// restore old selection
						selectedPlace.setOpen(true);
						mergeList.add(selectedPlace);
					}
				}

				// The pinned place is appended, closed, unless it is the same place as the
				// selection.
				if (pinnedPlace != null) {
					if (!TipOverlayItem.isSameTip(pinnedPlace, selectedPlace)) {
						pinnedPlace.setOpen(false);
						mergeList.add(pinnedPlace);
					}
				}
			}

			// repopulate the given list
			list.clear();
			list.addAll(mergeList);
		}
	}
	
	/**
	 * Utility method that fetches only a status for a place id 
	 * 
	 * @param type either 1 (post) or 2 (station)
	 * @return status 1 or 2, 9 for any other status or on failure
	 */
	private static int fetchStatus(int type, int id) {
		final StringBuilder url = new StringBuilder();
		url.append(baseUrl);
		if (type == 1) {
			url.append("place/post_status/");
		} else if (type == 2) {
			url.append("place/station_status/");
		} else {
			// An unknown type returns 9 without making any request.
			return 9;
		}
		// Unlike fetchInfo, the status URL has no language segment.
		url.append(id); 
		
		if (debug) Logger.log("ChPlaceFetcher", url.toString());
			
    	String content = fetchContent(new HttpGet(url.toString()));
		if (content != null) {
			try {
				JSONObject item = new JSONObject(content);
				item = item.getJSONObject("response");
				item = item.getJSONObject("place");
				// optInt gives 0 for a missing status, which then maps to 9.
				int status = item.optInt("status");
				
				switch (status) {
				case 1:
				case 2:
					return status;
				default:
					return 9;	
				}
			} catch (JSONException e) {
				e.printStackTrace(); 
			}
		}
		
		return 9;
	}
	
	
	/**
	 * Parse info about a place owner
	 */
	private static OwnerInfo parseOwner(JSONObject ownerObj) {
		// Only owners of type "business" get a company. The name fields and website are always
		// copied, as empty strings when absent.
		OwnerInfo ownerInfo = new OwnerInfo();
		if (ownerObj.optString("type").equals("business")) {
			ownerInfo.isBusiness = true;
			ownerInfo.company = ownerObj.optString("company");
		}
		ownerInfo.firstName = ownerObj.optString("firstName");
		ownerInfo.middleName = ownerObj.optString("middleName");
		ownerInfo.lastName = ownerObj.optString("lastName");
		ownerInfo.website = ownerObj.optString("www");
		return ownerInfo;
	}
	
	/**
	 * Retrieve the currently chosen place 
	 * 
	 * @return pinned POI
	 */
	public static TipOverlayItem getPinnedPlace() {
		synchronized (PlaceFetcher.class) {
			return pinnedPlace;
		}
	}
	
	/**
	 * Remember currently pinned place
	 */
	public static void setPinnedPlace(TipOverlayItem place) {
		synchronized (PlaceFetcher.class) {
			pinnedPlace = place;
		}
	}
	
	/**
	 * Get currently pinned place's coordinates
	 */
	public static GeoPoint getPinnedPoint() {
		synchronized (PlaceFetcher.class) {
			return pinnedPlace != null ? pinnedPlace.getPoint() : null;
		}
	}
	
	private static PlugInfo parsePlug(JSONObject plug) {
		// Each value is copied only when it matches one of the listed codes. A missing or unlisted
		// mode, voltage or amperage, or a current other than "AC" or "DC", leaves that field at
		// its default. AC is stored as 0 and DC as 1.
		PlugInfo plugInfo = new PlugInfo();
		// -1 marks an absent key, so the switch is skipped.
		int mode = plug.optInt("mode", -1);
		if (mode != -1) {
			switch (mode) {
			case 3:
				plugInfo.mode = 3;
				break;
			case 4:
				plugInfo.mode = 4;
				break;
			case 1:
				plugInfo.mode = 1;
				break;
			case 2:
				plugInfo.mode = 2;
				break;
			}
		}
		String currentType = plug.optString("current");
		if (currentType.equals("AC")) {
			plugInfo.current = 0;
		} else if (currentType.equals("DC")) {
			plugInfo.current = 1;
		}
		int voltage = plug.optInt("voltage", -1);
		if (voltage != -1) {
			switch (voltage) {
			case 230:
				plugInfo.voltage = 230;
				break;
			case 400:
				plugInfo.voltage = 400;
				break;
			}
		}
		int amperage = plug.optInt("amperage", -1);
		if (amperage != -1) {
			switch (amperage) {
			case 10:
				plugInfo.amperage = 10;
				break;
			case 16:
				plugInfo.amperage = 16;
				break;
			case 32:
				plugInfo.amperage = 32;
				break;
			}
		}
		return plugInfo;
	}
	
	public static void refreshStatuses() {
		// Copies the selected and pinned places under the lock, then fetches their statuses over
		// the network without holding it. Each colour is written back only if the same place is
		// still selected or pinned, so a change made during the fetch does not get another place's
		// status.
		TipOverlayItem selectedCopy = null, pinnedCopy = null;
		synchronized (PlaceFetcher.class) {
			if (selectedPlace != null) {
				selectedCopy = new TipOverlayItem(selectedPlace);
			}
			if (pinnedPlace != null) {
				pinnedCopy = new TipOverlayItem(pinnedPlace);
			}
		}
		
		if (selectedCopy != null) {
			// For posts and stations, getAmount holds the place id, as in mergeResults.
			int statusCode = PlaceFetcher.fetchStatus(selectedCopy.getType(), selectedCopy.getAmount());
			selectedCopy.setColor(statusCode);
		}
		if (pinnedCopy != null) {
			int statusCode = PlaceFetcher.fetchStatus(pinnedCopy.getType(), pinnedCopy.getAmount());
			pinnedCopy.setColor(statusCode);
		}
		
		synchronized (PlaceFetcher.class) {
			// The comparison is against the copy taken earlier; that copy is null when nothing was
			// selected at the start.
			if (selectedPlace != null && TipOverlayItem.isSameTip(selectedPlace, selectedCopy)) {
				selectedPlace.setColor(selectedCopy.getColor());
			}
			if (pinnedPlace != null && TipOverlayItem.isSameTip(pinnedPlace, pinnedCopy)) {
				pinnedPlace.setColor(pinnedCopy.getColor());
			}
		}
	}
	
	private static String currentLanguage() {
		// A "fr" locale with languages {"en", "de"} gives "en"; a "de" locale gives "de".
		final Locale locale = Locale.getDefault();
		final String language = locale.getLanguage();
		if (Arrays.asList(languages).contains(language)) {
			return locale.getLanguage();
		}
		return "en";
	}
	
}
