/*
 * Builds light rays from the bright parts of the image. The public constructor fills four uniforms
 * and the shader reads them. A helper in the shader, bright(), extracts the light, and main
 * averages many samples of it along the line toward the centre. The preset captures the four
 * values and returns a new filter on every generate call, without looking at the bitmap rect.
 */
package com.solvelin.TextureEditor.filters;

import android.graphics.Rect;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.tengine.programs.vars.uniforms.TUniformBool;
import com.solvelin.tengine.programs.vars.uniforms.TUniformFloat;

/**
 * Light rays: the parts brighter than u_threshold (0..1, scaled by how far above it) are
 * zoom-blurred out from the area's centre over u_strength (0..1) of the way, and the rays are
 * added to the image at u_opacity, or given alone with u_raysOnly.
 */
public class RaysFilter extends Filter {
	private static final long serialVersionUID = -1519548639682157322L;

	/**
	 * bright() weighs a sample by how far its mean channel lies above the threshold, rescaled to
	 * 0..1. With u_threshold .5, a mean of .75 gives (.75 - .5) / .5 = .5 of the premultiplied
	 * sample. The max(1e-3, ...) keeps a threshold of 1 from dividing by zero. main takes 48
	 * samples, and sample i lies u_strength * i / 47 of the way toward the texture centre (.5,
	 * .5). So strength 1 reaches the centre on the last sample, and strength 0 reads the pixel
	 * itself 48 times.
	 */
	private static final String FRAGMENT_SHADER_MOLD = ""
			+ CODE_FUNCTIONS_COLOR
			+ "varying vec2 v_coord_uu;\n"
			+ "\n"
			+ "vec4 bright(vec2 p_uu) {\n"
			+ "    vec4 c = texture2D(u_texture, p_uu);\n"
			+ "    vec3 s = unpremultiply(c).rgb;\n"
			+ "    float over = ((s.r + s.g + s.b) / 3. - u_threshold) / max(1e-3, 1. - u_threshold);\n"
			+ "    return c * clamp(over, 0., 1.);\n"
			+ "}\n"
			+ "\n"
			+ "void main() {\n"
			+ "    vec2 p_uu = " + CODE_coordXC_uu("v_coord_uu") + ";\n"
			+ "    vec4 sum = vec4(0.);\n"
			+ "    for (int i = 0; i < 48; i++)\n"
			+ "        sum += bright(mix(p_uu, vec2(.5), u_strength * float(i) / 47.));\n"
			+ "    vec4 rays = sum / 48. * u_opacity;\n"
			+ "    gl_FragColor = (u_raysOnly ? rays : min(texture2D(u_texture, p_uu) + rays, 1.));\n"
			+ "}\n";

	public TUniformFloat u_opacity = new TUniformFloat();
	public TUniformFloat u_threshold = new TUniformFloat();
	public TUniformFloat u_strength = new TUniformFloat();
	public TUniformBool u_raysOnly = new TUniformBool();

	@Keep
	private RaysFilter() {
		super(FRAGMENT_SHADER_MOLD);
	}

	/**
	 * The values are passed to the uniforms without any range check.
	 */
	public RaysFilter(float opacity, float threshold, float strength, boolean raysOnly) {
		this();
		u_opacity.set(opacity);
		u_threshold.set(threshold);
		u_strength.set(strength);
		u_raysOnly.set(raysOnly);
	}

	// ------------------------- INTERNAL CLASSES

	public static class Preset extends Filter.PresetBase<RaysFilter> {
		private static final long serialVersionUID = -6567975302835235539L;

		public Preset(@StringRes int labelRes, @NonNull String filterSignatureSuffix,
				final float opacity, final float threshold, final float strength, final boolean raysOnly) {
			super(labelRes, filterSignatureSuffix, new FilterProgram.FilterGenerator<RaysFilter>() {
				private static final long serialVersionUID = 8241851218967177021L;
				// Every value is a fraction or a flag rather than a pixel count, so the bitmap
				// rect is not used.
				@Override public RaysFilter generate(@NonNull Rect bitmapRect) {
					return new RaysFilter(opacity, threshold, strength, raysOnly);
				}
			});
		}
	}
}
