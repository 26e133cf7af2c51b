package com.vg.tipcharge.io;

/**
 * Declares no methods; implementing it only tags a type as a Marker.
 */
public interface Marker {
	
}
