package com.zalvotec.BitmapEditor.filters.image;

import com.zalvotec.BitmapEditor.ProgressEvents;
import com.zalvotec.BitmapEditor.utils.CoreExecutor;
import com.zalvotec.classes.java.awt.image.BufferedImage;
import com.zalvotec.classes.java.awt.image.Raster;

import java.io.IOException;

/**
 * This abstract class can be used as a base for writing your own simple BufferedImageOp filters. You only have to override the filterRGB(int x, int y, int rgb) method.
 */
public abstract class AbstractPointFilter extends AbstractPartialBufferedImageOp {

	protected boolean canFilterIndexColorModel = false;
	
	AbstractPointFilter(ProgressEvents event){
		super(event);
	}

	public BufferedImage filter(BufferedImage src) throws IOException  {
		return filter(src, null);
	}

	@Override
	public BufferedImage filter(BufferedImage src, BufferedImage dst) throws IOException  {
		if (dst==null)
			dst = createCompatibleDestImage(src, null);
		// This runs before filtering so subclasses can prepare size-dependent state; the default
		// does nothing.
		setDimensions(src.getWidth(), src.getHeight());

		return applyFilter(src, dst);
	}

	public BufferedImage applyFilter(BufferedImage src, final BufferedImage dst) throws IOException{
		final int width = src.getWidth();
		final int height = src.getHeight();
		final Raster srcRaster = src.getRaster();
		final Raster dstRaster = dst.getRaster();
		
		final int prOffsetX=getPartialRenderOffsetX();
		final int prOffsetY=getPartialRenderOffsetY();

		// Each worker thread gets its own row buffer, so rows processed concurrently never share
		// an array.
		final ThreadLocal<int[]> inPixelsCache = new ThreadLocal<int[]>(){
			@Override
			protected int[] initialValue() {
				return new int[width];
			}
		};

		event.onStartProgress("Applying effect", height);
		
		// Images under 100000 pixels prefer a single thread; for example, 300x300 is 90000.
		final CoreExecutor executor = new CoreExecutor(event).setPreferSingleThreaded(width*height<100000);
		for (int y = 0; y < height; y++) {
		 	final int yf=y;
			Runnable r=new Runnable(){
				@Override
				public void run() {
					// A true return from onProgress skips this row, leaving its dst pixels
					// untouched.
					if (event.onProgress(executor.getProgress()))
						return;
					int[] inPixels = inPixelsCache.get();
					srcRaster.getDataElements(0, yf, width, 1, inPixels);
					
					int prox=prOffsetX;
					// filterRGB receives coordinates in the full image, so a partial render lines
					// up with a full one.
					int oy=prOffsetY+yf;
					for (int x = 0; x < width; x++)
						inPixels[x]=filterRGB(prox+x, oy, inPixels[x]);
					
					dstRaster.setDataElements(0, yf, width, 1, inPixels);
				}
			};
			executor.submit(r);
		}
		
		executor.executeAllTasks();
		
		event.onEndProgress("Applying effect");
		return dst;
	}

	/**
	* Set the dimensions for the image being filtered. This can be used by subclasses that need to know the image dimensions before beginning the filter operation.
	*/
	public void setDimensions(int width, int height) {
	}

	/**
	* This method must be implemented by filters.
	* 
	* @param x 		the x position of the pixel being filtered
	* @param y 		the y position of the pixel being filtered
	* @param rgb 	the RGB value of the pixel
	* @return 		the new RGB value of the pixel
	*/
	public abstract int filterRGB(int x, int y, int rgb);
}
