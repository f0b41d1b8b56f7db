/*
 * Builds an oil-paint filter from a single uniform, the radius in canvas pixels, and does all the
 * work in one shader pass. Preset captures a fixed radius and creates a new OilFilter on each
 * call, ignoring the bitmap bounds.
 */
package com.solvelin.TextureEditor.filters;

import android.graphics.Rect;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.tengine.programs.vars.uniforms.TUniformFloat;

/**
 * Oil paint: the pixels within u_radius_c (sampled on a grid of at most 13x13) are sorted into 8
 * luminance levels, and each pixel becomes the mean color of the most frequent level.
 */
public class OilFilter extends Filter {
	private static final long serialVersionUID = 8379976887989762173L;

	/**
	 * The 13x13 loop is fixed, so spacing grows once the radius passes 6 to let the offsets still
	 * reach it. Radius 30 gives spacing 5 and offsets up to 30; radius 3 gives spacing 1, and the
	 * dot test keeps offsets within 3, with the +.5 admitting edge points. Levels come from
	 * unpremultiplied luminance, but the sums add the premultiplied samples, so the mean stays
	 * premultiplied. The sums and counts arrays are written through the loop index k, not through
	 * level. Ties go to the lowest level because the test is strict >.
	 */
	private static final String FRAGMENT_SHADER_MOLD = ""
			+ CODE_FUNCTIONS_COLOR
			+ "varying vec2 v_coord_uu;\n"
			+ "\n"
			+ "void main() {\n"
			+ "    vec2 p_c = " + CODE_coordXC_cu("v_coord_uu") + ";\n"
			+ "    float spacing = max(1., u_radius_c / 6.);\n"
			+ "    vec4 sums[8];\n"
			+ "    float counts[8];\n"
			+ "    for (int k = 0; k < 8; k++) {\n"
			+ "        sums[k] = vec4(0.);\n"
			+ "        counts[k] = 0.;\n"
			+ "    }\n"
			+ "    for (int y = -6; y <= 6; y++)\n"
			+ "        for (int x = -6; x <= 6; x++) {\n"
			+ "            vec2 d = vec2(float(x), float(y)) * spacing;\n"
			+ "            if (dot(d, d) > u_radius_c * u_radius_c + .5) continue;\n"
			+ "            vec4 c = texture2D(u_texture, " + CODE_coordFromC_u("p_c + d") + ");\n"
			+ "            int level = int(min(luminance(unpremultiply(c).rgb) * 8., 7.));\n"
			+ "            for (int k = 0; k < 8; k++)\n"
			+ "                if (k == level) {\n"
			+ "                    sums[k] += c;\n"
			+ "                    counts[k] += 1.;\n"
			+ "                }\n"
			+ "        }\n"
			+ "    vec4 result = vec4(0.);\n"
			+ "    float most = 0.;\n"
			+ "    for (int k = 0; k < 8; k++)\n"
			+ "        if (counts[k] > most) {\n"
			+ "            most = counts[k];\n"
			+ "            result = sums[k] / counts[k];\n"
			+ "        }\n"
			+ "    gl_FragColor = result;\n"
			+ "}\n";

	/**
	 * Radius in canvas pixels. At 0 only the centre sample passes the distance test, so each pixel
	 * keeps its own color.
	 */
	public TUniformFloat u_radius_c = new TUniformFloat();

	@Keep
	private OilFilter() {
		super(FRAGMENT_SHADER_MOLD);
	}

	public OilFilter(float radius_c) {
		this();
		u_radius_c.set(radius_c);
	}

	// ------------------------- INTERNAL CLASSES

	public static class Preset extends Filter.PresetBase<OilFilter> {
		private static final long serialVersionUID = 8442017799052282233L;

		public Preset(@StringRes int labelRes, @NonNull String filterSignatureSuffix, final float radius_c) {
			super(labelRes, filterSignatureSuffix, new FilterProgram.FilterGenerator<OilFilter>() {
				private static final long serialVersionUID = 7592863451709834530L;
				@Override public OilFilter generate(@NonNull Rect bitmapRect) {
					return new OilFilter(radius_c);
				}
			});
		}
	}
}
