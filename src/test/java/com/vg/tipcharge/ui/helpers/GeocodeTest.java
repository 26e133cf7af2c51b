package com.vg.tipcharge.ui.helpers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.android.maps.GeoPoint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Address search and long-press address through the geocoding tasks and the geocoder stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GeocodeTest {

	static void await(java.util.concurrent.Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 500 && !done.call(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void forwardGivesThePointOfTheAddress() throws Exception {
		final GeoPoint[] found = new GeoPoint[1];
		new AddressLookup(RuntimeEnvironment.getApplication(), null, new AddressCallback() {
			public void onPointResult(GeoPoint point, int mode) {
				found[0] = point;
			}
			public void onAddressesResult(String[] addresses) {
			}
		}).lookup("Nyhavn, København", 1);
		await(() -> found[0] != null);
		assertEquals(55679700, found[0].getLatitudeE6(), 1);
		assertEquals(12585200, found[0].getLongitudeE6(), 1);
	}

	@Test
	public void reverseShowsEveryLineOfTheNearestAddress() throws Exception {
		AddressLookup.lookupAddress(RuntimeEnvironment.getApplication(), new GeoPoint(55679000, 12584000));
		await(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("Nyhavn 1,\n1051 København K,\nDenmark", ShadowToast.getTextOfLatestToast());
	}
}
