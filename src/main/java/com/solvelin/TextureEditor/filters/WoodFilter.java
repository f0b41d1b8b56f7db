/*
 * Builds wood-grain rings around the centre of the area, bends them with fractal noise and adds
 * fine streaks. The resulting color and the unmoved image pixel go to the blend code that
 * BlendFilter inserts at MARKER_BLEND. The _c1Var and _c2Var overrides name those two shader
 * variables. The Preset passes scale in pixels, unscaled by the bounds.
 */
package com.solvelin.TextureEditor.filters;

import android.graphics.Rect;

import androidx.annotation.ColorInt;
import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.solvelin.TextureEditor.filters.abstracts.BlendFilter;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.appsupport.helper.MH;
import com.solvelin.tengine.programs.vars.uniforms.TUniformFloat;
import com.solvelin.tengine.programs.vars.uniforms.TUniformVec4;

/**
 * Wood grain colored from u_startColor to u_endColor and blended over the image by u_operation.
 * Rings circle the area's centre, u_rings x 10 of them per u_scale_c pixels, stretched by u_stretch
 * across the direction u_angle (radians), bent by u_turbulence and streaked by u_fibres (0..1).
 */
public class WoodFilter extends BlendFilter {
	private static final long serialVersionUID = -7555779308852011373L;

	/**
	 * The position is measured from the centre (u_res_c * .5), rotated by minus u_angle and
	 * divided by the scale, with a 1e-3 floor against zero. The ring value is the distance plus a
	 * three-octave fbm bend, times u_rings · 10. 1 - |2·fract(t) - 1| turns it into a triangle
	 * wave: fract 0.25 gives 0.5 and fract 0.5 gives 1. Fibre noise varies ten times faster along
	 * the first rotated axis, so the streaks lie along the second; u_fibres 1 gives the noise half
	 * weight. The final t·t·(3 - 2t) eases the color change, so 0.25 becomes 0.156.
	 */
	private static final String FRAGMENT_SHADER_MOLD = ""
			+ CODE_FUNCTIONS_NOISE
			+ MarbleFilter.CODE_FUNCTION_FBM
			+ "varying vec2 v_coord_uu;\n"
			+ "\n"
			+ "void main() {\n"
			+ "    vec2 p_c = " + CODE_coordXC_cu("v_coord_uu") + ";\n"
			+ "    vec2 d_c = p_c - u_res_c * .5;\n"
			+ "    float cs = cos(u_angle);\n"
			+ "    float sn = sin(u_angle);\n"
			+ "    vec2 n = vec2(d_c.x * cs + d_c.y * sn, d_c.y * cs - d_c.x * sn) / max(vec2(u_scale_c, u_scale_c * u_stretch), vec2(1e-3));\n"
			+ "    float t = (length(n) + .25 * u_turbulence * fbm(n, 3.)) * u_rings * 10.;\n"
			+ "    t = 1. - abs(2. * fract(t) - 1.);\n"
			+ "    if (u_fibres > 0.) t = mix(t, .5 + .5 * noise(n * vec2(40., 4.)), u_fibres * .5);\n"
			+ "    vec4 wc = mix(u_startColor, u_endColor, t * t * (3. - 2. * t));\n"
			+ "    vec4 tc = texture2D(u_texture, " + CODE_coordFromC_u("p_c") + ");\n"
			+ MARKER_BLEND
			+ "}\n";

	public TUniformFloat u_rings = new TUniformFloat();
	public TUniformFloat u_scale_c = new TUniformFloat();
	public TUniformFloat u_stretch = new TUniformFloat();
	public TUniformFloat u_angle = new TUniformFloat();
	public TUniformFloat u_turbulence = new TUniformFloat();
	public TUniformFloat u_fibres = new TUniformFloat();
	public TUniformVec4 u_startColor = new TUniformVec4();
	public TUniformVec4 u_endColor = new TUniformVec4();

	@Keep
	private WoodFilter() {
		super(FRAGMENT_SHADER_MOLD);
	}

	/**
	 * The angle must already be in radians; the operation goes to BlendFilter together with the
	 * shader.
	 */
	public WoodFilter(float rings, float scale_c, float stretch, float angleRad, float turbulence, float fibres,
			@NonNull BlendOperation operation, @ColorInt int startColor, @ColorInt int endColor) {
		super(FRAGMENT_SHADER_MOLD, operation);
		u_rings.set(rings);
		u_scale_c.set(scale_c);
		u_stretch.set(stretch);
		u_angle.set(angleRad);
		u_turbulence.set(turbulence);
		u_fibres.set(fibres);
		u_startColor.set(startColor);
		u_endColor.set(endColor);
	}

	/**
	 * wc is the grain color computed in main.
	 */
	@NonNull @Override protected String _c1Var() {
		return "wc";
	}

	/**
	 * tc is the image pixel at the unmoved position.
	 */
	@NonNull @Override protected String _c2Var() {
		return "tc";
	}

	// ------------------------- INTERNAL CLASSES

	public static class Preset extends Filter.PresetBase<WoodFilter> {
		private static final long serialVersionUID = 6929993126706716830L;

		public Preset(@StringRes int labelRes, @NonNull String filterSignatureSuffix, final float rings, final float scale_c,
				final float stretch, final float angleDeg, final float turbulence, final float fibres,
				final @NonNull BlendOperation operation, final @ColorInt int startColor, final @ColorInt int endColor) {
			super(labelRes, filterSignatureSuffix, new FilterProgram.FilterGenerator<WoodFilter>() {
				private static final long serialVersionUID = 7040131103568937829L;
				@Override public WoodFilter generate(@NonNull Rect bitmapRect) {
					// scale_c is not multiplied by the bounds, so the rings keep a fixed pixel
					// size on any bitmap.
					return new WoodFilter(rings, scale_c, stretch, MH.radFromDeg(angleDeg), turbulence, fibres, operation, startColor, endColor);
				}
			});
		}
	}
}
