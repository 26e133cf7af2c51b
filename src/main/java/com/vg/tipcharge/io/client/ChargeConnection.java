/*
 * Entry point of a client for a charging server: connect() starts a thread running ConnectTask,
 * which connects to the host on fixed port 8672 and stores the channel here. The task and the
 * login, close and ping helpers read this object's host, port, timer, listener and channel fields,
 * and startCharge() writes a charge request on that channel.
 */
package com.vg.tipcharge.io.client;

import android.os.Bundle;

import com.vg.tipcharge.io.message.FrameHeader;
import com.vg.tipcharge.io.message.PacketUtil;
import com.vg.tipcharge.io.message.SimpleMessage;

import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFutureListener;

public final class ChargeConnection {
	String host;
	int port;
	private final Runnable connectTask;
	
	TimeoutTimer timer;
	ChargeListener listener;
	
	final Runnable pingTask = new PingTask(this);

	final ChannelFutureListener loginListener = new LoginListener(this);
	final ChannelFutureListener closeListener = new CloseListener(this);
	Channel channel;
	
	public ChargeConnection(String host, TimeoutTimer timer, ChargeListener listener) {
		this.host = host;
		this.port = 8672;
		this.connectTask = new ConnectTask(this);
		this.listener = listener;
		this.timer = timer;
	}
	
	public final void connect() {
		new Thread(connectTask).start();
	}
	
	public final void startCharge(String pcode, String plugcode) {
		// Requests made before the connect thread has set the channel, or after the channel has
		// closed, are dropped without notice.
		if (channel != null && channel.isOpen()) {
			Channels.write(channel, createCharge(channel, 1025, pcode, plugcode));
		}
	}
	
	/**
	 * Closes the channel, which ends the connect task and Netty's threads.
	 */
	public final void close() {
		if (channel != null) {
			Channels.close(channel);
		}
	}
	
	private static SimpleMessage createCharge(Channel channel, int cmd, String post, String plug) {
		if (channel != null) {
			int id = RequestIds.forChannel(channel).register(1025);
			Bundle bundle = new Bundle(2);
			bundle.putString("ch_post_code", post);
			bundle.putString("ch_plug_code", plug);
			// FrameEncoder sizes its buffer as 8 header bytes plus this length, so the length must
			// equal what it writes for these two strings.
			int len = PacketUtil.getEncodedLength(post) + PacketUtil.getEncodedLength(plug);
			FrameHeader header = new FrameHeader(cmd, id, len);
			return new SimpleMessage(header, bundle);
		}
		return null;
	}
}
