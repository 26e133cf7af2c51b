/*
 * Abstract message base that holds a frame header fixed at construction and a Bundle of key-value
 * data; subclasses pass both up and read them through final getters.
 */
package com.vg.tipcharge.io.message;

import android.os.Bundle;

/**
 * Generic Message
 */
public abstract class BaseMessage {

	// header
	protected final FrameHeader header;
	// key-value storage
	protected Bundle bundle;
	
	public BaseMessage(FrameHeader header, Bundle bundle) {
		this.header = header;
		this.bundle = bundle;
	}
	
	public final FrameHeader getHeader() {
		return header;
	}
	
	public final Bundle getBundle() {
		return bundle;
	}
}
