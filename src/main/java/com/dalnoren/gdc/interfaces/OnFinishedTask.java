package com.dalnoren.gdc.interfaces;

/**
 * Told when a background task ends, on the main thread, with its outcome.
 */
public interface OnFinishedTask {
	public void onFinishedTask(Boolean isSuccessful);
}
