/*
 * Checks the static PlaceFetcher API against AppServer. fetchCircle and fetchSquare fill a shared
 * list with TipOverlayItem markers, and parsePlaces turns a JSON reply into items. fetchInfo,
 * updateStatus and refreshStatuses read a place's details and status. PlaceFetcher keeps a user id
 * and a selected and pinned place across calls, so setUp resets them with the server and login
 * session before each test. Items are identified by getAmount, which holds the place id in these
 * replies.
 */
package com.vg.tipcharge.io;

import static com.vg.tipcharge.io.AppUtils.md5;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;

import com.google.android.maps.GeoPoint;
import com.vg.tipcharge.ui.model.TipOverlayItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.AppServer;

/** Places around a point, in a box, their details and statuses, as the map, panorama and widget fetch them. */
@RunWith(RobolectricTestRunner.class)
public class PlaceFetcherTest {
	/**
	 * Coordinates are in microdegrees, as GeoPoint takes them: 55676100 is 55.6761 degrees.
	 */
	static final GeoPoint CENTER = new GeoPoint(55676100, 12568300);
	private final Context ctx = RuntimeEnvironment.getApplication();
	/**
	 * Shared by every fetch; circle and the box test clear it before each fetch so results from
	 * different calls don't mix.
	 */
	private final List<TipOverlayItem> list = new ArrayList<TipOverlayItem>();

	@Before
	public void setUp() {
		AppServer.reset();
		LoginSession.clearInstance();
		PlaceFetcher.init(ctx);
		// loadUserId runs after the session is cleared, so PlaceFetcher starts logged out; the
		// first test calls it again after logging in.
		PlaceFetcher.loadUserId();
		PlaceFetcher.setSelectedPlace(null);
		PlaceFetcher.setPinnedPlace(null);
	}

	/**
	 * Sets each named flag true in the config Bundle, fetches at zoom 19 around CENTER, and
	 * requires the return value 1. Returns the ids as a sorted set, so the reply's order doesn't
	 * matter. The list keeps that order for the list.get(0) checks.
	 */
	private TreeSet<Integer> circle(int count, String... flags) {
		Bundle config = new Bundle();
		for (String flag : flags) {
			config.putBoolean(flag, true);
		}
		list.clear();
		assertEquals(1, PlaceFetcher.fetchCircle(19, 0, CENTER, count, list, config));
		TreeSet<Integer> ids = new TreeSet<Integer>();
		for (TipOverlayItem item : list) {
			ids.add(item.getAmount());
		}
		return ids;
	}

	private static TreeSet<Integer> ids(Integer... ids) {
		return new TreeSet<Integer>(Arrays.asList(ids));
	}

	@Test
	public void fetchesTheNearestPlacesWithTheFiltersOfTheConfig() {
		assertEquals(ids(1001, 1002, 2001), circle(3));
		TipOverlayItem nearest = list.get(0);
		assertEquals(1001, nearest.getAmount());
		assertEquals(49, nearest.getDistance());
		assertEquals(1, nearest.getColor());
		assertEquals("City Hall Square", nearest.getTitle());
		assertEquals("Raadhuspladsen 1,\n1550 Copenhagen, Denmark", nearest.getDescription());
		// A count of 1 limits the result to the nearest place.
		assertEquals(ids(1001), circle(1));

		assertEquals(ids(1001, 2001), circle(3, "available"));
		assertEquals(ids(2001), circle(3, "dc"));
		assertTrue(list.get(0).isDiscounted());
		// Flags combine: with both a16 and free set, only 2002 passes.
		assertEquals(ids(2002), circle(3, "a16", "free"));
		assertEquals(ids(1001, 2002), circle(3, "mode3", "v230", "ccard", "free"));

		assertEquals(1, TipChargeApi.login(ctx, "anna", md5("anna123")));
		PlaceFetcher.loadUserId();
		// After login, the favorite flag keeps only the user's favourite, and that item comes back
		// highlighted.
		assertEquals(ids(2001), circle(3, "favorite"));
		assertTrue(list.get(0).isHighlighted());
		PlaceFetcher.setPinnedPlace(new TipOverlayItem(1001, new GeoPoint(55675900, 12569000), 1, 1));
		// With a place pinned, four ids come back although the count is 3.
		assertEquals(ids(1001, 1002, 2001, 1003), circle(3));
	}

	@Test
	public void placeWithoutCoordinatesIsLeftOut() {
		// The second place has no latitude. parsePlaces skips it and keeps the first, and a null
		// second argument is accepted.
		List<TipOverlayItem> places = PlaceFetcher.parsePlaces("{\"response\":{\"places\":[{\"type\":\"post\",\"id\":7,"
				+ "\"latitude\":55.6,\"longitude\":12.5},{\"type\":\"post\",\"id\":8,\"longitude\":12.5}]}}", null);
		assertEquals(1, places.size());
		assertEquals(7, places.get(0).getAmount());
	}

	@Test
	public void fetchesABoxWithClustersBelowZoom16() {
		GeoPoint northWest = new GeoPoint(55700000, 12540000), southEast = new GeoPoint(55660000, 12600000);
		assertEquals(1, PlaceFetcher.fetchSquare(16, 0, CENTER, northWest, southEast, true, list, null));
		assertEquals(5, list.size());
		list.clear();
		// Without a center no distance can be measured, so the items carry -1.
		assertEquals(1, PlaceFetcher.fetchSquare(16, 0, null, new GeoPoint(55680000, 12555000),
				new GeoPoint(55665000, 12580000), true, list, null));
		assertEquals(3, list.size());
		assertEquals(-1, list.get(0).getDistance());

		list.clear();
		// At zoom 11, with 80 as the second argument, places are grouped: the first item is a type
		// 3 cluster and 1003 stays single.
		assertEquals(1, PlaceFetcher.fetchSquare(11, 80, CENTER, northWest, southEast, true, list, null));
		assertEquals(2, list.size());
		assertEquals(3, list.get(0).getType()); // four places in one cell
		assertEquals(1003, list.get(1).getAmount());
	}

	@Test
	public void fetchesDetailsAndStatusesOfPostsAndStations() {
		ChInfo info = PlaceFetcher.fetchInfo(2, 2001);
		assertEquals("Kalvebod Fast", info.name);
		assertEquals("Kalvebod Brygge", info.street);
		// Coordinates come as a signed four-decimal latitude, a signed zero-padded longitude and a
		// trailing slash.
		assertEquals("+55.6680+012.5750/", info.coordinates);
		assertEquals(1, info.status);
		assertTrue(info.fastCharge && info.acceptsCard && info.acceptsRfid && !info.isFree && !info.acceptsSms);
		assertTrue(info.image.length() > 0);
		assertEquals(2, info.plugs.size());
		assertEquals(4, info.plugs.get(0).mode);
		assertEquals(1, info.plugs.get(0).current);
		assertEquals(400, info.plugs.get(0).voltage);
		assertEquals(32, info.plugs.get(0).amperage);
		assertEquals(1, info.owners.size()); // a single object where an array is usual
		assertEquals("Bo Energi ApS", info.owners.get(0).company);
		// The same id asked for as type 1 gives null, so the type must match the place's kind.
		assertNull(PlaceFetcher.fetchInfo(1, 2001));

		assertEquals(9, PlaceFetcher.updateStatus(1, 1003, new ChInfo()).status); // out of order shows as unknown
		TipOverlayItem selected = new TipOverlayItem(1002, CENTER, 0, 1), pinned = new TipOverlayItem(2002, CENTER, 0, 2);
		PlaceFetcher.setSelectedPlace(selected);
		PlaceFetcher.setPinnedPlace(pinned);
		// refreshStatuses writes fresh statuses into the colours of the selected and pinned items
		// in place, which is why the test keeps its own references to check.
		PlaceFetcher.refreshStatuses();
		assertEquals(2, selected.getColor());
		assertEquals(9, pinned.getColor());
	}
}
