/*
 * Rotates, scales, mirrors and moves texture layers, and transforms the canvas rect too when no
 * layers are targeted. Changes holds one transform about a fixed origin and turns it into a 4x4
 * OpenGL matrix. getInfo widens its scale by a sub-pixel margin on each side and records the
 * integer bounds of the result. applyLog rasterizes each target through apply, which wraps the
 * layer in a TransformLayer that draws the source texture through TransformFilter using the
 * widened changes. apply shifts the shared Changes while drawing and shifts it back afterwards.
 */
package com.solvelin.TextureEditor.commands;

import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.Matrix;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.Size;
import androidx.annotation.WorkerThread;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.commands.abstracts.Command;
import com.solvelin.TextureEditor.documents.Document;
import com.solvelin.TextureEditor.documents.layers.ImageLayer;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.documents.layers.abstracts.TextureLayer;
import com.solvelin.TextureEditor.filters.tools.TransformFilter;
import com.zalvotec.helpers.Geom;
import com.solvelin.appsupport.helper.OH;
import com.solvelin.tengine.gl.GLThread;
import com.solvelin.tengine.renderer.TRenderer;
import com.solvelin.tengine.textures.TTexture;

import java.io.Serializable;

public class TransformCommand extends Command {

	private static final long serialVersionUID = -450139301771670770L;

	/** rounding accuracy divisor for Changes values */
	private static final float CHANGES_ROUNDING_ACCURACY_DIV = 1e3f;
	/** threshold under which is considered zero */
	private static final float SOB_EPSILON = .01f;



	public static class Changes implements Serializable {

		private static final long serialVersionUID = 6286446315478442058L;

		public float scaleX = 1, scaleY = 1;
		public float rotationDeg = 0;
		/**
		 * Added on top of the origin and applied after scaling and rotation, in the same space as
		 * the transformed points.
		 */
		public float translateX_c = 0, translateY_c = 0;

		/** immutable origin where scaling and rotation is made from */
		float originX_cc, originY_cc;


		public Changes(float originX_cc, float originY_cc) {
			this.originX_cc = originX_cc;
			this.originY_cc = originY_cc;
		}

		/**
		 * Compares floats exactly, so any nonzero rotation, however small, counts as a change.
		 */
		public boolean isIdentity() {
			return scaleX == 1 && scaleY == 1 && rotationDeg == 0 && translateX_c == 0 && translateY_c == 0;
		}

		@NonNull
		public PointF getTransformedPoint(float x, float y) {
			float[] coords = new float[4];
			// The point goes in with z 0 and w 1, so the matrix's translation applies to it.
			Matrix.multiplyMV(coords, 0, getMatrix(), 0, new float[]{x, y, 0, 1}, 0);
			return new PointF(coords[0], coords[1]);
		}

		@NonNull
		public RectF getTransformedBoundsF(@NonNull Rect rect) {
			return getTransformedBoundsF(rect.left, rect.top, rect.right, rect.bottom);
		}

		@NonNull
		RectF getTransformedBoundsF(float left, float top, float right, float bottom) {
			float[] mat = getMatrix();

			// Transforms all four corners and keeps the extremes, since rotation can make any
			// corner the outermost. For example, (0,0,10,10) rotated 45° about (5,5) gives about
			// (-2.071,-2.071,12.071,12.071).
			float outMinX = Float.POSITIVE_INFINITY, outMinY = Float.POSITIVE_INFINITY, outMaxX = Float.NEGATIVE_INFINITY, outMaxY = Float.NEGATIVE_INFINITY;
			float[] out = new float[4];
			float[] in = new float[]{0, 0, 0, 1};
			for (int i = 0; i <= 1; i++) {
				for (int j = 0; j <= 1; j++) {
					in[0] = i == 0 ? left : right;
					in[1] = j == 0 ? top : bottom;

					Matrix.multiplyMV(out, 0, mat, 0, in, 0);
					outMinX = Math.min(outMinX, out[0]);
					outMinY = Math.min(outMinY, out[1]);
					outMaxX = Math.max(outMaxX, out[0]);
					outMaxY = Math.max(outMaxY, out[1]);
				}
			}
			return new RectF(round3(outMinX), round3(outMinY), round3(outMaxX), round3(outMaxY));
		}


		/** returns 4x4 opengl matrix */
		@NonNull
		@Size(16)
		public float[] getMatrix() {
			float[] mat = new float[16];
			Matrix.setIdentityM(mat, 0);
			applyToMatrix(mat);
			return mat;
		}

		/** apply these transformations to given opengl affine matrix
		 * @param mat to be appended with the transformation
		 */
		void applyToMatrix(@NonNull @Size(16) float[] mat) {
			// Matrix post-multiplies, so a point meets these steps in reverse: it is moved by
			// -origin, scaled, rotated, then moved to origin plus translation. For example, with
			// origin (10,10), scaleX 2 and translate (5,0), the point (20,10) becomes (10,0), then
			// (20,0), then (35,10).
			Matrix.translateM(mat, 0, originX_cc + translateX_c, originY_cc + translateY_c, 0);
			if (rotationDeg != 0)
				Matrix.rotateM(mat, 0, rotationDeg, 0, 0, 1);
			if (scaleX != 1 || scaleY != 1)
				Matrix.scaleM(mat, 0, scaleX, scaleY, 1);
			Matrix.translateM(mat, 0, -originX_cc, -originY_cc, 0);
		}

		@NonNull
		public Changes copy() {
			Changes ret = new Changes(originX_cc, originY_cc);
			ret.scaleX = scaleX;
			ret.scaleY = scaleY;
			ret.rotationDeg = rotationDeg;
			ret.translateX_c = translateX_c;
			ret.translateY_c = translateY_c;
			return ret;
		}


		/** returns a copy of these changes with scale adjusted to work like an anti-aliased bitmap
		 * @param bounds of layers being warped
		 * @param renderer optional; null is for save/load */
		@NonNull
		public AntiAliasedInfo getInfo(@NonNull Rect bounds, @Nullable TRenderer renderer) {
			AntiAliasedInfo aaInfo = new AntiAliasedInfo();
			int w = bounds.width(), h = bounds.height();
			aaInfo.scaledBounds = _getScaledOffsetBounds(w, h, renderer);
			// scaleX times sx equals scaledBounds.width() over w, so the copy scales to the
			// widened width and its scale stays positive for a positive w. Mirroring reaches the
			// filter through u_mirror instead. For example, w=100, scaleX=2, no rotation and no
			// renderer give width 200.98, so the copy's scaleX is 2.0098.
			float sx = aaInfo.scaledBounds.width() / (w * scaleX);
			float sy = aaInfo.scaledBounds.height() / (h * scaleY);

			aaInfo.changes = copy();
			aaInfo.changes.scale(sx, sy);
			RectF aaBounds = aaInfo.changes.getTransformedBoundsF(bounds);
			aaInfo.finalBounds = Geom.round(aaBounds);
			return aaInfo;
		}

		public void scale(float s) {
			scale(s, s);
		}

		public void scale(float sx, float sy) {
			scaleX *= sx;
			scaleY *= sy;
		}

		public void translate(float x, float y) {
			translateX_c += x;
			translateY_c += y;
		}


		@Override
		public String toString() {
			return OH.format(this, "o=%.3f,%.3f, s=%.3f,%.3f, r=%.3f, t=%.3f,%.3f", originX_cc, originY_cc, scaleX, scaleY, rotationDeg, translateX_c, translateY_c);
		}


		float round3(double f) {
			return Math.round(f * 1e3) / 1e3f;
		}

		/** anti-aliased bounds from current scaleX, scaleY + rotation */
		RectF _getScaledOffsetBounds(int w, int h, @Nullable TRenderer r) {
			float cx = r != null ? r.getCanvasSizeX(1) : 1;
			float cy = r != null ? r.getCanvasSizeY(1) : 1;

			float tg = (float) Math.tan(Math.toRadians(rotationDeg));
			// For a tangent above 0 this folds it to at most 1, peaking at 45°. A zero or negative
			// tangent makes the max below clamp the offset to 1, so rotation 0 gives an offset of
			// 0.49 on each side after the factor.
			float maxTg = Math.min(tg, 1 / tg);
			float maxOffsetX = Math.max(cx * maxTg, 1);
			float maxOffsetY = Math.max(cy * maxTg, 1);

			float offsetBase = .49f;
			maxOffsetX *= offsetBase;
			maxOffsetY *= offsetBase;

			float ssx = Math.abs(w * scaleX);
			float ssy = Math.abs(h * scaleY);

			// Local rect running from -offset to the absolute scaled size plus offset. For
			// example, w=100, scaleX=-2 and offset 0.49 give x from -0.49 to 200.49.
			return new RectF(-maxOffsetX, -maxOffsetY, ssx + maxOffsetX, ssy + maxOffsetY);
		}
	}


	public static class AntiAliasedInfo {
		public Changes changes;
		private Rect finalBounds;
		/** full scaled Changes.getInfo offset bounds, to be rendered on anti-aliased texture */
		RectF scaledBounds;

		public Rect getFinalBounds() {
			return finalBounds;
		}
	}

	protected Changes changes;


	public TransformCommand(@NonNull Changes changes) {
		this.changes = changes;
	}

	// rasterize
	@WorkerThread
	@GLThread
	@NonNull
	public static TTexture apply(@NonNull TextureLayer layer, @NonNull Changes changes, @NonNull Rect finalBounds, @Nullable TTexture reuse) {
		TransformLayer transLayer = new TransformLayer(layer, changes);
		TTexture ret = reuse != null ? reuse : new TTexture(finalBounds.width(), finalBounds.height(), true);
		// The TransformLayer holds this same Changes object, so shifting it here puts finalBounds'
		// top-left at texture pixel (0,0), and the second translate restores the caller's values.
		changes.translate(-finalBounds.left, -finalBounds.top); // move changes in coords space for rasterization
		transLayer.drawReplaceTo(ret,
				new RectF(0, 0, finalBounds.width(), finalBounds.height()),
				new Rect(0, 0, finalBounds.width(), finalBounds.height()));
		changes.translate(finalBounds.left, finalBounds.top); // revert changes
		return ret;
	}

	@Override
	public void applyLog(@NonNull Document doc, @NonNull Log log) {
		Rect mainCanvasRect = doc.getCanvasRect();
		// With no targets the canvas rect is transformed too and rounded by roundFit; otherwise it
		// stays as it is.
		Rect newCanvasRect = (log.targetIds.length == 0) ? Geom.roundFit(changes.getTransformedBoundsF(mainCanvasRect)) : mainCanvasRect;

		Layer[] layers = log.getTargets(doc, true);
		for (Layer layer : layers) {
			ImageLayer newLayer = _makeWritableRasterizedLayer(doc, layer);
			// doc serves as the renderer, so the margin follows the document's canvas size per
			// unit.
			TransformCommand.AntiAliasedInfo aaInfo = changes.getInfo(layer.getBounds(), doc);
			TTexture t = apply(newLayer, changes, aaInfo.getFinalBounds(), null);
			newLayer.setTexture(t);
			Rect nb = aaInfo.getFinalBounds();
			// Stored relative to the new canvas origin. For example, a final left of 30 with a
			// canvas left of 10 gives x 20.
			newLayer.setLocation(nb.left - newCanvasRect.left, nb.top - newCanvasRect.top);
		}
		doc.setCanvasBounds(newCanvasRect);
	}

	@NonNull
	@Override
	public String getDescription() {
		return getString(R.string.t_command_transform);
	}

	@Override
	public boolean requiresGLContext() {
		return true;
	}



	/** implements transformations per pixel with pixel precision (in canvas-space) */
	public static class TransformLayer extends Layer<Layer.State> {

		public static final long serialVersionUID = -2669664845771534921L;


		@NonNull
		private TTexture texture;
		private float x, y;
		@Nullable
		private AntiAliasedInfo aaInfo;
		private final TransformFilter filter = new TransformFilter();
		@NonNull
		private Changes changes;


		/** duplicates layer params
		 * @param layer bg layer
		 * @param changes are actual intrinsic changes and not their aa version */
		@GLThread
		public TransformLayer(@NonNull TextureLayer layer, @NonNull Changes changes) {
			// Copies the source layer's state and takes its texture and position. changes is kept
			// by reference, so edits to it, such as apply's temporary translation, show in the
			// next draw.
			super(layer.getState().duplicate(false, null));
			this.texture = layer.getTexture();
			x = layer.getX();
			y = layer.getY();
			this.changes = changes;
		}

		@Override
		protected void _drawFiltered(@Nullable TRenderer r) {
			if (r == null)
				throw new IllegalArgumentException();

			// Recomputed on each draw with the live renderer, because the margin depends on its
			// canvas size per unit.
			_updateAAInfo(r);
			AntiAliasedInfo aaInfo = this.aaInfo;

			int w = texture.getWidth();
			int h = texture.getHeight();
			float[] mat = _getViewMatrixIdentity();
			synchronized (filter) {
				// input
				texture.setProperties(TTexture.Interpolation.LINEAR, TTexture.Interpolation.LINEAR, true);
				// Below, scaled sizes are absolute and each scale's sign becomes the mirror flag.
				// The quad corners are the widened bounds in scaled local space.
				filter.setTexture(texture);

				// scaledSize_c
				filter.u_scaledSize_c.set(Math.abs(w * changes.scaleX), Math.abs(h * changes.scaleY));

				// mirror
				filter.u_mirror.set(changes.scaleX < 0, changes.scaleY < 0);

				// output
				filter.a_coords_cl.set(new float[]{
						aaInfo.scaledBounds.left, aaInfo.scaledBounds.top,
						aaInfo.scaledBounds.right, aaInfo.scaledBounds.top,
						aaInfo.scaledBounds.left, aaInfo.scaledBounds.bottom,
						aaInfo.scaledBounds.right, aaInfo.scaledBounds.bottom});

				// Maps canvas units to clip space. After the view center is subtracted, a view
				// width of 200 gives sx 0.01, so a point 100 units right of center lands on the
				// right edge. y is negated when drawing is flipped.
				float viewW = r.getCanvasSizeX(r.getViewWidth_v());
				float sx = 2 / viewW;
				float viewH = r.getCanvasSizeY(r.getViewHeight_v());
				float sy = 2 / viewH * (r.getDrawYFlipped() ? -1 : 1);

				// Read from the last step for a vertex: adding 1 and halving maps -1..1 to 0..1,
				// and scaling gives texture pixels. The layer position, the widened changes, the
				// view center and the view scale then apply in turn.
				Matrix.scaleM(mat, 0, sx, sy, 1);
				Matrix.translateM(mat, 0, -r.getViewCenterX(), -r.getViewCenterY(), 0);
				aaInfo.changes.applyToMatrix(mat);
				Matrix.translateM(mat, 0, x, y, 0);
				Matrix.scaleM(mat, 0, w, h, 1);
				Matrix.scaleM(mat, 0, .5f, .5f, 1);
				Matrix.translateM(mat, 0, 1, 1, 0);

				filter.setResAlias(0, 0, getWidth(), getHeight());
				filter.setVertexTransform(mat);
				filter.draw();
			}
			filter.setTexture(null);


		}

		@Override
		public int getWidth() {
			// Before any draw, bounds come from an aaInfo built without a renderer, which uses a
			// canvas size of 1 per unit.
			if (aaInfo == null)
				_updateAAInfo(null);
			return aaInfo.getFinalBounds().width();
		}

		@Override
		public int getHeight() {
			if (aaInfo == null)
				_updateAAInfo(null);
			return aaInfo.getFinalBounds().height();
		}

		void _updateAAInfo(@Nullable TRenderer r) {
			int w = texture.getWidth(), h = texture.getHeight();
			aaInfo = changes.getInfo(new Rect(0, 0, w, h), r);
		}

		@NonNull
		@Override
		public Layer<Layer.State> duplicate(boolean keepState) {
			// Returns the same instance instead of a copy.
			return this;
		}
	}


}
