/*
 * Color correction on unpremultiplied color, in a fixed order: scale each channel, push it away
 * from 0.5, then mix with a gray of the same luminance. The result is clamped to 0..1 before
 * premultiplying again, and alpha is untouched.
 */
package com.solvelin.TextureEditor.filters;

import android.graphics.Rect;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.tengine.programs.vars.uniforms.TUniformFloat;

/**
 * Brightness (a factor), then contrast around mid gray, then saturation around the luminance;
 * 1 leaves each unchanged.
 */
public class CorrectFilter extends Filter {
	private static final long serialVersionUID = 7113922937503239440L;

	/**
	 * Example: brightness 1.2, contrast 1.5 and saturation 0 turn a channel of 0.5 into 0.6, then
	 * 0.65, then the gray of the result's luminance. Contrast 0 gives a flat 0.5 gray, and
	 * saturation above 1 pushes colors away from gray, which the clamp keeps in range.
	 */
	private static final String FRAGMENT_SHADER_MOLD = ""
			+ CODE_FUNCTIONS_COLOR
			+ "varying vec2 v_coord_uu;\n"
			+ "\n"
			+ "void main() {\n"
			+ "    vec2 coordXC_uu = " + CODE_coordXC_uu("v_coord_uu") + ";\n"
			+ "    vec4 c = unpremultiply(texture2D(u_texture, coordXC_uu));\n"
			+ "    vec3 rgb = c.rgb * u_brightness;\n"
			+ "    rgb = (rgb - .5) * u_contrast + .5;\n"
			+ "    rgb = mix(vec3(luminance(rgb)), rgb, u_saturation);\n"
			+ "    gl_FragColor = premultiply(vec4(clamp(rgb, 0., 1.), c.a));\n"
			+ "}\n";

	public TUniformFloat u_brightness = new TUniformFloat();
	public TUniformFloat u_contrast = new TUniformFloat();
	public TUniformFloat u_saturation = new TUniformFloat();

	@Keep
	private CorrectFilter() {
		super(FRAGMENT_SHADER_MOLD);
	}

	public CorrectFilter(float brightness, float contrast, float saturation) {
		this();
		u_brightness.set(brightness);
		u_contrast.set(contrast);
		u_saturation.set(saturation);
	}

	// ------------------------- INTERNAL CLASSES

	public static class Preset extends Filter.PresetBase<CorrectFilter> {
		private static final long serialVersionUID = 632936263187246863L;

		public Preset(@StringRes int labelRes, @NonNull String filterSignatureSuffix,
				final float brightness,
				final float contrast,
				final float saturation) {
			super(labelRes, filterSignatureSuffix, new FilterProgram.FilterGenerator<CorrectFilter>() {
				private static final long serialVersionUID = -8679649372337546026L;
				@Override public CorrectFilter generate(@NonNull Rect bitmapRect) {
					// The values are passed on unchanged and do not depend on the area.
					return new CorrectFilter(brightness, contrast, saturation);
				}
			});
		}
	}
}
