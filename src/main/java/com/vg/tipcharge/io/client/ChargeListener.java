package com.vg.tipcharge.io.client;

public interface ChargeListener {
	/**
	 * Called once the login is acknowledged; it is invoked directly, not posted through the timer.
	 */
	void onConnected();
	/**
	 * called when connecting fails, the connection fails or the server reports an error
	 */
	void onError(int code);
	/**
	 * called when the server pushes a status for a charging plug
	 */
	void onCharged(String pcode, String plug_code, int result);
	/**
	 * called with the status code acknowledging a charge request
	 */
	void onProgress(int status);
}
