/*
 * Feeds byte buffers through a Netty DecoderEmbedder around ResponseDecoder and polls the decoded
 * CodedMessages in order. The value passed to RequestIds.register is what getRequest later reports
 * for a reply with the returned id. The tests cover a frame split across two reads, an oversized
 * frame, and an id answered twice.
 */
package com.vg.tipcharge.io.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Bundle;

import com.vg.tipcharge.io.message.CodedMessage;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.handler.codec.embedder.DecoderEmbedder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** How the decoder cuts the station's byte stream into frames and matches them to requests. */
@RunWith(RobolectricTestRunner.class)
public class ResponseDecoderTest {
	private final DecoderEmbedder<CodedMessage> decoder = new DecoderEmbedder<>(new ResponseDecoder());

	private static ChannelBuffer frame(int command, int id, int bodyLength, byte... body) {
		// Writes an 8-byte header (2-byte command, 4-byte id, 2-byte body length) and then the
		// body. The buffer holds only the bytes written, so bodyLength may claim more than is
		// present, as in the oversized test.
		ChannelBuffer bb = ChannelBuffers.buffer(8 + body.length);
		bb.writeShort(command);
		bb.writeInt(id);
		bb.writeShort(bodyLength);
		bb.writeBytes(body);
		return bb;
	}

	@Test
	public void pushWhoseBodyArrivesLaterFollowsTheFrameBeforeIt() throws InterruptedException {
		int id = new RequestIds().register(2);
		byte[] push = {6, '1', '0', '0', '0', '0', '1', 0, 4, '1', '1', '1', '1', 0, 5};
		// The stream holds an empty reply to the registered request followed by a push frame with
		// command -32000 and a 15-byte body.
		ChannelBuffer stream = ChannelBuffers.wrappedBuffer(frame(0, id, 0), frame(-32000, 9, push.length, push));
		Thread feeder = new Thread(() -> {
			// The first 20 bytes are the 8-byte reply plus the push's 8-byte header and 4 of its
			// 15 body bytes, so the decoder must wait for the rest.
			decoder.offer(stream.readSlice(20));
			decoder.offer(stream);
		});
		feeder.setDaemon(true); // a decoder that rewinds too far loops for ever
		feeder.start();
		// The join is bounded at 5 s, so a stuck decoder makes the polls below fail instead of
		// hanging the test.
		feeder.join(5000);
		assertEquals(2, decoder.poll().getRequest());
		Bundle data = decoder.poll().getBundle();
		assertEquals("100001 1111 5", data.getString("ch_post_code") + " " + data.getString("ch_plug_code")
				+ " " + data.getInt("status_code"));
	}

	@Test
	public void oversizedFrameIsDroppedAndTheNextOneDecoded() {
		int id = new RequestIds().register(0);
		// The header claims 600 body bytes with none present; the decoder drops it rather than
		// waiting, then decodes the frame behind it.
		decoder.offer(frame(0, id, 600));
		decoder.offer(frame(0, id, 0));
		assertEquals(0, decoder.poll().getRequest());
		// Nothing is left after the second frame.
		assertNull(decoder.poll());
	}

	@Test
	public void ackIsMatchedOnceToItsRequest() {
		int id = new RequestIds().register(1025);
		// Both frames share one id: the first, with a 1-byte body of 7, is matched to request
		// 1025, and the second finds the id used up and reports -1.
		decoder.offer(ChannelBuffers.wrappedBuffer(frame(0, id, 1, (byte) 7), frame(0, id, 0)));
		assertEquals(7, decoder.poll().getBundle().getInt("status_code"));
		assertEquals(-1, decoder.poll().getRequest());
	}
}
