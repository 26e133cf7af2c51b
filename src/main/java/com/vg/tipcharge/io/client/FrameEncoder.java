/*
 * Turns an outgoing SimpleMessage into bytes: an 8-byte header written by PacketUtil.writeHeader,
 * followed by a body chosen by the header's command. Any command not handled in the switch yields
 * null.
 */
package com.vg.tipcharge.io.client;

import android.os.Bundle;

import com.vg.tipcharge.io.message.FrameHeader;
import com.vg.tipcharge.io.message.PacketUtil;
import com.vg.tipcharge.io.message.SimpleMessage;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;

public final class FrameEncoder {
	
    public static ChannelBuffer encode(SimpleMessage message) {
        ChannelBuffer bb = null;
        switch (message.getHeader().getCommand()) {
        case 0:
        case 1: {
            // Commands 0 and 1 are header-only, and their header's body length is ignored.
            bb = ChannelBuffers.buffer(8);
            PacketUtil.writeHeader(bb, message.getHeader());
            break;
        }
        case 2: {
        	bb = encodeHeader(message);
            final Bundle data = message.getBundle();
            final String user = data.getString("user");
            final String password = data.getString("password");
            PacketUtil.writeString(bb, user);
            PacketUtil.writeString(bb, password);
        	break;
        }
        // Besides the two codes, this command carries a single command byte, so its header's body
        // length must count that byte too.
        case 1024: {
			bb = encodeHeader(message);
			Bundle data = message.getBundle();
			final String pcode = data.getString("ch_post_code");
	        final String plugCode = data.getString("ch_plug_code");
	        final int command = data.getInt("ch_cmd");
	        PacketUtil.writeString(bb, pcode);
	        PacketUtil.writeString(bb, plugCode);
	        bb.writeByte(command);
			break;
        }
        case 1025:
        case 1026:
        case 1027: {
        	bb = encodeHeader(message);
			Bundle data = message.getBundle();
			final String pcode = data.getString("ch_post_code");
			final String plugCode = data.getString("ch_plug_code");
			PacketUtil.writeString(bb, pcode);
			PacketUtil.writeString(bb, plugCode);
        	break;
        }
        }
        return bb;
    }
    
    private static ChannelBuffer encodeHeader(SimpleMessage message) {
    	FrameHeader header = message.getHeader();
    	// ChannelBuffers.buffer gives a fixed-capacity buffer, so the header's body length must
    	// match the bytes the body writes: for two strings of encoded lengths 5 and 7 the capacity
    	// is 8 + 12 = 20, and writing more throws.
    	ChannelBuffer bb = ChannelBuffers.buffer(8 + header.getBodyLength());
        PacketUtil.writeHeader(bb, header);
        return bb;
    }

}
