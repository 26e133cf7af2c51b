/*
 * EMPTY is the sentinel that PacketEncoder turns into a channel close, and a timeoutMillis of
 * 240000 is 240 seconds, or four minutes.
 */
package com.vg.tipcharge.io.client;

import java.nio.charset.Charset;

import org.jboss.netty.util.CharsetUtil;

import com.vg.tipcharge.io.message.SimpleMessage;

/**
 * general definitions
 */
public final class ProtocolConstants {

	public static final SimpleMessage EMPTY = new SimpleMessage(null, null);

	public static Charset charset = CharsetUtil.US_ASCII;
	
	public static long timeoutMillis = 240000;
	
}
