package com.solvelin.TextureEditor.documents;

import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.opengl.Matrix;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;

import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.appsupport.runnables.Runnable1;
import com.solvelin.tengine.TFramebuffer;
import com.solvelin.tengine.context.TContext;
import com.solvelin.tengine.context.TContextShare;
import com.solvelin.tengine.context.TEgl;
import com.solvelin.tengine.gl.GLThread;
import com.solvelin.tengine.gl.XGLH;
import com.solvelin.tengine.programs.TProgram;
import com.solvelin.tengine.programs.vars.attributes.TAttributeVec2;
import com.solvelin.tengine.programs.vars.uniforms.TUniform;
import com.solvelin.tengine.programs.vars.uniforms.TUniformBool;
import com.solvelin.tengine.programs.vars.uniforms.TUniformFloat;
import com.solvelin.tengine.programs.vars.uniforms.TUniformVec4;
import com.solvelin.tengine.renderer.TRenderer;
import com.solvelin.tengine.textures.TStoreTexturePool;
import com.solvelin.tengine.textures.TTexture;
import com.solvelin.tengine.textures.TTexturePool;

import java.nio.FloatBuffer;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Draws layer pixels through the engine: textures and colors as quads over canvas rects, and a
 * layer's filters over its pixels, in textures from pools kept per context share.
 */
public class Painter {
	private static final int POOL_MAX_PIXELS = 1 << 24;
	private static final Map<TContextShare, TStoreTexturePool> sharePools = new WeakHashMap<>();
	/** The texture pools of the filter passes, one per context share; iterate while holding it */
	public static final Collection<TStoreTexturePool> pools = sharePools.values();
	private static final Quad quad = new Quad();

	private boolean forcePreserveBounds;

	/** With it, the filtered pixels are shown only over the layer's own bounds, though filters grow them */
	public void setForcePreserveBounds(boolean forcePreserveBounds) {
		this.forcePreserveBounds = forcePreserveBounds;
	}

	/** Draws t, the filtered pixels of a layer over rect (its bounds: bounds), into r's view */
	@GLThread
	public void draw(@NonNull TTexture t, @NonNull Rect rect, @NonNull Rect bounds, float opacity, @NonNull TRenderer r) {
		Rect shown = new Rect(rect);
		if (!forcePreserveBounds || shown.intersect(bounds))
			drawTexture(t, new RectF(rect), new RectF(shown), opacity, r);
	}

	/** The pool of the current context's share */
	@GLThread
	@NonNull
	public static TStoreTexturePool getPool() {
		TContextShare share = TEgl.contextShare();
		synchronized (pools) {
			TStoreTexturePool pool = sharePools.get(share);
			if (pool == null)
				sharePools.put(share, pool = new TStoreTexturePool(POOL_MAX_PIXELS));
			return pool;
		}
	}

	/**
	 * Runs the filters in order over source, pixels over rect, which it releases to pool
	 * @return the result, from pool; rect is set to its canvas rect
	 */
	@GLThread
	@NonNull
	public static TTexture applyFilters(@NonNull List<Filter> filters, @NonNull TTexture source, @NonNull Rect rect, @NonNull TTexturePool pool) {
		for (Filter filter : filters) {
			TTexture result = filter.apply(source, rect, pool);
			pool.release(source);
			source = result;
		}
		return source;
	}

	/** Clears textureRect of target, then runs the draws there with a renderer showing canvasRect, with blending */
	@GLThread
	public static void drawTo(@NonNull TTexture target, @NonNull RectF canvasRect, @NonNull final Rect textureRect, @NonNull final Runnable1<TRenderer> draws) {
		final TRenderer r = new TRenderer(1, 1) {
			{
				viewWidth_v = textureRect.width();
				viewHeight_v = textureRect.height();
			}
		};
		// row 0 of the texture at the top of canvasRect, as bitmaps are uploaded
		r.setDrawYFlipped(false);
		r.setAliasingEnabled(false);
		r.setViewCenter(canvasRect.centerX(), canvasRect.centerY());
		r.setViewZoom(textureRect.width() / canvasRect.width(), textureRect.height() / canvasRect.height());
		TFramebuffer.quickDrawTo(target, 0, textureRect, textureRect, TContext.BlendMode.SRC_OVER, true, new Runnable() {
			@Override
			public void run() {
				TContext c = TEgl.context();
				boolean oldBlend = c.setBlendEnabled(true);
				try {
					XGLH.clear(Color.TRANSPARENT);
					draws.run(r);
				} finally {
					c.setBlendEnabled(oldBlend);
				}
			}
		});
	}

	/** Draws the part dst of t, which covers src (canvas rects), into r's view */
	@GLThread
	public static void drawTexture(@NonNull TTexture t, @NonNull RectF src, @NonNull RectF dst, float opacity, @NonNull TRenderer r) {
		t.setProperties(TTexture.Interpolation.LINEAR, r.getAliasingEnabled() ? TTexture.Interpolation.NEAREST : TTexture.Interpolation.LINEAR, true);
		synchronized (quad) {
			quad.u_textured.set(true);
			quad.u_textureRect_uu.get().x = (dst.left - src.left) / src.width();
			quad.u_textureRect_uu.get().y = (dst.top - src.top) / src.height();
			quad.u_textureRect_uu.get().z = (dst.right - src.left) / src.width();
			quad.u_textureRect_uu.get().w = (dst.bottom - src.top) / src.height();
			t.bindTo(0);
			_drawQuad(dst, opacity, r);
		}
	}

	/** Fills the canvas rect dst of r's view */
	@GLThread
	public static void drawColor(@ColorInt int color, @NonNull RectF dst, float opacity, @NonNull TRenderer r) {
		synchronized (quad) {
			quad.u_textured.set(false);
			quad.u_color.set(color);
			_drawQuad(dst, opacity, r);
		}
	}

	private static void _drawQuad(@NonNull RectF dst, float opacity, @NonNull TRenderer r) {
		float[] m = new float[16];
		Matrix.setIdentityM(m, 0);
		r.applyViewToRectTransform(dst, m);
		quad.u_vertexTransform.value = m;
		quad.u_opacity.set(opacity);
		quad.draw();
	}

	/** A quad over a canvas rect showing a part of the texture of unit 0, or a color; premultiplied */
	private static class Quad extends TProgram {
		private static final long serialVersionUID = 7927376650023881788L;

		final TAttributeVec2 a_vertexPosition = new TAttributeVec2();
		final Mat4 u_vertexTransform = new Mat4();
		final TUniformVec4 u_textureRect_uu = new TUniformVec4(), u_color = new TUniformVec4();
		final TUniformBool u_textured = new TUniformBool();
		final TUniformFloat u_opacity = new TUniformFloat();

		Quad() {
			super("varying vec2 v_coord_uu;\n"
					+ "void main() {\n"
					+ "	gl_Position = u_vertexTransform * vec4(a_vertexPosition, 0.0, 1.0);\n"
					+ "	v_coord_uu = mix(u_textureRect_uu.xy, u_textureRect_uu.zw, a_vertexPosition * 0.5 + 0.5);\n"
					+ "}\n",
					"uniform sampler2D u_texture;\n"
					+ "varying vec2 v_coord_uu;\n"
					+ "void main() {\n"
					+ "	vec4 c = u_textured ? texture2D(u_texture, v_coord_uu) : vec4(u_color.rgb * u_color.a, u_color.a);\n"
					+ "	gl_FragColor = c * u_opacity;\n"
					+ "}\n");
			// a strip from the top-left corner of the rect (texture coordinate 0, 0)
			a_vertexPosition.set(new float[]{-1, -1, 1, -1, -1, 1, 1, 1});
		}
	}

	private static class Mat4 extends TUniform {
		private static final long serialVersionUID = -1588661570298304947L;

		@NonNull
		float[] value = new float[16];

		@NonNull
		@Override
		public String getGLSLType() {
			return "mat4";
		}

		@Override
		public void upload(int location) {
			GLES20.glUniformMatrix4fv(location, 1, false, value, 0);
		}

		@NonNull
		@Override
		protected Object _value() {
			return FloatBuffer.wrap(value);
		}
	}
}
