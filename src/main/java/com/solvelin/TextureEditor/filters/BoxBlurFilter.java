/*
 * Separable box blur in which one shader serves both passes, switched by u_horizontal. queuePasses
 * copies the radius and the alpha mode into the private HorizontalPass instance, then queues that
 * pass and this filter one after the other, once per iteration. Settings changed after queuePasses
 * reach this filter's own pass, but reach the horizontal pass only on the next call.
 */
package com.solvelin.TextureEditor.filters;

import android.graphics.Rect;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.filters.helpers.FilterPassQueue;
import com.solvelin.tengine.programs.vars.uniforms.TUniformBool;
import com.solvelin.tengine.programs.vars.uniforms.TUniformInt;
import com.solvelin.tengine.programs.vars.uniforms.TUniformVec2;

/**
 * Box blur of radius u_boxRadius_c (pixels, per axis; a fraction weighs the outer pixels in part),
 * a horizontal then a vertical pass, u_iterations times. Without premultiplied alpha the colors
 * are averaged regardless of their alpha.
 */
public class BoxBlurFilter extends Filter {
	private static final long serialVersionUID = -8262790785427004046L;

	/**
	 * Samples are one pixel apart up to a radius of 32 and spread wider beyond that, so at most 65
	 * are read. A sample's weight is 1 inside the radius and falls to 0 over the next pixel.
	 * Example: radius 2.5 gives step 1, weight 1 at offsets up to 2 and 0.5 at offset 3; radius
	 * 100 gives step 3.125. With a non-negative radius the center always weighs 1, so weights is
	 * never zero, and radius 0 leaves the pixel unchanged.
	 */
	private static final String FRAGMENT_SHADER_MOLD = ""
			+ CODE_FUNCTIONS_COLOR
			+ "varying vec2 v_coord_uu;\n"
			+ "\n"
			+ "void main() {\n"
			+ "    vec2 dir = (u_horizontal ? vec2(1., 0.) : vec2(0., 1.));\n"
			+ "    float radius = dot(u_boxRadius_c, dir);\n"
			+ "    vec2 p_c = " + CODE_coordXC_cu("v_coord_uu") + ";\n"
			+ "    float step = max(1., ceil(radius) / 32.);\n"
			+ "    vec4 sum = vec4(0.);\n"
			+ "    float weights = 0.;\n"
			+ "    for (int i = -32; i <= 32; i++) {\n"
			+ "        float x = float(i) * step;\n"
			+ "        float w = clamp(radius + 1. - abs(x), 0., 1.);\n"
			+ "        if (w <= 0.) continue;\n"
			+ "        vec4 c = texture2D(u_texture, " + CODE_coordFromC_u("p_c + dir * x") + ");\n"
			+ "        sum += w * (u_premultiplyAlpha ? c : vec4(unpremultiply(c).rgb, c.a));\n"
			+ "        weights += w;\n"
			+ "    }\n"
			+ "    sum /= weights;\n"
			+ "    gl_FragColor = (u_premultiplyAlpha ? sum : premultiply(sum));\n"
			+ "}\n";

	public TUniformVec2 u_boxRadius_c = new TUniformVec2();
	public TUniformInt u_iterations = new TUniformInt();
	public TUniformBool u_premultiplyAlpha = new TUniformBool();
	// the vertical pass; the horizontal one runs first
	private final TUniformBool u_horizontal = new TUniformBool();
	private final HorizontalPass horizontalPass = new HorizontalPass();

	@Keep
	BoxBlurFilter() {
		super(FRAGMENT_SHADER_MOLD);
		// Defaults used when only the private constructor runs: one iteration, with averaging on
		// premultiplied colors.
		u_iterations.set(1);
		u_premultiplyAlpha.set(true);
	}

	public BoxBlurFilter(float radiusX, float radiusY, int iterations) {
		this();
		setRadius(radiusX, radiusY);
		setIterations(iterations);
	}

	public float getRadiusX_c() { return u_boxRadius_c.getX(); }
	public float getRadiusY_c() { return u_boxRadius_c.getY(); }
	public void setRadius(float radiusX, float radiusY) { u_boxRadius_c.set(radiusX, radiusY); }
	public int getIterations() { return u_iterations.get(); }
	public void setIterations(int iterations) { u_iterations.set(iterations); }
	public boolean getPremultiplyAlpha() { return u_premultiplyAlpha.get(); }
	public void setPremultiplyAlpha(boolean premultiplyAlpha) { u_premultiplyAlpha.set(premultiplyAlpha); }

	/**
	 * The horizontal pass must get the current values here before it is queued. Zero or negative
	 * iterations queue no pass at all.
	 */
	@Override
	public void queuePasses(@NonNull FilterPassQueue passQueue) {
		horizontalPass.u_boxRadius_c.set(u_boxRadius_c.getX(), u_boxRadius_c.getY());
		horizontalPass.u_premultiplyAlpha.set(u_premultiplyAlpha.get());
		for (int i = 0; i < u_iterations.get(); i++) {
			passQueue.add(horizontalPass);
			passQueue.add(this);
		}
	}

	// ------------------------- INTERNAL CLASSES

	public static class Preset extends Filter.PresetBase<BoxBlurFilter> {
		private static final long serialVersionUID = 1655281046009786451L;

		public Preset(@StringRes int labelRes, @NonNull String filterSignatureSuffix,
				final float radiusX, final float radiusY, final int iterations) {
			super(labelRes, filterSignatureSuffix, new FilterProgram.FilterGenerator<BoxBlurFilter>() {
				private static final long serialVersionUID = -7011869412574120338L;
				@Override public BoxBlurFilter generate(@NonNull Rect bitmapRect) {
					// Radii and iterations are used as given, in pixels, and are not scaled to the
					// area.
					return new BoxBlurFilter(radiusX, radiusY, iterations);
				}
			});
		}
	}

	/**
	 * A second program built from the same shader source, with its own uniforms and its
	 * u_horizontal fixed to true. Its radius and alpha mode are set only from queuePasses.
	 */
	private static class HorizontalPass extends FilterProgram {
		private static final long serialVersionUID = 2370404347749393591L;

		final TUniformVec2 u_boxRadius_c = new TUniformVec2();
		final TUniformBool u_premultiplyAlpha = new TUniformBool(), u_horizontal = new TUniformBool();

		HorizontalPass() {
			super(FRAGMENT_SHADER_MOLD);
			u_horizontal.set(true);
		}
	}
}
