/*
 * An ARGB image whose pixels live in a Raster, with its DataBuffer held either in RAM or in a VM
 * file. Every constructor and setPixels go through init, which needs a non-null event listener,
 * recycles any previous buffer and builds a fresh raster. Most public methods call
 * checkRecycledAndThrow before touching the raster. When DataBuffer.isSufficientRAM rejects the
 * pixel count, bulk work runs one row at a time and reports through ProgressEvents. Scaling
 * samples the nearest pixel, and drawImage blends through the composite context an Overlay
 * creates.
 */
package com.zalvotec.classes.java.awt.image;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

import com.zalvotec.BitmapEditor.Overlay;
import com.zalvotec.BitmapEditor.ProgressEvents;
import com.zalvotec.BitmapEditor.filters.image.RotateFilter;
import com.zalvotec.BitmapEditor.utils.LogBitmap;
import com.zalvotec.classes.java.awt.CompositeContext;
import com.zalvotec.classes.java.awt.Graphics2D;
import com.zalvotec.classes.java.awt.Image;
import com.zalvotec.classes.java.awt.Rectangle;

import java.io.File;
import java.io.IOException;

public class BufferedImage extends Image {

    /**
     * Taken from the static counter nextBufferedImageId, which each constructor increments, and
     * printed by toString.
     */
    public int bufferedImageId;
	/**
	 * Must be non-null whenever init runs, and recycle sets it to null.
	 */
	public ProgressEvents event;
	public enum ScaleMode {FORCED, FIT, FILL_CROPPED};
	private ColorModel cm;
    private Raster raster;
    /**
     * Set to TYPE_INT_ARGB by every init, whatever type a constructor was given.
     */
    private int imageType;
    public static int nextBufferedImageId = 0;

    public static final int TYPE_INT_RGB = 1;
    public static final int TYPE_INT_ARGB = 2;

    public BufferedImage(int w, int h, int imageType) throws IOException{
    	bufferedImageId = nextBufferedImageId++;
    	// let's ignore imageType, always ARGB is OK
        init(w, h);
    }
    /**
     * The listener is stored before init, because init throws on a null event.
     */
    public BufferedImage(int w, int h, ProgressEvents event) throws IOException{
    	bufferedImageId = nextBufferedImageId++;
    	this.event = event;
        init(w, h);
    }
    /**
     * src is handed to the buffer as the whole image, so it should hold w*h row-major ARGB values.
     */
    public BufferedImage(int w, int h, int[] src, ProgressEvents event) throws IOException{
    	bufferedImageId = nextBufferedImageId++;
    	this.event = event;
        init(w, h);
        setPixels(src, w, h);
    }
    /**
     * setBitmap decides between a single RAM copy and a row-by-row copy.
     */
    public BufferedImage(LogBitmap bmp, ProgressEvents event) throws IOException{
    	bufferedImageId = nextBufferedImageId++;
    	if(event==null) throw new IllegalArgumentException("Event is null");
    	this.event = event;
    	setBitmap(bmp);
    }
    /**
     * Copies bi. TYPE_RAM buffers are kept in RAM, TYPE_VM ones in a VM file. When forceVM is false and
     * RAM suffices, the pixels go into a RAM buffer. Otherwise a TYPE_RAM source gets a new file,
     * and a TYPE_VM source passes its own file to the new raster instead of copying pixels.
     */
    public BufferedImage(BufferedImage bi, boolean forceVM, ProgressEvents event) throws IOException{
    	bufferedImageId = nextBufferedImageId++;
    	if(event==null) throw new IllegalArgumentException("ERROR: event is null");
    	this.event = event;
    	if(bi.raster.dataBuffer.type==DataBuffer.TYPE_NONE){
    		throw new IllegalArgumentException("BufferedImage duplication failed! bi.raster.dataBuffer.type="+bi.raster.dataBuffer.type);
    	}
    	int w = bi.getWidth();
    	int h = bi.getHeight();
    	// w*h is the pixel count checked against available RAM. In this branch both source types
    	// are copied in full through getPixels.
    	if(forceVM==false && DataBuffer.isSufficientRAM(w*h)){
    		if(bi.raster.dataBuffer.type == DataBuffer.TYPE_RAM){
	    		init(w, h);
	    		raster.dataBuffer.setData(bi.getPixels());
	    	}else if(bi.raster.dataBuffer.type == DataBuffer.TYPE_VM){
	    		init(w, h);
	    		raster.dataBuffer.setData(bi.getPixels());
	    	}
    	}else{
    		if(bi.raster.dataBuffer.type == DataBuffer.TYPE_RAM){
    			// separate vm file for new image
	    		init(w, h, null, forceVM);
	    		raster.dataBuffer.setData(bi.getPixels());
	    	}else if(bi.raster.dataBuffer.type == DataBuffer.TYPE_VM){
	    		init(w, h, bi.raster.dataBuffer.getFile(), forceVM);
	    	}
    	}
    	// Reached with a null raster when bi's buffer type is neither TYPE_RAM nor TYPE_VM.
    	if(raster==null) throw new IllegalArgumentException("BufferedImage duplication failed, raster is null");
    }
    /**
     * Reuses bi's listener, so copying an image whose event was cleared by recycle fails the
     * null-event check.
     */
    public BufferedImage(BufferedImage bi) throws IOException{
    	this(bi, false, bi.event);
    }
    public BufferedImage(BufferedImage bi, ProgressEvents event) throws IOException{
    	this(bi, false, event);
    }

    public ColorModel getColorModel(){
        return cm;
    }

    public int getWidth(){
        return raster.getWidth();
    }
    public int getHeight(){
        return raster.getHeight();
    }
    public int getType(){
        return imageType;
    }
	public void setDataBufferType(int type) throws IOException{
	   	raster.dataBuffer.setType(type);
    }
	public int getDataBufferType(){
		return raster.dataBuffer.type;
	}


    public Raster getRaster(){
    	checkRecycledAndThrow();
        return raster;
    }

    /**
     * offset and scansize only size the array allocated when no output is given. The raster call
     * receives neither value.
     */
    public int[] getRGB(int startX, int startY, int w, int h, int[] optionalOutput, int offset, int scansize){
    	checkRecycledAndThrow();
    	int[] is = optionalOutput==null? new int[h*scansize+offset] : optionalOutput;
        return raster.getPixels(startX, startY, w, h, is);
    }
    // raster bulk get
    public int[] getPixels(int x, int y, int w, int h, int[] optionalOutput) {
    	checkRecycledAndThrow();
        return raster.getPixels(x, y, w, h, optionalOutput);
    }
    public BufferedImage getRectangleImage(Rect rect) throws IOException{
    	return getRectangleImage(rect.left, rect.top, rect.width(), rect.height());
    }
    /**
     * The rectangle must lie inside the image: x=10, w=20 on a 25-wide image gives 30>25 and
     * throws. The crop is a new image that shares this image's listener.
     */
    public BufferedImage getRectangleImage(int x, int y, int w, int h) throws IOException{
    	checkRecycledAndThrow();
    	int iw = getWidth();
    	int ih = getHeight();
    	if(x<0 || y<0 || x+w>iw || y+h>ih) throw new IllegalArgumentException("rectangle bounds exceed image size! x="+x+", y="+y+", w="+w+", h="+h+", iw="+iw+", ih="+ih);
    	int[] src = getPixels(x, y, w, h, null);
    	return new BufferedImage(w, h, src, event);
    }


    // raster bulk set
    public void setRGB(int startX, int startY, int w, int h, int[] rgbArray, int offset, int scansize){
    	checkRecycledAndThrow();
    	raster.setPixels(startX, startY, w, h, rgbArray);
    }

    // drawing
    public Graphics2D createGraphics(){
    	checkRecycledAndThrow();
        return new Graphics2D(this);
    }

    @Override
    public int getWidth(ImageObserver observer) {
    	checkRecycledAndThrow();
        return raster.getWidth();
    }
    @Override
    public int getHeight(ImageObserver observer) {
    	checkRecycledAndThrow();
        return raster.getHeight();
    }
    @Override
    public ImageProducer getSource() {
    	checkRecycledAndThrow();
    	return null;
    }
    public LogBitmap getBitmap(){
    	return getBitmap(null);
    }
    /**
     * With no output bitmap, an ARGB_8888 bitmap of this size is created. A bitmap that is passed
     * in must be at least w by h.
     */
    public LogBitmap getBitmap(LogBitmap optionalOutput){
    	checkRecycledAndThrow();
    	int w = getWidth();
    	int h = getHeight();
    	int[] colors = raster.dataBuffer.getData(true);
    	if(colors==null) throw new IllegalArgumentException("getBitmap() colors is null");
    	// if needs to create a new one
    	if(optionalOutput==null) optionalOutput = LogBitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
    	optionalOutput.setPixels(colors, 0, w, 0, 0, w, h);
    	return optionalOutput;
    }
    /**
     * There is no recycled check, because init recycles the old buffer anyway. For example, a
     * 4000x3000 bitmap asks about 12,000,000 pixels. If RAM is enough, one full array is read.
     * Otherwise a single-row array is reused for each row, with only start and end progress
     * reported.
     */
    public void setBitmap(LogBitmap bmp) throws IOException{
    	if(bmp==null) throw new IllegalArgumentException("ERROR: can not initialize null bitmap");
    	int w = bmp.getWidth();
    	int h = bmp.getHeight();
    	if(DataBuffer.isSufficientRAM(w*h)){
    		int[] pixels = new int[w*h];
    		bmp.getPixels(pixels, 0, w, 0, 0, w, h);
    		init(w, h);
    		raster.dataBuffer.setData(pixels);
    	}else{
    		int[] pixels = new int[w];
    		init(w, h);
    		if(event!=null){
    			event.onStartProgress("Copy image to buffer", h);
    		}
    		for(int i=0; i<h; i++){
    			bmp.getPixels(pixels, 0, w, 0, i, w, 1);
    			setRGB(0, i, w, 1, pixels, 0, w);
    		}
    		if(event!=null){
    			event.onEndProgress("Copy image to buffer");
    		}
    	}
    }
    public int getPixel(int x, int y){
    	checkRecycledAndThrow();
        return raster.getDataElements(x, y, null);
    }
    public int[] getPixels(){
    	checkRecycledAndThrow();
    	return raster.dataBuffer.getData();
    }
    public DataBuffer getBuffer(){
    	checkRecycledAndThrow();
    	return raster.dataBuffer;
    }

    /**
     * This replaces the whole image through init, so the size may change. src must match w*h.
     */
    public void setPixels(int[] src, int w, int h) throws IOException{
        init(w, h);
        raster.dataBuffer.setData(src);
    }
    public void setPixel(int x, int y, int color){
    	checkRecycledAndThrow();
    	// it's always ARGB, use SampleModel own function to place data
    	raster.sampleModel.setSample(x, y, 0, color, raster.dataBuffer);
    }
    /**
     * The intersection is worked out in bi's coordinates by shifting this image by (-x,-y). For
     * example, a 100x100 bi at x=-30, y=20 on a 200x50 target intersects at (30,0,70,30). bi is
     * read from (30,0) and written at (0,20). Pixels are copied without blending.
     */
    public void drawImageReplace(BufferedImage bi, int x, int y){
    	checkRecycledAndThrow();
    	Rectangle from = new Rectangle(0, 0, bi.getWidth(), bi.getHeight());
    	Rectangle to = new Rectangle(-x, -y, getWidth(), getHeight());
    	Rectangle intersection = from.intersection(to);
    	if(intersection!=null){
    		int minX = intersection.x;
    		int minY = intersection.y;
    		int w = intersection.width;
    		int h = intersection.height;
    		int[] pixelsAbove = bi.getRGB(minX, minY, w, h, null, 0, w);
    		raster.setDataElements(Math.max(x, 0), Math.max(y, 0), w, h, pixelsAbove);
    	}
    }
    /**
     * Finds the box of non-transparent pixels, with right and bottom exclusive. A single opaque
     * pixel at (3,5) gives Rect(3,5,4,6). This uses event directly, so the listener must be set.
     */
    public Rect getAutocropBounds(){
    	checkRecycledAndThrow();
    	int w = getWidth();
		int h = getHeight();
		int x1 = -1;
		int y1 = -1;
		int x2 = -1;
		int y2 = -1;
		boolean foundT = false;
		boolean foundB = false;
		boolean foundL = false;
		boolean foundR = false;
		event.onStartProgress("Calculating bounds", h);
		top:
		for(int y=0; y<h; y++){
			int[] pixels = getPixels(0, y, w, 1, null);
			for(int x=0; x<w; x++){
				int color = pixels[x];
				if(Color.alpha(color)!=0){
					if(y1==-1) y1 = y;
					if(x1==-1 || x1>x) x1 = x;
					if(x2==-1 || x2<x) x2 = x;
					// y1 was set just above, so foundT turns true at the first opaque pixel.
					if(y1!=-1) foundT = true;
					if(x1==0) foundL = true;
					if(x2==w-1) foundR = true;
					if(foundT && foundL && foundR) break top;
				}
			}
			// If no opaque pixel is found by the last row, an empty Rect is returned before the
			// bottom scan.
			if(foundT==false && y==h-1) return new Rect(0, 0, 0, 0);
		}
		// Scanning upward, the first row with any opaque pixel is the bottom edge.
		for(int y=h-1; y>=0; y--){
			int[] pixels = getPixels(0, y, w, 1, null);
			for(int x=0; x<w; x++){
				int color = pixels[x];
				if(Color.alpha(color)!=0){
					y2 = y;
					foundB = true;
					break;
				}
			}
			if(foundB){
				break;
			}
		}
		event.onEndProgress("Calculating bounds");
		return new Rect(x1, y1, x2+1, y2+1);
    }
    /**
     * Scaling runs before rotation. Only intermediate copies made here are recycled; src is left
     * untouched.
     */
    public void drawImage(BufferedImage src, int x, int y, int w, int h, float rotateAngle, Overlay c) throws IOException{
    	checkRecycledAndThrow();
    	// preprocessing, take care of scale and then rotation
    	BufferedImage bi;
    	boolean isCopy = false;
    	if(w!=src.getWidth() || h!=src.getHeight()){
        	bi = src.scaleForced(w, h);
        	isCopy = true;
    	}else{
    		bi = src;
    	}
    	if(rotateAngle!=0){
    		BufferedImage bi_rotated = new RotateFilter(rotateAngle, true, event).filter(bi, null);
    		// Once rotated, the scaled intermediate is no longer needed.
    		if(isCopy) bi.recycle();
    		bi = bi_rotated;
    		isCopy = true;
    	}
    	// actual drawing
    	drawImage(bi, x, y, c);
    	if(isCopy) bi.recycle();
    }
    /**
     * A null overlay defaults to Overlay(1.0f, 0x00000000, event). The overlapping region is found
     * as in drawImageReplace. The above and under pixels are copied into two equal-size rasters
     * and composed into a third. The result is then written back at the clipped position.
     */
    public void drawImage(BufferedImage bi, int x, int y, Overlay c) throws IOException{
    	checkRecycledAndThrow();
    	if(c==null) c = new Overlay(1.0f, 0x00000000, event);
    	Rectangle from = new Rectangle(0, 0, bi.getWidth(), bi.getHeight());
    	Rectangle to = new Rectangle(-x, -y, getWidth(), getHeight());
    	Rectangle intersection = from.intersection(to);
    	if(intersection!=null){
    		int minX = intersection.x;
    		int minY = intersection.y;
    		int w = intersection.width;
    		int h = intersection.height;
    		int[] pixelsAbove = bi.getRGB(minX, minY, w, h, null, 0, w);
    		int[] pixelsUnder = raster.getDataElements(Math.max(x, 0), Math.max(y, 0), w, h, null);
    		Raster rA = new Raster(w, h, event);
    		rA.dataBuffer.setData(pixelsAbove);
    		Raster rU = new Raster(w, h, event);
    		rU.dataBuffer.setData(pixelsUnder);
    		Raster rF = new Raster(w, h, event);
    		CompositeContext cc = c.createContext(bi.cm, cm, null);
    		cc.compose(rA, rU, rF);
    		// calculation done, copy result back
    		if(DataBuffer.isSufficientRAM(w*h)){
    			raster.setDataElements(Math.max(x, 0), Math.max(y, 0), w, h, rF.dataBuffer.getData());
    		}else{
    			event.onStartProgress("Overlaying", h);
    			int dstX = Math.max(x, 0);
    			int dstY = Math.max(y, 0);
    			for(int i=0; i<h; i++){
    				event.onProgress(i);
    				int[] pixels = rF.dataBuffer.getData(i*w, w);
    				raster.setDataElements(dstX, dstY+i, w, 1, pixels);
    			}
    			event.onEndProgress("Overlaying");
    		}
    	}
    }
    /**
     * Copies only where r's bounds overlap this raster, at the same coordinates in both.
     */
    public void setData(Raster r){
    	checkRecycledAndThrow();
    	Rectangle from = r.getBounds();
    	Rectangle to = raster.getBounds();
    	// raster bounds may be smaller than r.bounds! (use intersection in all cases!)
    	Rectangle intersection = to.intersection(from);
    	int minX = intersection.x;
		int minY = intersection.y;
		int w = intersection.width;
		int h = intersection.height;
		int[] data = null;
		data = r.getDataElements(minX, minY, w, h, data);
    	raster.setDataElements(minX, minY, w, h, data);
    }
    private void init(int w, int h) throws IOException{
    	init(w, h, null);
    }
    private void init(int w, int h, File srcFile) throws IOException{
    	init(w, h, srcFile, false);
    }
    /**
     * The old buffer is recycled before the raster field is replaced, since no reference to it is
     * kept afterwards. Sizes of zero or less are rejected.
     */
    private void init(int w, int h, File srcFile, boolean forceVM) throws IOException{
    	if(w<=0 || h<=0) throw new IllegalArgumentException("Invalid size! w="+w+", h="+h);
    	if(event==null) throw new IllegalArgumentException("ERROR: event is null");
    	recycleData();
        cm = ColorModel.getRGBdefault();
        raster = new Raster(w, h, srcFile, forceVM, event);
        imageType = TYPE_INT_ARGB;
    }
    public BufferedImage scale(int w, int h, ScaleMode mode) throws IOException{
    	return mode==ScaleMode.FIT? scaleToFit(w,h)
		: mode==ScaleMode.FILL_CROPPED? scaleAndCropToFill(w,h)
		: scaleForced(w,h);
    }
	/**
	 * Keeps the aspect ratio inside w by h: 400x200 into 100x100 gives r=min(0.25,0.5)=0.25 and a
	 * 100x50 result. Each side is at least 1.
	 */
	public BufferedImage scaleToFit(int w, int h) throws IOException{
    	float r = Math.min((float)w/getWidth(), (float)h/getHeight());
    	int tw = Math.max(Math.round(getWidth()*r), 1);
    	int th = Math.max(Math.round(getHeight()*r), 1);
    	return scaleForced(tw, th);
    }
    /**
     * Scales to cover w by h, then crops the center. For 400x200 into 100x100, r=0.5, so sw=sh=200
     * and sx=100, sy=0. The center 200x200 region becomes 100x100.
     */
    public BufferedImage scaleAndCropToFill(int w, int h) throws IOException{
    	float r = Math.max((float)w/getWidth(), (float)h/getHeight());
    	int sw = Math.round(w/r);
    	int sh = Math.round(h/r);
    	int sx = (getWidth() - sw)/2;
    	int sy = (getHeight() - sh)/2;
    	return scaleForced(sx, sy, sw, sh, w, h);
    }
    /**
     * Stretches the whole image to w by h, ignoring the aspect ratio.
     */
    public BufferedImage scaleForced(int w, int h) throws IOException{
    	if(w<=0 || h<=0) throw new IllegalArgumentException("Invalid scale size: w="+w+", h="+h);
    	int srcW = getWidth();
    	int srcH = getHeight();
    	float scaleX = (float)w/srcW;
    	float scaleY = (float)h/srcH;
    	return scaleForced(0, 0, srcW, srcH, scaleX, scaleY, w, h);
	}
	/**
	 * The scale factors come from the source region, so that region maps exactly onto w by h.
	 */
	public BufferedImage scaleForced(float srcX, float srcY, float srcW, float srcH, int w, int h) throws IOException{
		return scaleForced(srcX, srcY, srcW, srcH, w/srcW, h/srcH, w, h);
	}
    /**
     * Nearest-neighbour sampling: destination (x,y) reads source ((int)(x/scaleX+srcX),
     * (int)(y/scaleY+srcY)), clamped to the last column and row. With scaleY=2, rows 0 and 1 both
     * read source row 0. A zero-sized source region throws an Error.
     */
    public BufferedImage scaleForced(float srcX, float srcY, float srcW, float srcH, float scaleX, float scaleY, int w, int h) throws IOException{
    	checkRecycledAndThrow();
    	if(srcW==0 || srcH==0) throw new Error("Empty image scaling");
    	// create destination bufferedImage
    	BufferedImage bi = new BufferedImage(w, h, event);
    	// the whole algorithm works on a reversed scale
    	int iw = getWidth();
    	int ih = getHeight();
    	float mX = 1/scaleX;
    	float mY = 1/scaleY;
		if(event!=null){
			event.onStartProgress("Scaling large image", h);
		}
    	int prevIY = -1;
		int ix, iy;
		int[] srcPixels = new int[iw];
		int[] dstPixels = new int[w];
    	for(int y=0; y<h; y++){
    		iy = (int)(y*mY+srcY);
    		if(iy>ih-1) iy = ih-1;
    		if(prevIY!=iy){
    			// all pixels of this row get at once to speed up
    			raster.getPixels(0, iy, iw, 1, srcPixels);
    		}
    		for(int x=0; x<w; x++){
    			ix = (int)(x*mX+srcX);
    			if(ix>iw-1) ix = iw-1;
    			dstPixels[x] = srcPixels[ix];
    		}
    		// bulk setting optimization
    		bi.setRGB(0, y, w, 1, dstPixels, 0, w);
    		if(event!=null){
    			event.onProgress(y);
    		}
    	}
		if(event!=null){
			event.onEndProgress("Scaling large image");
		}
        return bi;
    }
    /**
     * Fills the whole image, so clear(0) makes every pixel transparent.
     */
    public void clear(int color){
    	fillRect(color, 0, 0, getWidth(), getHeight());
    }
    public void fillRect(int color, Rect rect) {
    	fillRect(color, rect.left, rect.top, rect.width(), rect.height());
    }
    /**
     * The rectangle is clipped against the image the same way drawImage clips. For example,
     * fillRect(c, -5, 0, 10, 10) on a 100x100 image fills columns 0 to 4.
     */
    public void fillRect(int color, int x, int y, int rectW, int rectH) {
    	checkRecycledAndThrow();
    	Rectangle from = new Rectangle(0, 0, rectW, rectH);
    	Rectangle to = new Rectangle(-x, -y, getWidth(), getHeight());
    	Rectangle intersection = from.intersection(to);
    	if(intersection!=null){
    		int w = intersection.width;
    		int h = intersection.height;
	        if(DataBuffer.isSufficientRAM(w*h)){
	        	// fill in destination raster
		        int[] newPixels = new int[w*h];
		    	// New int arrays start at zero, so a color of 0 skips the loop.
		    	if(color!=0) for(int i=0; i<w*h; i++) newPixels[i] = color;
		    	raster.setDataElements(Math.max(x, 0), Math.max(y, 0), w, h, newPixels);
	        }else{
	        	int startY = Math.max(y, 0);
	        	event.onStartProgress("Filling color", (h-startY));
	        	int[] newPixels = new int[w];
	    		if(color!=0) for(int i=0; i<w; i++) newPixels[i] = color;
		        // Writes h rows starting at the clipped top row, reusing one filled row array.
		        for(int i=startY; i<startY+h; i++){
		        	raster.setDataElements(Math.max(x, 0), i, w, 1, newPixels);
		        }
	        	event.onEndProgress("Filling color");
	        }
    	}
    }
    public boolean isRecycled(){
    	return raster.dataBuffer.recycled;
    }
    protected void checkRecycledAndThrow(){
    	raster.dataBuffer.checkRecycledAndThrow();
    }
    private void recycleData() throws IOException{
    	if(raster!=null){
    		raster.dataBuffer.recycle();
    	}
    }
    /**
     * After this, methods that need the listener, such as init and getAutocropBounds, fail.
     */
    public void recycle() throws IOException{
    	// detach the event listener
    	if(event!=null){
    		event = null;
    	}
    	recycleData();
    }
    @Override
    @SuppressLint("DefaultLocale")
    public String toString(){
    	// Only buffer type TYPE_VM is reported as VM; any other type shows as RAM.
    	String s = raster.dataBuffer.type==DataBuffer.TYPE_VM? "VM" : "RAM";
    	return String.format("{BufferedImage %d [%dx%d] %s}", bufferedImageId, getWidth(), getHeight(), s);
    }
	/**
	 * Returns the size plus a marker: '#' for VM, '*' for RAM, '?' for any other type. For
	 * example, "640x480*". The recycled check is skipped, so this also works on recycled images.
	 */
	public String getMemoryInfo(){
		StringBuffer sb = new StringBuffer();
		sb.append(raster.getWidth()+"x"+raster.getHeight());
		if(raster.dataBuffer.type==DataBuffer.TYPE_VM){
			sb.append('#');
		}else if(raster.dataBuffer.type==DataBuffer.TYPE_RAM){
			sb.append('*');
		}else{
			sb.append('?');
		}
		if(isRecycled()){
			sb.append("!!RECYCLED!!");
		}
		return sb.toString();
	}
}
