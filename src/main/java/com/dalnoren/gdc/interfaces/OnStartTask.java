package com.dalnoren.gdc.interfaces;

/**
 * Told when a background task starts, on the main thread.
 */
public interface OnStartTask {
	public void onStartTask();
}
