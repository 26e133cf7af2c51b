package com.vg.tipcharge.io.client;

import org.jboss.netty.b.d;
import org.jboss.netty.channel.aa;
import org.jboss.netty.channel.au;
import org.jboss.netty.channel.az;
import org.jboss.netty.channel.bc;
import org.jboss.netty.channel.f;
import org.jboss.netty.channel.l;
import org.jboss.netty.channel.r;

import com.vg.tipcharge.io.message.SimpleMessage;

public final class PacketEncoder extends bc {

	/**
	 * EMPTY is matched by identity, so only that exact instance closes the channel. Every other
	 * message needs a header, because FrameEncoder reads it.
	 */
	@Override
    public final void a(final r ctx, az e) {
		SimpleMessage message = (SimpleMessage)e.c();
		f channel = e.a();
        if (message != ProtocolConstants.EMPTY) {
            d bb = FrameEncoder.encode(message);
            if (channel.e()) {
                l future = aa.a(channel, false);
                ctx.b(new au(ctx.a(), future, bb));
            }
        } else {
            // the empty message asks to close the channel
            aa.k(channel);
        }
	}
}
