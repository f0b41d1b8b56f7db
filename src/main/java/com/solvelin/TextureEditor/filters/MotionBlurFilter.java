/*
 * Averages samples along a path that combines a straight move, a zoom and a rotation about the
 * area's centre, in one shader pass. Angles stay in degrees in the uniforms, and the shader
 * converts them with radians(). The Preset passes its values through unchanged, independent of the
 * bounds.
 */
package com.solvelin.TextureEditor.filters;

import android.graphics.Rect;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.tengine.programs.vars.uniforms.TUniformFloat;

/**
 * Blurs each pixel along the path it takes when moved u_moveDistance_c pixels at u_moveAngleDeg,
 * shrunk towards the area's centre by u_zoom and turned about it by u_rotationDeg: the average of
 * 64 steps of that path.
 */
public class MotionBlurFilter extends Filter {
	private static final long serialVersionUID = 5884870375997555029L;

	/**
	 * t runs from 0 to 1 over the 64 samples, so the first sample is the pixel itself and the last
	 * is the full move. The move is subtracted: with distance 10 at angle 0, the last sample lies
	 * 10 pixels lower in x. At t = 1, a zoom of 1 halves the distance to the centre. The samples
	 * are premultiplied, so their plain average is a correct blend, and the clamp keeps reads
	 * inside the texture.
	 */
	private static final String FRAGMENT_SHADER_MOLD = ""
			+ "varying vec2 v_coord_uu;\n"
			+ "\n"
			+ "void main() {\n"
			+ "    vec2 center_c = u_res_c * .5;\n"
			+ "    vec2 d = " + CODE_coordXC_cu("v_coord_uu") + " - center_c;\n"
			+ "    float a = radians(u_moveAngleDeg);\n"
			+ "    vec2 move_c = u_moveDistance_c * vec2(cos(a), sin(a));\n"
			+ "    vec4 sum = vec4(0.);\n"
			+ "    for (int i = 0; i < 64; i++) {\n"
			+ "        float t = float(i) / 63.;\n"
			+ "        float r = radians(u_rotationDeg) * t;\n"
			+ "        vec2 q_c = center_c - move_c * t + vec2(cos(r) * d.x - sin(r) * d.y, sin(r) * d.x + cos(r) * d.y) / (1. + u_zoom * t);\n"
			+ "        sum += texture2D(u_texture, clamp(" + CODE_coordFromC_u("q_c") + ", 0., 1.));\n"
			+ "    }\n"
			+ "    gl_FragColor = sum / 64.;\n"
			+ "}\n";

	public TUniformFloat u_moveDistance_c = new TUniformFloat();
	public TUniformFloat u_moveAngleDeg = new TUniformFloat();
	public TUniformFloat u_zoom = new TUniformFloat();
	public TUniformFloat u_rotationDeg = new TUniformFloat();

	@Keep
	private MotionBlurFilter() {
		super(FRAGMENT_SHADER_MOLD);
	}

	public MotionBlurFilter(float distance_c, float angleDeg, float zoom, float rotationDeg) {
		this();
		u_moveDistance_c.set(distance_c);
		u_moveAngleDeg.set(angleDeg);
		u_zoom.set(zoom);
		u_rotationDeg.set(rotationDeg);
	}

	// ------------------------- INTERNAL CLASSES

	public static class Preset extends Filter.PresetBase<MotionBlurFilter> {
		private static final long serialVersionUID = 7332167513627455579L;

		public Preset(@StringRes int labelRes, @NonNull String filterSignatureSuffix,
				final float distance_c, final float angleDeg, final float zoom, final float rotationDeg) {
			super(labelRes, filterSignatureSuffix, new FilterProgram.FilterGenerator<MotionBlurFilter>() {
				private static final long serialVersionUID = -1394152780967699806L;
				@Override public MotionBlurFilter generate(@NonNull Rect bitmapRect) {
					return new MotionBlurFilter(distance_c, angleDeg, zoom, rotationDeg);
				}
			});
		}
	}
}
