package com.vg.tipcharge.io.client;

import org.jboss.netty.channel.l;
import org.jboss.netty.channel.m;

final class CloseListener implements m {
	final ChargeConnection owner;
	
	CloseListener(ChargeConnection owner) {
		this.owner = owner;
	}

	/**
	 * Stops the ping timer once the connection's close future completes.
	 */
	@Override
	public final void a(l future) {
		owner.timer.cancel();
	}

}
