/*
 * Base of the filter shader programs: it fixes a full-viewport quad whose varying v_coord_uu spans
 * the drawn area, declares the per-draw uniforms and two texture samplers, and offers GLSL
 * snippets that subclasses paste into their fragment molds. A caller sets the area (setResAlias),
 * the textures (setTexture, setSourceTexture) and optionally the vertex transform. draw then binds
 * the textures to units 0 and 1 before the base program draws. queuePasses enqueues the filter's
 * passes into a FilterPassQueue, and multi-pass filters override it. The shared GLSL blocks are
 * wrapped in #ifndef guards, so one mold may include a block more than once.
 */
package com.solvelin.TextureEditor.filters;

import android.graphics.Rect;
import android.opengl.GLES20;
import android.opengl.Matrix;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.solvelin.TextureEditor.filters.helpers.FilterPassQueue;
import com.solvelin.tengine.gl.GLThread;
import com.solvelin.tengine.programs.TProgram;
import com.solvelin.tengine.programs.vars.attributes.TAttribute;
import com.solvelin.tengine.programs.vars.attributes.TAttributeVec2;
import com.solvelin.tengine.programs.vars.uniforms.TUniform;
import com.solvelin.tengine.programs.vars.uniforms.TUniformVec2;
import com.solvelin.tengine.textures.TTexture;

import java.io.Serializable;
import java.nio.FloatBuffer;

/**
 * A program drawing the quad -1..1 (through u_vertexTransform) with v_coord_uu going 0..1 over it:
 * as a filter pass, row 0 of the area u_loc_cc, u_res_c (canvas pixels) is v_coord_uu.y 0.
 * Shaders may use u_texture (the input, premultiplied), u_res_c, u_loc_cc and, for a pass that
 * reads an earlier result, u_sourceTexture over u_sourceLoc_cc, u_sourceRes_c. These are set for
 * each draw and are no part of the program's value (equals, hashCode).
 */
public abstract class FilterProgram extends TProgram {
	private static final long serialVersionUID = 2310906236858421455L;

	/**
	 * Only the position goes through u_vertexTransform; v_coord_uu passes through unchanged, so
	 * fragment code stays in 0..1 area units whatever the matrix.
	 */
	public static final String VERTEX_SHADER = ""
			+ "varying vec2 v_coord_uu;\n"
			+ "\n"
			+ "void main() {\n"
			+ "    gl_Position = (u_vertexTransform * a_vertexPosition);\n"
			+ "    v_coord_uu = a_coord_uu;\n"
			+ "}\n";

	/** premultiply, unpremultiply, luminance, rgb2hsv, hsv2rgb (h, s, v in 0..1) */
	public static final String CODE_FUNCTIONS_COLOR = ""
			+ "#ifndef FN_COLOR\n"
			+ "#define FN_COLOR\n"
			+ "vec4 premultiply(vec4 c) {\n"
			+ "    return vec4(c.rgb * c.a, c.a);\n"
			+ "}\n"
			+ "vec4 unpremultiply(vec4 c) {\n"
			+ "    return c.a > 0. ? vec4(c.rgb / c.a, c.a) : vec4(0.);\n"
			+ "}\n"
			+ "float luminance(vec3 c) {\n"
			+ "    return dot(c, vec3(.299, .587, .114));\n"
			+ "}\n"
			+ "vec3 rgb2hsv(vec3 c) {\n"
			+ "    float mx = max(c.r, max(c.g, c.b));\n"
			+ "    float d = mx - min(c.r, min(c.g, c.b));\n"
			+ "    float h = 0.;\n"
			+ "    if (d > 0.) {\n"
			+ "        if (mx == c.r) h = (c.g - c.b) / d;\n"
			+ "        else if (mx == c.g) h = 2. + (c.b - c.r) / d;\n"
			+ "        else h = 4. + (c.r - c.g) / d;\n"
			+ "    }\n"
			+ "    return vec3(fract(h / 6.), mx > 0. ? d / mx : 0., mx);\n"
			+ "}\n"
			+ "vec3 hsv2rgb(vec3 c) {\n"
			+ "    vec3 k = clamp(abs(mod(c.x * 6. + vec3(0., 4., 2.), 6.) - 3.) - 1., 0., 1.);\n"
			+ "    return c.z * mix(vec3(1.), k, c.y);\n"
			+ "}\n"
			+ "#endif\n";

	/**
	 * rand(vec2) in 0..1; noise(vec2) smooth value noise in -1..1;
	 * turbulence(p, octaves) the sum of |noise| over octaves halving in size (octaves up to 8)
	 */
	public static final String CODE_FUNCTIONS_NOISE = ""
			+ "#ifndef FN_NOISE\n"
			+ "#define FN_NOISE\n"
			+ "float rand(vec2 p) {\n"
			+ "    vec2 h = mod(floor(p / 256.), 256.);\n"
			+ "    p = mod(p, 256.);\n"
			+ "    vec3 q = fract(vec3(p.xyx) * vec3(.1031, .1030, .0973) + h.x * .1731 + h.y * .2917);\n"
			+ "    q += dot(q, q.yzx + 33.33);\n"
			+ "    return fract((q.x + q.y) * q.z);\n"
			+ "}\n"
			+ "float noise(vec2 p) {\n"
			+ "    vec2 i = floor(p);\n"
			+ "    vec2 f = p - i;\n"
			+ "    vec2 s = f * f * (3. - 2. * f);\n"
			+ "    float a = mix(rand(i), rand(i + vec2(1., 0.)), s.x);\n"
			+ "    float b = mix(rand(i + vec2(0., 1.)), rand(i + vec2(1., 1.)), s.x);\n"
			+ "    return 2. * mix(a, b, s.y) - 1.;\n"
			+ "}\n"
			+ "float turbulence(vec2 p, float octaves) {\n"
			+ "    float t = 0.;\n"
			+ "    float f = 1.;\n"
			+ "    for (int i = 0; i < 8; i++) {\n"
			+ "        if (float(i) >= octaves) break;\n"
			+ "        t += abs(noise(p * f)) / f;\n"
			+ "        f *= 2.;\n"
			+ "    }\n"
			+ "    return t;\n"
			+ "}\n"
			+ "#endif\n";

	/** sampleOrClear(coord_uu): u_texture there, transparent outside the area */
	public static final String CODE_FUNCTIONS_SAMPLE = ""
			+ "#ifndef FN_SAMPLE\n"
			+ "#define FN_SAMPLE\n"
			+ "vec4 sampleOrClear(vec2 coord_uu) {\n"
			+ "    return (coord_uu == clamp(coord_uu, 0., 1.) ? texture2D(u_texture, coord_uu) : vec4(0.));\n"
			+ "}\n"
			+ "#endif\n";

	/**
	 * Shared identity matrix used as the default transform; setVertexTransform stores a copy, so
	 * no instance can alter this array.
	 */
	private static final float[] IDENTITY = new float[16];
	static {
		Matrix.setIdentityM(IDENTITY, 0);
	}

	// the quad, as a strip from its top-left (texture) corner
	private final Position a_vertexPosition = new Position();
	/**
	 * Paired vertex by vertex with a_vertexPosition: coordinate (0,0) goes with position (-1,-1)
	 * and (1,1) with (1,1), so under the identity v_coord_uu.y 0 lies at clip y -1.
	 */
	private final TAttributeVec2 a_coord_uu = new TAttributeVec2();
	private final Mat4 u_vertexTransform = new Mat4();
	/**
	 * Fixed units: u_texture always samples unit 0 and u_sourceTexture unit 1, the same units draw
	 * binds the two textures to.
	 */
	private final Sampler u_texture = new Sampler(0), u_sourceTexture = new Sampler(1);
	/**
	 * Set per draw by setResAlias; they feed the shader but never change equals or hashCode.
	 */
	private final DrawVec2 u_res_c = new DrawVec2(), u_loc_cc = new DrawVec2();
	private final DrawVec2 u_sourceRes_c = new DrawVec2(), u_sourceLoc_cc = new DrawVec2();
	/**
	 * Transient and not uniforms: the textures are bound only at draw time and are not serialized
	 * with the program.
	 */
	@Nullable private transient TTexture texture, sourceTexture;

	/**
	 * Uses the pass-through vertex shader; the fragment mold is the subclass's shader text.
	 */
	public FilterProgram(@NonNull String fragmentMold) {
		this(VERTEX_SHADER, fragmentMold);
	}

	public FilterProgram(@NonNull String vertexShader, @NonNull String fragmentMold) {
		super(vertexShader, fragmentMold);
		// Triangle strip order in clip space: bottom-left, bottom-right, top-left, top-right,
		// whose two triangles cover the whole quad.
		a_vertexPosition.set(new float[]{-1, -1, 1, -1, -1, 1, 1, 1});
		a_coord_uu.set(new float[]{0, 0, 1, 0, 0, 1, 1, 1});
		// Starts as the identity, so the quad fills the viewport unless a caller sets another
		// matrix.
		setVertexTransform(IDENTITY);
	}

	/** The GLSL expression of the coordinate uuExpr moved to the centre of its pixel of the area */
	@NonNull
	public static String CODE_coordXC_uu(@NonNull String uuExpr) {
		// Example: uuExpr .26 with u_res_c.x 10 gives floor(2.6) = 2, plus .5 is 2.5, over 10 is
		// .25, the centre of pixel 2.
		return "((floor((" + uuExpr + ") * u_res_c) + .5) / u_res_c)";
	}

	/** The GLSL expression of the centre of the pixel at uuExpr, in pixels from the area's origin */
	@NonNull
	public static String CODE_coordXC_cu(@NonNull String uuExpr) {
		// Same as CODE_coordXC_uu without the final division: .26 over 10 pixels yields 2.5.
		return "(floor((" + uuExpr + ") * u_res_c) + .5)";
	}

	/** The GLSL expression of the pixels cExpr in texture units of the area */
	@NonNull
	public static String CODE_coordFromC_u(@NonNull String cExpr) {
		// Inverse of the pixel form: 2.5 pixels over a width of 10 gives .25.
		return "((" + cExpr + ") / u_res_c)";
	}

	/** The area drawn, in canvas pixels (u_loc_cc, u_res_c) */
	public void setResAlias(float x, float y, float width, float height) {
		// Both values are canvas pixels; u_res_c is also the divisor in the coordinate snippets,
		// so a zero size makes them divide by zero.
		u_loc_cc.set(x, y);
		u_res_c.set(width, height);
	}

	public void setVertexTransform(@NonNull float[] matrix) {
		// Copied, so later edits to the caller's array do not change the uniform.
		u_vertexTransform.value = matrix.clone();
	}

	/** The texture u_texture samples */
	public void setTexture(@Nullable TTexture texture) {
		// Null leaves unit 0 as it is when draw runs.
		this.texture = texture;
	}

	/** The texture u_sourceTexture samples, and the canvas rect it covers */
	public void setSourceTexture(@Nullable TTexture texture, @NonNull Rect rect) {
		sourceTexture = texture;
		// The rect's top-left and size let a pass map its own area onto an earlier result.
		u_sourceLoc_cc.set(rect.left, rect.top);
		u_sourceRes_c.set(rect.width(), rect.height());
	}

	/** Queues this program as a pass of a filter */
	public void queuePasses(@NonNull FilterPassQueue passQueue) {
		// One pass by default; filters needing several programs override this and add each program
		// in order.
		passQueue.add(this);
	}

	@GLThread
	@Override
	public void draw() {
		// The source is bound to unit 1 first and the input to unit 0; each is skipped when null.
		if (sourceTexture != null)
			sourceTexture.bindTo(u_sourceTexture.unit);
		if (texture != null)
			texture.bindTo(u_texture.unit);
		// The base program uploads the variables and draws the quad, after the textures are bound.
		super.draw();
	}

	// ------------------------- INTERNAL CLASSES

	public interface FilterGenerator<F> extends Serializable {
		/**
		 * Builds a filter for the given bitmap rect, so a preset can scale its parameters to the
		 * image.
		 */
		F generate(@NonNull Rect bitmapRect);
	}

	/** An option of a filter, kept in an int uniform as its id (equal to its ordinal) */
	public interface LabeledIdEnum {
		int getId();
		@StringRes int getLabelRes();
	}

	/** Vertex positions given as x, y */
	private static class Position extends TAttribute {
		private static final long serialVersionUID = -3193311519441004375L;

		Position() {
			// Two floats per vertex, x and y.
			super(2);
		}

		/**
		 * Declared vec4 though only x and y are supplied; GL fills z with 0 and w with 1, giving a
		 * homogeneous point for u_vertexTransform.
		 */
		@NonNull @Override public String getGLSLType() { return "vec4"; }
	}

	/** A vec2 set for each draw: no part of the program's value */
	protected static class DrawVec2 extends TUniformVec2 {
		private static final long serialVersionUID = -1066451950473372604L;

		/**
		 * Any two instances of the same class are equal and hash alike, so changing the area
		 * between draws leaves the program's value unchanged.
		 */
		@Override public boolean equals(Object o) { return o != null && o.getClass() == getClass(); }
		@Override public int hashCode() { return 0; }
	}

	private static class Sampler extends TUniform {
		private static final long serialVersionUID = 4722006524891669155L;

		/**
		 * The texture unit, fixed at construction and uploaded as the sampler's int value.
		 */
		final int unit;

		Sampler(int unit) {
			this.unit = unit;
		}

		@NonNull @Override public String getGLSLType() { return "sampler2D"; }
		/**
		 * A sampler uniform holds a unit number, not a texture; draw binds the texture itself.
		 */
		@Override public void upload(int location) { GLES20.glUniform1i(location, unit); }
		/**
		 * The unit is the value, so the samplers on units 0 and 1 differ.
		 */
		@NonNull @Override protected Object _value() { return unit; }
	}

	private static class Mat4 extends TUniform {
		private static final long serialVersionUID = 3090957359706017719L;

		/**
		 * Column-major 4x4 matrix, uploaded untransposed.
		 */
		@NonNull float[] value = new float[16];

		@NonNull @Override public String getGLSLType() { return "mat4"; }
		@Override public void upload(int location) { GLES20.glUniformMatrix4fv(location, 1, false, value, 0); }
		@NonNull @Override protected Object _value() { return FloatBuffer.wrap(value); }
		/**
		 * Like DrawVec2, equal whatever the matrix, so the transform is no part of the program's
		 * value.
		 */
		@Override public boolean equals(Object o) { return o != null && o.getClass() == getClass(); }
		@Override public int hashCode() { return 0; }
	}
}
