/*
 * Draws a texture scaled and optionally mirrored, with antialiased edges. The vertex shader passes
 * each corner's a_coords_cl through, and the fragment shader turns the interpolated value into a
 * texture coordinate by dividing by u_scaledSize_c.
 */
package com.solvelin.TextureEditor.filters.tools;

import com.solvelin.TextureEditor.filters.FilterProgram;
import com.solvelin.tengine.programs.vars.attributes.TAttributeVec2;
import com.solvelin.tengine.programs.vars.uniforms.TUniformBVec2;
import com.solvelin.tengine.programs.vars.uniforms.TUniformVec2;

/**
 * Draws a texture scaled to u_scaledSize_c, mirrored per axis by u_mirror. a_coords_cl gives each
 * quad corner's point in the scaled image (the quad may reach past it): the image's edges fade out
 * over a pixel.
 */
public class TransformFilter extends FilterProgram {
	private static final long serialVersionUID = 6335592807806468113L;

	private static final String VERTEX_SHADER = ""
			+ "varying vec2 v_coords_cl;\n"
			+ "\n"
			+ "void main() {\n"
			+ "    gl_Position = (u_vertexTransform * a_vertexPosition);\n"
			+ "    v_coords_cl = a_coords_cl;\n"
			+ "}\n";

	/**
	 * Coordinates clamp to the image, so past its edges the edge texels are sampled while cover
	 * goes to zero. On x, cover is 0 at -0.5, 0.5 at 0 and 1 from 0.5, and it falls the same way
	 * at u_scaledSize_c. Mirroring flips after clamping, so it stays in 0..1.
	 */
	private static final String FRAGMENT_SHADER_MOLD = ""
			+ "varying vec2 v_coords_cl;\n"
			+ "\n"
			+ "void main() {\n"
			+ "    vec2 coord_uu = clamp(v_coords_cl / u_scaledSize_c, 0., 1.);\n"
			+ "    if (u_mirror.x) coord_uu.x = 1. - coord_uu.x;\n"
			+ "    if (u_mirror.y) coord_uu.y = 1. - coord_uu.y;\n"
			+ "    vec2 cover = clamp(v_coords_cl + .5, 0., 1.) * clamp(u_scaledSize_c - v_coords_cl + .5, 0., 1.);\n"
			+ "    gl_FragColor = texture2D(u_texture, coord_uu) * cover.x * cover.y;\n"
			+ "}\n";

	public TUniformVec2 u_scaledSize_c = new TUniformVec2();
	public TUniformBVec2 u_mirror = new TUniformBVec2();
	public TAttributeVec2 a_coords_cl = new TAttributeVec2();

	public TransformFilter() {
		super(VERTEX_SHADER, FRAGMENT_SHADER_MOLD);
	}
}
