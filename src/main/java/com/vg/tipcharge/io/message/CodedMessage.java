/*
 * Final message type that adds an integer request code, set once in the constructor, to the
 * inherited header and Bundle.
 */
package com.vg.tipcharge.io.message;

import android.os.Bundle;

/**
 * Coded Message
 */
public final class CodedMessage extends BaseMessage {

	private final int request;
	
	public CodedMessage(FrameHeader header, int request, Bundle bundle) {
		super(header, bundle);
		this.request = request;
	}
	
	public final int getRequest() {
		return request;
	}
}
