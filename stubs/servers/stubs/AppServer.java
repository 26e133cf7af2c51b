package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the app's own HTTP JSON server (R.string.url_development and url_production,
 * http://127.0.0.1:8088/), which cannot be had. It answers the calls of io/TipChargeApi,
 * io/PlaceFetcher and io/LogoutThread from an in-memory store of users (MD5 passwords, credentials,
 * parameters and map-filter flags, RFID cards, favourites, sub-users), tickets with expiry, places
 * (posts and stations in one id space, with coordinates, status, address, plugs, payments, owners,
 * image) and charging sessions, seeded from stubs/data/app-server.json. Every answer is computed
 * from the request and that store. A list of one item is sent as a single object and an empty one
 * is left out, as the client expects of the real server.
 * <p>
 * Tests call {@link #ensureStarted()} and {@link #reset()} (back to the seed); {@link #main} starts
 * it alone. Requests are handled one at a time on the server's dispatcher thread.
 */
public final class AppServer implements HttpHandler {
	public static final int PORT = 8088;
	static final String SEED = "stubs/data/app-server.json";
	static final int TTL = 3600;
	static final String[] CREDENTIALS = { "company", "cvr", "www", "municipality", "ean", "firstName", "lastName",
			"mobile", "email", "street", "house", "postal", "city", "state", "ccode", "country" };
	static final List<String> FLAGS = Arrays.asList("ccard", "rfid", "free", "sms", "available", "dc", "mode3", "a10",
			"a16", "a32", "v230", "v400");

	/** held while this process serves the port */
	private static FileChannel lock;
	/** users, places and sessions, as in the seed file */
	private static JSONObject store;
	/** ticket code to {user id, expiry in ms} */
	private static final Map<String, long[]> tickets = new HashMap<String, long[]>();

	public static void main(String[] args) {
		ensureStarted();
		System.out.println("AppServer listening on http://127.0.0.1:" + PORT + "/");
	}

	/**
	 * Starts the server unless this process runs it already (from any class loader, e.g. another
	 * Robolectric sandbox). A lock file lets one process at a time serve the port: another test run
	 * waits here until the one serving ends.
	 */
	public static synchronized void ensureStarted() {
		if (System.getProperty("stubs.AppServer") != null) {
			return;
		}
		try {
			FileChannel channel = FileChannel.open(Paths.get(System.getProperty("java.io.tmpdir"), "AppServer-" + PORT + ".lock"),
					StandardOpenOption.CREATE, StandardOpenOption.WRITE);
			for (int i = 0; channel.tryLock() == null; i++) {
				if (i == 6000) {
					throw new IllegalStateException("port " + PORT + " stays served by another process");
				}
				Thread.sleep(100);
			}
			try {
				HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
				server.createContext("/", new AppServer());
				load();
				server.start();
				lock = channel;
				System.setProperty("stubs.AppServer", "serving");
			} catch (BindException e) {
				channel.close(); // served by a process that takes no lock: used while it lasts
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Puts the store back to the seed and drops every ticket, through HTTP to reach whichever class loader serves. */
	public static void reset() {
		for (int attempt = 1;; attempt++) {
			ensureStarted();
			try {
				HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + PORT + "/_reset").openConnection();
				c.setRequestMethod("POST");
				c.getResponseCode();
				c.disconnect();
				return;
			} catch (IOException e) {
				if (attempt == 3) {
					throw new UncheckedIOException(e);
				}
			}
		}
	}

	static void load() throws Exception {
		store = new JSONObject(new String(Files.readAllBytes(Paths.get(SEED)), StandardCharsets.UTF_8));
		tickets.clear();
		for (JSONObject u : each(store.getJSONArray("users"))) {
			u.put("md5", md5(u.getString("password")));
		}
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		String body;
		try {
			URI uri = ex.getRequestURI();
			String[] path = uri.getPath().replaceAll("^/+|/+$", "").split("/+");
			JSONObject r = route(ex.getRequestMethod(), path, form(uri.getRawQuery()), form(read(ex.getRequestBody())));
			body = new JSONObject().put("response", r).toString();
		} catch (Exception e) {
			e.printStackTrace();
			body = "{\"response\":{\"code\":20}}";
		}
		byte[] out = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(HttpURLConnection.HTTP_OK, out.length);
		ex.getResponseBody().write(out);
		ex.close();
	}

	static JSONObject route(String method, String[] p, Map<String, String> q, Map<String, String> f) throws Exception {
		String what = p[0] + "/" + (p.length > 1 ? p[1] : "");
		if (what.equals("_reset/")) {
			load();
			return code(1);
		}
		if (what.equals("auth/login")) {
			return login(f);
		}
		if (what.equals("auth/logout")) {
			tickets.remove(f.get("ticket"));
			return code(1);
		}
		if (p[0].equals("place")) {
			return place(p, q);
		}
		if (p[0].equals("user") && method.equals("POST") && !what.equals("user/parameters")) {
			return register(p[1], q, f);
		}
		if (what.equals("user/password") && !q.containsKey("ticket")) {
			return resetPassword(f);
		}
		JSONObject u = user(q.get("ticket"));
		if (u == null) {
			return code(21);
		}
		JSONObject credentials = u.getJSONObject("credentials");
		JSONObject parameters = u.getJSONObject("parameters");
		switch (method + " " + what) {
		case "GET user/credentials":
			return code(1).put("credentials", credentials);
		case "PUT user/credentials":
			copyForm(f, credentials);
			return code(1);
		case "GET user/parameters":
			return code(1).put("parameters", parameters);
		case "POST user/parameters":
			for (Map.Entry<String, String> e : f.entrySet()) {
				if (FLAGS.contains(e.getKey())) {
					parameters.put(e.getKey(), Boolean.parseBoolean(e.getValue()));
				} else if (Arrays.asList("email", "mobile", "language").contains(e.getKey())) {
					parameters.put(e.getKey(), e.getValue());
				}
			}
			return code(1);
		case "PUT user/password":
			if (!u.getString("md5").equals(f.get("current"))) {
				return code(20).put("status", 6);
			}
			if (empty(f.get("new"))) {
				return code(20);
			}
			u.put("md5", f.get("new"));
			return code(1);
		case "GET rfid/cards":
			return list(code(1), "rfids", u.getJSONArray("cards"));
		case "PUT rfid/card":
			for (JSONObject card : each(u.getJSONArray("cards"))) {
				// only PIN cards (type 3) take a PIN
				if (card.getString("id").equals(f.get("id")) && card.getInt("type") == 3) {
					card.put("pin", f.get("pin"));
					return code(1);
				}
			}
			return code(20);
		case "POST charger/":
			return addCharger(u, f);
		}
		if (p[0].equals("favorite")) {
			return favorite(method, u, p);
		}
		if (what.equals("consumption/user")) {
			return consumptions(u, p, q);
		}
		if (what.equals("consumption/chargers")) {
			return chargerHistory(u, p);
		}
		return code(20);
	}

	static JSONObject login(Map<String, String> f) throws JSONException {
		JSONObject u = find("users", "name", f.get("user"));
		if (u == null || !u.getString("md5").equals(f.get("pass"))) {
			return code(21);
		}
		String token = UUID.randomUUID().toString().replace("-", "");
		tickets.put(token, new long[] { u.getLong("id"), System.currentTimeMillis() + TTL * 1000L });
		return code(1).put("ticket", new JSONObject().put("code", token).put("ttl", TTL).put("user", u.getLong("id")));
	}

	/** The user of a ticket that has not expired, or null. */
	static JSONObject user(String ticket) throws JSONException {
		long[] t = ticket == null ? null : tickets.get(ticket);
		if (t == null || t[1] < System.currentTimeMillis()) {
			tickets.remove(ticket);
			return null;
		}
		return find("users", "id", t[0]);
	}

	/** POST user/{type}: a new private, business or public (kept as municipality) user. */
	static JSONObject register(String type, Map<String, String> q, Map<String, String> f) throws JSONException {
		String name = f.get("username");
		if (empty(name) || empty(f.get("password"))) {
			return code(20);
		}
		if (find("users", "name", name) != null) {
			return code(20).put("status", 2);
		}
		JSONObject credentials = new JSONObject().put("type", userType(type));
		copyForm(f, credentials);
		String lang = q.containsKey("lang") ? q.get("lang") : "en";
		store.getJSONArray("users").put(new JSONObject().put("id", maxId("users") + 1).put("name", name)
				.put("md5", f.get("password")).put("favorites", new JSONArray()).put("cards", new JSONArray())
				.put("credentials", credentials).put("parameters", new JSONObject().put("language", lang)));
		return code(1);
	}

	static String userType(String type) {
		return type.equals("public") ? "municipality" : type.equals("business") ? "business" : "private";
	}

	/** Takes the known credential fields present in the form; userType changes the type. */
	static void copyForm(Map<String, String> f, JSONObject credentials) throws JSONException {
		for (String key : CREDENTIALS) {
			if (f.containsKey(key)) {
				credentials.put(key, f.get(key));
			}
		}
		if (f.containsKey("userType")) {
			credentials.put("type", userType(f.get("userType")));
		}
	}

	/** PUT user/password without ticket: a new password when name and email match, told on stdout as the mail. */
	static JSONObject resetPassword(Map<String, String> f) throws Exception {
		JSONObject u = find("users", "name", f.get("username"));
		String email = f.get("email");
		if (u == null || empty(email) || !email.equalsIgnoreCase(u.getJSONObject("credentials").optString("email"))) {
			return code(20).put("status", 4);
		}
		String password = UUID.randomUUID().toString().substring(0, 8);
		u.put("md5", md5(password));
		System.out.println("AppServer: mail to " + email + ": new password of " + f.get("username") + " is " + password);
		return code(1);
	}

	static JSONObject place(String[] p, Map<String, String> q) throws JSONException {
		String kind = p[1];
		if (kind.equals("post") || kind.equals("station") || kind.endsWith("_status")) {
			JSONObject pl = find("places", "id", p[2]);
			if (pl == null || !kind.startsWith(pl.getString("type"))) {
				return code(20);
			}
			return code(1).put("place", kind.endsWith("_status") ? new JSONObject().put("status", pl.getInt("status")) : details(pl));
		}
		// place/circle[_clusters]/lang/[zoom/cell/]lat/lon/count/max, place/square[_clusters]/lang/[zoom/cell/][lat/lon/]s/n/w/e
		boolean clusters = kind.endsWith("_clusters"), circle = kind.startsWith("circle");
		int first = clusters ? 5 : 3;
		double[] numbers = new double[p.length - first];
		for (int i = 0; i < numbers.length; i++) {
			numbers[i] = Double.parseDouble(p[first + i]);
		}
		int box = numbers.length - 4;
		boolean pivot = circle || numbers.length == 6;
		JSONObject viewer = q.containsKey("user") ? find("users", "id", q.get("user")) : null;
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (JSONObject pl : each(store.getJSONArray("places"))) {
			double lat = pl.getDouble("latitude"), lon = pl.getDouble("longitude");
			double d = pivot ? distance(numbers[0], numbers[1], lat, lon) : -1;
			boolean inside = circle ? d <= numbers[3] : lat >= numbers[box] && lat <= numbers[box + 1] && lon >= numbers[box + 2] && lon <= numbers[box + 3];
			if (inside && matches(pl, q, viewer)) {
				found.add(summary(pl, d, viewer));
			}
		}
		java.util.Collections.sort(found, (x, y) -> Double.compare(x.optDouble("distance", 0), y.optDouble("distance", 0)));
		if (circle) {
			found = found.subList(0, Math.min(found.size(), (int) numbers[2]));
		}
		if (clusters) {
			found = cluster(found, Integer.parseInt(p[3]), Integer.parseInt(p[4]));
		}
		return list(code(1), "places", new JSONArray(found));
	}

	/** The filters of the query: status, current, mode, v, a, pay, favorite, exclude with type. */
	static boolean matches(JSONObject pl, Map<String, String> q, JSONObject viewer) throws JSONException {
		JSONArray plugs = pl.getJSONArray("plugs");
		return !("1".equals(q.get("status")) && pl.getInt("status") != 1)
				&& any(plugs, "current", q.get("current")) && any(plugs, "mode", q.get("mode"))
				&& any(plugs, "voltage", q.get("v")) && any(plugs, "amperage", q.get("a"))
				&& any(pl.getJSONArray("payments"), null, q.get("pay"))
				&& (!"true".equals(q.get("favorite")) || viewer != null && any(viewer.getJSONArray("favorites"), null, pl.getString("id")))
				&& !(pl.getString("id").equals(q.get("exclude")) && pl.getString("type").equals(q.get("type")));
	}

	/** True when nothing is asked for, or when an item (or its key) is one of the comma-separated values. */
	static boolean any(JSONArray items, String key, String wanted) throws JSONException {
		if (wanted == null) {
			return true;
		}
		List<String> values = Arrays.asList(wanted.toLowerCase(Locale.ROOT).split(","));
		for (int i = 0; i < items.length(); i++) {
			Object o = items.get(i);
			if (values.contains((o instanceof JSONObject ? ((JSONObject) o).optString(key) : o.toString()).toLowerCase(Locale.ROOT))) {
				return true;
			}
		}
		return false;
	}

	static boolean fast(JSONObject pl) throws JSONException {
		return any(pl.getJSONArray("plugs"), "current", "dc");
	}

	/** A place as the map lists it; distance in metres when a pivot was given (d >= 0). */
	static JSONObject summary(JSONObject pl, double d, JSONObject viewer) throws JSONException {
		JSONObject s = copy(pl, new JSONObject(), "type", "id", "latitude", "longitude", "status", "name", "info", "street",
				"house", "zipcode", "city", "country");
		s.put("favorite", viewer != null && any(viewer.getJSONArray("favorites"), null, pl.getString("id")));
		s.put("fastCharge", fast(pl) ? "Y" : "N");
		if (d >= 0) {
			s.put("distance", (int) Math.round(d));
		}
		return s;
	}

	/** Places sharing a grid cell of `cell` pixels at `zoom` become one cluster at their mean position. */
	static List<JSONObject> cluster(List<JSONObject> places, int zoom, int cell) throws JSONException {
		if (cell <= 0) {
			return places;
		}
		double size = cell * 360.0 / (256 * Math.pow(2, zoom));
		Map<String, List<JSONObject>> cells = new LinkedHashMap<String, List<JSONObject>>();
		for (JSONObject pl : places) {
			String key = Math.floor(pl.getDouble("latitude") / size) + "/" + Math.floor(pl.getDouble("longitude") / size);
			if (!cells.containsKey(key)) {
				cells.put(key, new ArrayList<JSONObject>());
			}
			cells.get(key).add(pl);
		}
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (List<JSONObject> c : cells.values()) {
			if (c.size() == 1) {
				out.add(c.get(0));
				continue;
			}
			double lat = 0, lon = 0;
			for (JSONObject pl : c) {
				lat += pl.getDouble("latitude") / c.size();
				lon += pl.getDouble("longitude") / c.size();
			}
			out.add(new JSONObject().put("type", "cluster").put("count", c.size()).put("latitude", lat).put("longitude", lon));
		}
		return out;
	}

	static JSONObject details(JSONObject pl) throws JSONException {
		JSONObject d = copy(pl, new JSONObject(), "name", "image", "street", "house", "zipcode", "city", "country", "status",
				"price");
		d.put("fastCharge", fast(pl) ? "Y" : "N");
		d.put("iso6709", String.format(Locale.ROOT, "%+08.4f%+09.4f/", pl.getDouble("latitude"), pl.getDouble("longitude")));
		JSONArray payments = new JSONArray(), owners = new JSONArray();
		for (int i = 0; i < pl.getJSONArray("payments").length(); i++) {
			payments.put(new JSONObject().put("name", pl.getJSONArray("payments").getString(i)));
		}
		for (int i = 0; i < pl.getJSONArray("owners").length(); i++) {
			JSONObject c = find("users", "id", pl.getJSONArray("owners").get(i)).getJSONObject("credentials");
			owners.put(copy(c, new JSONObject(), "type", "company", "firstName", "middleName", "lastName", "www"));
		}
		list(d, "payments", payments);
		list(d, "plugs", pl.getJSONArray("plugs"));
		return list(d, "owners", owners);
	}

	/** POST charger: a new station, status 9 (unknown) until approved. */
	static JSONObject addCharger(JSONObject u, Map<String, String> f) throws JSONException {
		double lat, lon;
		try {
			lat = Double.parseDouble(f.get("lat"));
			lon = Double.parseDouble(f.get("lon"));
		} catch (RuntimeException e) {
			return code(20);
		}
		if (empty(f.get("street")) || empty(f.get("city")) || empty(f.get("ccode"))) {
			return code(20);
		}
		long id = maxId("places") + 1;
		String plugs = f.get("plugs");
		JSONObject pl = new JSONObject().put("id", id).put("type", "station").put("latitude", lat).put("longitude", lon)
				.put("status", 9).put("name", f.containsKey("title") ? f.get("title") : f.get("street"))
				.put("country", f.get("ccode")).put("code", "NEW-" + id).put("price", "")
				.put("owners", "true".equals(f.get("owner")) ? new JSONArray().put(u.getLong("id")) : new JSONArray())
				.put("payments", f.containsKey("payments") ? new JSONArray(f.get("payments")) : new JSONArray())
				.put("plugs", plugs == null ? new JSONArray()
						: plugs.trim().startsWith("[") ? new JSONArray(plugs) : new JSONArray().put(new JSONObject(plugs)));
		for (String key : new String[] { "street", "house", "zipcode", "city", "state", "image" }) {
			if (f.containsKey(key)) {
				pl.put(key, f.get(key));
			}
		}
		store.getJSONArray("places").put(pl);
		return code(1).put("id", id);
	}

	/** GET or POST/DELETE favorite/{id}/{post|station}. */
	static JSONObject favorite(String method, JSONObject u, String[] p) throws JSONException {
		JSONArray favorites = u.getJSONArray("favorites");
		if (method.equals("GET")) {
			JSONArray out = new JSONArray();
			for (JSONObject pl : each(store.getJSONArray("places"))) {
				if (any(favorites, null, pl.getString("id"))) {
					out.put(summary(pl, -1, u));
				}
			}
			return list(code(1), "favorites", out);
		}
		JSONObject pl = find("places", "id", p[1]);
		if (pl == null || p.length < 3 || !pl.getString("type").equals(p[2])) {
			return code(20);
		}
		for (int i = favorites.length() - 1; i >= 0; i--) {
			if (favorites.getString(i).equals(p[1])) {
				favorites.remove(i);
			}
		}
		if (method.equals("POST")) {
			favorites.put(pl.getLong("id"));
		}
		return code(1);
	}

	/** consumption/user/lang/from/until: sessions the user (and with subusers=true the sub-users) drove, started in range. */
	static JSONObject consumptions(JSONObject u, String[] p, Map<String, String> q) throws JSONException {
		JSONArray out = new JSONArray();
		for (JSONObject s : each(store.getJSONArray("sessions"))) {
			JSONObject driver = find("users", "id", s.get("driver"));
			boolean mine = driver.getLong("id") == u.getLong("id")
					|| "true".equals(q.get("subusers")) && driver.optLong("parent", -1) == u.getLong("id");
			if (mine && inRange(s, p)) {
				JSONObject pl = find("places", "id", s.get("place"));
				out.put(copy(pl, session(s, pl), "street", "house", "city", "country").put("chargerId", pl.getLong("id"))
						.put("chargerCode", pl.getString("code")).put("place", pl.getString("name"))
						.put("postal", pl.optString("zipcode")).put("profile", s.getString("profile"))
						.put("rating", s.getInt("rating")));
			}
		}
		return list(code(1), "consumptions", out);
	}

	/** consumption/chargers/lang/from/until: the user's chargers with the sessions of any driver in range. */
	static JSONObject chargerHistory(JSONObject u, String[] p) throws JSONException {
		JSONArray out = new JSONArray();
		for (JSONObject pl : each(store.getJSONArray("places"))) {
			JSONArray sessions = new JSONArray();
			for (JSONObject s : each(store.getJSONArray("sessions"))) {
				if (s.getLong("place") == pl.getLong("id") && inRange(s, p)) {
					sessions.put(session(s, pl));
				}
			}
			if (sessions.length() > 0 && any(pl.getJSONArray("owners"), null, u.getString("id"))) {
				JSONObject c = copy(pl, new JSONObject(), "id", "code", "street", "house", "city", "country");
				out.put(list(c.put("title", pl.getString("name")).put("postal", pl.optString("zipcode")), "consumptions", sessions));
			}
		}
		return list(code(1), "chargers", out);
	}

	static boolean inRange(JSONObject s, String[] p) throws JSONException {
		return s.getLong("from") >= Long.parseLong(p[3]) && s.getLong("from") <= Long.parseLong(p[4]);
	}

	static JSONObject session(JSONObject s, JSONObject pl) throws JSONException {
		return copy(s, new JSONObject(), "kwh", "cost", "currency").put("plugId", pl.getLong("id") * 10 + s.getInt("plug"))
				.put("plugNum", s.getInt("plug")).put("sFrom", s.getLong("from")).put("sTo", s.getLong("to"));
	}

	// helpers

	static JSONObject code(int code) throws JSONException {
		return new JSONObject().put("code", code);
	}

	/** Puts a list under key: left out when empty, a single object for one item. */
	static JSONObject list(JSONObject o, String key, JSONArray items) throws JSONException {
		if (items.length() > 0) {
			o.put(key, items.length() == 1 ? items.get(0) : items);
		}
		return o;
	}

	static JSONObject copy(JSONObject from, JSONObject to, String... keys) throws JSONException {
		for (String key : keys) {
			if (from.has(key)) {
				to.put(key, from.get(key));
			}
		}
		return to;
	}

	static List<JSONObject> each(JSONArray a) throws JSONException {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (int i = 0; i < a.length(); i++) {
			list.add(a.getJSONObject(i));
		}
		return list;
	}

	/** The item of store[list] whose key reads as value, or null. */
	static JSONObject find(String list, String key, Object value) throws JSONException {
		for (JSONObject o : each(store.getJSONArray(list))) {
			if (o.optString(key).equals(String.valueOf(value))) {
				return o;
			}
		}
		return null;
	}

	static long maxId(String list) throws JSONException {
		long max = 0;
		for (JSONObject o : each(store.getJSONArray(list))) {
			max = Math.max(max, o.getLong("id"));
		}
		return max;
	}

	static boolean empty(String s) {
		return s == null || s.isEmpty();
	}

	static double distance(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
		double a = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(a));
	}

	static String md5(String s) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}

	static Map<String, String> form(String s) throws UnsupportedEncodingException {
		Map<String, String> m = new HashMap<String, String>();
		for (String pair : s == null ? new String[0] : s.split("&")) {
			int eq = pair.indexOf('=');
			if (!pair.isEmpty()) {
				m.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
						eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return m;
	}

	static String read(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;) {
			b.write(buf, 0, n);
		}
		return b.toString("UTF-8");
	}
}
