/*
 * Makes a drop shadow in two stages. First come the passes that _queueSecondaryPasses adds for the
 * inherited gaussian. Then this shader samples their result through u_texture for the shadow's
 * alpha, and samples the untouched image through u_sourceTexture. queuePasses reads u_addMargins
 * to set the gaussian's bounds and the margins of this pass, so that uniform must be final by the
 * time passes are queued. The preset passes pixel values through unchanged.
 */
package com.solvelin.TextureEditor.filters;

import android.graphics.Rect;

import androidx.annotation.ColorInt;
import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.filters.abstracts.SplitFilter;
import com.solvelin.TextureEditor.filters.abstracts.SplitGaussianFilter;
import com.solvelin.TextureEditor.filters.helpers.FilterPassQueue;
import com.solvelin.tengine.programs.vars.uniforms.TUniformBool;
import com.solvelin.tengine.programs.vars.uniforms.TUniformFloat;
import com.solvelin.tengine.programs.vars.uniforms.TUniformVec2;
import com.solvelin.tengine.programs.vars.uniforms.TUniformVec4;

/**
 * Drop shadow: the alpha blurred by gaussian, moved by u_offset_c (pixels), in u_shadowColor at
 * u_opacity, under the image or alone (u_shadowOnly). With u_addMargins the bounds grow by the
 * blur and the offset so the shadow is not cut.
 */
public class ShadowFilter extends SplitGaussianFilter {
	private static final long serialVersionUID = -3612474888530865949L;

	/**
	 * q maps an output pixel back into the blurred texture. It removes margin_c, which is
	 * ceil(|offset|) like the margins in queuePasses, and the offset. It then divides by u_res_c
	 * less both margins. Example: u_res_c.x 120, offset 10, margin 10. Output x 20 gives (20 - 10
	 * - 10) / 100 = 0, the left edge. Outside 0..1 the shadow alpha is 0 rather than an edge
	 * value. The image is composited over the shadow using premultiplied alpha.
	 */
	private static final String FRAGMENT_SHADER_MOLD = ""
			+ "varying vec2 v_coord_uu;\n"
			+ "\n"
			+ "void main() {\n"
			+ "    vec2 coordXC_uu = " + CODE_coordXC_uu("v_coord_uu") + ";\n"
			// the blurred alpha covers the area less the margins queuePasses adds
			+ "    vec2 margin_c = (u_addMargins ? ceil(abs(u_offset_c)) : vec2(0.));\n"
			+ "    vec2 q = (" + CODE_coordXC_cu("v_coord_uu") + " - margin_c - u_offset_c) / (u_res_c - 2. * margin_c);\n"
			+ "    float a = (q == clamp(q, 0., 1.) ? texture2D(u_texture, q).a : 0.) * u_opacity * u_shadowColor.a;\n"
			+ "    vec4 shadow = vec4(u_shadowColor.rgb * a, a);\n"
			+ "    vec4 c = texture2D(u_sourceTexture, " + SplitFilter.CODE_coordFromUu_ss("coordXC_uu") + ");\n"
			+ "    gl_FragColor = (u_shadowOnly ? shadow : c + shadow * (1. - c.a));\n"
			+ "}\n";

	public TUniformVec2 u_offset_c = new TUniformVec2();
	public TUniformFloat u_opacity = new TUniformFloat();
	public TUniformVec4 u_shadowColor = new TUniformVec4();
	public TUniformBool u_shadowOnly = new TUniformBool();
	public TUniformBool u_addMargins = new TUniformBool();

	/**
	 * Bounds are preserved by default. The full constructor and queuePasses both set this again
	 * from the margin flag.
	 */
	@Keep
	private ShadowFilter() {
		super(FRAGMENT_SHADER_MOLD);
		gaussian.setPreserveBounds(true);
	}

	public ShadowFilter(float radius_c, float xOffset_c, float yOffset_c, float opacity, @ColorInt int shadowColor,
			boolean shadowOnly, boolean addMargins) {
		this();
		gaussian.setSigma(radius_c);
		u_offset_c.set(xOffset_c, yOffset_c);
		u_opacity.set(opacity);
		u_shadowColor.set(shadowColor);
		u_shadowOnly.set(shadowOnly);
		u_addMargins.set(addMargins);
		// queuePasses sets this again from the uniform. A later change to u_addMargins still keeps
		// the blur bounds and the margins in agreement.
		gaussian.setPreserveBounds(!addMargins);
	}

	@Override
	public void queuePasses(@NonNull FilterPassQueue passQueue) {
		// The uniform is read at queue time so the blur bounds and this pass's margins follow it
		// together. For example, an offset of (-3.2, 5) gives margins of 4 and 5.
		boolean margins = u_addMargins.get();
		gaussian.setPreserveBounds(!margins);
		int marginX = margins ? (int) Math.ceil(Math.abs(u_offset_c.getX())) : 0;
		int marginY = margins ? (int) Math.ceil(Math.abs(u_offset_c.getY())) : 0;
		// The size is captured before the secondary passes are added, so it is the queue position
		// where they start. This pass is added after them and receives that position.
		int source = passQueue.size();
		_queueSecondaryPasses(passQueue);
		passQueue.add(this, marginX, marginY, source);
	}

	// ------------------------- INTERNAL CLASSES

	public static class Preset extends Filter.PresetBase<ShadowFilter> {
		private static final long serialVersionUID = 6789251092863805094L;

		public Preset(@StringRes int labelRes, @NonNull String filterSignatureSuffix, final float radius_c,
				final float xOffset_c, final float yOffset_c, final float opacity, final @ColorInt int shadowColor,
				final boolean shadowOnly, final boolean addMargins) {
			super(labelRes, filterSignatureSuffix, new FilterProgram.FilterGenerator<ShadowFilter>() {
				private static final long serialVersionUID = -873201736495007302L;
				// Radius and offsets are used as pixels whatever the size of the bitmap rect.
				@Override public ShadowFilter generate(@NonNull Rect bitmapRect) {
					return new ShadowFilter(radius_c, xOffset_c, yOffset_c, opacity, shadowColor, shadowOnly, addMargins);
				}
			});
		}
	}
}
