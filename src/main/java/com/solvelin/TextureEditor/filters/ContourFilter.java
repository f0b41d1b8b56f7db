/*
 * Contour lines: each pixel's unpremultiplied luminance is mapped to a band index. Where the right
 * or lower neighbor lies in a different band, the contour color is laid over the pixel, and all
 * other pixels pass through untouched.
 */
package com.solvelin.TextureEditor.filters;

import android.graphics.Rect;

import androidx.annotation.ColorInt;
import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.tengine.programs.vars.uniforms.TUniformFloat;
import com.solvelin.tengine.programs.vars.uniforms.TUniformVec4;

/**
 * Draws u_contourColor over the image where the luminance band changes: the luminance, times
 * u_scale plus u_offset / 10, cut into u_levels bands.
 */
public class ContourFilter extends Filter {
	private static final long serialVersionUID = 4391145693429329927L;

	/**
	 * Example: with 8 levels, scale 1 and offset 0, luminances 0.49 and 0.51 fall into bands 3 and
	 * 4, so a line is drawn between them. Only the neighbors at +x and +y are compared, so a line
	 * is one pixel wide and falls on the pixel before the change. The contour color is
	 * premultiplied and scaled by the pixel's alpha before being laid over it, so fully
	 * transparent pixels stay transparent.
	 */
	private static final String FRAGMENT_SHADER_MOLD = ""
			+ CODE_FUNCTIONS_COLOR
			+ "float band(vec2 coord_uu) {\n"
			+ "    vec4 c = unpremultiply(texture2D(u_texture, coord_uu));\n"
			+ "    return floor((luminance(c.rgb) * u_scale + u_offset * .1) * u_levels);\n"
			+ "}\n"
			+ "varying vec2 v_coord_uu;\n"
			+ "\n"
			+ "void main() {\n"
			+ "    vec2 coordXC_uu = " + CODE_coordXC_uu("v_coord_uu") + ";\n"
			+ "    vec2 px_u = " + CODE_coordFromC_u("vec2(1.)") + ";\n"
			+ "    vec4 c = texture2D(u_texture, coordXC_uu);\n"
			+ "    float b = band(coordXC_uu);\n"
			+ "    bool edge = (b != band(coordXC_uu + vec2(px_u.x, 0.)) || b != band(coordXC_uu + vec2(0., px_u.y)));\n"
			+ "    vec4 cc = premultiply(u_contourColor) * c.a;\n"
			+ "    gl_FragColor = (edge ? cc + c * (1. - cc.a) : c);\n"
			+ "}\n";

	public TUniformFloat u_levels = new TUniformFloat();
	public TUniformFloat u_scale = new TUniformFloat();
	public TUniformFloat u_offset = new TUniformFloat();
	public TUniformVec4 u_contourColor = new TUniformVec4();

	@Keep
	private ContourFilter() {
		super(FRAGMENT_SHADER_MOLD);
	}

	public ContourFilter(float levels, float scale, float offset, @ColorInt int contourColor) {
		this();
		u_levels.set(levels);
		u_scale.set(scale);
		u_offset.set(offset);
		// contourColor is a color int, and its alpha sets how opaque the line is.
		u_contourColor.set(contourColor);
	}

	// ------------------------- INTERNAL CLASSES

	public static class Preset extends Filter.PresetBase<ContourFilter> {
		private static final long serialVersionUID = -1540913262131904448L;

		public Preset(@StringRes int labelRes, @NonNull String filterSignatureSuffix,
				final float levels,
				final float scale,
				final float offset,
				final @ColorInt int contourColor) {
			super(labelRes, filterSignatureSuffix, new FilterProgram.FilterGenerator<ContourFilter>() {
				private static final long serialVersionUID = 6941783741900817959L;
				@Override public ContourFilter generate(@NonNull Rect bitmapRect) {
					return new ContourFilter(levels, scale, offset, contourColor);
				}
			});
		}
	}
}
