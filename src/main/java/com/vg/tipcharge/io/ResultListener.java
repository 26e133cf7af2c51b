package com.vg.tipcharge.io;

/**
 * Communicates results of an asynctask
 *
 */
public interface ResultListener {
	
	/**
	 * Receives the task's integer result; FavoriteTask treats 1 as success.
	 */
	void onResult(int value);
}
