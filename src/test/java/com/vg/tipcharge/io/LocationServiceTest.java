/*
 * Checks how LocationService picks and passes on location fixes under Robolectric. The first test
 * feeds fixes and GNSS status events through the shadow LocationManager. It records, in one list
 * and in arrival order, what reaches the service's location receiver and GPS lifecycle listener.
 * The second test calls the static handleNewLocation directly and checks which fix ends up in
 * lastLocation.
 */
package com.vg.tipcharge.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocationServiceTest {

	/**
	 * Builds a fix at one fixed point, so fixes differ only in provider, time in milliseconds and
	 * accuracy in metres, the fields the selection rules read.
	 */
	static Location fix(String provider, long time, float accuracy) {
		Location l = new Location(provider);
		l.setLatitude(52.52);
		l.setLongitude(13.40);
		l.setTime(time);
		l.setAccuracy(accuracy);
		return l;
	}

	@Test
	public void keepsTheBestFixAndHandsItOnWithGpsStartAndStop() {
		LocationService service = Robolectric.buildService(LocationService.class).create().get();
		// Accuracies arrive as Float and the GPS events as strings, so the final toString shows
		// the exact interleaving of both callbacks.
		final List<Object> got = new ArrayList<Object>();
		service.setLocationListener(new LocationReceiver() {
			public void onLocation(Location location) { got.add(location.getAccuracy()); }
		});
		service.setGpsCallback(new LifecycleListener() {
			public void onGpsEnabled() { got.add("on"); }
			public void onGpsDisabled() { got.add("off"); }
		});
		LocationManager lm = (LocationManager) service.getSystemService(LocationManager.class);
		long now = System.currentTimeMillis();

		shadowOf(lm).simulateGnssStatusStarted();
		// a coarse GPS fix is handed on after 10 s, an accurate one at once and GPS listening stops
		shadowOf(lm).simulateLocation(fix(LocationManager.GPS_PROVIDER, now, 50));
		// After 5 s only the GNSS start is recorded, so the 50 m fix is still being held back.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(1, got.size());
		// Another 6 s takes the total past 10 s, which is when the held coarse fix is handed on.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		shadowOf(lm).simulateLocation(fix(LocationManager.GPS_PROVIDER, now + 1000, 8));
		shadowOf(Looper.getMainLooper()).idle();
		// gpsListener is read straight from the service, so it must stay visible to this package
		// for this check.
		assertFalse(shadowOf(lm).getLocationUpdateListeners().contains(service.gpsListener));
		shadowOf(lm).simulateGnssStatusStopped();
		shadowOf(Looper.getMainLooper()).idle();
		// The stop event is reported after both fixes, so the list ends with off.
		assertEquals("[on, 50.0, 8.0, off]", got.toString());
	}

	@Test
	public void keepsOnlyABetterFix() {
		LocationService service = Robolectric.buildService(LocationService.class).create().get();
		String net = LocationManager.NETWORK_PROVIDER;
		Location first = fix(net, 1000000, 100);
		LocationService.handleNewLocation(service, first, false);
		// older and no more accurate: dropped
		LocationService.handleNewLocation(service, fix(net, 990000, 100), false);
		assertSame(first, service.lastLocation);
		// newer, same provider, at most 200 m worse: kept
		Location worse = fix(net, 1010000, 250);
		// 250 m is 150 m worse than 100 m, within the 200 m margin, and the fix is 10 s newer, so
		// it replaces the first.
		LocationService.handleNewLocation(service, worse, false);
		assertSame(worse, service.lastLocation);
		// newer but much worse: dropped; older but more accurate: kept
		LocationService.handleNewLocation(service, fix(net, 1020000, 600), false);
		assertSame(worse, service.lastLocation);
		Location better = fix(net, 1005000, 30);
		// This fix is 5 s older than the kept one, but 30 m beats 250 m.
		LocationService.handleNewLocation(service, better, false);
		assertSame(better, service.lastLocation);
		// more than 2 minutes newer always wins, even when far worse
		Location late = fix(net, 1200000, 900);
		// 1200000 is 195 s after the kept fix at 1005000, past the 120 s limit, so accuracy is not
		// compared.
		LocationService.handleNewLocation(service, late, false);
		assertSame(late, service.lastLocation);
	}
}
