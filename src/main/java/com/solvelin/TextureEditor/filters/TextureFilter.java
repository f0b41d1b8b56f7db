/*
 * Generates a two-color fractal-noise pattern and hands it, together with the unmoved image pixel,
 * to the blend code that BlendFilter inserts at MARKER_BLEND. The two overrides name the shader
 * variables used as the blend inputs. The Preset builds filters whose scale stays in pixels
 * whatever the bounds.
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
 * Fractal noise colored from u_startColor to u_endColor and blended over the image by u_operation.
 * u_scale is the grain in pixels, stretched by u_stretch across the direction u_angleRad;
 * u_turbulence is the number of octaves (at least 1) and u_amount (0..10) the contrast.
 */
public class TextureFilter extends BlendFilter {
	private static final long serialVersionUID = 8293895044477721933L;

	/**
	 * Here the stretch applies to the second rotated axis, where SwimFilter stretches the first.
	 * The noise is mapped to t = 0.5 + 0.5 * u_amount * fbm and clamped to 0..1, so u_amount 0
	 * gives the middle color everywhere. Example: fbm 0.6 with u_amount 2 gives 1.1, which clamps
	 * to 1, the end color. tc is read at the same position, so the image itself is not moved.
	 */
	private static final String FRAGMENT_SHADER_MOLD = ""
			+ CODE_FUNCTIONS_NOISE
			+ MarbleFilter.CODE_FUNCTION_FBM
			+ "varying vec2 v_coord_uu;\n"
			+ "\n"
			+ "void main() {\n"
			+ "    vec2 p_c = " + CODE_coordXC_cu("v_coord_uu") + ";\n"
			+ "    float cs = cos(u_angleRad);\n"
			+ "    float sn = sin(u_angleRad);\n"
			+ "    vec2 n = vec2(p_c.x * cs + p_c.y * sn, p_c.y * cs - p_c.x * sn) / max(vec2(u_scale, u_scale * u_stretch), vec2(1e-3));\n"
			+ "    float t = clamp(.5 + .5 * u_amount * fbm(n, max(u_turbulence, 1.)), 0., 1.);\n"
			+ "    vec4 nc = mix(u_startColor, u_endColor, t);\n"
			+ "    vec4 tc = texture2D(u_texture, " + CODE_coordFromC_u("p_c") + ");\n"
			+ MARKER_BLEND
			+ "}\n";

	public TUniformFloat u_amount = new TUniformFloat();
	public TUniformFloat u_scale = new TUniformFloat();
	public TUniformFloat u_stretch = new TUniformFloat();
	public TUniformFloat u_angleRad = new TUniformFloat();
	public TUniformFloat u_turbulence = new TUniformFloat();
	public TUniformVec4 u_startColor = new TUniformVec4();
	public TUniformVec4 u_endColor = new TUniformVec4();

	@Keep
	private TextureFilter() {
		super(FRAGMENT_SHADER_MOLD);
	}

	/**
	 * Unlike the private constructor, this passes the operation to BlendFilter together with the
	 * shader; the colors arrive as packed ints.
	 */
	public TextureFilter(float amount, @NonNull BlendOperation operation, float scale, float stretch, float angleRad,
			float turbulence, @ColorInt int startColor, @ColorInt int endColor) {
		super(FRAGMENT_SHADER_MOLD, operation);
		u_amount.set(amount);
		u_scale.set(scale);
		u_stretch.set(stretch);
		u_angleRad.set(angleRad);
		u_turbulence.set(turbulence);
		u_startColor.set(startColor);
		u_endColor.set(endColor);
	}

	/**
	 * Must name a variable declared in main before MARKER_BLEND; nc is the noise color.
	 */
	@NonNull @Override protected String _c1Var() {
		return "nc";
	}

	/**
	 * tc is the image pixel at the same position.
	 */
	@NonNull @Override protected String _c2Var() {
		return "tc";
	}

	// ------------------------- INTERNAL CLASSES

	public static class Preset extends Filter.PresetBase<TextureFilter> {
		private static final long serialVersionUID = -3192736645783854999L;

		public Preset(@StringRes int labelRes, @NonNull String filterSignatureSuffix, final float amount,
				final @NonNull BlendOperation operation, final float scale, final float stretch, final float angleDeg,
				final float turbulence, final @ColorInt int startColor, final @ColorInt int endColor) {
			super(labelRes, filterSignatureSuffix, new FilterProgram.FilterGenerator<TextureFilter>() {
				private static final long serialVersionUID = 1245064566540759986L;
				@Override public TextureFilter generate(@NonNull Rect bitmapRect) {
					// Scale is passed as given and is not multiplied by the bounds, so the grain
					// keeps a fixed pixel size on any bitmap.
					return new TextureFilter(amount, operation, scale, stretch, MH.radFromDeg(angleDeg), turbulence, startColor, endColor);
				}
			});
		}
	}
}
