package com.vg.tipcharge.io;

/**
 * Declares no methods; implementing it only tags a type as a ChargeStatusListener.
 */
public interface ChargeStatusListener {
	
}
