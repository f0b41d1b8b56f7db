/*
 * Receives the new int value each time a watched value changes.
 */
package com.solvelin.TextureEditor.tools.opts.listeners;

public interface OnChangedIntListener {
	void onChanged(int value);
}
