/*
 * Builds a blend filter's fragment shader by splicing the GLSL of the chosen BlendOperation into
 * the mold at MARKER_BLEND, with the color functions put in front. The operation is chosen in
 * Java, not in the shader: getCode inlines one expression, so changing u_operation changes the
 * shader text rather than a value the shader branches on. Each subclass names its two color
 * variables through _c1Var and _c2Var. The generated block reads them, so the mold must declare
 * them before the marker.
 */
package com.solvelin.TextureEditor.filters.abstracts;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.solvelin.TextureEditor.R;
import com.solvelin.tengine.programs.vars.uniforms.TUniformInt;

/**
 * A filter combining a color it makes with the image: its mold computes the two (_c1Var, not
 * premultiplied, and _c2Var, premultiplied as sampled) and holds {MARKER_BLEND} where the code of
 * the operation u_operation writes gl_FragColor: the combination drawn over the image with the
 * first color's alpha.
 */
public abstract class BlendFilter extends Filter {
	private static final long serialVersionUID = -3384466223366751017L;

	public static final String MARKER_BLEND = "{MARKER_BLEND}";

	public TUniformInt u_operation = new TUniformInt();

	protected BlendFilter(@NonNull String fragmentMold) {
		super(fragmentMold);
	}

	/**
	 * The operation is stored as its id, and _getFragmentShader turns it back with getById, so
	 * only the enum's own ids are valid here.
	 */
	protected BlendFilter(@NonNull String fragmentMold, @NonNull BlendOperation operation) {
		super(fragmentMold);
		u_operation.set(operation.getId());
	}

	/** Variable of the mold holding the color made (vec4, not premultiplied) */
	@NonNull protected abstract String _c1Var();

	/** Variable of the mold holding the image's color (vec4, premultiplied) */
	@NonNull protected abstract String _c2Var();

	@NonNull @Override protected String _getFragmentShader() {
		// The text is built from whatever u_operation holds at that moment. The marker's single
		// occurrence becomes a block of statements that ends by writing gl_FragColor.
		return CODE_FUNCTIONS_COLOR + super._getFragmentShader().replace(MARKER_BLEND,
				BlendOperation.getById(u_operation.get()).getCode(_c1Var(), _c2Var()));
	}

	/** How the color made (s) combines with the image's (b), both not premultiplied */
	public enum BlendOperation implements LabeledIdEnum {
		REPLACE(0, R.string.t_Replace, null),
		NORMAL(1, R.string.t_Normal, "bs_"),
		MIN(2, R.string.t_Min, "min(bs_, bb_)"),
		MAX(3, R.string.t_Max, "max(bs_, bb_)"),
		ADD(4, R.string.Add, "min(bs_ + bb_, 1.)"),
		SUBTRACT(5, R.string.t_Subtract, "max(bb_ - bs_, 0.)"),
		DIFFERENCE(6, R.string.t_Difference, "abs(bs_ - bb_)"),
		MULTIPLY(7, R.string.t_Multiply, "bs_ * bb_"),
		HUE(8, R.string.t_Hue, "hsv2rgb(vec3(rgb2hsv(bs_).x, rgb2hsv(bb_).yz))"),
		SATURATION(9, R.string.t_Saturation, "hsv2rgb(vec3(rgb2hsv(bb_).x, rgb2hsv(bs_).y, rgb2hsv(bb_).z))"),
		VALUE(10, R.string.t_Value, "hsv2rgb(vec3(rgb2hsv(bb_).xy, rgb2hsv(bs_).z))"),
		COLOR(11, R.string.t_Color, "hsv2rgb(vec3(rgb2hsv(bs_).xy, rgb2hsv(bb_).z))"),
		SCREEN(12, R.string.t_Screen, "1. - (1. - bs_) * (1. - bb_)"),
		AVERAGE(13, R.string.t_Average, "(bs_ + bb_) * .5"),
		OVERLAY(14, R.string.t_Overlay, "mix(2. * bs_ * bb_, 1. - 2. * (1. - bs_) * (1. - bb_), step(.5, bb_))"),
		/** The image drawn over the color made */
		EXCHANGE(15, R.string.t_Exchange, null);

		/**
		 * Indexes values() directly, so each id must equal its constant's position in the
		 * declaration (they run 0 to 15 in order). Any other id throws
		 * ArrayIndexOutOfBoundsException.
		 */
		public static BlendOperation getById(int id) {
			return values()[id];
		}

		private final int id;
		@StringRes private final int labelRes;
		private final String expression;

		BlendOperation(int id, @StringRes int labelRes, String expression) {
			this.id = id;
			this.labelRes = labelRes;
			this.expression = expression;
		}

		@Override public int getId() { return id; }
		@Override public @StringRes int getLabelRes() { return labelRes; }

		/** GLSL statements writing gl_FragColor from the colors c1 (made) and c2 (image) */
		@NonNull
		public String getCode(@NonNull String c1, @NonNull String c2) {
			// REPLACE ignores the image and writes only the made color, premultiplied.
			if (this == REPLACE)
				return "    gl_FragColor = vec4(" + c1 + ".rgb * " + c1 + ".a, " + c1 + ".a);\n";
			// EXCHANGE keeps the premultiplied image as it is and adds the premultiplied made
			// color under it, weighted by how much the image leaves uncovered.
			if (this == EXCHANGE)
				return "    gl_FragColor = " + c2 + " + vec4(" + c1 + ".rgb * " + c1 + ".a, " + c1 + ".a) * (1. - " + c2 + ".a);\n";
			// bb_ undoes the image's premultiplying, giving black at alpha 0 instead of dividing
			// by zero. bm_ falls back to bs_ where the image is transparent. Example with
			// MULTIPLY: bs_ 0.5, image rgb 0.8 at alpha 1, made alpha 0.5. Then bb_ is 0.8 and bm_
			// is 0.4; the output rgb is 0.4*0.5 + 0.8*0.5 = 0.6 and the alpha is 0.5 + 1*0.5 = 1.
			// The braces scope the helper variables so they cannot clash with the mold's.
			return "    {\n"
					+ "        vec4 bc1_ = " + c1 + ";\n"
					+ "        vec4 bc2_ = " + c2 + ";\n"
					+ "        vec3 bs_ = bc1_.rgb;\n"
					+ "        vec3 bb_ = (bc2_.a > 0. ? bc2_.rgb / bc2_.a : vec3(0.));\n"
					+ "        vec3 bm_ = mix(bs_, clamp(" + expression + ", 0., 1.), bc2_.a);\n"
					+ "        gl_FragColor = vec4(bm_ * bc1_.a + bc2_.rgb * (1. - bc1_.a), bc1_.a + bc2_.a * (1. - bc1_.a));\n"
					+ "    }\n";
		}
	}
}
