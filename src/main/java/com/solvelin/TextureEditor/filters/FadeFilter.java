/*
 * Builds a fade filter. The shader turns each pixel's position into a distance, either projected
 * onto the direction u_angleRad or measured straight from where p_c is zero, and scales the pixel
 * by a smooth step across the fade band. Preset takes start and width as fractions of the shorter
 * side and converts them for each bitmap.
 */
package com.solvelin.TextureEditor.filters;

import android.graphics.Rect;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.appsupport.helper.MH;
import com.solvelin.tengine.programs.vars.uniforms.TUniformBool;
import com.solvelin.tengine.programs.vars.uniforms.TUniformFloat;
import com.solvelin.tengine.programs.vars.uniforms.TUniformInt;

/**
 * Fades the alpha in over u_fadeWidth_c from u_fadeStart_c, along the direction u_angleRad from
 * the area's corner (1 side) or with the distance from that corner (2 sides); u_invert fades it out.
 */
public class FadeFilter extends Filter {
	private static final long serialVersionUID = -3898186990787633799L;

	/**
	 * u_sides 2 uses length(p_c), so the fade spreads in rings; any other value projects onto the
	 * direction. Width is held at .001 or more so smoothstep keeps distinct edges. With start 100
	 * and width 50, pixels with x below 100 vanish, pixels above 150 stay and a pixel at x 125
	 * keeps half. u_invert swaps these.
	 */
	private static final String FRAGMENT_SHADER_MOLD = ""
			+ "varying vec2 v_coord_uu;\n"
			+ "\n"
			+ "void main() {\n"
			+ "    vec2 coordXC_uu = " + CODE_coordXC_uu("v_coord_uu") + ";\n"
			+ "    vec2 p_c = " + CODE_coordXC_cu("v_coord_uu") + ";\n"
			+ "    float x = (u_sides == 2 ? length(p_c) : dot(p_c, vec2(cos(u_angleRad), sin(u_angleRad))));\n"
			+ "    float f = smoothstep(u_fadeStart_c, u_fadeStart_c + max(u_fadeWidth_c, .001), x);\n"
			+ "    if (u_invert) f = 1. - f;\n"
			+ "    gl_FragColor = texture2D(u_texture, coordXC_uu) * f;\n"
			+ "}\n";

	public TUniformFloat u_angleRad = new TUniformFloat();
	public TUniformInt u_sides = new TUniformInt();
	public TUniformFloat u_fadeStart_c = new TUniformFloat();
	public TUniformFloat u_fadeWidth_c = new TUniformFloat();
	public TUniformBool u_invert = new TUniformBool();

	@Keep
	private FadeFilter() {
		super(FRAGMENT_SHADER_MOLD);
	}

	public FadeFilter(float angleDeg, int sides, float fadeStart_c, float fadeWidth_c, boolean invert) {
		this();
		u_angleRad.set(MH.radFromDeg(angleDeg));
		u_sides.set(sides);
		u_fadeStart_c.set(fadeStart_c);
		u_fadeWidth_c.set(fadeWidth_c);
		u_invert.set(invert);
	}

	// ------------------------- INTERNAL CLASSES

	public static class Preset extends Filter.PresetBase<FadeFilter> {
		private static final long serialVersionUID = -5022924206314659267L;

		public Preset(@StringRes int labelRes, @NonNull String filterSignatureSuffix,
				final float angleDeg,
				final int sides,
				final float fadeStart,
				final float fadeWidth,
				final boolean invert) {
			super(labelRes, filterSignatureSuffix, new FilterProgram.FilterGenerator<FadeFilter>() {
				private static final long serialVersionUID = 2752395963305491045L;
				@Override public FadeFilter generate(@NonNull Rect bitmapRect) {
					// start and width are fractions of the shorter side
					float s = Math.min(bitmapRect.width(), bitmapRect.height());
					// Start .2 and width .1 on an 800 x 600 bitmap give 120 and 60.
					return new FadeFilter(angleDeg, sides, fadeStart * s, fadeWidth * s, invert);
				}
			});
		}
	}
}
