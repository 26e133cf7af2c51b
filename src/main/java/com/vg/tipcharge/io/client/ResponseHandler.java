/*
 * Acts on each decoded CodedMessage by its header command. Command 0 acknowledges a request and is
 * dispatched on the command registered for its id; command 1 reports an error code; command -32000
 * is a server push, which is acknowledged back and then forwarded. onConnected and onError run on
 * Netty's I/O thread, while progress and push statuses are posted to the timer's handler thread.
 */
package com.vg.tipcharge.io.client;

import android.os.Bundle;

import com.vg.tipcharge.io.message.CodedMessage;
import com.vg.tipcharge.io.message.FrameHeader;
import com.vg.tipcharge.io.message.SimpleMessage;

import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;

public final class ResponseHandler extends SimpleChannelUpstreamHandler {
	
	ChargeListener listener;
	private TimeoutTimer timer;
	
	public ResponseHandler(ChargeListener listener, TimeoutTimer timer) {
		this.listener = listener;
		this.timer = timer;
	}

	@Override
	public final void messageReceived(ChannelHandlerContext ctx, MessageEvent e) {
		CodedMessage message = (CodedMessage)e.getMessage();
		switch (message.getHeader().getCommand()) {
		case 0: {
			// acknowledgement of an earlier request
			SimpleMessage reply = null;
			switch (message.getRequest()) {
			case 1: {
				// An acknowledgement of a request registered as command 1 is answered with EMPTY,
				// which PacketEncoder turns into closing the channel.
				reply = ProtocolConstants.EMPTY;
				break;
			}
			case 2: {
				listener.onConnected();
				break;
			}
			case 1025: {
				Bundle data = message.getBundle();
				int status = data.getInt("status_code");
				timer.post(new StatusNotifier(this, status));
				break;
			}
			}
			if (reply != null) {
				Channel channel = e.getChannel();
				Channels.write(channel, reply);
			}
			// Every acknowledgement, ping replies included, reschedules the ping task, and this
			// keeps the ping cycle running.
			timer.restart();
			break;
		}
		case 1: {
			Bundle data = message.getBundle();
			int errorCode = data.getInt("error_code");
			listener.onError(errorCode);
			break;
		}
		case -32000 : {
			Channel channel = e.getChannel();
			final int headerId = message.getHeader().getId();
			FrameHeader fh = new FrameHeader(0, headerId, 0);
			// The acknowledgement is a header-only command 0 frame that reuses the push's id, sent
			// before the listener is notified.
			Channels.write(channel, new SimpleMessage(fh, null));
			Bundle data = message.getBundle();
			String post = data.getString("ch_post_code");
			String plugCode = data.getString("ch_plug_code");
			int status = data.getInt("status_code");
			timer.post(new ChargeNotifier(this, post, plugCode, status));
			break;
		}
		}
	}
	
	@Override
	public final void channelClosed(ChannelHandlerContext ctx, ChannelStateEvent e) {
	}
	
	/**
	 * An I/O failure on the channel, such as a reset connection, reaches the listener as error -1,
	 * the code of a failed connect.
	 */
	@Override
	public final void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) {
		listener.onError(-1);
	}

}
