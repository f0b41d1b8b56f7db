/*
 * Turns each pixel gray in one pass, keeping alpha, and takes the gray from the straight color by
 * the rule u_composition selects. The enum ids are pasted into the shader as literals, so the Java
 * and GLSL values always agree.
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
 * Gray from the channels as u_composition says.
 */
public class GrayscaleFilter extends Filter {
	private static final long serialVersionUID = 4382891825612732925L;

	public enum Composition implements LabeledIdEnum {
		/** The ids are shader constants, stored in u_composition, and equal to the ordinals (getById) */
		FROM_RED(0, R.string.t_From_Red),
		FROM_GREEN(1, R.string.t_From_Green),
		FROM_BLUE(2, R.string.t_From_Blue),
		/** The brightest channel */
		INTENSITY(3, R.string.t_Intensity),
		NTSC_LUMA(4, R.string.t_Ntsc_Luma),
		EQUAL(5, R.string.t_Average);

		/**
		 * Indexes values(), so it relies on ids matching ordinals; an id outside 0..5 throws
		 * ArrayIndexOutOfBoundsException.
		 */
		public static Composition getById(int id) {
			return values()[id];
		}

		private final int id;
		@StringRes private final int labelRes;

		Composition(int id, @StringRes int labelRes) {
			this.id = id;
			this.labelRes = labelRes;
		}

		@Override public int getId() { return id; }
		@Override public @StringRes int getLabelRes() { return labelRes; }
	}

	/**
	 * Example for straight color (.9, .3, 0): red gives .9, green .3, blue 0, intensity .9 and
	 * average .4. Any id not matched above also falls through to the average.
	 */
	private static final String FRAGMENT_SHADER_MOLD = ""
			+ CODE_FUNCTIONS_COLOR
			+ "varying vec2 v_coord_uu;\n"
			+ "\n"
			+ "void main() {\n"
			+ "    vec2 coordXC_uu = " + CODE_coordXC_uu("v_coord_uu") + ";\n"
			+ "    vec4 c = unpremultiply(texture2D(u_texture, coordXC_uu));\n"
			+ "    float g;\n"
			+ "    if (u_composition == " + Composition.FROM_RED.getId() + ") g = c.r;\n"
			+ "    else if (u_composition == " + Composition.FROM_GREEN.getId() + ") g = c.g;\n"
			+ "    else if (u_composition == " + Composition.FROM_BLUE.getId() + ") g = c.b;\n"
			+ "    else if (u_composition == " + Composition.INTENSITY.getId() + ") g = max(c.r, max(c.g, c.b));\n"
			+ "    else if (u_composition == " + Composition.NTSC_LUMA.getId() + ") g = luminance(c.rgb);\n"
			+ "    else g = (c.r + c.g + c.b) / 3.;\n"
			+ "    gl_FragColor = premultiply(vec4(vec3(g), c.a));\n"
			+ "}\n";

	public TUniformInt u_composition = new TUniformInt();

	@Keep
	private GrayscaleFilter() {
		super(FRAGMENT_SHADER_MOLD);
	}

	public GrayscaleFilter(@NonNull Composition composition) {
		this();
		// Stores the id rather than the enum, since the shader compares ints.
		u_composition.set(composition.getId());
	}

	// ------------------------- INTERNAL CLASSES

	public static class Preset extends Filter.PresetBase<GrayscaleFilter> {
		private static final long serialVersionUID = -2023049863341218594L;

		public Preset(@StringRes int labelRes, @NonNull String filterSignatureSuffix,
				final @NonNull Composition composition) {
			super(labelRes, filterSignatureSuffix, new FilterProgram.FilterGenerator<GrayscaleFilter>() {
				private static final long serialVersionUID = 54159472279457107L;
				@Override public GrayscaleFilter generate(@NonNull Rect bitmapRect) {
					return new GrayscaleFilter(composition);
				}
			});
		}
	}
}
