/*
 * Recolors an image by its luminance through a gradient of up to six uniform colors in one shader
 * pass. Type selects RGB or clockwise-hue blending; its id is written into u_type, which the
 * shader compares against Type.HUE_CW's id baked into the source. The constructor writes the
 * colors into u_color1..u_color6 in order and their count into u_noColors. The Preset keeps its
 * color array and passes it to every filter it generates.
 */
package com.solvelin.TextureEditor.filters;

import android.graphics.Rect;

import androidx.annotation.ColorInt;
import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.tengine.programs.vars.uniforms.TUniformInt;
import com.solvelin.tengine.programs.vars.uniforms.TUniformVec4;

/**
 * Maps the luminance through the gradient of the first u_noColors colors (dark to light), between
 * two colors mixing RGB or turning the hue (u_type); the alpha is multiplied by the color's.
 */
public class LookupFilter extends Filter {
	private static final long serialVersionUID = -1303215590834139543L;

	public enum Type implements LabeledIdEnum {
		/** The ids are shader constants, stored in u_type, and equal to the ordinals (getById) */
		RGB(0, R.string.t_RGB),
		/** Between two colors the hue turns clockwise (a whole turn from a hue to itself) */
		HUE_CW(1, R.string.t_Hue_clockwise);

		/**
		 * An id outside 0..1 throws ArrayIndexOutOfBoundsException.
		 */
		public static Type getById(int id) {
			return values()[id];
		}

		private final int id;
		@StringRes private final int labelRes;

		Type(int id, @StringRes int labelRes) {
			this.id = id;
			this.labelRes = labelRes;
		}

		@Override public int getId() { return id; }
		@Override public @StringRes int getLabelRes() { return labelRes; }
	}

	/**
	 * With three colors n is 2, so luminance .75 gives t = 1.5, i = 1, f = .5 and the halfway mix
	 * of u_color2 and u_color3. Luminance 1 gives t = 2, capped to i = 1 with f = 1, which is
	 * exactly u_color3. With fewer than two colors n stays 1 and lookupColor(1) is still read. In
	 * HUE_CW, adding 1 to the second hue when it is not larger makes the blend turn upward: hues
	 * .9 and .1 at f = .5 give fract(1.0) = 0.
	 */
	private static final String FRAGMENT_SHADER_MOLD = ""
			+ CODE_FUNCTIONS_COLOR
			+ "vec4 lookupColor(int i) {\n"
			+ "    if (i <= 0) return u_color1;\n"
			+ "    if (i == 1) return u_color2;\n"
			+ "    if (i == 2) return u_color3;\n"
			+ "    if (i == 3) return u_color4;\n"
			+ "    if (i == 4) return u_color5;\n"
			+ "    return u_color6;\n"
			+ "}\n"
			+ "varying vec2 v_coord_uu;\n"
			+ "\n"
			+ "void main() {\n"
			+ "    vec2 coordXC_uu = " + CODE_coordXC_uu("v_coord_uu") + ";\n"
			+ "    vec4 c = unpremultiply(texture2D(u_texture, coordXC_uu));\n"
			+ "    float n = max(float(u_noColors) - 1., 1.);\n"
			+ "    float t = clamp(luminance(c.rgb), 0., 1.) * n;\n"
			+ "    float i = min(floor(t), n - 1.);\n"
			+ "    float f = t - i;\n"
			+ "    vec4 c1 = lookupColor(int(i));\n"
			+ "    vec4 c2 = lookupColor(int(i) + 1);\n"
			+ "    vec4 m = mix(c1, c2, f);\n"
			+ "    if (u_type == " + Type.HUE_CW.getId() + ") {\n"
			+ "        vec3 h1 = rgb2hsv(c1.rgb);\n"
			+ "        vec3 h2 = rgb2hsv(c2.rgb);\n"
			+ "        if (h2.x <= h1.x) h2.x += 1.;\n"
			+ "        m.rgb = hsv2rgb(vec3(fract(mix(h1.x, h2.x, f)), mix(h1.yz, h2.yz, f)));\n"
			+ "    }\n"
			+ "    gl_FragColor = premultiply(vec4(m.rgb, m.a * c.a));\n"
			+ "}\n";

	public TUniformInt u_noColors = new TUniformInt();
	public TUniformVec4 u_color1 = new TUniformVec4();
	public TUniformVec4 u_color2 = new TUniformVec4();
	public TUniformVec4 u_color3 = new TUniformVec4();
	public TUniformVec4 u_color4 = new TUniformVec4();
	public TUniformVec4 u_color5 = new TUniformVec4();
	public TUniformVec4 u_color6 = new TUniformVec4();
	public TUniformInt u_type = new TUniformInt();

	@Keep
	private LookupFilter() {
		super(FRAGMENT_SHADER_MOLD);
	}

	/**
	 * colors may hold at most six entries, beyond which uniforms[i] is out of bounds; slots past
	 * colors.length keep their initial values. The array order is what ties color index i to
	 * lookupColor(i).
	 */
	public LookupFilter(@NonNull Type type, @ColorInt int... colors) {
		this();
		u_type.set(type.getId());
		u_noColors.set(colors.length);
		TUniformVec4[] uniforms = {u_color1, u_color2, u_color3, u_color4, u_color5, u_color6};
		for (int i = 0; i < colors.length; i++)
			uniforms[i].set(colors[i]);
	}

	// ------------------------- INTERNAL CLASSES

	public static class Preset extends Filter.PresetBase<LookupFilter> {
		private static final long serialVersionUID = -8111136581016910404L;

		public Preset(@StringRes int labelRes, @NonNull String filterSignatureSuffix,
				final @NonNull Type type,
				final @ColorInt int... colors) {
			super(labelRes, filterSignatureSuffix, new FilterProgram.FilterGenerator<LookupFilter>() {
				private static final long serialVersionUID = -294300635656029792L;
				@Override public LookupFilter generate(@NonNull Rect bitmapRect) {
					return new LookupFilter(type, colors);
				}
			});
		}
	}
}
