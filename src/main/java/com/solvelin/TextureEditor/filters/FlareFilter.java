/*
 * Draws a lens flare over the input in one pass. For each pixel, the canvas distance to the centre
 * drives a glow, a ring and rays. Their summed strength scales the flare color, which is then laid
 * over the texture. The Preset scales centre, radius and ring width to the bitmap rect it is
 * given.
 */
package com.solvelin.TextureEditor.filters;

import android.graphics.Rect;

import androidx.annotation.ColorInt;
import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.tengine.programs.vars.uniforms.TUniformFloat;
import com.solvelin.tengine.programs.vars.uniforms.TUniformVec2;
import com.solvelin.tengine.programs.vars.uniforms.TUniformVec4;

/**
 * A lens flare of u_color added over the image around u_center_cc: a glow (u_baseAmount) falling
 * off over u_radius_c, a ring u_ringWidth_c wide at that radius (u_ringAmount) and rays
 * (u_rayAmount).
 */
public class FlareFilter extends Filter {
	private static final long serialVersionUID = -3498476238943590889L;

	/**
	 * The pixel's canvas position is u_loc_cc plus its centre within the area. The glow is base *
	 * .1 * exp(-4 d / r), about .0018 times base at d = r, with r floored at 1 to keep the
	 * division finite. The ring is full at d = r and gone u_ringWidth_c away. The d > 0 test skips
	 * rays at the centre, where there is no direction. The premultiplied color is scaled by the
	 * clamped sum and composited over the texture.
	 */
	private static final String FRAGMENT_SHADER_MOLD = ""
			+ CODE_FUNCTIONS_COLOR
			+ CODE_FUNCTIONS_NOISE
			+ "varying vec2 v_coord_uu;\n"
			+ "\n"
			+ "void main() {\n"
			+ "    vec2 coordXC_uu = " + CODE_coordXC_uu("v_coord_uu") + ";\n"
			+ "    vec2 p_c = " + CODE_coordXC_cu("v_coord_uu") + ";\n"
			+ "    vec2 d_c = u_loc_cc + p_c - u_center_cc;\n"
			+ "    float d = length(d_c);\n"
			+ "    float r = max(u_radius_c, 1.);\n"
			+ "    float a = u_baseAmount * .1 * exp(-4. * d / r);\n"
			+ "    if (u_ringWidth_c > 0.) a += u_ringAmount * (1. - smoothstep(0., u_ringWidth_c, abs(d - r)));\n"
			+ "    if (d > 0.) {\n"
			+ "        vec2 dir = d_c / d;\n"
			+ "        float spokes = abs(sin(atan(dir.y, dir.x) * 9. + 2. * noise(dir * 3.)));\n"
			+ "        a += u_rayAmount * pow(spokes, 16.) / (1. + d * .1);\n"
			+ "    }\n"
			+ "    vec4 f = premultiply(u_color) * clamp(a, 0., 1.);\n"
			+ "    gl_FragColor = f + texture2D(u_texture, coordXC_uu) * (1. - f.a);\n"
			+ "}\n";

	/**
	 * Used premultiplied, so its alpha also decides how much of the image stays visible beneath
	 * the flare.
	 */
	public TUniformVec4 u_color = new TUniformVec4();
	public TUniformFloat u_baseAmount = new TUniformFloat();
	public TUniformFloat u_ringAmount = new TUniformFloat();
	/**
	 * Scales the rays: |sin| of nine times the angle, jittered by noise of the direction, peaks 18
	 * times a turn. The 16th power narrows each peak, and the term halves 10 pixels from the
	 * centre.
	 */
	public TUniformFloat u_rayAmount = new TUniformFloat();
	/**
	 * Zero or less turns the ring off.
	 */
	public TUniformFloat u_ringWidth_c = new TUniformFloat();
	public TUniformFloat u_radius_c = new TUniformFloat();
	/**
	 * Canvas pixels, the same space as u_loc_cc.
	 */
	public TUniformVec2 u_center_cc = new TUniformVec2();

	@Keep
	private FlareFilter() {
		super(FRAGMENT_SHADER_MOLD);
	}

	/**
	 * Centre, radius and ring width are canvas pixels; the Preset derives them from fractions of
	 * the rect.
	 */
	public FlareFilter(@ColorInt int color, float ringWidth_c, float baseAmount, float ringAmount, float rayAmount, float centerX_cc, float centerY_cc, float radius_c) {
		this();
		u_color.set(color);
		u_ringWidth_c.set(ringWidth_c);
		u_baseAmount.set(baseAmount);
		u_ringAmount.set(ringAmount);
		u_rayAmount.set(rayAmount);
		u_center_cc.set(centerX_cc, centerY_cc);
		u_radius_c.set(radius_c);
	}

	// ------------------------- INTERNAL CLASSES

	public static class Preset extends Filter.PresetBase<FlareFilter> {
		private static final long serialVersionUID = 2971714147111837783L;

		public Preset(@StringRes int labelRes, @NonNull String filterSignatureSuffix,
				final @ColorInt int color,
				final float ringWidth,
				final float baseAmount,
				final float ringAmount,
				final float rayAmount,
				final float centerX,
				final float centerY,
				final float radius) {
			super(labelRes, filterSignatureSuffix, new FilterProgram.FilterGenerator<FlareFilter>() {
				private static final long serialVersionUID = -2810249764233209L;
				@Override public FlareFilter generate(@NonNull Rect bitmapRect) {
					// ring width and radius are fractions of the shorter side, the center of the bounds
					float s = Math.min(bitmapRect.width(), bitmapRect.height());
					// Example: a 200 x 100 rect at 0, 0 with centre .5, .5 and radius .3 gives
					// centre (100, 50) and radius 30, from the shorter side 100.
					return new FlareFilter(color, ringWidth * s, baseAmount, ringAmount, rayAmount,
							bitmapRect.left + centerX * bitmapRect.width(), bitmapRect.top + centerY * bitmapRect.height(), radius * s);
				}
			});
		}
	}
}
