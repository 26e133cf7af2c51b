/*
 * Carries the status of a charge acknowledgement to onProgress, which runs on the timer handler's
 * thread where ResponseHandler posts it.
 */
package com.vg.tipcharge.io.client;

final class StatusNotifier implements Runnable {
	final ResponseHandler owner;
	private final int status;
	
	StatusNotifier(ResponseHandler owner, int status) {
		this.owner = owner;
		this.status = status;
	}

	@Override
	public void run() {
		owner.listener.onProgress(status);
	}
}
