/*
 * Tests the floating marker layer. FloatingLayout takes the user location and a list of overlay
 * items. updateMarkers then sets each MarkerView's screen position from an azimuth and a pitch. A
 * MarkerView built alone shows the distance to its item and is wider under a kilometre.
 */
package com.vg.tipcharge.ui.ar;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.location.Location;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.vg.tipcharge.R;
import com.vg.tipcharge.ui.model.TipOverlayItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FloatingLayoutTest {
	private final Context ctx = RuntimeEnvironment.getApplication();
	private final Location user = at(55.668, 12.560);

	static Location at(double lat, double lon) {
		Location l = new Location("gps");
		l.setLatitude(lat);
		l.setLongitude(lon);
		return l;
	}

	static TipOverlayItem item(double lat, double lon) {
		// GeoPoint holds microdegrees as ints, so degrees are scaled by 1E6 and truncated.
		return new TipOverlayItem(1, new GeoPoint((int) (lat * 1E6), (int) (lon * 1E6)), 1, 1);
	}

	/**
	 * Finds a marker by its longitude, the one coordinate that differs between the two items.
	 */
	private MarkerView marker(FloatingLayout layout, double lon) {
		for (int i = 0; i < layout.getChildCount(); i++)
			if (((MarkerView) layout.getChildAt(i)).location.getLongitude() == lon)
				return (MarkerView) layout.getChildAt(i);
		return null;
	}

	@Test
	public void placesMarkersByBearingAcrossNorthAndByTilt() {
		FloatingLayout layout = new FloatingLayout(ctx);
		layout.setLocation(user);
		// 1.1 km north, 8 degrees east and 8 degrees west of north
		layout.setMarkers(new ArrayList<TipOverlayItem>(Arrays.asList(item(55.678, 12.5625), item(55.678, 12.5575))));
		// facing north: the 29-degree window spans 345.5..14.5 on a 480 x 320 screen
		layout.updateMarkers(0f, 0f, user);
		MarkerView east = marker(layout, 12.5625), west = marker(layout, 12.5575);
		// The east item, at about 8 degrees, lies roughly 22.5 degrees into the window that starts
		// at 345.5, and 22.5 / 29 * 480 is about 372, hence 373; the west one, about 6.5 degrees
		// in, comes out near 108, here 106.
		assertEquals(373, east.screenX);
		assertEquals(106, west.screenX);
		assertEquals(121, east.screenY);
		// tilting the phone 10 degrees up moves the markers down a fifth of the screen
		layout.updateMarkers(0f, 10f, user);
		// A fifth of the 320 px height is 64, and 121 + 64 = 185.
		assertEquals(185, east.screenY);
		// turning to face 8 degrees east brings the east marker to the middle
		layout.updateMarkers(8f, 10f, user);
		// Allows 2 px of slack, since the bearing is only close to 8 degrees.
		assertEquals(240, east.screenX, 2);
	}

	@Test
	public void markersShowTheirDistanceExpandedUnderAKilometre() {
		MarkerView near = new MarkerView(ctx, user, item(55.6725, 12.560));
		MarkerView far = new MarkerView(ctx, user, item(55.6905, 12.560));
		// Moving 0.0045 degrees of latitude north is about 501 m, and 0.0225 degrees is about 2.5
		// km.
		assertEquals("501 m", ((TextView) near.findViewById(R.id.txtDistValue)).getText().toString());
		assertEquals("2.5 km", ((TextView) far.findViewById(R.id.txtDistValue)).getText().toString());
		assertEquals(ctx.getResources().getDimensionPixelSize(R.dimen.pan_exp_width), near.getLayoutParams().width);
		assertEquals(ctx.getResources().getDimensionPixelSize(R.dimen.pan_col_width), far.getLayoutParams().width);
		// Exactly 1000 m already switches to kilometres, with no decimal.
		assertEquals("1 km", TipOverlayItem.formatDistance(1000));
	}
}
