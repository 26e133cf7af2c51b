package com.vg.tipcharge.io.client;

import android.os.Handler;

/**
 * runs its task once after a delay; restart() reschedules it
 */
public final class TimeoutTimer extends Handler {
	private long delay;
	private Runnable task;
	
	public TimeoutTimer(long delay) {
		this.delay = delay;
	}
	
	/**
	 * Removing first keeps at most one pending run, so each acknowledgement just pushes the
	 * deadline back.
	 */
	public final void restart() {
		removeCallbacks(task);
		postDelayed(task, delay);
	}
	
	public final void setTask(Runnable task) {
		this.task = task;
	}
	
	public final void cancel() {
		removeCallbacks(task);
	}
}
