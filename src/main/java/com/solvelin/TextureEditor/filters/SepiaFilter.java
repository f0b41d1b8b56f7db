/*
 * Tones an image toward sepia in one of four ways. The Toning enum supplies ids that are written
 * into the shader as integer literals, and u_toning selects among them at run time. The
 * constructor stores only the id. The preset keeps the Toning value and builds a new filter for
 * each generate call, ignoring the bitmap rect.
 */
package com.solvelin.TextureEditor.filters;

import android.graphics.Rect;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.tengine.programs.vars.uniforms.TUniformInt;

/**
 * Sepia toning by u_toning: TOP_SEPIA the full sepia matrix, SOFT half sepia and half the
 * original, GREEN_MAJORED and BLUE_MAJORED the sepia tint of a grey taken mostly from green or
 * from blue.
 */
public class SepiaFilter extends Filter {
	private static final long serialVersionUID = 9127786505091665688L;

	/** The ids are shader constants and ordinals (getById) */
	public enum Toning implements LabeledIdEnum {
		SOFT(0, R.string.Soft),
		TOP_SEPIA(1, R.string.t_Top),
		GREEN_MAJORED(2, R.string.Green_Majored),
		BLUE_MAJORED(3, R.string.Blue_Majored);

		/**
		 * An id outside 0..3 throws ArrayIndexOutOfBoundsException.
		 */
		public static Toning getById(int id) {
			return values()[id];
		}

		private final int id;
		@StringRes private final int labelRes;

		Toning(int id, @StringRes int labelRes) {
			this.id = id;
			this.labelRes = labelRes;
		}
		@Override public int getId() { return id; }
		@Override public @StringRes int getLabelRes() { return labelRes; }
	}

	/**
	 * The grey weights of the majored tonings each sum to 1 (.2 + .7 + .1, and .2 + .2 + .6), and
	 * the grey is then tinted. A grey of .5 gives (.676, .602, .469), and red reaches the cap of 1
	 * once the grey exceeds about .74. The other tonings apply the sepia matrix. For SOFT the
	 * matrix result is capped first and then averaged with the original. White maps to (1.351,
	 * 1.203, .937), is capped to (1, 1, .937), and averages to (1, 1, .969).
	 */
	private static final String FRAGMENT_SHADER_MOLD = ""
			+ CODE_FUNCTIONS_COLOR
			+ "varying vec2 v_coord_uu;\n"
			+ "\n"
			+ "void main() {\n"
			+ "    vec4 c = unpremultiply(texture2D(u_texture, " + CODE_coordXC_uu("v_coord_uu") + "));\n"
			+ "    vec3 s;\n"
			+ "    if (u_toning == " + Toning.GREEN_MAJORED.getId() + " || u_toning == " + Toning.BLUE_MAJORED.getId() + ") {\n"
			+ "        float l = dot(c.rgb, (u_toning == " + Toning.GREEN_MAJORED.getId() + " ? vec3(.2, .7, .1) : vec3(.2, .2, .6)));\n"
			+ "        s = l * vec3(1.351, 1.203, .937);\n"
			+ "    } else {\n"
			+ "        s = vec3(dot(c.rgb, vec3(.393, .769, .189)), dot(c.rgb, vec3(.349, .686, .168)), dot(c.rgb, vec3(.272, .534, .131)));\n"
			+ "        if (u_toning == " + Toning.SOFT.getId() + ") s = (min(s, 1.) + c.rgb) * .5;\n"
			+ "    }\n"
			+ "    gl_FragColor = premultiply(vec4(min(s, 1.), c.a));\n"
			+ "}\n";

	/**
	 * Any id other than SOFT, GREEN_MAJORED and BLUE_MAJORED falls into the full-matrix branch
	 * without the SOFT blend, the same as TOP_SEPIA.
	 */
	public TUniformInt u_toning = new TUniformInt();

	@Keep
	private SepiaFilter() {
		super(FRAGMENT_SHADER_MOLD);
	}

	public SepiaFilter(@NonNull Toning toning) {
		this();
		u_toning.set(toning.getId());
	}

	// ------------------------- INTERNAL CLASSES

	public static class Preset extends Filter.PresetBase<SepiaFilter> {
		private static final long serialVersionUID = 5272737853985925116L;

		public Preset(@StringRes int labelRes, @NonNull String filterSignatureSuffix, final @NonNull Toning toning) {
			super(labelRes, filterSignatureSuffix, new FilterProgram.FilterGenerator<SepiaFilter>() {
				private static final long serialVersionUID = 758184646259679252L;
				@Override public SepiaFilter generate(@NonNull Rect bitmapRect) {
					return new SepiaFilter(toning);
				}
			});
		}
	}
}
