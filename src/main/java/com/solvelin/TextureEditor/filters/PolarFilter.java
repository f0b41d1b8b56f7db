/*
 * Builds a coordinate-mapping filter with three modes chosen by one uniform. The Type ids are
 * spliced into the shader text. For each output pixel the shader computes the canvas point q_c to
 * sample, then turns pixels mapped outside the image transparent. Preset stores a fixed type and
 * ignores the bitmap bounds.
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
 * Maps between rectangular and polar coordinates about the centre by u_type. RECT_TO_POLAR wraps
 * the image round the centre (its x becoming the angle from the left, its y the distance, the
 * half-diagonal at the bottom); POLAR_TO_RECT undoes it; INVERT_IN_CIRCLE mirrors the image in
 * the circle touching the nearer sides. Points mapped past the image are transparent.
 */
public class PolarFilter extends Filter {
	private static final long serialVersionUID = 4592980693134553431L;

	/** The ids are shader constants and ordinals (getById) */
	public enum Type implements LabeledIdEnum {
		RECT_TO_POLAR(0, R.string.To_Polar),
		POLAR_TO_RECT(1, R.string.From_Polar),
		INVERT_IN_CIRCLE(2, R.string.Circle_Inverted);

		/**
		 * Works only while each id equals its ordinal; an id outside 0..2 throws
		 * ArrayIndexOutOfBoundsException.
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
	 * In RECT_TO_POLAR, atan + pi over 2 pi maps the angle -pi..pi onto 0..1, and length(d) /
	 * length(center_c) is 1 at the corners. On a 200x100 image the centre is (100, 50) and the
	 * half-diagonal ≈ 111.8. The pixel (100, 100) has d = (0, 50), giving x = 0.75 * 200 = 150 and
	 * y = 0.447 * 100 ≈ 44.7. POLAR_TO_RECT runs the same formulas backwards. In the inversion, r
	 * = 50, so n = (0.5, 0) maps to n / 0.25 = (2, 0), which is 100 pixels right of the centre.
	 */
	private static final String FRAGMENT_SHADER_MOLD = ""
			+ "#define M_PI 3.1415926535897932384626433832795\n"
			+ "varying vec2 v_coord_uu;\n"
			+ "\n"
			+ "void main() {\n"
			+ "    vec2 center_c = u_res_c * .5;\n"
			+ "    vec2 p_c = " + CODE_coordXC_cu("v_coord_uu") + ";\n"
			+ "    vec2 d = p_c - center_c;\n"
			+ "    vec2 q_c;\n"
			+ "    if (u_type == " + Type.RECT_TO_POLAR.getId() + ") {\n"
			+ "        q_c = vec2((atan(d.y, d.x) + M_PI) / (2. * M_PI), length(d) / length(center_c)) * u_res_c;\n"
			+ "    } else if (u_type == " + Type.POLAR_TO_RECT.getId() + ") {\n"
			+ "        float a = p_c.x / u_res_c.x * 2. * M_PI - M_PI;\n"
			+ "        q_c = center_c + p_c.y / u_res_c.y * length(center_c) * vec2(cos(a), sin(a));\n"
			+ "    } else {\n"
			// in units of the circle's radius, keeping the squares small
			+ "        float r = min(center_c.x, center_c.y);\n"
			+ "        vec2 n = d / r;\n"
			+ "        q_c = center_c + r * n / max(dot(n, n), 1e-4);\n"
			+ "    }\n"
			+ "    vec2 q = " + CODE_coordFromC_u("q_c") + ";\n"
			+ "    gl_FragColor = (q == clamp(q, 0., 1.) ? texture2D(u_texture, q) : vec4(0.));\n"
			+ "}\n";

	/**
	 * Any value other than the first two ids takes the inversion branch. At the centre, max(dot(n,
	 * n), 1e-4) sends the point far outside, so it turns transparent.
	 */
	public TUniformInt u_type = new TUniformInt();

	@Keep
	private PolarFilter() {
		super(FRAGMENT_SHADER_MOLD);
	}

	public PolarFilter(@NonNull Type type) {
		this();
		u_type.set(type.getId());
	}

	// ------------------------- INTERNAL CLASSES

	public static class Preset extends Filter.PresetBase<PolarFilter> {
		private static final long serialVersionUID = -5139558885539952133L;

		public Preset(@StringRes int labelRes, @NonNull String filterSignatureSuffix, final @NonNull Type type) {
			super(labelRes, filterSignatureSuffix, new FilterProgram.FilterGenerator<PolarFilter>() {
				private static final long serialVersionUID = 3190367892546589836L;
				@Override public PolarFilter generate(@NonNull Rect bitmapRect) {
					return new PolarFilter(type);
				}
			});
		}
	}
}
