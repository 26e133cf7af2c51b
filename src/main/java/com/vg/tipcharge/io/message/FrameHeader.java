/*
 * An immutable value: the three ints are fixed in the constructor and only read back through
 * getters, and nothing here checks their range or sign.
 */
package com.vg.tipcharge.io.message;

/**
 * Frame header: command, request id and body length.
 */
public final class FrameHeader {

	private final int command;
	private final int id;
	private final int bodyLength;
	
	public FrameHeader(int command, int id, int bodyLength) {
		this.command = command;
		this.id = id;
		this.bodyLength = bodyLength;
	}
	
	public final int getCommand() {
		return command;
	}
	
	public final int getId() {
		return id;
	}
	
	public final int getBodyLength() {
		return bodyLength;
	}
}
