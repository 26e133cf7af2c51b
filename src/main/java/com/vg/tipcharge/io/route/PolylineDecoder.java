/*
 * Pulls the encoded route string out of an XML response with parse, then turns it into a list of
 * GeoPoints with decodePoints, so parse must run first. decodePoints returns null until a parse
 * succeeds, and returns an empty list when the response had no overview_polyline points.
 */
package com.vg.tipcharge.io.route;

import com.google.android.maps.GeoPoint;

import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Decodes google maps encoded poly-line
 */
public final class PolylineDecoder {
	// route points
	private String encodedPoints = null;
	
	public PolylineDecoder() {
		
	}
	
	public final ArrayList decodePoints() {
		if (encodedPoints != null) { // route data is available
			int index = 0, len = encodedPoints.length();
			int lat = 0, lng = 0;
			ArrayList points = new ArrayList();
			
			while (index < len) {
				int b, shift = 0, result = 0;
				do {
					// Each character minus 63 carries 5 data bits, lowest chunk first, and has
					// 0x20 set when more chunks follow. For example, 'A' gives b=2, a single
					// chunk, and a result of 2.
					b = encodedPoints.charAt(index++) - 63;
					result |= (b & 0x1f) << shift;
					shift += 5;
				} while (b >= 0x20);
				// The low bit marks a negative value: result 2 gives +1 and result 1 gives ~0 =
				// -1. Each value is a delta added to the running coordinate.
				int dlat = (((result & 1) != 0) ? ~(result >> 1) : (result >> 1));
				lat += dlat;
				
				shift = 0;
				result = 0;
				do {
					b = encodedPoints.charAt(index++) - 63;
					result |= (b & 0x1f) << shift;
					shift += 5;
				} while (b >= 0x20);
				int dlng = (((result & 1) != 0) ? ~(result >> 1) : (result >> 1));
				lng += dlng;
				
				// Running values count units of 1E-5 degrees and are scaled to GeoPoint
				// microdegrees, so 3850000 becomes 38.5 degrees and then 38500000.
				GeoPoint p = new GeoPoint((int) (((lat / 1E5)) * 1E6), (int) (((lng / 1E5)) * 1E6));
				
				points.add(p);
			}
			
			return points;			
		} else {
			return null;
		}
	}
	
	public final void parse(String response) {
		OverviewPolylineHandler handler = new OverviewPolylineHandler();
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// OverviewPolylineHandler matches localName, which only a namespace-aware parser fills.
			factory.setNamespaceAware(true);
			SAXParser parser = factory.newSAXParser();
			XMLReader reader = parser.getXMLReader();
			reader.setContentHandler(handler);
			// never resolve external entities
			reader.setEntityResolver(new EntityResolver() {
				@Override
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}
			});
			
			// form xml parser
			InputSource insrc = new InputSource();
			insrc.setEncoding("UTF-8");
			insrc.setCharacterStream(new StringReader(response));
			
			// If parsing throws, the empty catch skips the assignment below, so encodedPoints
			// keeps its previous value.
			reader.parse(insrc);
			
			encodedPoints = handler.getText();
		} catch (Exception e) {}
	}
}
