/*
 * Displaces pixels along both axes with a periodic or noisy wave. The wave shape is chosen from an
 * enum whose ids are written into the shader as literals. The public constructor works in pixels.
 * The preset gives amplitudes and wave lengths as fractions, and turns them into pixels from the
 * bitmap rect in generate, so one preset looks alike at any image size.
 */
package com.solvelin.TextureEditor.filters;

import android.graphics.Rect;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.tengine.programs.vars.uniforms.TUniformInt;
import com.solvelin.tengine.programs.vars.uniforms.TUniformVec2;

/**
 * Ripples the image: each row moves sideways by u_amplitude.x times a wave of y / u_waveLength.x,
 * each column down by u_amplitude.y times a wave of x / u_waveLength.y (pixels); the wave, by
 * u_waveType, is sin, a 0..1 sawtooth or triangle of period 1, or smooth noise. Edges are clamped.
 */
public class RippleFilter extends Filter {
	private static final long serialVersionUID = 7720597289097773299L;

	/** The ids are shader constants and ordinals (getById) */
	public enum WaveType implements LabeledIdEnum {
		SINE(0, R.string.t_Sine),
		SAWTOOTH(1, R.string.t_Sawtooth),
		TRIANGLE(2, R.string.t_Triangle),
		NOISE(3, R.string.t_Noise);

		/**
		 * An id outside 0..3 throws ArrayIndexOutOfBoundsException.
		 */
		public static WaveType getById(int id) {
			return values()[id];
		}

		private final int id;
		@StringRes private final int labelRes;

		WaveType(int id, @StringRes int labelRes) {
			this.id = id;
			this.labelRes = labelRes;
		}
		@Override public int getId() { return id; }
		@Override public @StringRes int getLabelRes() { return labelRes; }
	}

	/**
	 * The axes are swapped in n: the sideways shift depends on y / u_waveLength.x, and the
	 * vertical shift on x / u_waveLength.y. Example with SINE, amplitude (10, 0) and wave length
	 * (20, 20): at y = 31.4, n.x = 1.57 and sin is 1, so the pixel samples 10 pixels to its right.
	 * Sawtooth and triangle stay within 0..1, so they only shift one way, whereas sin swings both
	 * ways. The max keeps a zero wave length from dividing by zero. The clamp repeats edge pixels
	 * instead of reading outside the texture.
	 */
	private static final String FRAGMENT_SHADER_MOLD = ""
			+ CODE_FUNCTIONS_NOISE
			+ "varying vec2 v_coord_uu;\n"
			+ "\n"
			+ "float wave(float n) {\n"
			+ "    if (u_waveType == " + WaveType.SAWTOOTH.getId() + ") return fract(n);\n"
			+ "    if (u_waveType == " + WaveType.TRIANGLE.getId() + ") return 1. - abs(2. * fract(n) - 1.);\n"
			+ "    if (u_waveType == " + WaveType.NOISE.getId() + ") return noise(vec2(n, .5));\n"
			+ "    return sin(n);\n"
			+ "}\n"
			+ "\n"
			+ "void main() {\n"
			+ "    vec2 p_c = " + CODE_coordXC_cu("v_coord_uu") + ";\n"
			+ "    vec2 n = p_c.yx / max(u_waveLength, vec2(1e-3));\n"
			+ "    vec2 q_c = p_c + u_amplitude * vec2(wave(n.x), wave(n.y));\n"
			+ "    gl_FragColor = texture2D(u_texture, clamp(" + CODE_coordFromC_u("q_c") + ", 0., 1.));\n"
			+ "}\n";

	public TUniformInt u_waveType = new TUniformInt();
	public TUniformVec2 u_amplitude = new TUniformVec2();
	public TUniformVec2 u_waveLength = new TUniformVec2();

	@Keep
	private RippleFilter() {
		super(FRAGMENT_SHADER_MOLD);
	}

	/**
	 * All four values are in pixels.
	 */
	public RippleFilter(@NonNull WaveType waveType, float xAmplitude_c, float xWaveLength_c, float yAmplitude_c, float yWaveLength_c) {
		this();
		u_waveType.set(waveType.getId());
		u_amplitude.set(xAmplitude_c, yAmplitude_c);
		u_waveLength.set(xWaveLength_c, yWaveLength_c);
	}

	// ------------------------- INTERNAL CLASSES

	/** Amplitudes and wave lengths as fractions of the shorter side of the bounds */
	public static class Preset extends Filter.PresetBase<RippleFilter> {
		private static final long serialVersionUID = 6075849866017544381L;

		public Preset(@StringRes int labelRes, @NonNull String filterSignatureSuffix, final @NonNull WaveType waveType,
				final float xAmplitude, final float xWaveLength, final float yAmplitude, final float yWaveLength) {
			super(labelRes, filterSignatureSuffix, new FilterProgram.FilterGenerator<RippleFilter>() {
				private static final long serialVersionUID = -6415520760273823412L;
				@Override public RippleFilter generate(@NonNull Rect bitmapRect) {
					// m is the shorter side. For example, xAmplitude .02 on a 1000 by 500 rect
					// becomes 10 pixels. An empty rect gives zero wave lengths, which the shader's
					// max then guards.
					float m = Math.min(bitmapRect.width(), bitmapRect.height());
					return new RippleFilter(waveType, xAmplitude * m, xWaveLength * m, yAmplitude * m, yWaveLength * m);
				}
			});
		}
	}
}
