package com.zalvotec.BitmapEditor.filters.image;

import com.zalvotec.BitmapEditor.ProgressEvents;
import com.zalvotec.classes.java.awt.Rectangle;
import com.zalvotec.classes.java.awt.RenderingHints;
import com.zalvotec.classes.java.awt.geom.Point2D;
import com.zalvotec.classes.java.awt.geom.Rectangle2D;
import com.zalvotec.classes.java.awt.image.BufferedImage;
import com.zalvotec.classes.java.awt.image.BufferedImageOp;
import com.zalvotec.classes.java.awt.image.ColorModel;
import com.zalvotec.classes.java.awt.image.Raster;

import java.io.IOException;
import java.security.InvalidParameterException;

/**
 * The AbstractBufferedImageOp class provides default implementations of some BufferedImageOp methods. This class should be overridden when implementing a BufferedImageOp.
 */
public abstract class AbstractBufferedImageOp implements BufferedImageOp, Cloneable {

	/**
	 * This is one progress sink shared by every op instance. Each constructor call replaces it, so
	 * progress from any op goes to the sink of the most recently built op.
	 */
	static ProgressEvents event;

	AbstractBufferedImageOp(ProgressEvents event){
		AbstractBufferedImageOp.event=event;
	}

	/**
	 * Creates a destination image with the size of the source.
	 * 
	 * @param src
	 *            Source image for the filter operation.
	 * @param destCM
	 *            ColorModel of the destination. If null, the ColorModel of the source is used.
	 * @return BufferedImage
	 * @throws IOException
	 */
	@Override
	public BufferedImage createCompatibleDestImage(BufferedImage src, ColorModel destCM) throws IOException{
		if (destCM == null) {
			destCM = src.getColorModel();
		}
		return new BufferedImage(src.getWidth(), src.getHeight(), event);
	}

	/**
	 * Returns the bounding box of the transformed destination.
	 * 
	 * @param src
	 *            BufferedImage to be filtered.
	 * @return Rectangle2D
	 */
	@Override
	public Rectangle2D getBounds2D(BufferedImage src) {
		// Bounds always equal the source size, anchored at the origin.
		return new Rectangle(0, 0, src.getWidth(), src.getHeight());
	}

	/**
	 * Returns the location of the corresponding destination point given a point in the source. If dstPt is specified, it is used to hold the return value.
	 * 
	 * @param srcPt
	 *            Source point.
	 * @param dstPt
	 *            Destination point.
	 * @return Point2D
	 */
	@Override
	public Point2D getPoint2D(Point2D srcPt, Point2D dstPt) {
		if (dstPt == null) {
			dstPt = new Point2D.Double();
		}
		// The mapping is the identity: a source point keeps the same coordinates in the
		// destination.
		dstPt.setLocation(srcPt.getX(), srcPt.getY());
		return dstPt;
	}

	/**
	 * Aways returns null.
	 * 
	 * @return null
	 */
	@Override
	public RenderingHints getRenderingHints() {
		return null;
	}

	/**
	 * A convenience method for bulk getting of rectangular areas of pixels from an image. Returns ARGB pixels samples for the specified rectangular area of pixels
	 * into a one-dimensional array.
	 * 
	 * @param image
	 *            The BufferedImage to get pixels from.
	 * @param x
	 *            The left edge of the rectangular area.
	 * @param y
	 *            The top edge of the rectangular area.
	 * @param width
	 *            The width of the rectangular area.
	 * @param height
	 *            The height of the rectangular area.
	 * @param pixels
	 *            An array to receive the returned pixels samples.
	 * @return int[] An array containing all of the pixel samples.
	 */
	public int[] getRGB(BufferedImage image, int x, int y, int width, int height, int[] pixels) {
		// This reads raw raster data elements, treated as one packed ARGB int per pixel, row after
		// row.
		return image.getRaster().getDataElements(x, y, width, height, pixels);
	}

	/**
	 * A convenience method for bulk setting of rectangular areas of pixels in an image. Sets ARGB pixels samples for the specified rectangular area of pixels from
	 * a one-dimensional array.
	 * 
	 * @param image
	 *            The BufferedImage to set pixels on.
	 * @param x
	 *            The left edge of the rectangular area.
	 * @param y
	 *            The top edge of the rectangular area.
	 * @param width
	 *            The width of the rectangular area.
	 * @param height
	 *            The height of the rectangular area.
	 * @param pixels
	 *            An array to set the returned pixels samples.
	 */
	public void setRGB(BufferedImage image, int x, int y, int width, int height, int[] pixels) {
		image.getRaster().setDataElements(x, y, width, height, pixels);
	}

	/**
	 * @param dst
	 * @param src
	 * @return dst or new one
	 * @throws IOException
	 */
	protected BufferedImage _initDst(BufferedImage dst, BufferedImage src, boolean zero)
		throws IOException {
		return _initDst(dst, src.getWidth(), src.getHeight(), zero);
	}

	/**
	 * @param dst
	 * @param width
	 * @param height
	 * @param zero
	 * @return dst or new one
	 * @throws IOException
	 */
	protected BufferedImage _initDst(BufferedImage dst, int width, int height, boolean zero)
		throws IOException {
		// dst is reused only when its width and height both match. A null or differently sized dst
		// is replaced by a new image; otherwise zero clears the existing pixels to 0.
		if (dst == null || dst.getWidth() != width || dst.getHeight() != height) {
			event.onStartProgress("Creating new image", 3);
			dst = new BufferedImage(width, height, event);
			event.onEndProgress("Creating new image");
		} else {
			if (zero)
				dst.clear(0);
		}
		return dst;
	}

	/**
	 * @param dst
	 * @param under
	 * @param above
	 * @param mode
	 * @param opacity
	 *            0..1
	 * @return dst, or the new image when dst is null
	 */
	protected BufferedImage overlay(BufferedImage dst, BufferedImage under, BufferedImage above, int mode,
		float opacity) throws IOException {

		if (under == null || above == null)
			throw new InvalidParameterException("Both under and bove images must be non-null");

		int w = under.getWidth();
		int h = under.getHeight();

		// dst may be null. When it is given, it must match under in both dimensions, as must
		// above.
		if (above.getWidth() != w || (dst != null && dst.getWidth() != w) || above.getHeight() != h
			|| (dst != null && dst.getHeight() != h))
			throw new InvalidParameterException("dst, under and bove images must all have the same size");

		dst = _initDst(dst, w, h, false);
		Raster dstRaster = dst.getRaster();

		int[] pixelsUnder = new int[w];
		int[] pixelsBove = new int[w];

		// Clamping keeps the scaled alpha within 0..255; an opacity of 1.5, for example, acts as
		// 1.
		opacity = ImageMath.clamp(opacity, 0, 1);

		event.onStartProgress("Overlaying", h);

		for (int y = 0; y < h; y++)
		{

			// Progress is reported as the count of finished rows, so the last row reports h.
			event.onProgress(y + 1);

			under.getPixels(0, y, w, 1, pixelsUnder);
			above.getPixels(0, y, w, 1, pixelsBove);

			// At full opacity alpha is unchanged, so the per-pixel scaling is skipped.
			if (opacity < 1)
			{

				for (int x = 0; x < w; x++)
				{

					int argbAbove = pixelsBove[x];
					// Only the upper pixel's alpha is scaled, and its RGB stays the same. The cast
					// truncates: alpha 255 at opacity 0.3 gives 76.5, which becomes 76.
					int a = (argbAbove >> 24) & 0xff;
					a = (int) (a * opacity);
					argbAbove = (a << 24) | (argbAbove & 0xffffff);

					pixelsUnder[x] = PixelUtils.combinePixels(argbAbove, pixelsUnder[x], mode);
				}

			} else {

				for (int x = 0; x < w; x++)
					pixelsUnder[x] = PixelUtils.combinePixels(pixelsBove[x], pixelsUnder[x], mode);

			}

			// pixelsUnder doubles as the output row buffer and is refilled from under on the next
			// row.
			dstRaster.setDataElements(0, y, w, 1, pixelsUnder);
		}
		event.onEndProgress("Overlaying");
		return dst;
	}

	@Override
	public Object clone() {
		Object o = null;
		try {
			// The class implements Cloneable, so this does not throw and a shallow copy is
			// returned.
			o = super.clone();
		} catch (CloneNotSupportedException e) {
		}
		return o;
	}
}
