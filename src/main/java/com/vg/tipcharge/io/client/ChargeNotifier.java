/*
 * Carries one server-pushed plug status from ResponseHandler, which posts it to the TimeoutTimer
 * handler so onCharged runs on that handler's thread and not on Netty's I/O thread.
 */
package com.vg.tipcharge.io.client;

final class ChargeNotifier implements Runnable {
	final ResponseHandler owner;
	private final String postCode;
	private final String plugCode;
	private final int status;
	
	ChargeNotifier(ResponseHandler owner, String postCode, String plugCode, int status) {
		this.owner = owner;
		this.postCode = postCode;
		this.plugCode = plugCode;
		this.status = status;
	}

	@Override
	public void run() {
		owner.listener.onCharged(postCode, plugCode, status);
	}
	
}
