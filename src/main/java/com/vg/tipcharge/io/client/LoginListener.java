/*
 * Runs when the connect attempt finishes: on success it writes a command 2 login frame carrying a
 * fixed user name and password, and on failure it reports error -1 to the listener.
 * ResponseHandler turns the acknowledgement of this login into onConnected.
 */
package com.vg.tipcharge.io.client;

import android.os.Bundle;
import android.text.TextUtils;

import com.vg.tipcharge.io.message.FrameHeader;
import com.vg.tipcharge.io.message.PacketUtil;
import com.vg.tipcharge.io.message.SimpleMessage;

import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;

final class LoginListener implements ChannelFutureListener {
	final ChargeConnection owner;
	
	LoginListener(ChargeConnection owner) {
		this.owner = owner;
	}

	@Override
	public final void operationComplete(ChannelFuture future) {
		if (future.isSuccess()) {
			final Channel channel = future.getChannel();
			Channels.write(channel, createLogin(channel, "guest", "guest"));
		} else {
			owner.listener.onError(-1);
		}
	}
	
	private static SimpleMessage createLogin(Channel channel, String user, String pw) {
		// Null is returned for a null channel or an empty user or password; the id is registered
		// under command 2 so the acknowledgement can be matched.
		if (channel != null && !TextUtils.isEmpty(user) && !TextUtils.isEmpty(pw)) {
			int id = RequestIds.forChannel(channel).register(2);
			FrameHeader fh = new FrameHeader(2, id,
				PacketUtil.getEncodedLength(user) + PacketUtil.getEncodedLength(pw));
			Bundle bundle = new Bundle(2);
			bundle.putString("user", user);
			bundle.putString("password", pw);
			return new SimpleMessage(fh, bundle);
		}
		return null;
	}

}
