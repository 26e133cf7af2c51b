/*
 * Checked exception for packet errors, with or without a message.
 */
package com.vg.tipcharge.io.message;

public final class PacketException extends Exception {
	public PacketException() {
		
	}
	
	public PacketException(String message) {
		super(message);
	}
}
