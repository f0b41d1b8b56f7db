/*
 * Receives the new float value each time a watched value changes.
 */
package com.solvelin.TextureEditor.tools.opts.listeners;

public interface OnChangedFloatListener {
	void onChanged(float value);
}
