/*
 * SAX handler that collects the character data of points elements nested inside overview_polyline
 * elements. Each element is tracked by a flag that is set on its start tag and cleared on its end
 * tag. getText returns the collected text trimmed.
 */
package com.vg.tipcharge.io.route;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parser handler for google maps API xml response
 */
public final class OverviewPolylineHandler extends DefaultHandler {
	
	private boolean inOverviewPolyline = false;
	private boolean inPoints = false;
	
	// found text (encoded route points)
	private StringBuilder text = new StringBuilder();
	
	public OverviewPolylineHandler() {
	}
	
	public final String getText() {
		return text.toString().trim();
	}
	
	@Override
	public final void characters(char[] ch, int start, int length) {
		// A parser may deliver one element's text in several chunks, so the chunks are appended. A
		// points element outside overview_polyline is ignored.
		if (inOverviewPolyline && inPoints) {
			text.append(ch, start, length);
		}
	}
	
	@Override
	public final void endElement(String uri, String localName, String qName) {
		if (localName.equals("overview_polyline")) {
			inOverviewPolyline = false;
		} else if (localName.equals("points")) {
			inPoints = false;
		}
	}
	
	@Override
	public final void startElement(String uri, String localName, String qName, Attributes atts) {
		if (localName.equals("overview_polyline")) {
			inOverviewPolyline = true;
		} else if (localName.equals("points")) {
			inPoints = true;
		}
	}
}
