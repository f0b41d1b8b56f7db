/*
 * Adapts the seekbar's double callback to one of two typed listeners. Each constructor sets
 * exactly one listener field and nulls the other, so onChanged reaches at most one of them.
 */
package com.solvelin.TextureEditor.tools.opts.listeners;

import androidx.annotation.Nullable;

import com.solvelin.appsupport.components.menu.SeekbarMenu;

/**
 * Passes a seekbar's value on to a float or an int listener (rounded); a null listener is ignored.
 */
public class OnChangedWrapper implements SeekbarMenu.OnChangedListener {
	@Nullable private final OnChangedFloatListener floatListener;
	@Nullable private final OnChangedIntListener intListener;

	public OnChangedWrapper(@Nullable OnChangedFloatListener l) {
		floatListener = l;
		intListener = null;
	}

	public OnChangedWrapper(@Nullable OnChangedIntListener l) {
		floatListener = null;
		intListener = l;
	}

	@Override
	public void onChanged(double newValue) {
		if (floatListener != null)
			floatListener.onChanged((float) newValue);
		// Math.round of a double gives a long with halves rounded up, so 2.5 becomes 3 and -2.5
		// becomes -2; the cast then narrows it to int.
		if (intListener != null)
			intListener.onChanged((int) Math.round(newValue));
	}
}
