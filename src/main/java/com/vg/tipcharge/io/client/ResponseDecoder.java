/*
 * Cuts the incoming byte stream into frames and turns each complete frame into a CodedMessage
 * carrying the command that was sent under the frame's id. A frame is an 8-byte header (short
 * command, int id, unsigned short body length) followed by the body; a partial frame is kept for
 * the next call.
 */
package com.vg.tipcharge.io.client;

import android.os.Bundle;
import android.util.Log;

import com.vg.tipcharge.io.message.CodedMessage;
import com.vg.tipcharge.io.message.FrameHeader;
import com.vg.tipcharge.io.message.PacketException;
import com.vg.tipcharge.io.message.PacketUtil;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.handler.codec.frame.FrameDecoder;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;

public final class ResponseDecoder extends FrameDecoder {

	@Override
	protected final Object decode(ChannelHandlerContext ctx, Channel channel, ChannelBuffer buffer) {
		// marks the frame start, where resetReaderIndex rewinds to when the body is still missing
		buffer.markReaderIndex();
		final int totalLength = buffer.readableBytes();
		// With fewer than 8 readable bytes, null is returned and the decoder waits for more.
		if (totalLength >= 8) {
			short command = buffer.readShort();
			int headerId = buffer.readInt();
			int bodyLength = buffer.readUnsignedShort();
			int frameLength = 8 + bodyLength;
			FrameHeader header = new FrameHeader(command, headerId, bodyLength);
			Log.i("response header", new StringBuilder(String.valueOf(command)).
					append(" ").append(headerId).append(" ").append(bodyLength).toString());
			// Both the frame and the whole buffer are capped at 512 bytes: a body length of 600
			// gives 608, and everything buffered is dropped.
			if (frameLength > 512 || totalLength > 512) {
				buffer.skipBytes(buffer.readableBytes());
			} else if (frameLength <= totalLength) {
				RequestIds ids = RequestIds.forChannel(channel);
				try {
					switch (header.getCommand()) {
					case 1: {
						int code = buffer.readShort();
						String msg = PacketUtil.readString(buffer);
						Bundle data = new Bundle(2);
						data.putInt("error_code", code);
						data.putString("error_msg", msg);
						int request = RequestIds.takeRequest(header);
						return new CodedMessage(header, request, data);
					}
					case -32000:
					case 0: {
						if (ids != null) {
							int request = RequestIds.takeRequest(header);
							// The registered command picks the body: -32000 is a push with two
							// codes and a status byte, 1025 is a charge acknowledgement with one
							// status byte, and anything else, including -1 for an unknown id,
							// carries no data.
							switch (request) {
							case -32000: {
								String post = PacketUtil.readString(buffer);
								String plug_code = PacketUtil.readString(buffer);
								int status_code = buffer.readByte();
								Bundle data = new Bundle(3);
								data.putString("ch_post_code", post);
								data.putString("ch_plug_code", plug_code);
								data.putInt("status_code", status_code);
								return new CodedMessage(header, request, data);
							}
							case 1025: {
								int status_code = buffer.readByte();
								Bundle data = new Bundle(1);
								data.putInt("status_code", status_code);
								return new CodedMessage(header, request, data);
							}
							default: {
								return new CodedMessage(header, request, null);
							}
							}
						} else {
							if (header.getId() != 0 || header.getBodyLength() != 0) {
								throw new PacketException("Unexpected data");
							}
							return new CodedMessage(header, 0, null);
						}
					}
					default: {
						throw new PacketException("Unexpected data");
					}
					}
				} catch (PacketException pe) {
					// The whole buffer is dropped, and decoding resumes with the next bytes that
					// arrive.
					buffer.skipBytes(buffer.readableBytes());
				}
			} else {
				// For example, a body length of 10 needs 18 bytes; with 12 buffered, the reader
				// rewinds to the mark and null is returned.
				buffer.resetReaderIndex();
			}
		}
		return null;
	}
}
