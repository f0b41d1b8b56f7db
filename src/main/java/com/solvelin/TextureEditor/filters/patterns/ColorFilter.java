/*
 * Paints every pixel of the area with one color, premultiplied like the other filters' output,
 * without reading the input texture.
 */
package com.solvelin.TextureEditor.filters.patterns;

import androidx.annotation.ColorInt;
import androidx.annotation.Keep;

import com.solvelin.TextureEditor.filters.FilterProgram;
import com.solvelin.tengine.programs.vars.uniforms.TUniformVec4;

/** Fills what it is drawn over with u_color */
public class ColorFilter extends FilterProgram {
	private static final long serialVersionUID = 5480915064932014449L;

	private static final String FRAGMENT_SHADER_MOLD = ""
			+ "void main() {\n"
			+ "    gl_FragColor = vec4(u_color.rgb * u_color.a, u_color.a);\n"
			+ "}\n";

	public TUniformVec4 u_color = new TUniformVec4();

	@Keep
	private ColorFilter() {
		super(FRAGMENT_SHADER_MOLD);
	}

	public ColorFilter(@ColorInt int color) {
		this();
		u_color.set(color);
	}
}
