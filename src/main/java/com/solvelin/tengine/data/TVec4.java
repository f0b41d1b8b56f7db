/*
 * Holds four floats and converts them to and from a packed ARGB color int.
 */
package com.solvelin.tengine.data;

import android.graphics.Color;

import androidx.annotation.ColorInt;

import java.io.Serializable;
import java.util.Arrays;

/** 4 floats; as a color x, y, z, w are red, green, blue, alpha in 0..1 (not premultiplied) */
public class TVec4 implements Serializable {
	private static final long serialVersionUID = -3306521466391917830L;

	public float x, y, z, w;

	public void set(@ColorInt int color) {
		x = Color.red(color) / 255f;
		y = Color.green(color) / 255f;
		z = Color.blue(color) / 255f;
		w = Color.alpha(color) / 255f;
	}

	@ColorInt
	public int getAsColor() {
		// Each channel is clamped to 0..1 and rounded: 0.5 gives 128 and 1.2 gives 255, so set
		// followed by getAsColor returns the same color.
		return Color.argb(_byte(w), _byte(x), _byte(y), _byte(z));
	}

	private static int _byte(float f) {
		return Math.round(Math.max(0, Math.min(1, f)) * 255);
	}

	@Override public boolean equals(Object o) {
		// Arrays.equals compares floats by their bits, so NaN equals NaN and 0 differs from -0,
		// which matches hashCode.
		return o instanceof TVec4 && Arrays.equals(new float[]{x, y, z, w}, new float[]{((TVec4) o).x, ((TVec4) o).y, ((TVec4) o).z, ((TVec4) o).w});
	}

	@Override public int hashCode() {
		return Arrays.hashCode(new float[]{x, y, z, w});
	}
}
