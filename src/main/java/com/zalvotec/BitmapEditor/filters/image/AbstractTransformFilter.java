/*
 * Base for geometric filters that work by inverse mapping. filter asks transformSpace for the
 * output rectangle, then reads the source pixels and the partial-render state. For each output row
 * it maps every pixel through transformInverse and samples the source there. Rows may run on
 * several threads, and they share the read-only inputs and the fields set at the start of filter.
 * PartialRenderContext tells which part of the whole layer a preview covers, so all coordinates
 * stay whole-layer and a preview crop matches the full result.
 */
package com.zalvotec.BitmapEditor.filters.image;

import com.zalvotec.BitmapEditor.ProgressEvents;
import com.zalvotec.classes.java.awt.Rectangle;
import com.zalvotec.classes.java.awt.image.BufferedImage;
import com.zalvotec.classes.java.awt.image.Raster;

import java.io.IOException;

/**
 * Base of the geometric filters: each destination pixel is mapped back to a source point by
 * transformInverse and sampled there with bilinear interpolation.
 */
public abstract class AbstractTransformFilter extends AbstractPartialBufferedImageOp {

	/** What a source point outside the image gives: transparent, the nearest edge pixel, or the image wrapped round. */
	public static final int EDGE_ZERO = 0, EDGE_CLAMP = 1, EDGE_WRAP = 2;

	protected int edgeAction = EDGE_ZERO;

	/** Set per filter() call: the whole layer's size, the crop offset, and the tiny preview's pixels (or null). */
	private float origW, origH;
	/**
	 * prX and prY are where the rendered part starts in the whole layer. tinyW and tinyH are the
	 * tiny preview's size, set only when there is one.
	 */
	private int prX, prY, tinyW, tinyH;
	private int[] tinyPixels;

	/**
	 * Which part of the whole layer a preview renders: the layer is origW x origH at zoom origZoom,
	 * and the rendered part starts at offsetX, offsetY (zoomed). tinyPreview is a small image of
	 * the whole layer, or null.
	 */
	public static class PartialRenderContext {
		final float origZoom;
		final float origW;
		final float origH;
		final float offsetX;
		final float offsetY;
		final BufferedImage tinyPreview;

		public PartialRenderContext(float origZoom, float origW, float origH, float offsetX, float offsetY, BufferedImage tinyPreview) {
			this.origZoom = origZoom;
			this.origW = origW;
			this.origH = origH;
			this.offsetX = offsetX;
			this.offsetY = offsetY;
			this.tinyPreview = tinyPreview;
		}
	}

	AbstractTransformFilter(ProgressEvents event) {
		super(event);
	}

	/**
	 * Writes to out[0], out[1] the source point that lands on destination pixel (x, y). Both are
	 * in whole-layer coordinates; integer source coordinates are pixel samples.
	 */
	protected abstract void transformInverse(int x, int y, float[] out);

	/**
	 * Sets the destination rectangle, given as the source bounds; x and y are where destination
	 * pixel (0,0) lies in source coordinates. Filters that change the size override it.
	 */
	protected void transformSpace(Rectangle rect) {
	}

	@Override
	public BufferedImage filter(BufferedImage src, BufferedImage dst) throws IOException {
		final int width = src.getWidth();
		final int height = src.getHeight();
		final Rectangle space = new Rectangle(0, 0, width, height);
		// A subclass may resize or move space here, and its x and y shift every destination
		// coordinate below.
		transformSpace(space);
		dst = _initDst(dst, space.width, space.height, false);
		final Raster dstRaster = dst.getRaster();
		final int[] inPixels = getRGB(src, 0, 0, width, height, null);
		// These fields must be set before the rows run, because pixel reads them for every sample.
		prX = getPartialRenderOffsetX();
		prY = getPartialRenderOffsetY();
		origW = getOrigWidth(width);
		origH = getOrigHeight(height);
		BufferedImage tiny = prc != null ? prc.tinyPreview : null;
		// tinyW and tinyH are assigned inside the call, and only when a tiny preview exists.
		tinyPixels = tiny != null ? getRGB(tiny, 0, 0, tinyW = tiny.getWidth(), tinyH = tiny.getHeight(), null) : null;
		final int outW = space.width;
		// One row buffer per worker thread, reused for every row that thread runs.
		final ThreadLocal<int[]> rowCache = new ThreadLocal<int[]>() {
			@Override
			protected int[] initialValue() {
				return new int[outW];
			}
		};

		rows(outW, space.height, y -> {
			int[] row = rowCache.get();
			float[] out = new float[2];
			// Destination coordinates become whole-layer coordinates by adding the crop offset and
			// the origin of space.
			int ty = prY + space.y + y;
			for (int x = 0; x < outW; x++) {
				transformInverse(prX + space.x + x, ty, out);
				row[x] = sample(inPixels, width, height, out[0], out[1]);
			}
			dstRaster.setDataElements(0, y, outW, 1, row);
		});
		return dst;
	}

	/**
	 * Bilinear sample at (sx, sy), weighting colours by alpha so transparent neighbours do not
	 * darken the edges.
	 */
	private int sample(int[] p, int w, int h, float sx, float sy) {
		int x0 = (int) Math.floor(sx);
		// floor is used rather than a cast, so -0.5 gives x0 = -1 and dx = 0.5, not 0 and -0.5.
		int y0 = (int) Math.floor(sy);
		float dx = sx - x0;
		float dy = sy - y0;
		int[] c = { pixel(p, w, h, x0, y0), pixel(p, w, h, x0 + 1, y0), pixel(p, w, h, x0, y0 + 1), pixel(p, w, h, x0 + 1, y0 + 1) };
		// For sx = 2.25, dx = 0.25, so the left pair weighs 0.75 and the right pair 0.25.
		float[] wt = { (1 - dx) * (1 - dy), dx * (1 - dy), (1 - dx) * dy, dx * dy };
		float a = 0, r = 0, g = 0, b = 0;
		for (int i = 0; i < 4; i++) {
			// Colours are weighted by alpha times the position weight, then divided by the total
			// alpha.
			float aw = (c[i] >>> 24) * wt[i];
			a += aw;
			r += ((c[i] >> 16) & 0xff) * aw;
			g += ((c[i] >> 8) & 0xff) * aw;
			b += (c[i] & 0xff) * aw;
		}
		// Below half an alpha step the result rounds to transparent, which also avoids dividing by
		// a near-zero a.
		if (a < 0.5f) return 0;
		// An opaque red next to a transparent pixel at dx = 0.5 gives alpha 128 and red 255, not a
		// darkened 128.
		return ((int) (a + 0.5f) << 24) | ((int) (r / a + 0.5f) << 16) | ((int) (g / a + 0.5f) << 8) | (int) (b / a + 0.5f);
	}

	/**
	 * The pixel at whole-layer (x, y); the edge action applies at the whole layer's edges. In a
	 * partial render, points outside the rendered part come from the tiny preview when there is
	 * one, else from the nearest rendered pixel.
	 */
	private int pixel(int[] p, int w, int h, int x, int y) {
		// Edges are those of the whole layer, not of the part being rendered.
		int ow = Math.round(origW), oh = Math.round(origH);
		if (x < 0 || y < 0 || x >= ow || y >= oh) {
			if (edgeAction == EDGE_ZERO) return 0;
			if (edgeAction == EDGE_WRAP) {
				// The double modulo keeps negative values in range: x = -1 with ow = 100 gives 99.
				x = ((x % ow) + ow) % ow;
				y = ((y % oh) + oh) % oh;
			} else {
				x = Math.max(0, Math.min(ow - 1, x));
				y = Math.max(0, Math.min(oh - 1, y));
			}
		}
		// Local coordinates in the rendered part; inside that part, the source array is read
		// directly.
		int lx = x - prX, ly = y - prY;
		if (lx >= 0 && ly >= 0 && lx < w && ly < h)
			return p[ly * w + lx];
		// Outside the rendered part, the tiny preview is scaled to the layer: with origW 1000 and
		// tinyW 100, x = 555 reads column 55.
		if (tinyPixels != null)
			return tinyPixels[Math.min(tinyH - 1, (int) (y * tinyH / origH)) * tinyW + Math.min(tinyW - 1, (int) (x * tinyW / origW))];
		// With no tiny preview, the nearest rendered pixel is used.
		return p[Math.max(0, Math.min(h - 1, ly)) * w + Math.max(0, Math.min(w - 1, lx))];
	}
}
