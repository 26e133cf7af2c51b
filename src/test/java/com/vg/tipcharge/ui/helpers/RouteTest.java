/*
 * Asks MapOverlayManager twice for a route to one charger: after the first request a PathOverlay
 * must be the lowest overlay and the pixel midway between user and charger must be blue, and after
 * the second no PathOverlay may remain.
 */
package com.vg.tipcharge.ui.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Looper;

import com.google.android.maps.GeoPoint;
import com.vg.tipcharge.ui.elems.TipMapView;
import com.vg.tipcharge.ui.elems.TipProgressBar;
import com.vg.tipcharge.ui.model.PathOverlay;
import com.vg.tipcharge.ui.model.TipOverlayItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.AppServer;
import stubs.DirectionsServer;

/** The route to a charger: fetched from the directions stand-in, drawn on the map, cleared when asked again. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RouteTest {

	@Test
	public void routeIsDrawnAndClearedWhenAskedAgain() throws Exception {
		AppServer.reset();
		DirectionsServer.start();
		// Runs AsyncTask background work at once on the calling thread, so the route fetch
		// completes before the looper is idled.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Activity activity = Robolectric.setupActivity(Activity.class);
		TipMapView map = new TipMapView(activity);
		activity.setContentView(map);
		// Lets the pending layout run so the map has a size; createBitmap below throws on a zero
		// width or height.
		shadowOf(Looper.getMainLooper()).idle();
		MapOverlayManager manager = new MapOverlayManager(map, new TipProgressBar(activity, null), null,
				new AppLaunchHelper(activity));
		manager.setUserPoint(new GeoPoint(55676100, 12568300));
		shadowOf(Looper.getMainLooper()).idle();
		TipOverlayItem charger = new TipOverlayItem(2001, new GeoPoint(55668000, 12575000), 1, 2);

		manager.routeTo(charger, true);
		shadowOf(Looper.getMainLooper()).idle();
		// MapView draws index 0 first, so the path lies beneath every other overlay.
		assertTrue(map.getOverlays().get(0) instanceof PathOverlay);
		Bitmap bitmap = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
		map.draw(new Canvas(bitmap)); // the first draw lays the path out
		map.draw(new Canvas(bitmap));
		Point from = map.getProjection().toPixels(new GeoPoint(55676100, 12568300), null);
		Point to = map.getProjection().toPixels(charger.getPoint(), null);
		// Samples halfway between the two projected pixels: for example, (100, 40) and (140, 200)
		// give (120, 120).
		int middle = bitmap.getPixel((from.x + to.x) / 2, (from.y + to.y) / 2);
		// The blank map's background has less blue than green, so only a blue stroke over this
		// pixel passes.
		assertTrue(Color.blue(middle) > Color.green(middle) + 60);

		// No looper idle follows, so the route must be removed within this call.
		manager.routeTo(charger, true);
		for (Object overlay : map.getOverlays()) {
			assertFalse(overlay instanceof PathOverlay);
		}
	}
}
