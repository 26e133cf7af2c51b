/*
 * Parses a directions XML reply with PolylineDecoder and checks that decodePoints returns the
 * overview polyline's points as microdegree GeoPoints, not the points of a step's polyline.
 */
package com.vg.tipcharge.io.route;

import static org.junit.Assert.assertEquals;

import com.google.android.maps.GeoPoint;

import java.util.List;

import org.junit.Test;

/** The route reply's overview polyline (not the steps' ones) decoded into points. */
public class PolylineDecoderTest {

	@Test
	public void decodesTheOverviewPolyline() {
		PolylineDecoder decoder = new PolylineDecoder();
		// The step's points element comes before the overview, so a decoder that took the first
		// points element would give the wrong result.
		decoder.parse("<?xml version=\"1.0\"?><DirectionsResponse><status>OK</status><route>"
				+ "<leg><step><polyline><points>??</points></polyline></step></leg>"
				+ "<overview_polyline><points>_p~iF~ps|U_ulLnnqC_mqNvxq`@</points></overview_polyline>"
				+ "</route></DirectionsResponse>");
		List<GeoPoint> points = decoder.decodePoints();
		assertEquals(3, points.size());
		int[][] expected = {{38500000, -120200000}, {40700000, -120950000}, {43252000, -126453000}};
		for (int i = 0; i < 3; i++) {
			// A delta of 1 microdegree allows for rounding when the decoded degrees are scaled.
			assertEquals(expected[i][0], points.get(i).getLatitudeE6(), 1);
			assertEquals(expected[i][1], points.get(i).getLongitudeE6(), 1);
		}
	}
}
