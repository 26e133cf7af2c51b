/*
 * Binder that holds a reference to the ChargingService it was created for.
 */
package com.vg.tipcharge.io;

import android.os.Binder;

public final class ChargingBinder extends Binder {
	
	final ChargingService service;
	
	public ChargingBinder(ChargingService service) {
		this.service = service;
	}

}
