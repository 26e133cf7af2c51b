package com.vg.tipcharge.io.message;

import com.vg.tipcharge.io.client.ProtocolConstants;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

/**
 * Packet utility classes
 */
public final class PacketUtil {
	
	/**
	 * Returns destination byte array length, which is used to store string
	 * (encoded bytes plus null-terminator)
	 */
	public static int getEncodedLength(String source) {
		// Stays 0 if the charset name is rejected; otherwise "abc" in a one-byte charset gives 3 +
		// 1 = 4.
		int length = 0;
		
		try {
			byte[] bytes = source.getBytes(ProtocolConstants.charset.name());
			length = bytes.length + 1;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		return length;
	}
	
	/**
	 * Read string from buffer (in <b>length-prefixed</b> format)
	 */
	public static String readString(org.jboss.netty.buffer.ChannelBuffer buffer) {
		String value = null;
		
		final int length = buffer.readUnsignedByte();
		
		// A length of 0 or less reads nothing more and returns null, not an empty string.
		if (length > 0) {
			try {
				// Reads length + 1 bytes but decodes only the first length; the long cast keeps
				// length + 1 from overflowing at Integer.MAX_VALUE.
				byte[] src = readBytes(buffer, (long) length + 1);
	
				value = new String(src, 0, length, ProtocolConstants.charset.name());
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}	
		}
		
		return value;
	}
	
	/**
	 * Read the given number of bytes from buffer in chunks, so that memory
	 * is only allocated for bytes actually present in the buffer
	 */
	private static byte[] readBytes(org.jboss.netty.buffer.ChannelBuffer buffer, long count) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Chunks hold at most 4096 bytes, e.g. count 10000 reads 4096, 4096, then 1808 into a
		// freshly sized array.
		byte[] chunk = new byte[(int) Math.min(count, 4096)];
		long remaining = count;
		while (remaining > 0) {
			int n = (int) Math.min(remaining, chunk.length);
			if (n != chunk.length) {
				chunk = new byte[n];
			}
			buffer.readBytes(chunk);
			out.write(chunk, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}
	
	/**
	 * Write frame header into buffer.
	 * @param buffer buffer to write header into
	 * @param header frame header
	 * @return the same buffer
	 */
	public final static org.jboss.netty.buffer.ChannelBuffer writeHeader(org.jboss.netty.buffer.ChannelBuffer buffer, final FrameHeader header) {
		// Fields follow in a fixed order, command, id, body length; reordering changes the
		// bytes produced.
		buffer.writerIndex(0);
	
		// write frame command
		buffer.writeShort(header.getCommand());
		// write frame id
		buffer.writeInt(header.getId());
		// write frame body length
		buffer.writeShort(header.getBodyLength());
		
		return buffer;
	}
	
	/**
	 * Write <b>null-terminated</b> string to buffer
	 */
	public static void writeString(org.jboss.netty.buffer.ChannelBuffer buffer, final String source) {
		try {
			// If the charset is rejected nothing is written, not even the terminating zero.
			buffer.writeBytes(source.getBytes(ProtocolConstants.charset.name()));
			buffer.writeByte(0); // null-terminator
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
}
