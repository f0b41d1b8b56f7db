/*
 * Shears the image. The shader inverts the shear for each output pixel, and shrinks the result so
 * all of the sheared image fits. The constructor and the preset only store the two shear
 * fractions.
 */
package com.solvelin.TextureEditor.filters;

import android.graphics.Rect;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.tengine.programs.vars.uniforms.TUniformVec2;

/**
 * Shears the image (fractions of its size): rows slide right by u_shear.x per height, columns
 * down by u_shear.y per width; the sheared image is shrunk to fit the bounds, the rest transparent.
 */
public class ShearFilter extends Filter {
	private static final long serialVersionUID = -249984911998723386L;

	/**
	 * q is p run through the inverse of the matrix (1, s.x; s.y, 1), so q equals p when s is zero.
	 * Example with s = (.5, 0): det is 1 and the width grows to 1.5. Output x 1 gives p.x 1.5, and
	 * at p.y 1 this yields q.x = 1.5 - .5 = 1, the right edge. When s.x * s.y is 1, det is 0 and
	 * the pixel is transparent.
	 */
	private static final String FRAGMENT_SHADER_MOLD = ""
			+ "varying vec2 v_coord_uu;\n"
			+ "\n"
			+ "void main() {\n"
			+ "    vec2 s = u_shear;\n"
			// the sheared unit square spans min(0, s) .. min(0, s) + 1 + |s|
			+ "    vec2 p = min(vec2(0.), s) + " + CODE_coordXC_uu("v_coord_uu") + " * (1. + abs(s));\n"
			+ "    float det = 1. - s.x * s.y;\n"
			+ "    vec2 q = vec2(p.x - s.x * p.y, p.y - s.y * p.x) / det;\n"
			+ "    gl_FragColor = (det != 0. && q == clamp(q, 0., 1.) ? texture2D(u_texture, q) : vec4(0.));\n"
			+ "}\n";

	public TUniformVec2 u_shear = new TUniformVec2();

	@Keep
	private ShearFilter() {
		super(FRAGMENT_SHADER_MOLD);
	}

	/**
	 * x and y are fractions, not pixels, so the same values shear any image alike.
	 */
	public ShearFilter(float x, float y) {
		this();
		u_shear.set(x, y);
	}

	// ------------------------- INTERNAL CLASSES

	public static class Preset extends Filter.PresetBase<ShearFilter> {
		private static final long serialVersionUID = -1726241835178362667L;

		public Preset(@StringRes int labelRes, @NonNull String filterSignatureSuffix, final float x, final float y) {
			super(labelRes, filterSignatureSuffix, new FilterProgram.FilterGenerator<ShearFilter>() {
				private static final long serialVersionUID = 2740269265054768379L;
				// The bitmap rect is not needed, because the shear is relative.
				@Override public ShearFilter generate(@NonNull Rect bitmapRect) {
					return new ShearFilter(x, y);
				}
			});
		}
	}
}
