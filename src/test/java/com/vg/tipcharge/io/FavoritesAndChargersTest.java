/*
 * Robolectric tests that run logged in with a test account against a freshly reset AppServer.
 * favorite runs a FavoriteTask to completion and lets the main looper run so the listener stores
 * its code in result. favorites reads the list back through fetchFavorites. The charger test adds
 * a charger with TipChargeApi.addCharger and then finds it through PlaceFetcher near the
 * coordinates it was sent with.
 */
package com.vg.tipcharge.io;

import static android.os.Looper.getMainLooper;
import static com.vg.tipcharge.io.AccountApiTest.pairs;
import static com.vg.tipcharge.io.AppUtils.md5;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import com.google.android.maps.GeoPoint;
import com.vg.tipcharge.ui.model.TipOverlayItem;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.AppServer;

/** Favourites as the favourites list, map and marker screens change them, and adding a charger. */
@RunWith(RobolectricTestRunner.class)
public class FavoritesAndChargersTest {
	private final Context ctx = RuntimeEnvironment.getApplication();
	/**
	 * GeoPoint takes latitude and longitude in microdegrees.
	 */
	private final GeoPoint point = new GeoPoint(55676100, 12568300);
	private int result;

	@Before
	public void setUp() {
		AppServer.reset();
		LoginSession.clearInstance();
		assertEquals(1, TipChargeApi.login(ctx, "anna", md5("anna123")));
	}

	/**
	 * get() waits for the task's background work. Idling the main looper then runs the queued
	 * main-thread work, so result is set before the caller reads it.
	 */
	private void favorite(TipOverlayItem place, boolean add) throws Exception {
		new FavoriteTask(ctx, new ResultListener() {
			@Override
			public void onResult(int value) {
				result = value;
			}
		}, place, add).get();
		shadowOf(getMainLooper()).idle();
	}

	private List<TipOverlayItem> favorites() {
		List<TipOverlayItem> list = new ArrayList<TipOverlayItem>();
		assertEquals(1, TipChargeApi.fetchFavorites(ctx, list));
		return list;
	}

	@Test
	public void listsAddsAndRemovesFavorites() throws Exception {
		List<TipOverlayItem> list = favorites();
		assertEquals(1, list.size()); // a single object where an array is usual
		TipOverlayItem station = list.get(0);
		assertEquals(2001, station.getAmount());
		// A fetched favourite comes back highlighted. The add and remove calls below switch the
		// highlight on the item they are given.
		assertTrue(station.isHighlighted());

		TipOverlayItem post = new TipOverlayItem(1003, point, 6, 1);
		favorite(post, true);
		assertEquals(1, result);
		assertTrue(post.isHighlighted());
		assertEquals(2, favorites().size());

		favorite(station, false);
		assertEquals(1, result);
		assertFalse(station.isHighlighted());
		assertEquals(1003, favorites().get(0).getAmount());

		TipOverlayItem wrongType = new TipOverlayItem(2002, point, 9, 1); // a station asked for as a post
		favorite(wrongType, true);
		// A refused add yields 20 and leaves the item unhighlighted.
		assertEquals(20, result);
		assertFalse(wrongType.isHighlighted());
	}

	@Test
	public void addsAChargerWithAPhotoOnceAtItsCoordinates() {
		List<NameValuePair> form = pairs("street", "Amagerbrogade", "city", "Copenhagen", "ccode", "DK", "house", "100",
				"title", "Amager Garage", "plugs", "{\"mode\":4,\"current\":\"DC\",\"number\":1}", "owner", "true",
				"payments", "[\"card\",\"sms\"]", "lat", "55.6612", "lon", "12.6045", "imagetype", "jpg", "image", "aGVsbG8=");
		assertEquals(1, TipChargeApi.addCharger(ctx, form));
		// The same form sent twice yields 1 and then 12. A form with an empty city and no title
		// yields 20.
		assertEquals(12, TipChargeApi.addCharger(ctx, form));
		assertEquals(20, TipChargeApi.addCharger(ctx, pairs("street", "Amagerbrogade", "city", "", "ccode", "DK",
				"lat", "55.70", "lon", "12.60")));

		// PlaceFetcher keeps its selected and pinned places in static state, cleared here so the
		// search starts with neither set.
		PlaceFetcher.init(ctx);
		PlaceFetcher.setSelectedPlace(null);
		PlaceFetcher.setPinnedPlace(null);
		List<TipOverlayItem> list = new ArrayList<TipOverlayItem>();
		// The centre is the added charger's own lat and lon in microdegrees (55.6612 becomes
		// 55661200), so the charger is found with distance 0.
		assertEquals(1, PlaceFetcher.fetchCircle(19, 0, new GeoPoint(55661200, 12604500), 1, list, null));
		TipOverlayItem added = list.get(0);
		assertEquals("Amager Garage", added.getTitle());
		assertEquals(0, added.getDistance());
		assertEquals(9, added.getColor()); // unknown until approved
		assertTrue(added.isDiscounted());
		// fetchInfo takes the item's type and getAmount value. The info it returns carries the
		// payments, the owner and the image string sent in the form.
		ChInfo info = PlaceFetcher.fetchInfo(added.getType(), added.getAmount());
		assertTrue(info.acceptsCard && info.acceptsSms && !info.acceptsRfid);
		assertEquals("Anna", info.owners.get(0).firstName);
		assertEquals("aGVsbG8=", info.image);
	}
}
