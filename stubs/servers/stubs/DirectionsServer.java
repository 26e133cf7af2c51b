/*
 * Stand-in for the Google Directions web service (XML form), which cannot be had here. It listens on
 * 127.0.0.1:8089 (the app's url_directions setting) and answers GET ...?origin=LAT+LON&destination=LAT+LON
 * with a straight route from origin to destination: points at most 400 m apart, as an encoded
 * overview polyline (1e-5 degree steps, deltas, zig-zag sign, 5-bit groups + 63). A request without
 * both points gets status INVALID_REQUEST and no route.
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/** The directions service stand-in: start() once per process, from tests or the start command. */
public final class DirectionsServer {
	public static final int PORT = 8089;
	private static HttpServer server;

	public static synchronized void start() throws IOException {
		if (server != null) return;
		try {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
		} catch (BindException e) {
			return; // already served, e.g. from another class loader
		}
		server.createContext("/", exchange -> {
			byte[] body = answer(exchange.getRequestURI().getRawQuery()).getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/xml; charset=UTF-8");
			exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
	}

	public static void main(String[] args) throws IOException {
		start();
	}

	static String answer(String query) {
		double[] from = null, to = null;
		for (String pair : query == null ? new String[0] : query.split("&")) {
			String[] kv = pair.split("=", 2);
			if (kv.length < 2) continue;
			if (kv[0].equals("origin")) from = point(kv[1]);
			else if (kv[0].equals("destination")) to = point(kv[1]);
		}
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<DirectionsResponse>\n");
		if (from == null || to == null) {
			return xml.append(" <status>INVALID_REQUEST</status>\n</DirectionsResponse>\n").toString();
		}
		int steps = Math.max(1, (int) Math.ceil(metres(from, to) / 400));
		StringBuilder line = new StringBuilder();
		long lastLat = 0, lastLon = 0;
		for (int i = 0; i <= steps; i++) {
			long lat = Math.round((from[0] + (to[0] - from[0]) * i / steps) * 1e5);
			long lon = Math.round((from[1] + (to[1] - from[1]) * i / steps) * 1e5);
			encode(lat - lastLat, line);
			encode(lon - lastLon, line);
			lastLat = lat;
			lastLon = lon;
		}
		return xml.append(" <status>OK</status>\n <route>\n  <overview_polyline>\n   <points>").append(line)
				.append("</points>\n  </overview_polyline>\n </route>\n</DirectionsResponse>\n").toString();
	}

	/** "LAT LON" (the '+' of the query decodes to a space) or null. */
	private static double[] point(String value) {
		try {
			String[] parts = URLDecoder.decode(value, "UTF-8").trim().split("[\\s,]+");
			return parts.length == 2 ? new double[] {Double.parseDouble(parts[0]), Double.parseDouble(parts[1])} : null;
		} catch (Exception e) {
			return null;
		}
	}

	private static double metres(double[] a, double[] b) {
		double dLat = Math.toRadians(b[0] - a[0]), dLon = Math.toRadians(b[1] - a[1]);
		double h = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLon / 2), 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(h));
	}

	private static void encode(long delta, StringBuilder out) {
		long v = delta < 0 ? ~(delta << 1) : delta << 1;
		while (v >= 0x20) {
			out.append((char) ((0x20 | (v & 0x1f)) + 63));
			v >>= 5;
		}
		out.append((char) (v + 63));
	}
}
