/*
 * Stand-in for the platform geocoder, which does not answer under Robolectric: a Robolectric shadow of
 * android.location.Geocoder (registered in src/test/resources/robolectric.properties) over the address
 * table stubs/data/addresses.csv. Forward look-ups return the rows holding every word of the query,
 * reverse look-ups the rows nearest to the point within a kilometre (none farther, as for the open
 * sea); addresses have the lines "street house", "postal city" and "country".
 */
package stubs;

import android.location.Address;
import android.location.Geocoder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.ToDoubleFunction;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Geocoder shadow answering from the address table. */
@Implements(Geocoder.class)
public class TableGeocoder {
	private static List<String[]> rows;

	@Implementation
	protected static boolean isPresent() {
		return true;
	}

	@Implementation
	protected List<Address> getFromLocationName(String name, int maxResults) throws IOException {
		List<Address> found = new ArrayList<Address>();
		for (String[] row : table()) {
			String text = String.join(" ", Arrays.copyOfRange(row, 2, row.length)).toLowerCase(Locale.ROOT);
			boolean all = found.size() < maxResults;
			for (String word : name.toLowerCase(Locale.ROOT).split("[\\s,]+")) {
				all &= text.contains(word);
			}
			if (all) found.add(address(row));
		}
		return found;
	}

	@Implementation
	protected List<Address> getFromLocation(final double latitude, final double longitude, int maxResults)
			throws IOException {
		ToDoubleFunction<String[]> metres = r -> 111320 * Math.hypot(Double.parseDouble(r[0]) - latitude,
				(Double.parseDouble(r[1]) - longitude) * Math.cos(Math.toRadians(latitude)));
		List<String[]> sorted = new ArrayList<String[]>();
		for (String[] row : table()) {
			if (metres.applyAsDouble(row) <= 1000) sorted.add(row);
		}
		sorted.sort(Comparator.comparingDouble(metres));
		List<Address> found = new ArrayList<Address>();
		for (String[] row : sorted.subList(0, Math.min(maxResults, sorted.size()))) {
			found.add(address(row));
		}
		return found;
	}

	private static synchronized List<String[]> table() throws IOException {
		if (rows == null) {
			rows = new ArrayList<String[]>();
			for (String line : Files.readAllLines(Paths.get("stubs/data/addresses.csv"), StandardCharsets.UTF_8)) {
				if (!line.startsWith("#") && !line.trim().isEmpty()) rows.add(line.split(";"));
			}
		}
		return rows;
	}

	private static Address address(String[] r) {
		Address a = new Address(Locale.getDefault());
		a.setLatitude(Double.parseDouble(r[0]));
		a.setLongitude(Double.parseDouble(r[1]));
		a.setThoroughfare(r[2]);
		a.setSubThoroughfare(r[3]);
		a.setPostalCode(r[4]);
		a.setLocality(r[5]);
		a.setSubAdminArea(r[6]);
		a.setCountryCode(r[7]);
		a.setCountryName(r[8]);
		a.setAddressLine(0, r[2] + " " + r[3]);
		a.setAddressLine(1, r[4] + " " + r[5]);
		a.setAddressLine(2, r[8]);
		return a;
	}
}
