/*
 * Runs when the channel's close future completes and cancels the timer's pending ping task, so
 * pinging stops once the connection is closed.
 */
package com.vg.tipcharge.io.client;

import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;

final class CloseListener implements ChannelFutureListener {
	final ChargeConnection owner;
	
	CloseListener(ChargeConnection owner) {
		this.owner = owner;
	}

	@Override
	public final void operationComplete(ChannelFuture future) {
		owner.timer.cancel();
	}

}
