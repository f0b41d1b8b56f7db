/*
 * Draws an antialiased filled ellipse with an optional rim. The setters only store colors and size
 * into the uniforms the fragment shader reads, and the output is premultiplied.
 */
package com.solvelin.TextureEditor.filters.shapes;

import androidx.annotation.ColorInt;
import androidx.annotation.Keep;

import com.solvelin.TextureEditor.filters.shapes.abstracts.ShapeFilter;
import com.solvelin.tengine.programs.vars.uniforms.TUniformFloat;
import com.solvelin.tengine.programs.vars.uniforms.TUniformVec4;

/**
 * The ellipse filling the quad, its edge antialiased: u_fillColor inside a rim u_strokeSize_c
 * wide (pixels of the area u_res_c) of u_strokeColor.
 */
public class EllipseShapeFilter extends ShapeFilter {
	private static final long serialVersionUID = -1920516294549811364L;

	/**
	 * d is 0 at the center and 1 on the ellipse inscribed in the area. inside_c scales 1 - d by
	 * the smaller half-size to get pixels. Example: a 100x50 area at d 0.8 gives inside_c 5. With
	 * stroke 3, the mix weight 3 - 5 + .5 clamps to 0, pure fill, and reaches .5 at inside_c 3.
	 * Alpha is 1 well inside, .5 on the edge and 0 half a pixel outside.
	 */
	private static final String FRAGMENT_SHADER_MOLD = ""
			+ "varying vec2 v_coord_uu;\n"
			+ "\n"
			+ "void main() {\n"
			+ "    vec2 halfRes_c = u_res_c * .5;\n"
			+ "    float d = length((v_coord_uu - .5) * 2.);\n"
			+ "    float inside_c = (1. - d) * min(halfRes_c.x, halfRes_c.y);\n"
			+ "    vec4 c = mix(u_fillColor, u_strokeColor, clamp(u_strokeSize_c - inside_c + .5, 0., 1.));\n"
			+ "    c.a *= clamp(inside_c + .5, 0., 1.);\n"
			+ "    gl_FragColor = vec4(c.rgb * c.a, c.a);\n"
			+ "}\n";

	public TUniformVec4 u_fillColor = new TUniformVec4();
	public TUniformVec4 u_strokeColor = new TUniformVec4();
	public TUniformFloat u_strokeSize_c = new TUniformFloat();

	@Keep
	private EllipseShapeFilter() {
		super(VERTEX_SHADER, FRAGMENT_SHADER_MOLD);
	}

	public EllipseShapeFilter(@ColorInt int fillColor) {
		this();
		setFillColor(fillColor);
	}

	@Override public void setFillColor(@ColorInt int fillColor) {
		u_fillColor.set(fillColor);
	}

	@Override public void setStrokeColor(@ColorInt int strokeColor) {
		u_strokeColor.set(strokeColor);
	}

	/**
	 * Rim width in pixels of the area.
	 */
	@Override public void setStrokeSize(float strokeSize) {
		u_strokeSize_c.set(strokeSize);
	}
}
