/*
 * Final message type that adds nothing to the inherited header and Bundle.
 */
package com.vg.tipcharge.io.message;

import android.os.Bundle;

/**
 * Simple message without value
 */
public final class SimpleMessage extends BaseMessage {
				
	public SimpleMessage(FrameHeader header, Bundle bundle) {
		super(header, bundle);
	}
}
