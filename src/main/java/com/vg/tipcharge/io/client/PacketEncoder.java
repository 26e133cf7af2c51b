/*
 * Downstream handler that encodes each written SimpleMessage with FrameEncoder and passes the
 * buffer on with a new future, unless the channel is already closed. The shared
 * ProtocolConstants.EMPTY instance is not encoded; writing it closes the channel instead.
 */
package com.vg.tipcharge.io.client;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.DownstreamMessageEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelDownstreamHandler;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelHandlerContext;

import com.vg.tipcharge.io.message.SimpleMessage;

public final class PacketEncoder extends SimpleChannelDownstreamHandler {

	@Override
    public final void writeRequested(final ChannelHandlerContext ctx, MessageEvent e) {
		SimpleMessage message = (SimpleMessage)e.getMessage();
		Channel channel = e.getChannel();
        // The check is by identity, so a separately built message with null header and bundle
        // would still be encoded.
        if (message != ProtocolConstants.EMPTY) {
            ChannelBuffer bb = FrameEncoder.encode(message);
            if (channel.isOpen()) {
                ChannelFuture future = Channels.future(channel, false);
                ctx.sendDownstream(new DownstreamMessageEvent(ctx.getChannel(), future, bb, null));
            }
        } else {
            // the empty message asks to close the channel
            Channels.close(channel);
        }
	}
}
