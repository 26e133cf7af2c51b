package com.vg.tipcharge.io.client;

import java.nio.charset.Charset;

import org.jboss.netty.util.a;

import com.vg.tipcharge.io.message.SimpleMessage;

/**
 * general definitions
 */
public final class ProtocolConstants {

	/**
	 * Sentinel with no header or bundle; writing it closes the channel.
	 */
	public static final SimpleMessage EMPTY = new SimpleMessage(null, null);

	public static Charset charset = a.f;
	
	/**
	 * 240000 ms is four minutes.
	 */
	public static long timeoutMillis = 240000;
	
}
