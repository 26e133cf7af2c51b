package com.vg.tipcharge.io.message;

import android.os.Bundle;

/**
 * Coded Message
 */
public final class CodedMessage extends BaseMessage {

	/**
	 * Integer carried alongside header and bundle, fixed at construction.
	 */
	private final int value;
	
	public CodedMessage(FrameHeader header, int value, Bundle bundle) {
		super(header, bundle);
		this.value = value;
	}
	
	public final int getValue() {
		return value;
	}
}
