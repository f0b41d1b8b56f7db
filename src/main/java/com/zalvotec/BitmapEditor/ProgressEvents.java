package com.zalvotec.BitmapEditor;

/**
 * Progress callbacks for long tasks. Overlay.compose uses the name-based calls: onStartProgress
 * with the row count, onProgress once per row, then onEndProgress with the same name.
 */
public interface ProgressEvents {
	/**
	 * Starts the progress UI for a task
	 * @param name task name
	 * @param max maximum units to process
	 * @return the progress step for this task
	 */
	public BEFragment.ProgressStep onStartProgress(String name, int max);
	/**
	 * Update the progress
	 * @param pos current increment
	 */
	public boolean onProgress(int pos);
	/**
	 * Update the progress
	 * @param step the progress step to update
	 * @param pos current increment
	 */
	public boolean onProgress(BEFragment.ProgressStep step, int pos);
	/**
	 * Processing has finished. close onProgress UI
	 * @param step
	 */
	public void onEndProgress(BEFragment.ProgressStep step);
	/**
	 * Processing has finished. close onProgress UI
	 * @param name
	 */
	public void onEndProgress(String name);
	/**
	 * @return true if onProgress is active
	 */
	public boolean isInProgress();
	/**
	 * @return true if code can multi thread (depending on other defaults etc)
	 */
	public boolean allowMultiThreading();
	/**
	 * change allowMultiThreading parameter
	 */
	public void setAllowMultiThreading(boolean allowMultiThreading);
}
