/*
 * Builds an alpha filter whose shader chooses between two formulas by the u_type uniform. The Type
 * ids are spliced into the shader text. The constructor and Preset only store the chosen type and
 * the opacity, and Preset ignores the bitmap bounds.
 */
package com.solvelin.TextureEditor.filters;

import android.graphics.Rect;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.tengine.programs.vars.uniforms.TUniformFloat;
import com.solvelin.tengine.programs.vars.uniforms.TUniformInt;

/**
 * DECREASE scales the alpha by u_opacity; RESET makes every pixel opaque, keeping its color.
 */
public class OpacityFilter extends Filter {
	private static final long serialVersionUID = 948069572034886413L;

	/** The ids are shader constants and ordinals (getById) */
	public enum Type implements LabeledIdEnum {
		DECREASE(0, R.string.t_Decrease),
		RESET(1, R.string.Reset);

		/**
		 * Works only while each id equals its ordinal; an id outside 0..1 throws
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
	 * The texture is premultiplied, so DECREASE multiplies all four channels by u_opacity. That
	 * scales the alpha and keeps the visible color: 0.5 turns (0.4, 0.2, 0, 0.8) into (0.2, 0.1,
	 * 0, 0.4). RESET unpremultiplies first, so the color returns at full strength with alpha 1.
	 * Any u_type other than RESET's id takes the DECREASE branch.
	 */
	private static final String FRAGMENT_SHADER_MOLD = ""
			+ CODE_FUNCTIONS_COLOR
			+ "varying vec2 v_coord_uu;\n"
			+ "\n"
			+ "void main() {\n"
			+ "    vec4 c = texture2D(u_texture, " + CODE_coordXC_uu("v_coord_uu") + ");\n"
			+ "    gl_FragColor = (u_type == " + Type.RESET.getId() + " ? vec4(unpremultiply(c).rgb, 1.) : c * u_opacity);\n"
			+ "}\n";

	public TUniformFloat u_opacity = new TUniformFloat();
	public TUniformInt u_type = new TUniformInt();

	@Keep
	private OpacityFilter() {
		super(FRAGMENT_SHADER_MOLD);
	}

	public OpacityFilter(@NonNull Type type, float opacity) {
		this();
		u_type.set(type.getId());
		// u_opacity is read only by the DECREASE branch; with RESET it has no effect.
		u_opacity.set(opacity);
	}

	// ------------------------- INTERNAL CLASSES

	public static class Preset extends Filter.PresetBase<OpacityFilter> {
		private static final long serialVersionUID = 1521964790635986248L;

		public Preset(@StringRes int labelRes, @NonNull String filterSignatureSuffix,
				final @NonNull Type type, final float opacity) {
			super(labelRes, filterSignatureSuffix, new FilterProgram.FilterGenerator<OpacityFilter>() {
				private static final long serialVersionUID = -1559679496566240242L;
				@Override public OpacityFilter generate(@NonNull Rect bitmapRect) {
					return new OpacityFilter(type, opacity);
				}
			});
		}
	}
}
