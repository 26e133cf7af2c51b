package com.vg.tipcharge.io.client;

import android.os.Bundle;
import android.text.TextUtils;

import com.vg.tipcharge.io.message.FrameHeader;
import com.vg.tipcharge.io.message.PacketUtil;
import com.vg.tipcharge.io.message.SimpleMessage;

import org.jboss.netty.channel.aa;
import org.jboss.netty.channel.f;
import org.jboss.netty.channel.l;
import org.jboss.netty.channel.m;

final class LoginListener implements m {
	final ChargeConnection owner;
	
	LoginListener(ChargeConnection owner) {
		this.owner = owner;
	}

	/**
	 * Runs when the connect future completes, and either sends the guest login or reports error -1
	 * to the listener.
	 */
	@Override
	public final void a(l future) {
		if (future.e()) {
			final f channel = future.c();
			aa.a(channel, createLogin(channel, "guest", "guest"));
		} else {
			owner.listener.onError(-1);
		}
	}
	
	/**
	 * Returns null if the channel is null or either credential is empty. Registering command 2
	 * lets ResponseHandler match the acknowledgement and call onConnected.
	 */
	private static SimpleMessage createLogin(f channel, String user, String pw) {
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
