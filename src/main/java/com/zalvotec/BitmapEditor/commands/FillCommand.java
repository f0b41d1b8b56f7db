package com.zalvotec.BitmapEditor.commands;

import android.graphics.Color;
import android.graphics.Point;

import com.zalvotec.BitmapEditor.BEDocument;
import com.zalvotec.BitmapEditor.BELayer;
import com.zalvotec.BitmapEditor.BEPainter;
import com.zalvotec.BitmapEditor.BEWorker;
import com.zalvotec.classes.java.awt.image.BufferedImage;
import com.zalvotec.debug.D;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;

/**
 * Bucket fill on exactly one layer. The params are x, y, fill color, toleration and
 * preserve-alpha, in that order, and each is cast without a check.
 */
public class FillCommand extends AbstractCommand
{
	// bucket fill on layer //////////////////////////////////////////////////////////////////////////////////

	public static final String NAME = "fill";

	protected int pPointX, pPointY;
	protected int pColor;
	protected float pToleration;
	protected boolean pPreserve;

	// construct and execute ///////////////////////////////////////////////////////////////////////////////////

	public FillCommand(BEDocument doc, List<Integer> targetLayerIds, Object... params)
	{
		super(doc, NAME, targetLayerIds, params);

		// validate ////////////

		if (targetLayerIds == null)
			throw new IllegalArgumentException("Cannot apply fill to all canvas");
		// A null id list is rejected above, and more than one target layer is rejected here, so
		// the loop in execute runs at most once.
		if (getTargetLayers().size() > 1)
			throw new IllegalArgumentException("Cannot apply fill to " + targetLayerIds.size() + " layers");

		// store parameters   ///////

		pPointX = (int) params[0];
		pPointY = (int) params[1];
		pColor = (int) params[2];
		pToleration = (float) params[3];
		pPreserve = (boolean) params[4];
	}

	@Override
	public void execute(boolean preview, Object... params) throws IOException
	{
		// Cubing the slider value keeps the per-channel tolerance small for low values: 0.5 gives
		// 0.125, so tol is 31; 1 gives 255.
		float toleration = (float) Math.pow(pToleration, 3);
		int tol = (int) (255 * toleration);

		// fill for each layer
		for (BELayer layer : getTargetLayers())
		{
			// preview
			if (preview)
			{
				// get the rendering object
				BEPainter.FilterableRendering rendering = doc.getLayerVisRendering(layer, BELayer.RenderType.FAST);
				if (rendering == null)
					continue;

				// The preview fills a copy of the unfiltered rendering, so the layer bitmap is not
				// touched.
				BufferedImage biFilled = new BufferedImage(rendering.getUnfiltered());// make a copy

				// At toleration 1 the tolerance is 255, so every pixel matches and a plain
				// rectangle fill gives the same result. With preserve on, alpha must be scaled per
				// pixel, so that path still floods.
				if (toleration == 1 && !pPreserve)
					biFilled.fillRect(pColor, 0, 0, biFilled.getWidth(), biFilled.getHeight());
				else
				{
					// Document coordinates become rendering pixels: subtract the rendering origin,
					// then scale by zoom. For example, x 300 with left 100 and zoom 0.5 gives 100.
					int x = (int) ((pPointX - rendering.rect.left) * rendering.zoom);
					int y = (int) ((pPointY - rendering.rect.top) * rendering.zoom);
					_fill(biFilled, x, y, tol);
				}

				rendering.setFiltered(biFilled);
			}
			else// save
			{
				BufferedImage bmp = layer.getBitmap(true);

				if (toleration == 1 && !pPreserve)
					bmp.fillRect(pColor, 0, 0, bmp.getWidth(), bmp.getHeight());
				else
					_fill(bmp, pPointX, pPointY, tol);

				layer.setBitmap(bmp);
			}
		}
	}

	/**
	 * Flood fill starting at (x, y), replacing the colors similar to the one found there
	 */
	protected void _fill(BufferedImage bmp, int x, int y, int tol)
	{
		// A start point outside the bitmap is only logged, and nothing is filled.
		if (x < 0 || x >= bmp.getWidth() || y < 0 || y >= bmp.getHeight())
		{
			D.w("fill() called outside the bitmap region: point=" + x + "x" + y + ", bmp.size=" + bmp.getWidth() + "x" + bmp.getHeight());
			return;
		}

		// Every pixel is compared with this start color, not with its neighbour, so gradients do
		// not creep.
		int targetColor = bmp.getPixel(x, y);
		int replacementColor = pColor;
		Filler filler = new Filler();
		filler.fill(doc.worker, bmp, new Point(x, y), targetColor, replacementColor, tol, pPreserve);
	}

	/** Helper class to encapsulate fill */
	static class Filler
	{
		/**
		 * Values are ordered on purpose: _check analyses only STATE_UNCHECKED, and the
		 * backward search only walks over STATE_UNCHECKED.
		 */
		static final protected byte STATE_UNCHECKED = 0,// pixel was not checked similarity yet
				STATE_QUEUED = 1,// conditions met, pixel is queued but nothing happened yet
				STATE_SIMILAR = 2,// pixel is similar to the target color 
				STATE_DIFFERENT = 3;// pixel is different from the target color

		protected BEWorker worker;
		protected BufferedImage bmp;
		protected int w, h;// size of the bmp
		protected Queue<FillRegion> queue;// maintain all the conditions where the fill will happen
		/**
		 * Indexed [y][x]. It is rebuilt for every fill.
		 */
		protected byte[][] analysed;// flag positions already looked at (0=fresh; 1=in queue; 2=similar; 3=different)
		protected byte[] analysedRow;// quick ref to the current row being analysed
		/** Quick access of the currently loaded bmp row */
		protected int[] bmpRow;
		/**
		 * -1 makes the first _readPixelsRow always load a row.
		 */
		protected int bmpRowY = -1;
		/** Cache bmpRow */
		protected LinkedHashMap<Integer, int[]> bmpRowsCache;
		/** Max number of rows to keep in cache */
		static protected int bmpRowsCacheLimit = 50;

		protected int targetColor, replacementColor;// the color to replace and the color to replace it with
		protected int tol;// tolerance
		protected boolean preserve;// preserve pixels' alpha

		protected int lookedAtPixels;// number of looked at pixels, not only modified ones

		public void fill(BEWorker worker, BufferedImage bmp, Point startPoint, int targetColor, int replacementColor, int tol, boolean preserve)
		{
			this.worker = worker;
			this.bmp = bmp;
			w = bmp.getWidth();
			h = bmp.getHeight();
			this.targetColor = targetColor;
			this.replacementColor = replacementColor;
			this.tol = tol;
			this.preserve = preserve;

			// reset //////////////////

			queue = new LinkedList<FillRegion>();
			queue.add(new FillRegion(startPoint.x, startPoint.x, startPoint.y));

			// this will keep track of what pixels were processed already
			analysed = new byte[h][w];
			for (int y = 0; y < h; y++)
			{
				byte[] analysedRow = analysed[y];

				for (int x = 0; x < w; x++)
					analysedRow[x] = STATE_UNCHECKED;
			}

			analysed[startPoint.y][startPoint.x] = STATE_QUEUED;// mark it as queued, since the first region already covers it

			// bmp related vars
			bmpRow = new int[w];
			// The access-order map (third argument true) plus removeEldestEntry gives an LRU cache
			// of at most bmpRowsCacheLimit rows.
			bmpRowsCache = new LinkedHashMap<Integer, int[]>(bmpRowsCacheLimit + 1, .75F, true)
			{
				private static final long serialVersionUID = 8973525659995441301L;

				@Override
				public boolean removeEldestEntry(Map.Entry<Integer, int[]> eldest)
				{
					return size() > bmpRowsCacheLimit;
				}
			};

			// init the flood fill
			lookedAtPixels = 0;
			floodFill();

			// dealloc for GC
			for (int i = 0; i < analysed.length; i++)
				analysed[i] = null;
			analysed = null;
			this.bmp = null;
			analysedRow = null;
			bmpRow = null;
			queue.clear();
			queue = null;
			bmpRowsCache.clear();
			bmpRowsCache = null;
		}

		void floodFill()
		{
			int loopCount = 0;
			// The progress maximum is w*h, and the reported value is lookedAtPixels.
			worker.onStartProgress("Filling", w * h);
			// get a region from the queue until there are no more
			for (FillRegion fillRegion = queue.poll(); fillRegion != null; fillRegion = queue.poll())
			{
				// Progress is reported on the first region and then on every 100th.
				if (loopCount++ % 100 == 0)// adjust here to notify the progress more or less often
					worker.onProgress(lookedAtPixels);

				int y = fillRegion.y;
				int xFirst = fillRegion.xFirst;
				int xLast = fillRegion.xLast;

				// bmpRow may be the cached array for this row, so writing into it also updates the
				// cache, and later reads see the filled pixels.
				_readPixelsRow(y);
				for (int x = xFirst; x <= xLast; x++)// replace the target color with replacement color
					if (preserve)
					{
						// Preserve scales the replacement alpha by the pixel's own alpha. Pixel
						// alpha 128 with replacement alpha 128 gives 128*128/255 = 64.
						int color = bmp.getPixel(x, y);
						int alpha = Color.alpha(color) * Color.alpha(replacementColor) / 255;
						bmpRow[x] = Color.argb(alpha, Color.red(replacementColor), Color.green(replacementColor), Color.blue(replacementColor));
					}
					else
						bmpRow[x] = replacementColor;
				// The whole row is written back, although only xFirst..xLast changed.
				bmp.setRGB(0, y, w, 1, bmpRow, 0, w);// and commit the row

				// check the ones left and right
				if (xFirst > 0)
					_check(xFirst - 1, xFirst - 1, y);
				if (xLast < w - 1)
					_check(xLast + 1, xLast + 1, y);

				// check the current row, up and down
				if (y > 0)
					_check(xFirst, xLast, y - 1);
				if (y < h - 1)
					_check(xFirst, xLast, y + 1);
			}

			worker.onEndProgress("Filling");
		}

		/**
		 * Queues every maximal run of similar pixels on row y that touches xFirst..xLast. A run
		 * may extend left of xFirst and right past xLast. Needs 0 <= xFirst <= xLast < w and 0 <=
		 * y < h.
		 */
		protected void _check(int xFirst, int xLast, int y)
		{
			// get the row data according to y
			analysedRow = analysed[y];
			_readPixelsRow(y);

			// leave if all the pixels of the range were already looked at
			int x;
			// Returns early only when every pixel from xFirst to xLast is already non-UNCHECKED.
			for (x = xFirst; analysedRow[x] != STATE_UNCHECKED; x++)
				if (x >= xLast)
					return;

			// (xRangeStart, x) == region of pixels similar to the target color 
			int xRangeStart = -1;

			// move from left to right from the range start (xFirst)
			for (x = xFirst; x < w; x++)
			{
				// analyse the pixel unless we know it's there already
				boolean similar;
				if (analysedRow[x] == STATE_UNCHECKED)// pixel wasn't looked at
					similar = _analyse(x, y);
				else if (analysedRow[x] == STATE_SIMILAR)
					similar = true;// pixel was already looked at and it was similar
				else
					similar = false;// pixel was already queued, or looked at and it was different

				// if this is the first pixel on the row existing the previous queued region... we need to figure out its start
				if (x == xFirst && similar)
				{
					xRangeStart = xFirst;// start from the beginning
					// search backwards while the previous pixels are unchecked and similar
					while (xRangeStart - 1 >= 0 && analysedRow[xRangeStart - 1] == 0 && _analyse(xRangeStart - 1, y))
						xRangeStart--;
				}

				// determine if we are currently at the last pixel in a row
				boolean breakNext = false;
				// && binds tighter than ||, so this reads as: past the width, or (at or beyond
				// xLast and the next pixel was already looked at).
				if (x + 1 >= w || x + 1 >= xLast && analysedRow[x + 1] != STATE_UNCHECKED)// next position is out of bounds OR it's the last allowed pixel and is already looked at
					breakNext = true;

				// START the range -- just found a similar pixel (and no range was started)
				if (xRangeStart == -1)
				{
					if (similar)
						xRangeStart = x;
				}
				// END the range -- just found a different pixel after a similar range OR current pixel is last in row
				if (xRangeStart != -1 && (!similar || breakNext))
				{
					int xRangeLast;

					if (similar)
						xRangeLast = x;// extend till the current (last) pixel, which is similar too
					else
						xRangeLast = x - 1;// current pixel is different from the rest of the range --> it gets excluded

					// queue the similar region <xRangeStart..x>
					FillRegion fr = new FillRegion(xRangeStart, xRangeLast, y);
					// Marked QUEUED right away, so overlapping checks from other rows skip the
					// run.
					queue.add(fr);
					for (int xf = xRangeStart; xf <= xRangeLast; xf++)
						analysedRow[xf] = STATE_QUEUED;
					// reset range
					xRangeStart = -1;
				}

				// finish
				// break on xLast of different pixel, or doNotLook
				if (!similar && x > xLast || breakNext)
					return;
			}
		}

		/**
		 * Points bmpRow at row y, using the LRU cache. If the put fails, bmpRow is still set from
		 * the fresh read.
		 */
		void _readPixelsRow(int y)
		{
			if (y == bmpRowY)
				return;

			// check cache
			int[] newBmpRow = bmpRowsCache.get(y);
			if (newBmpRow != null)
				bmpRow = newBmpRow;// just use the cached reference
			else
			{
				bmpRow = bmp.getPixels(0, y, w, 1, null);
				try
				{
					bmpRowsCache.put(y, bmpRow);
				}
				catch (Throwable e)
				{
					e.printStackTrace();
					// try removing entries if we fail to put (OutOfMemory)
					bmpRowsCacheLimit = Math.min(bmpRowsCache.size(), bmpRowsCacheLimit - 1);
					Integer[] integers = bmpRowsCache.keySet().toArray(new Integer[0]);
					for (Integer key : integers)
						if (bmpRowsCache.size() > bmpRowsCacheLimit)
							bmpRowsCache.remove(key);
						else
							break;
				}
			}
			bmpRowY = y;
		}

		/**
		 * Analyse the current pixel position, update the global counters and return analysis result 
		 * @return isSimilar
		 */
		protected boolean _analyse(int x, int y)
		{
			// An exact ARGB match is always similar. Otherwise only RGB counts, and alpha is
			// ignored. With tol 31, a target red of 100 accepts 69..131.
			int c = bmpRow[x];
			boolean similar;
			if (c == targetColor)
				similar = true;
			else
			{
				int r = Color.red(c);
				int g = Color.green(c);
				int b = Color.blue(c);

				int r2 = Color.red(targetColor);
				int g2 = Color.green(targetColor);
				int b2 = Color.blue(targetColor);

				similar = Math.abs(r2 - r) <= tol && Math.abs(g2 - g) <= tol && Math.abs(b2 - b) <= tol;
			}

			analysedRow[x] = similar ? STATE_SIMILAR : STATE_DIFFERENT;
			// Counts every analysis.
			lookedAtPixels++;
			return similar;
		}

		/** Helper data type to encapsulate a horizontal fill region (pixels on the same row) */
		class FillRegion
		{
			/** x range from xFirst to xLast, both included */
			public int xFirst, xLast;
			public int y;

			public FillRegion(int xFirst, int xLast, int y)
			{
				this.xFirst = xFirst;
				this.xLast = xLast;
				this.y = y;
			}

			@Override
			public String toString()
			{
				return String.format(Locale.ENGLISH, "{FillRegion x:%d-%d y:%d}", xFirst, xLast, y);
			}
		}

	}

}
