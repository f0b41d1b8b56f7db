/*
 * Draws a two-colour gradient and blends it with the current texture. The shader turns each
 * pixel's position into a value v according to u_type, then shapes v in map() by repetition and
 * the chosen interpolation curve. It clamps the result to 0..1 and mixes u_color1 toward u_color2.
 * Enum ids are pasted into the shader text, so the integers stored in u_type and u_interpolation
 * must match them. The gradient colour gc and texture colour tc sit just before the {MARKER_BLEND}
 * placeholder, under the names _c1Var and _c2Var return.
 */
package com.solvelin.TextureEditor.filters;

import android.graphics.Rect;

import androidx.annotation.ColorInt;
import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.filters.abstracts.BlendFilter;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.appsupport.helper.MH;
import com.solvelin.tengine.programs.vars.uniforms.TUniformBool;
import com.solvelin.tengine.programs.vars.uniforms.TUniformFloat;
import com.solvelin.tengine.programs.vars.uniforms.TUniformInt;
import com.solvelin.tengine.programs.vars.uniforms.TUniformVec2;
import com.solvelin.tengine.programs.vars.uniforms.TUniformVec4;

public class GradientFilter extends BlendFilter {
	// ------------------------- VARS
	public final static long serialVersionUID = 3414358714620849558L;
	
	// TODO extra: center shape Type
	
	public enum Type implements LabeledIdEnum {
		LINEAR(0, R.string.t_Linear),
		BILINEAR(1, R.string.t_Bilinear),
		RADIAL(2, R.string.t_Radial),
		CONICAL(3, R.string.t_Conical),
		BICONICAL(4, R.string.t_Biconical),
		SQUARE(5, R.string.t_Square);

		/**
		 * Indexes values() directly, so each id must equal its declaration position, 0 to 5 here.
		 * An id outside that range throws ArrayIndexOutOfBoundsException.
		 */
		public static Type getById(int id) {
			return Type.values()[id];
		}

		private int id;
		private int labelRes;

		Type(int id, @StringRes int labelRes) {
			this.id = id;
			this.labelRes = labelRes;
		}
		public int getId() { return id; }
		public @StringRes int getLabelRes() { return labelRes; }

	}

	public enum Interpolation implements LabeledIdEnum {
		LINEAR(0, R.string.t_Linear),
		CIRCLE_UP(1, R.string.t_Circle_up),
		CIRCLE_DOWN(2, R.string.t_Circle_down),
		SMOOTH(3, R.string.Smooth);

		/**
		 * Uses the same position lookup as Type.getById; valid ids are 0 to 3.
		 */
		public static Interpolation getById(int id) {
			return Interpolation.values()[id];
		}

		private int id;
		private int labelRes;

		Interpolation(int id, @StringRes int labelRes) {
			this.id = id;
			this.labelRes = labelRes;
		}
		public int getId() { return id; }
		public @StringRes int getLabelRes() { return labelRes; }

	}

	/**
	 * In map(), repeat folds values above 1 back down as 2 - v, so a radial ratio of 1.5 becomes
	 * 0.5. The interpolation curve is then applied; LINEAR matches no branch and leaves v
	 * unchanged.
	 */
	private final static String FRAGMENT_SHADER_MOLD;
	static {
		
		// triangle folds fract(x) into a 0..1..0 ramp, so 0.25 gives 0.5 and 0.5 gives 1. circleUp
		// and circleDown bend 0..1 along quarter circles, turning 0.5 into about 0.866 and 0.134.
		// precisionSafeLength_c scales by 1/64 before squaring, so a length of 1000 squares as
		// about 244 instead of 1000000. randUniform uses a sine hash when high fragment precision
		// exists and otherwise falls back to the noise-based precisionSafeRandUniform2D.
		FRAGMENT_SHADER_MOLD = ""
				+ "#define M_TAU 6.2831853071795864769252867665590\n"
				+ "#define M_PI 3.1415926535897932384626433832795\n"
				+ "#define M_HALF_PI 1.57079632679489661923132169163975\n"
				+ "varying vec2 v_coord_uu;\n"
				+ "float triangle(float x) {\n"
				+ "    float r = fract(x);\n"
				+ "    return 2.0 * (r < 0.5 ? r : 1.0 - r);\n"
				+ "}\n"
				+ "float circleUp(float x) {\n"
				+ "    x = 1.0 - x;\n"
				+ "    return sqrt(1.0 - x * x);\n"
				+ "}\n"
				+ "float circleDown(float x) {\n"
				+ "    return 1.0 - sqrt(1.0 - x * x);\n"
				+ "}\n"
				+ "float precisionSafeLength_c(vec2 p_c) {\n"
				+ "    return length(p_c / 64.) * 64.;\n"
				+ "}\n"
				+ "vec2 mod289(vec2 x) {\n"
				+ "    return x - floor(x * (1.0 / 289.0)) * 289.0;\n"
				+ "}\n"
				+ "vec3 mod289(vec3 x) {\n"
				+ "    return x - floor(x * (1.0 / 289.0)) * 289.0;\n"
				+ "}\n"
				+ "vec4 mod289(vec4 x) {\n"
				+ "    return x - floor(x * (1.0 / 289.0)) * 289.0;\n"
				+ "}\n"
				+ "vec3 permute(vec3 x) {\n"
				+ "    return mod289(((x*34.0)+1.0)*x);\n"
				+ "}\n"
				+ "vec4 permute(vec4 x) {\n"
				+ "    return mod289(((x*34.0)+1.0)*x);\n"
				+ "}\n"
				+ "float precisionSafeUniformNoise2D(vec2 v) {\n"
				+ "    vec4 C = vec4(0.211324865405187, 0.366025403784439, -0.577350269189626, 0.024390243902439);\n"
				+ "    \n"
				+ "    vec2 i  = floor(v + dot(v, C.yy) );\n"
				+ "    vec2 x0 = v - i + dot(i, C.xx);\n"
				+ "    \n"
				+ "    vec2 i1;\n"
				+ "    i1 = (x0.x > x0.y) ? vec2(1.0, 0.0) : vec2(0.0, 1.0);\n"
				+ "    vec4 x12 = x0.xyxy + C.xxzz;\n"
				+ "    x12.xy -= i1;\n"
				+ "    \n"
				+ "    i = mod289(i); // Avoid truncation effects in permutation\n"
				+ "    vec3 p = permute( permute( i.y + vec3(0.0, i1.y, 1.0 )) + i.x + vec3(0.0, i1.x, 1.0 ));\n"
				+ "    \n"
				+ "    vec3 m = max(0.5 - vec3(dot(x0,x0), dot(x12.xy,x12.xy), dot(x12.zw,x12.zw)), 0.0);\n"
				+ "    m = m*m;\n"
				+ "    m = m*m;\n"
				+ "    \n"
				+ "    vec3 x = 2.0 * fract(p * C.www) - 1.0;\n"
				+ "    vec3 h = abs(x) - 0.5;\n"
				+ "    vec3 ox = floor(x + 0.5);\n"
				+ "    vec3 a0 = x - ox;\n"
				+ "    \n"
				+ "    m *= 1.79284291400159 - 0.85373472095314 * ( a0*a0 + h*h );\n"
				+ "    \n"
				+ "    vec3 g;\n"
				+ "    g.x  = a0.x  * x0.x  + h.x  * x0.y;\n"
				+ "    g.yz = a0.yz * x12.xz + h.yz * x12.yw;\n"
				+ "    return 130.0 * dot(m, g);\n"
				+ "}\n"
				+ "float precisionSafeRandUniform2D(vec2 v) {\n"
				+ "    float r = precisionSafeUniformNoise2D(v * 10.);\n"
				+ "    r = .5 + .5*r;\n"
				+ "    return fract(sin(mod(r*18.902, 3.14)+1.) * 40.5453);\n"
				+ "}\n"
				+ "float randUniform(vec2 v) {\n"
				+ "  #ifdef GL_FRAGMENT_PRECISION_HIGH\n"
				+ "    return fract(sin(mod(dot(v, vec2(12.9898, 78.233)), 3.14)) * 43758.5453);\n"
				+ "  #else\n"
				+ "    return precisionSafeRandUniform2D(v);\n"
				+ "  #endif\n"
				+ "}\n"
				+ "\n"
				+ "float map(float v) {\n"
				+ "    if (u_repeat) v = (v > 1.0 ? 2.0 - v : v);\n" // TODO equal to Triangle?
				+ "    if (u_interpolation == " + Interpolation.CIRCLE_UP.getId() + ") {\n" // TODO clamp 0..1 needed?
				+ "        v = circleUp(clamp(v, 0.0, 1.0));\n"
				+ "    } else if (u_interpolation == " + Interpolation.CIRCLE_DOWN.getId() + ") {\n"
				+ "        v = circleDown(clamp(v, 0.0, 1.0));\n"
				+ "    } else if (u_interpolation == " + Interpolation.SMOOTH.getId() + ") {\n"
				+ "        v = smoothstep(0.0, 1.0, v);\n"
				+ "    }\n"
				+ "    \n"
				+ "    return v;\n"
				+ "}\n"
				+ "\n"
				+ "void main() {\n"
				+ "    vec2 coordXC_cu = " + FilterProgram.CODE_coordXC_cu("v_coord_uu") + ";\n" +
				"    vec2 coordXC_uu = " + FilterProgram.CODE_coordFromC_u("coordXC_cu") + ";\n" +
				"    \n"
				+ "    vec2 p1_cu = u_start_cc - u_loc_cc;\n"
				+ "    vec2 p2_cu = u_res_c * vec2(cos(u_angleRad), sin(u_angleRad));\n"
				+ "    vec2 t1_cu, t2_cu;\n"
				+ "    \n"
				+ "    if (p1_cu.x > p2_cu.x && u_type != " + Type.RADIAL.getId() + ") {\n"
				+ "        t1_cu = p2_cu;\n"
				+ "        t2_cu = p1_cu;\n"
				+ "    } else {\n"
				+ "        t1_cu = p1_cu;\n"
				+ "        t2_cu = p2_cu;\n"
				+ "    }\n"
				+ "    \n"
				+ "    float v;\n"
				+ "    if (u_type == " + Type.LINEAR.getId() + " || u_type == " + Type.BILINEAR.getId() + ") {\n"
				+ "        vec2 d_c = t2_cu - t1_cu;\n"
				+ "        float len = precisionSafeLength_c(d_c);\n"
				+ "        if (len > 0.0) {\n"
				+ "            d_c /= len;\n"
				+ "            d_c /= len;\n"
				+ "            if (u_repeat) d_c = sign(d_c) * fract(abs(d_c));\n"
				+ "        }\n"
				+ "        \n"
				+ "        float rel = dot(coordXC_cu - t1_cu, d_c);\n"
				+ "        if (u_repeat) {\n"
				+ "            v = (u_type == " + Type.BILINEAR.getId() + " ? triangle(rel) : fract(rel));\n"
				+ "        } else {\n"
				+ "            v = (u_type == " + Type.BILINEAR.getId() + " ? triangle(rel) : rel);\n"
				+ "        }\n"
				+ "        \n"
				+ "    } else if (u_type == " + Type.RADIAL.getId() + ") {\n"
				+ "        float radius_c = precisionSafeLength_c(p2_cu - p1_cu);\n"
				+ "        float distance_c = precisionSafeLength_c(coordXC_cu - p1_cu);\n"
				+ "        float ratio = distance_c / radius_c;\n"
				+ "        if (u_repeat) {\n"
				+ "            ratio = mod(ratio, 2.0);\n"
				+ "        } else if (ratio > 1.0) {\n"
				+ "            ratio = 1.0;\n"
				+ "        }\n"
				+ "        v = ratio;\n"
				+ "        \n"
				+ "    } else if (u_type == " + Type.CONICAL.getId() + " || u_type == " + Type.BICONICAL.getId() + ") {\n"
				+ "        float angle0 = atan(p2_cu.y - p1_cu.y, p2_cu.x - p1_cu.x);\n"
				+ "        float angle = (atan(coordXC_cu.y - p1_cu.y, coordXC_cu.x - p1_cu.x) - angle0) / M_TAU;\n"
				+ "        angle = fract(1.0 + angle);\n"
				+ "        if (u_type == " + Type.BICONICAL.getId() + ") angle = triangle(angle);\n"
				+ "        v = angle;\n"
				+ "        \n"
				+ "    } else if (u_type == " + Type.SQUARE.getId() + ") {\n"
				+ "        vec2 d_c = abs(p2_cu - p1_cu);\n"
				+ "        float radius_c = max(d_c.x, d_c.y);\n"
				+ "        d_c = abs(coordXC_cu - p1_cu);\n"
				+ "        float distance = max(d_c.x, d_c.y);\n"
				+ "        float ratio = distance / radius_c;\n"
				+ "        if (u_repeat) {\n"
				+ "            ratio = mod(ratio, 2.0);\n"
				+ "        } else if (ratio > 1.0) {\n"
				+ "            ratio = 1.0;\n"
				+ "        }\n"
				+ "        v = ratio;\n"
				+ "        \n"
				+ "    }\n"
				+ "    \n"
				+ "    vec4 gc = mix(u_color1, u_color2, clamp(map(v), 0.0, 1.0));\n"
				+ "    vec4 tc = texture2D(u_texture, coordXC_uu);\n"
				+ "{MARKER_BLEND}"
				+ "}\n";
		
	}

	// --- SERIALIZABLE
	public TUniformVec4 u_color1 = new TUniformVec4();
	public TUniformVec4 u_color2 = new TUniformVec4();
	/**
	 * Selects the branch in main(). Every type except RADIAL swaps the two points when p1 lies
	 * right of p2. SQUARE uses the larger of the x and y distances, so a pixel 30 by 10 away from
	 * p1 with radius 60 gets 0.5. CONICAL measures the angle around p1 from the p1-to-p2 direction
	 * in turns, and fract(1 + angle) maps -0.25 to 0.75.
	 */
	public TUniformInt u_type = new TUniformInt();
	/**
	 * Sets the direction of the second point: p2 is u_res_c times (cos, sin) of this angle, so 0
	 * points along +x.
	 */
	public TUniformFloat u_angleRad = new TUniformFloat();
	/**
	 * With repeat, LINEAR uses fract of its position, while RADIAL and SQUARE take their ratio mod
	 * 2 for map() to fold back. Without repeat, RADIAL and SQUARE cap their ratio at 1.
	 */
	public TUniformBool u_repeat = new TUniformBool();
	public TUniformInt u_interpolation = new TUniformInt();
	/**
	 * The shader subtracts u_loc_cc from this start point to get p1. For LINEAR, d is divided by
	 * its length twice, so the dot product gives 0 at t1 and 1 at t2. For example, t1 (0,0) and t2
	 * (100,0) give d (0.01,0), and a pixel at x 50 gets 0.5.
	 */
	public TUniformVec2 u_start_cc = new TUniformVec2();

	// ------------------------- METHODS

	// --- LIFECYCLE
	@Keep
	private GradientFilter() {
		// Sets only the shader, and every uniform keeps its default.
		super(FRAGMENT_SHADER_MOLD);
	}
	public GradientFilter(@ColorInt int color1, @ColorInt int color2,
			@NonNull Type type, float angle, boolean repeat, @NonNull Interpolation interpolation,
			float startX_uu, float startY_uu, @NonNull BlendOperation paintMode) {
		// The angle arrives in degrees, and the start values are stored as given; the Preset
		// passes them already multiplied by the bitmap size.
		super(FRAGMENT_SHADER_MOLD, paintMode);
		u_color1.set(color1);
		u_color2.set(color2);
		u_type.set(type.getId());
		u_angleRad.set(MH.radFromDeg(angle));
		u_repeat.set(repeat);
		u_interpolation.set(interpolation.getId());
		u_start_cc.set(startX_uu, startY_uu);
		u_operation.set(paintMode.getId());
	}

	// --- OVERRIDES
	@NonNull @Override protected String _c1Var() {
		// Must stay in step with the shader's local gc, and _c2Var likewise with tc.
		return "gc";
	}
	@NonNull @Override protected String _c2Var() {
		return "tc";
	}

	// ------------------------- INTERNAL CLASSES

	public static class Preset extends Filter.PresetBase<GradientFilter> {
		public final static long serialVersionUID = 1383485655357642621L;

		public Preset(@StringRes int labelRes, @NonNull String filterSignatureSuffix,
				final @ColorInt int color1, final @ColorInt int color2,
				final @NonNull Type type, final float angle, final boolean repeat, final @NonNull Interpolation interpolation,
				final float startX_uu, final float startY_uu, final @NonNull BlendOperation paintMode) {
			super(labelRes, filterSignatureSuffix,
					new FilterProgram.FilterGenerator<GradientFilter>() {
						public final static long serialVersionUID = 710438748054938244L;
						@Override public GradientFilter generate(@NonNull Rect bitmapRect) {
							// Start fractions are scaled by the bitmap size, so 0.5 and 0.25 on a
							// 400 by 200 bitmap give a start of (200, 50).
							float w = bitmapRect.width();
							float h = bitmapRect.height();
							return new GradientFilter(color1, color2, type, angle, repeat, interpolation, w * startX_uu, h * startY_uu, paintMode);
						}
					});
		}

	}

}
