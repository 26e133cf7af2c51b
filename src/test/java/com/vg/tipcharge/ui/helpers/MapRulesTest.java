/*
 * Tests the map's rules. After a pan, a TipMapView reports the area it shows to its MapListener as
 * north-west and south-east corners, and after a long press it reports the pixel. TipOverlayItem
 * picks its marker drawable from status and kind. MapOverlayManager opens the bubble of the
 * nearest charger. The listener writes every report into one shared slot, so each assertion reads
 * only the latest report.
 */
package com.vg.tipcharge.ui.helpers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.vg.tipcharge.R;
import com.vg.tipcharge.ui.elems.MapListener;
import com.vg.tipcharge.ui.elems.TipMapView;
import com.vg.tipcharge.ui.elems.TipProgressBar;
import com.vg.tipcharge.ui.model.TipOverlayItem;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the map jobs rest on: the area asked of the server, marker colours, the nearest charger. */
@RunWith(RobolectricTestRunner.class)
public class MapRulesTest {
	final Context context = RuntimeEnvironment.getApplication();
	/**
	 * A one-element array so the anonymous listener can overwrite it; it holds the text of the
	 * latest callback.
	 */
	final String[] reported = new String[1];

	TipMapView map(int zoom) {
		TipMapView map = new TipMapView(context);
		// A 512 x 256 view; the map needs a size before its visible area can be computed.
		map.layout(0, 0, 512, 256);
		map.getController().setZoom(zoom);
		map.setMapListener(new MapListener() {
			public void onPixelLongPress(int x, int y) {
				reported[0] = "press " + x + "," + y;
			}
			public void onBounds(GeoPoint nw, GeoPoint se) {
				reported[0] = nw.getLatitudeE6() + "," + nw.getLongitudeE6() + " " + se.getLatitudeE6() + "," + se.getLongitudeE6();
			}
			public void onBoundsAnimated(GeoPoint nw, GeoPoint se) {
				onBounds(nw, se);
			}
		});
		return map;
	}

	void touch(TipMapView map, int action, int x) {
		// Every touch is at the vertical middle, 128 of 256, so drags are purely horizontal.
		map.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, 128, 0));
	}

	@Test
	public void aPanReportsTheAreaFromItsNorthWestToItsSouthEastCornerAndALongPressItsPixel() {
		TipMapView map = map(3); // the world is 2048 px wide: the view shows 90 degrees of longitude
		touch(map, MotionEvent.ACTION_DOWN, 256);
		// Dragging 128 px right shifts the view west by 128 / 2048 * 360 = 22.5 degrees, so
		// longitude -45..45 becomes -67.5..22.5, in microdegrees below. The latitudes stay
		// mirrored about the equator, since the drag has no vertical part.
		touch(map, MotionEvent.ACTION_MOVE, 320);
		touch(map, MotionEvent.ACTION_MOVE, 384);
		touch(map, MotionEvent.ACTION_UP, 384);
		assertEquals("21943046,-67500000 -21943046,22500000", reported[0]);
		touch(map, MotionEvent.ACTION_DOWN, 100);
		// A down with no up for one second fires the long press at the touch pixel.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("press 100,128", reported[0]);
	}

	@Test
	public void markersTakeTheColourOfTheStatusAndClustersThePurpleMarker() {
		int[] statuses = { 1, 2, 6, 9 };
		int[] markers = { R.drawable.map_green, R.drawable.map_blue, R.drawable.map_red, R.drawable.map_black };
		for (int i = 0; i < statuses.length; i++) {
			TipOverlayItem item = new TipOverlayItem(1, new GeoPoint(0, 0), statuses[i], 1);
			item.updateMarker(context);
			// Statuses 1, 2, 6 and 9 map to green, blue, red and black, checked through the
			// resource each drawable was created from.
			assertEquals(markers[i], shadowOf(item.getMarker(0)).getCreatedFromResId());
		}
		TipOverlayItem fast = new TipOverlayItem(1, new GeoPoint(0, 0), 1, 2);
		// With a last argument of 2 and a discount set, status 1 takes the dc variant of green.
		fast.setDiscounted();
		fast.updateMarker(context);
		assertEquals(R.drawable.map_dc_green, shadowOf(fast.getMarker(0)).getCreatedFromResId());
		TipOverlayItem cluster = new TipOverlayItem(new GeoPoint(0, 0), 4);
		cluster.updateMarker(context);
		// The cluster marker is compared by intrinsic height rather than resource id, so only its
		// size is tied to the purple drawable.
		assertEquals(context.getResources().getDrawable(R.drawable.map_purple).getIntrinsicHeight(), cluster.getMarker(0).getIntrinsicHeight());
	}

	@Test
	public void theNearestIsTheSmallestKnownDistance() {
		TipMapView map = map(15);
		MapOverlayManager manager = new MapOverlayManager(map, new TipProgressBar(context, null), null, new AppLaunchHelper(new WebView(context)));
		// A distance of -1 is passed over, so among 900, 300 and 600 the nearest is item 2.
		int[] distances = { 900, -1, 300, 600 };
		TipOverlayItem[] items = new TipOverlayItem[distances.length];
		for (int i = 0; i < distances.length; i++) {
			items[i] = new TipOverlayItem(i, new GeoPoint(0, i * 1000), 1, 1);
			items[i].setTitle("charger " + i);
			items[i].setDistance(distances[i]);
		}
		// buildOverlays only returns the overlays; adding them to the manager's list is what lets
		// selectNearestCharger search them.
		manager.overlays.addAll(manager.buildOverlays(Arrays.asList(items)));
		manager.selectNearestCharger();
		// The bubble is the map's first child.
		View bubble = map.getChildAt(0);
		assertEquals(View.VISIBLE, bubble.getVisibility());
		assertEquals("charger 2", ((TextView) bubble.findViewById(R.id.txtChargerStation)).getText().toString());
	}
}
