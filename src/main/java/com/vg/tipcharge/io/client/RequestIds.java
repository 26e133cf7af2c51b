/*
 * One instance is attached to each channel and keeps that channel's sequence; the id-to-command
 * map is static, shared by all instances and locked on itself.
 */
package com.vg.tipcharge.io.client;

import android.util.SparseIntArray;

import com.vg.tipcharge.io.message.FrameHeader;

import org.jboss.netty.channel.Channel;

/**
 * remembers which command was sent under each request id so responses can be matched
 */
public final class RequestIds {
	
	private static final SparseIntArray pending = new SparseIntArray();
	
	private short sequence = 0;
	
	public static int takeRequest(FrameHeader header) {
		// Command -32000 marks a server push and returns -32000 without touching the map; an
		// unknown id gives -1, and a found id is deleted so it matches only once.
		int result = -32000;
		if (header.getCommand() != -32000) {
			final int id = header.getId();
			synchronized(pending) {
				result = pending.get(id, -1);
				pending.delete(id);
			}
		}
		return result;
	}
	
	public static RequestIds forChannel(Channel channel) {
		final Object attachment = channel.getAttachment();
		RequestIds ids;
		if (attachment == null) {
			ids = new RequestIds();
			channel.setAttachment(ids);
		} else {
			ids = (RequestIds)attachment;
		}
		return ids;
		
	}
	
	public final int register(int request) {
		synchronized(pending) {
			++sequence;
			// Ids run from 1 to 32766: the step to 32767 resets the sequence to 1, so 0 is never
			// issued.
			if (sequence == Short.MAX_VALUE) {
				sequence = 1;
			}
			pending.put(sequence, request);
			return sequence;
		}
	}
	
}
