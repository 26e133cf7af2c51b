/*
 * Timer task that ConnectTask installs: while the channel is open it writes a header-only command
 * 0 frame with a freshly registered id. Every command 0 reply makes ResponseHandler restart the
 * timer, so each acknowledged ping schedules the next one after the timer's delay.
 */
package com.vg.tipcharge.io.client;

import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.Channel;

import com.vg.tipcharge.io.message.FrameHeader;
import com.vg.tipcharge.io.message.SimpleMessage;

/**
 * handles timer events
 */
final class PingTask implements Runnable {
	final ChargeConnection owner;
	
	PingTask(ChargeConnection owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		if (owner.channel != null && owner.channel.isOpen()) {
            SimpleMessage message = null;
            Channel channel = owner.channel;
            if (channel != null) {
                final int id = RequestIds.forChannel(channel).register(0);
                message = new SimpleMessage(new FrameHeader(0, id, 0), null);
            }
            Channels.write(owner.channel, message);
		}
	}
}
