/*
 * Builds an emboss filter. The shader treats luminance as height, takes a Sobel gradient over the
 * 3 x 3 neighbourhood, builds a surface normal from it and lights that normal with a directional
 * light set by azimuth and elevation in degrees. Preset stores the four settings and builds the
 * filter for any bitmap.
 */
package com.solvelin.TextureEditor.filters;

import android.graphics.Rect;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.tengine.programs.vars.uniforms.TUniformBool;
import com.solvelin.tengine.programs.vars.uniforms.TUniformFloat;

/**
 * Lights the luminance as a height field (u_bumpHeight) from the azimuth and elevation: the shade
 * alone, or the colors shaded with u_emboss.
 */
public class EmbossFilter extends Filter {
	private static final long serialVersionUID = 8583886943142049488L;

	/**
	 * gx and gy are Sobel sums with weights 1, 2, 1, so a flat area gives the normal (0, 0, 1) and
	 * a shade of sin(elevation). A larger u_bumpHeight shrinks the z part and steepens slopes; it
	 * is held at .01 or more so the division stays finite. At azimuth 0 the light comes from +x,
	 * and the minus on y tilts the light vector toward smaller y for positive azimuths. Shade is
	 * clamped at 0, so faces turned away go black rather than negative. The color is
	 * unpremultiplied before shading, so alpha passes through unchanged.
	 */
	private static final String FRAGMENT_SHADER_MOLD = ""
			+ CODE_FUNCTIONS_COLOR
			+ "float height(vec2 coord_uu) {\n"
			+ "    return luminance(texture2D(u_texture, coord_uu).rgb);\n"
			+ "}\n"
			+ "varying vec2 v_coord_uu;\n"
			+ "\n"
			+ "void main() {\n"
			+ "    vec2 coordXC_uu = " + CODE_coordXC_uu("v_coord_uu") + ";\n"
			+ "    vec2 px_u = " + CODE_coordFromC_u("vec2(1.)") + ";\n"
			+ "    float tl = height(coordXC_uu - px_u);\n"
			+ "    float t = height(coordXC_uu - vec2(0., px_u.y));\n"
			+ "    float tr = height(coordXC_uu + vec2(px_u.x, -px_u.y));\n"
			+ "    float l = height(coordXC_uu - vec2(px_u.x, 0.));\n"
			+ "    float r = height(coordXC_uu + vec2(px_u.x, 0.));\n"
			+ "    float bl = height(coordXC_uu + vec2(-px_u.x, px_u.y));\n"
			+ "    float b = height(coordXC_uu + vec2(0., px_u.y));\n"
			+ "    float br = height(coordXC_uu + px_u);\n"
			+ "    float gx = (tr + 2. * r + br) - (tl + 2. * l + bl);\n"
			+ "    float gy = (bl + 2. * b + br) - (tl + 2. * t + tr);\n"
			+ "    vec3 normal = normalize(vec3(-gx, -gy, 8. / max(u_bumpHeight, .01)));\n"
			+ "    float az = radians(u_azimuthDeg);\n"
			+ "    float el = radians(u_elevationDeg);\n"
			+ "    vec3 light = vec3(cos(az) * cos(el), -sin(az) * cos(el), sin(el));\n"
			+ "    float shade = max(dot(normal, light), 0.);\n"
			+ "    vec4 c = unpremultiply(texture2D(u_texture, coordXC_uu));\n"
			+ "    gl_FragColor = premultiply(vec4(clamp(u_emboss ? c.rgb * shade : vec3(shade), 0., 1.), c.a));\n"
			+ "}\n";

	public TUniformFloat u_azimuthDeg = new TUniformFloat();
	public TUniformFloat u_elevationDeg = new TUniformFloat();
	public TUniformFloat u_bumpHeight = new TUniformFloat();
	/**
	 * When false the output is the gray shade alone; when true the pixel's own color is multiplied
	 * by the shade.
	 */
	public TUniformBool u_emboss = new TUniformBool();

	@Keep
	private EmbossFilter() {
		super(FRAGMENT_SHADER_MOLD);
	}

	public EmbossFilter(float azimuthDeg, float elevationDeg, float bumpHeight, boolean emboss) {
		this();
		u_azimuthDeg.set(azimuthDeg);
		u_elevationDeg.set(elevationDeg);
		u_bumpHeight.set(bumpHeight);
		u_emboss.set(emboss);
	}

	// ------------------------- INTERNAL CLASSES

	public static class Preset extends Filter.PresetBase<EmbossFilter> {
		private static final long serialVersionUID = -3013049416810979136L;

		public Preset(@StringRes int labelRes, @NonNull String filterSignatureSuffix,
				final float azimuthDeg,
				final float elevationDeg,
				final float bumpHeight,
				final boolean emboss) {
			super(labelRes, filterSignatureSuffix, new FilterProgram.FilterGenerator<EmbossFilter>() {
				private static final long serialVersionUID = -5719072762400584256L;
				@Override public EmbossFilter generate(@NonNull Rect bitmapRect) {
					return new EmbossFilter(azimuthDeg, elevationDeg, bumpHeight, emboss);
				}
			});
		}
	}
}
