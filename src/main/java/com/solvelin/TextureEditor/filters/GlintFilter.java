/*
 * Adds a glint to bright areas through a chain of passes. ThresholdPass turns each pixel into its
 * grey brightness, or into black if it falls below the threshold. The inherited secondary passes
 * then run on that mask, and the main shader reads the result as u_texture. Where the mask's red
 * exceeds u_threshold, the shader adds the mask colour at the pixel and at eight neighbours
 * u_length_c away. Each of those nine samples is weighted by half of u_amount and added onto
 * either the source colour or, with u_glintOnly, black that keeps the source alpha.
 */
package com.solvelin.TextureEditor.filters;

import android.graphics.Rect;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.filters.abstracts.SplitFilter;
import com.solvelin.TextureEditor.filters.abstracts.SplitGaussianFilter;
import com.solvelin.TextureEditor.filters.helpers.FilterPassQueue;
import com.solvelin.appsupport.helper.OH;
import com.solvelin.tengine.programs.vars.uniforms.TUniformBool;
import com.solvelin.tengine.programs.vars.uniforms.TUniformFloat;

public class GlintFilter extends SplitGaussianFilter {
	// ------------------------- VARS
	public final static long serialVersionUID = -2674603567920962703L;
	
	/**
	 * Nine samples each add 0.5 * u_amount of their rgb, so with u_amount 1 and a fully white mask
	 * the added rgb is 4.5. The neighbour offset is u_length_c converted into texture units.
	 */
	private static final String FRAGMENT_SHADER_MOLD = ""
			+ "varying vec2 v_coord_uu;\n"
			+ "\n"
			+ "void main() {\n"
			+ "    vec2 coordXC_uu = " + FilterProgram.CODE_coordXC_uu("v_coord_uu") + ";\n"
			+ "    \n"
			+ "    vec4 sc = texture2D(u_sourceTexture, " + SplitFilter.CODE_coordFromUu_ss( "coordXC_uu") + ");\n"
					+ "    vec4 mc = texture2D(u_texture, coordXC_uu);\n"
					+ "    \n"
					+ "    vec4 c = (u_glintOnly ? vec4(0., 0., 0., sc.a) : sc);\n"
					+ "    if (mc.r > u_threshold) {\n"
					+ "        vec2 offset_u = " + FilterProgram.CODE_coordFromC_u("u_length_c") + ";\n"
					+ "        vec4 mcN  = texture2D(u_texture, coordXC_uu + vec2(         0., -offset_u.y));\n"
					+ "        vec4 mcS  = texture2D(u_texture, coordXC_uu + vec2(         0., +offset_u.y));\n"
					+ "        vec4 mcW  = texture2D(u_texture, coordXC_uu + vec2(-offset_u.x,          0.));\n"
					+ "        vec4 mcE  = texture2D(u_texture, coordXC_uu + vec2(+offset_u.x,          0.));\n"
					+ "        vec4 mcNW = texture2D(u_texture, coordXC_uu + vec2(-offset_u.x, -offset_u.y));\n"
					+ "        vec4 mcNE = texture2D(u_texture, coordXC_uu + vec2(+offset_u.x, -offset_u.y));\n"
					+ "        vec4 mcSW = texture2D(u_texture, coordXC_uu + vec2(-offset_u.x, +offset_u.y));\n"
					+ "        vec4 mcSE = texture2D(u_texture, coordXC_uu + vec2(+offset_u.x, +offset_u.y));\n"
					+ "        \n"
					+ "        float a = .5 * u_amount;\n" // TODO how many samples?
					+ "        c.rgb += a * mc.rgb;\n"
					+ "        c.rgb += a * mcN.rgb;\n"
					+ "        c.rgb += a * mcS.rgb;\n"
					+ "        c.rgb += a * mcW.rgb;\n"
					+ "        c.rgb += a * mcE.rgb;\n"
					+ "        c.rgb += a * mcNW.rgb;\n"
					+ "        c.rgb += a * mcNE.rgb;\n"
					+ "        c.rgb += a * mcSW.rgb;\n"
					+ "        c.rgb += a * mcSE.rgb;\n"
					+ "    }\n"
					+ "    \n"
					+ "    gl_FragColor = c;\n"
					+ "}\n";

	// --- SERIALIZABLE
	public TUniformFloat u_threshold = new TUniformFloat();
	public TUniformFloat u_length_c = new TUniformFloat();
	/**
	 * When true, the source rgb is replaced by black before the glint is added, while the source
	 * alpha is kept.
	 */
	public TUniformBool u_glintOnly = new TUniformBool();

	/**
	 * Initialised here as well, so an instance built through the private no-argument constructor
	 * still has a threshold pass to queue and hash.
	 */
	public ThresholdPass thresholdPass = new ThresholdPass(); 

	// ------------------------- METHODS

	// --- LIFECYCLE
	@Keep
	private GlintFilter() {
		// Sets only the shader and leaves every uniform at its default; @Keep stops code shrinking
		// from removing this constructor.
		super(FRAGMENT_SHADER_MOLD);
	}
	public GlintFilter(float threshold, float amount, float length_c, float blur_c, boolean glintOnly) {
		super(FRAGMENT_SHADER_MOLD, amount, blur_c);
		gaussian.setPreserveBounds(true);
		
		// The threshold goes to both shaders. The threshold pass blacks out darker pixels before
		// the inherited passes run, and the main shader uses it to decide which processed pixels
		// receive the glint.
		thresholdPass = new ThresholdPass();
		thresholdPass.u_threshold.set(threshold);
		
		u_threshold.set(threshold);
		u_length_c.set(length_c);
		u_glintOnly.set(glintOnly);
	}
	
	// --- OVERRIDES
	@Override protected int _getSecondaryFiltersHash() {
		// The inherited hash and thresholdPass's hash are both passed to OH.hash, so the threshold
		// pass takes part in the secondary filters' hash.
		return OH.hash(super._getSecondaryFiltersHash(), thresholdPass.hashCode());
	}
	@Override protected void _queueSecondaryPasses(@NonNull FilterPassQueue passQueue) {
		// The threshold pass is queued before the inherited secondary passes, so those passes work
		// on the thresholded mask rather than on the raw image.
		thresholdPass.queuePasses(passQueue);
		super._queueSecondaryPasses(passQueue);
	}

	// ------------------------- INTERNAL CLASSES

	public static class Preset extends Filter.PresetBase<GlintFilter> {
		public final static long serialVersionUID = 1973739005822370779L;

		public Preset(@StringRes int labelRes, @NonNull String filterSignatureSuffix,
				final float threshold,
				final float amount,
				final float length_c,
				final float blur_c,
				final boolean glintOnly) {
			super(labelRes, filterSignatureSuffix,
					new FilterProgram.FilterGenerator<GlintFilter>() {
						public final static long serialVersionUID = 4057996533497108095L;
						// The bitmap rectangle is ignored, and every generated filter uses the
						// values captured when the preset was built.
						@Override public GlintFilter generate(@NonNull Rect bitmapRect) {
							return new GlintFilter(threshold, amount, length_c, blur_c, glintOnly);
						}
					});
		}

	}

	private static class ThresholdPass extends FilterProgram {
		public static final long serialVersionUID = -2694084144737340988L;
		
		/**
		 * Brightness is the plain rgb average, so (0.9, 0.6, 0.3) gives 0.6. With a threshold of
		 * 0.5 that pixel becomes opaque grey 0.6, and anything below 0.5 becomes opaque black.
		 */
		private static final String FRAGMENT_SHADER_MOLD = ""
				+ "varying vec2 v_coord_uu;\n"
				+ "float brightness(vec4 c) {\n"
				+ "    return (c.r + c.g + c.b) * 0.333333;\n"
				+ "}\n"
				+ "float brightness(vec3 c) {\n"
				+ "    return (c.r + c.g + c.b) * 0.333333;\n"
				+ "}\n"
				+ "\n"
				+ "void main() {\n"
				+ "    vec2 coordXC_uu = " + FilterProgram.CODE_coordXC_uu("v_coord_uu") + ";\n"
				+ "    \n"
				+ "    float b = brightness(texture2D(u_texture, coordXC_uu));\n"
				+ "    gl_FragColor = vec4(vec3(b < u_threshold ? 0. : b), 1.0);\n"
				+ "}\n";

		// --- SERIALIZABLE
		public TUniformFloat u_threshold = new TUniformFloat();

		@Keep
		private ThresholdPass() {
			super("varying vec2 v_coord_uu;\n"
					+ "\n"
					+ "void main() {\n"
					+ "    gl_Position = (u_vertexTransform * a_vertexPosition);\n"
					+ "    v_coord_uu = a_coord_uu;\n"
					+ "}", FRAGMENT_SHADER_MOLD);
		}

	}

}
