/*
 * Builds a procedural plasma that BlendFilter combines with the source image. The shader computes
 * the plasma color pc and samples the texture as tc. The overrides _c1Var and _c2Var give those
 * two shader variable names, and the operation goes to BlendFilter through the constructor. Preset
 * captures every parameter and creates a new filter on each call, ignoring the bitmap bounds.
 */
package com.solvelin.TextureEditor.filters;

import android.graphics.Rect;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.solvelin.TextureEditor.filters.abstracts.BlendFilter;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.tengine.programs.vars.uniforms.TUniformBool;
import com.solvelin.tengine.programs.vars.uniforms.TUniformFloat;
import com.solvelin.tengine.programs.vars.uniforms.TUniformInt;

/**
 * Plasma blended over the image by u_operation. Each of red, green and blue (or, with
 * u_useColorMap, one value shown through a rainbow) is ridged fractal noise: up to 6 octaves of
 * (u_ridgeOffset - |noise|)^2, the first u_frequency cells across the shorter side and
 * u_amplitude strong, each next u_lacunarity times finer (while cells stay over 2 pixels), an
 * octave of relative frequency f weighing f^-u_persistence. The sum times u_scaling folds back
 * into 0..1, giving bands; u_seed picks the noise.
 */
public class PlasmaFilter extends BlendFilter {
	private static final long serialVersionUID = -5107447552745167152L;

	/**
	 * cellsPerPixel is u_frequency divided by the shorter side. The first octave always runs, and
	 * later ones stop once cellsPerPixel * frequency exceeds .5. With u_frequency 4 on a 512-pixel
	 * side and lacunarity 2, the octave scales 1..32 reach only 32/128 = 0.25, so all 6 run.
	 * Lacunarity below 1 is treated as 1, so frequency never shrinks. The fold maps sum *
	 * u_scaling = 1.4 to 0.6, and 2.6 to 0.6 as well. The green and blue channels read the same
	 * noise at fixed offsets. In the color map, v = 0 gives (1, .25, .25).
	 */
	private static final String FRAGMENT_SHADER_MOLD = ""
			+ CODE_FUNCTIONS_NOISE
			+ "varying vec2 v_coord_uu;\n"
			+ "\n"
			+ "float plasma(vec2 p, float cellsPerPixel) {\n"
			+ "    float sum = 0.;\n"
			+ "    float amplitude = u_amplitude;\n"
			+ "    float frequency = 1.;\n"
			+ "    for (int i = 0; i < 6; i++) {\n"
			+ "        if (i > 0 && cellsPerPixel * frequency > .5) break;\n"
			+ "        float n = u_ridgeOffset - abs(noise(p * frequency));\n"
			+ "        sum += n * n * amplitude;\n"
			+ "        frequency *= max(u_lacunarity, 1.);\n"
			+ "        amplitude = u_amplitude * pow(frequency, -u_persistence);\n"
			+ "    }\n"
			+ "    float v = mod(sum * u_scaling, 2.);\n"
			+ "    return (v > 1. ? 2. - v : v);\n"
			+ "}\n"
			+ "\n"
			+ "void main() {\n"
			+ "    vec2 p_c = " + CODE_coordXC_cu("v_coord_uu") + ";\n"
			+ "    float cellsPerPixel = u_frequency / min(u_res_c.x, u_res_c.y);\n"
			+ "    vec2 p = p_c * cellsPerPixel + vec2(float(u_seed) * 1.37, float(u_seed) * 2.11);\n"
			+ "    vec3 v;\n"
			+ "    v.r = plasma(p, cellsPerPixel);\n"
			+ "    if (u_useColorMap) {\n"
			+ "        v = .5 + .5 * cos(6.2831853 * (v.r - vec3(0., 1., 2.) / 3.));\n"
			+ "    } else {\n"
			+ "        v.g = plasma(p + vec2(57.3, 31.1), cellsPerPixel);\n"
			+ "        v.b = plasma(p + vec2(91.7, 73.9), cellsPerPixel);\n"
			+ "    }\n"
			+ "    vec4 pc = vec4(v, 1.);\n"
			+ "    vec4 tc = texture2D(u_texture, " + CODE_coordFromC_u("p_c") + ");\n"
			+ MARKER_BLEND
			+ "}\n";

	/**
	 * Noise cells across the shorter side for the first octave; at 0, p collapses to the seed
	 * offset and the plasma becomes uniform.
	 */
	public TUniformFloat u_frequency = new TUniformFloat();
	public TUniformFloat u_amplitude = new TUniformFloat();
	public TUniformFloat u_lacunarity = new TUniformFloat();
	public TUniformFloat u_persistence = new TUniformFloat();
	public TUniformFloat u_ridgeOffset = new TUniformFloat();
	public TUniformFloat u_scaling = new TUniformFloat();
	public TUniformBool u_useColorMap = new TUniformBool();
	/**
	 * Only shifts the noise lookup by seed * (1.37, 2.11); nearby seeds give nearby, not
	 * unrelated, patterns.
	 */
	public TUniformInt u_seed = new TUniformInt();

	@Keep
	private PlasmaFilter() {
		super(FRAGMENT_SHADER_MOLD);
	}

	/**
	 * Unlike the private constructor, passes the operation to BlendFilter along with the shader
	 * text.
	 */
	public PlasmaFilter(float frequency, float amplitude, float lacunarity, float persistence, float ridgeOffset, float scaling,
			boolean useColorMap, int seed, @NonNull BlendOperation operation) {
		super(FRAGMENT_SHADER_MOLD, operation);
		u_frequency.set(frequency);
		u_amplitude.set(amplitude);
		u_lacunarity.set(lacunarity);
		u_persistence.set(persistence);
		u_ridgeOffset.set(ridgeOffset);
		u_scaling.set(scaling);
		u_useColorMap.set(useColorMap);
		u_seed.set(seed);
	}

	@NonNull @Override protected String _c1Var() {
		return "pc";
	}

	@NonNull @Override protected String _c2Var() {
		return "tc";
	}

	// ------------------------- INTERNAL CLASSES

	public static class Preset extends Filter.PresetBase<PlasmaFilter> {
		private static final long serialVersionUID = -8764245357902167726L;

		public Preset(@StringRes int labelRes, @NonNull String filterSignatureSuffix, final float frequency, final float amplitude,
				final float lacunarity, final float persistence, final float ridgeOffset, final float scaling,
				final boolean useColorMap, final int seed, final @NonNull BlendOperation operation) {
			super(labelRes, filterSignatureSuffix, new FilterProgram.FilterGenerator<PlasmaFilter>() {
				private static final long serialVersionUID = -5121142184688096566L;
				@Override public PlasmaFilter generate(@NonNull Rect bitmapRect) {
					return new PlasmaFilter(frequency, amplitude, lacunarity, persistence, ridgeOffset, scaling, useColorMap, seed, operation);
				}
			});
		}
	}
}
