package com.zalvotec.classes.java.awt.image;

import com.zalvotec.BitmapEditor.ProgressEvents;
import com.zalvotec.classes.java.awt.internal.nls.Messages;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.IntBuffer;
import java.util.Arrays;

public class SampleModel {
	
    /**
	Logs TAG
    */
	private final String TAG = "SampleModel";
	
    /** 
     * Progress events callback. 
     *  
     * @see com.zalvotec.BitmapEditor.ProgressEvents
     */
    ProgressEvents event;   
       
    /**
	The data transfer type
    */
	protected int dataType;

    /**
	The width
    */
	protected int width;

    /**
	The height
    */
	protected int height;

    /**
	The number of bands
    */
	protected int numBands;

    /**
	Pixel Stride
    */
	protected int pixelStride;

    /**
	Scanline Stride
    */
	protected int scanlineStride;

    /**
	Band offsets
    */
	protected int bandOffsets[];
    
    /**
	the number of banks
    */
	protected int numBanks;
    /**
	Bank indices
    */
	protected int bankIndices[];
	
	/**
     * <p>
     * Creates a new SampleModel object with the specified parameters.
     * </p>
     * 
     * @param dataType
     *            the data type to transfer.
     * @param w
     *            the width.
     * @param h
     *            the height.
     * @param pixelStride
     *            the pixel stride.
     * @param scanlineStride
     *            the scanline stride.
     * @param bandOffsets
     *            the band offsets.
     * @param event 
     * 			  the picture processing progress events callback
     * @see com.zalvotec.BitmapEditor.ProgressEvents
     */
    public SampleModel(int dataType, int w, int h, int pixelStride,
            int scanlineStride, int bandOffsets[],
            ProgressEvents event) {
    	this.event = event;
        // Reading the length first means a null bandOffsets throws NullPointerException before any
        // other argument is checked.
        int numBands = bandOffsets.length;
        if ((w <= 0) || (h <= 0)) {
            throw new IllegalArgumentException(Messages.getString(
                    "awt.22E w or h is less than or equal to zero: w=" + w + ",h=" + h));
        }

        // The product is taken in double so that w * h cannot wrap around in int. For example, w =
        // h = 50000 gives 2.5e9, which int multiplication would turn negative so that it passed
        // this check.
        if (((double) w * h) >= (Integer.MAX_VALUE)) {
            throw new IllegalArgumentException(Messages.getString("awt.22F")); 
        }

        // Only types 0 through 5 and 32 are accepted; every other value is rejected here.
        if (dataType < 0 || ( dataType > 5 && dataType != 32) ){ 
            throw new IllegalArgumentException(Messages.getString("awt.230")); 
        }

        if (numBands < 1) {
            throw new IllegalArgumentException(Messages.getString("awt.231")); 
        }
        this.dataType = dataType;
        this.width = w;
        this.height = h;
        this.numBands = numBands;
        // A stride of zero is allowed; only negative strides are rejected. With pixelStride 0,
        // every pixel of a row maps to the same element.
        if (pixelStride < 0) { 
            throw new IllegalArgumentException(Messages.getString("awt.24B")); 
        }

        if (scanlineStride < 0) { 
            throw new IllegalArgumentException(Messages.getString("awt.24C")); 
        }

        this.pixelStride = pixelStride;
        this.scanlineStride = scanlineStride;
        // The array is cloned so that later changes to the caller's array do not alter this model;
        // the getters return clones as well.
        this.bandOffsets = bandOffsets.clone();
        this.numBands = bandOffsets.length;
        // This constructor puts every band in bank 0, so there is one bank and bankIndices is all
        // zeros.
        this.numBanks = 1;
        this.bankIndices = new int[numBands];
        for (int i = 0; i < numBands; i++) {
            this.bankIndices[i] = 0;
        }        
    } 

    /**
     * <p>
     * Creates new SampleModel object with the specified parameters.
     * </p>
     * 
     * @param dataType
     *            the data type to transfer.
     * @param w
     *            the width.
     * @param h
     *            the height.
     * @param pixelStride
     *            the pixel stride.
     * @param scanlineStride
     *            the scanline stride.
     * @param bankBitIndices
     *            the bank indices.
     * @param bandOffsets
     *            the band offsets.
     */
    public SampleModel(int dataType, int w, int h, int pixelStride,
            int scanlineStride, int bankBitIndices[], int bandOffsets[]) {

        // This constructor never sets event, so models built here have a null event, including
        // those returned by createSubsetSampleModel and createCompatibleSampleModel.
        int numBands = bandOffsets.length;
        int maxBand = -1;
        if ((w <= 0) || (h <= 0)) {
            throw new IllegalArgumentException(Messages.getString("awt.22E")); 
        }

        if (((double) w * h) >= Integer.MAX_VALUE) {
            throw new IllegalArgumentException(Messages.getString("awt.22F")); 
        }

        if (dataType < 0 || ( dataType > 5 && dataType != 32)) { 
            throw new IllegalArgumentException(Messages.getString("awt.230")); 
        }

        if (numBands < 1) {
            throw new IllegalArgumentException(Messages.getString("awt.231")); 
        }
        this.dataType = dataType;
        this.width = w;
        this.height = h;
        this.numBands = numBands;
        if (pixelStride < 0) { 
            throw new IllegalArgumentException(Messages.getString("awt.24B")); 
        }

        if (scanlineStride < 0) { 
            throw new IllegalArgumentException(Messages.getString("awt.24C")); 
        }

        // Bank indices and band offsets must pair one to one.
        if (bankBitIndices.length != bandOffsets.length) {
            throw new IllegalArgumentException(Messages.getString("awt.24D")); 
        }

        this.pixelStride = pixelStride;
        this.scanlineStride = scanlineStride;
        this.bandOffsets = bandOffsets.clone();
        this.bankIndices = bankBitIndices.clone();
        this.numBands = bandOffsets.length;
        // The bank count is the highest index plus one, so gaps count as banks. For example,
        // indices {0, 2} give 3 banks.
        for (int i = 0; i < bankBitIndices.length; i++) {
            if (bankBitIndices[i] < 0) {
                throw new IllegalArgumentException(Messages.getString(
                        "awt.24E", i)); 
            }

            if (bankBitIndices[i] > maxBand) {
                maxBand = bankBitIndices[i];
            }
        }
        this.numBanks = maxBand + 1;
    }

    /**
     * Returns the first-band sample of a pixel.
     * 
     * @param x
     *            the x.
     * @param y
     *            the y.
     * @param inData
     *            not used.
     * @param data
     * 			  the data container	
     * @return the sample of band 0 at (x, y).
     */
    public int getDataElements(int x, int y, Object inData, DataBuffer data) {
        // inData is ignored; only band 0 of the pixel is returned.
        Integer integerValue = getSample(x, y, 0, data);
        return integerValue.intValue();
    }

    /**
     * Stores an integer pixel as the band 0 sample; only the int data type
     * is supported.
     * @param x
     *            the x.
     * @param y
     *            the y.
     * @param srcPixel
     *            the source pixel.
     * @param data
     * 			  The DataBuffer instance	
     */
    public void setDataElements(int x, int y, int srcPixel, DataBuffer data) {

        // Coordinates are checked before the type, so out-of-range coordinates throw
        // ArrayIndexOutOfBoundsException whatever the data type is.
        if (x < 0 || y < 0 || x >= width || y >= height) {
            throw new ArrayIndexOutOfBoundsException(Messages
                    .getString("awt.63")); 

        }

        // Only type 3 is stored; any other data type throws here.
        switch (dataType) {
        case 3:
        	setSample(x, y, 0, srcPixel, data);
        	break;
        default:
        	throw new IllegalArgumentException("dataType is invalid");   
        }
    }

    /**
     * Checks the equalities between two SampleModels.
     */
    @Override
    public boolean equals(Object o) {
        if ((o == null) || !(o instanceof SampleModel)) {
            return false;
        }
        SampleModel sm = (SampleModel) o;
        // Only layout fields are compared; event plays no part in equality.
        return (this.width == sm.width) && (this.height == sm.height)
                && (this.numBands == sm.numBands)
                && (this.dataType == sm.dataType)
                && Arrays.equals(this.bandOffsets, sm.bandOffsets)
                && Arrays.equals(this.bankIndices, sm.bankIndices)
                && (this.numBands == sm.numBands)
                && (this.numBanks == sm.numBanks)
                && (this.scanlineStride == sm.scanlineStride)
                && (this.pixelStride == sm.pixelStride);
    }

    /**
     * Creates a new sampleModel from a subset of the bands of the current
     * sample model.
     */
    public SampleModel createSubsetSampleModel(int bands[]) {
        if (bands.length > numBands) {
            try {
				throw new Exception(Messages.getString("awt.64"));
			} catch (Exception e) {
				e.printStackTrace();
			}
        }
        // The subset keeps this model's dimensions and strides. A band may be listed more than
        // once, and each entry of bands must be a valid band index or the array access throws.
        int newBankIndices[] = new int[bands.length];
        int newBandOffsets[] = new int[bands.length];
        for (int i = 0; i < bands.length; i++) {
            newBankIndices[i] = bankIndices[bands[i]];
            newBandOffsets[i] = bandOffsets[bands[i]];
        }
        return new SampleModel(dataType, width, height, pixelStride,
                scanlineStride, newBankIndices, newBandOffsets);
    }

    /**
     * Creates a new SampleModel with same layout as the current one, but with
     * new dimensions.
     */
    public SampleModel createCompatibleSampleModel(int w, int h) {
        // The scanline stride is recomputed as pixelStride * w, so the new rows are packed with no
        // padding. For example, pixelStride 1 and w 640 give a stride of 640, whatever this
        // model's stride is.
        return new SampleModel(dataType, w, h, pixelStride, pixelStride * w,
                bankIndices, bandOffsets);
    } 

    /**
     * Returns all samples for defined pixel.
     * 
     * @param x
     *            the x.
     * @param y
     *            the y.
     * @param iArray
     *            the i array.
     * @param data
     *            the data.
     * @return the all samples for defined pixel.
     */
    public int[] getPixel(int x, int y, int iArray[], DataBuffer data) {
        int pixels[];
        // With a null array, a new one of numBands ints is returned. A supplied array is filled in
        // place and must hold at least numBands ints.
        if (iArray == null) {
            pixels = new int[numBands];
        } else {
        	pixels = iArray;
        }
        for (int i = 0; i < numBands; i++) {
        	pixels[i] = getSample(x, y, i, data);
        }
        return pixels;
    } 

    /**
     * Sets all samples for defined pixel.
     * 
     * @param x
     *            the x.
     * @param y
     *            the y.
     * @param iArray
     *            the i array.
     * @param data
     *            the data.
     */
    public void setPixel(int x, int y, int iArray[], DataBuffer data) {
        for (int i = 0; i < numBands; i++) {
            setSample(x, y, i, iArray[i], data);
        }
    } 

    /**
     * Get a block of pixels' values.
     * 
     * @param x
     *            the x.
     * @param y
     *            the y.
     * @param w1
     *            the width.
     * @param h1
     *            the height.
     * @param outPixels
     *            the out pixels.
     * @param data
     *            the data. 
     * @return the pixels.
     */
    public int[] getPixels(int x, int y, int w1, int h1, int[] outPixels,
            DataBuffer data) {
        if ((x < 0) || (y < 0
                || (x + w1) > width
                || (y + h1) > height
					|| w1 <= 0
					|| h1 <= 0)) {
            throw new ArrayIndexOutOfBoundsException(Messages.getString("Coordinates are not in bounds: "
                    + "getPixels(x="+x+", y="+y+", w="+w1+", h="+h1
                    +", outPixels.length="+(outPixels!=null?outPixels.length:"?")
                    +", data="+data+")")); 
        }
        // A caller-supplied array must hold at least w1 * h1 * numBands ints.
        if (outPixels != null && outPixels.length < w1*h1*numBands) {
            throw new IllegalArgumentException(
                    "outPixels size ("+outPixels.length
                    +") is too small for size "+(w1)+"x"+(h1)); 
        }
        
        int[] data2 = null;
        if (h1 == 1)  {
        	 // The block reads address row i at scanlineStride * i + x and take w1 consecutive
        	 // elements, ignoring pixelStride and band offsets. They match getSample only for one
        	 // element per pixel at offset 0.
        	 data2 = data.getDataInto(scanlineStride * y + x, w1, outPixels, 0);
        } else {
	 		if (outPixels != null) {
	            data2 = outPixels;
	        } else {
	            data2 = new int[w1 * h1 * numBands];
	        }
	        IntBuffer buf = IntBuffer.wrap(data2);
	        int dstOffset = 0;
	        for (int i = y; i < y + h1; i++) {
	        	int[] buf2 = data.getData(scanlineStride * i + x, w1);
	            ((Buffer) buf).position(dstOffset);
	            buf.put(buf2, 0, buf2.length);
	            dstOffset += w1;
	        }
	    }
        return data2;
    } 

    /**
     * Store an array of pixels to the DataBuffer.
     * 
     * @param x
     *            the x.
     * @param y
     *            the y.
     * @param w1
     *            the width.
     * @param h1
     *            the height.
     * @param iArray
     *            the pixel.
     * @param data
     *            the data.
     */
    public void setPixels(int x, int y, int w1, int h1, int iArray[],
            DataBuffer data) {
        if (x < 0 || y < 0 || (x + w1) > width || (y + h1) > height) {
        	throw new ArrayIndexOutOfBoundsException(Messages.getString("Coordinates are not in bounds: "
                    + "setPixels(x="+x+", y="+y+", w="+width+", h="+height
                    +", iArray="+iArray+",data="+data+")")); 
        }

        // When x is 0 and w1 equals the stride, the rows are contiguous, so the whole iArray is
        // written in one call from row y. For example, with stride 640, row 10 starts at element
        // 6400. In this case the length of iArray, not h1, decides how many elements change.
        if (x == 0 && w1 == scanlineStride) {
            data.setData(iArray, scanlineStride * y);
        } else {
            // One row buffer is reused for every row; row i is taken from iArray at (i - y) * w1.
            int[] iArray2 = new int[w1];
            int srcOffset;
            for (int i = y; i < y + h1; i++) {
                srcOffset =  (i - y)* w1;

                System.arraycopy(iArray, srcOffset, iArray2, 0, w1);
                data.setData(iArray2, scanlineStride * i + x);
            }              
        }
    }

    /**
     * Sets the sample.
     * 
     * @param x
     *            the x.
     * @param y
     *            the y.
     * @param b
     *            the b.
     * @param pixel
     *            the sample.
     * @param data
     *            the data.
     */
    public void setSample(int x, int y, int b, int pixel, DataBuffer data) {

        if (x < 0 || y < 0 || x >= width || y >= height) {
            throw new ArrayIndexOutOfBoundsException(Messages.getString("Coordinates are not in bounds: "
                    + "x="+x+", y="+y+", w="+width+", h="+height)); 
        }
        // The element index is scanlineStride * y + pixelStride * x + bandOffsets[b]. With stride
        // 100, pixelStride 3 and offsets {0, 1, 2}, pixel (4, 2) band 1 is 200 + 12 + 1 = 213.
        // bankIndices is not used, and b is only checked by the array access.
        data.setElem((scanlineStride * y + pixelStride * x + bandOffsets[b]), (int)pixel);
        return;
    }

    /**
     * Returns the samples within one pixel.
     * 
     * @param x
     *            the x.
     * @param y
     *            the y.
     * @param b
     *            the b.
     * @param data
     * 			  the data container 
     * @return the samples within one pixel.
     */
    public int getSample(int x, int y, int b, DataBuffer data) {

        if (x < 0 || y < 0 || x >= width || y >= height) { 
            throw new ArrayIndexOutOfBoundsException("x="+x+", y="+y
                    +", w="+width+", h="+height);
        }
        // This uses the same index formula as setSample, so a value written there reads back here.
        return data.getElem(scanlineStride * y + pixelStride * x + bandOffsets[b]);
    } 

    /**
     * Returns the samples of all pixels within the specified region, one array element per pixel.
     * 
     * @param x
     *            the x.
     * @param y
     *            the y.
     * @param w1
     *            the width.
     * @param h1
     *            the height.
     * @param b
     *            the b.
     * @param iArray
     *            the i array.
     * @param data
     *            the data.
     * @return the samples.
     */
    public int[] getSamples(int x, int y, int w1, int h1, int b, int iArray[],
            DataBuffer data) {

        if ((x < 0) || (y < 0) || ((x + w1) > width) || ((y + h1) > height)) {
            throw new ArrayIndexOutOfBoundsException(Messages.getString("awt.63")); 
        }
        int[] samples;
        int counter = 0;
        if (iArray == null) {
            samples = new int[w1 * h1];
        } else {
            samples = iArray;
        }
        if (data == null) { 
            throw new NullPointerException(Messages.getString("awt.295")); 
        }

        // Samples are stored row by row: pixel (j, i) goes to (i - y) * w1 + (j - x). A supplied
        // iArray must hold w1 * h1 ints.
        for (int i = y; i < y + h1; i++) {
            for (int j = x; j < x + w1; j++) {
                samples[counter++] = getSample(j, i, b, data);
            }
        }
        return samples;
    } 

    /**
     * Stores the array of self:samples to the DataBuffer.
     * 
     * @param x
     *            the x.
     * @param y
     *            the y.
     * @param w1
     *            the width.
     * @param h1
     *            the height.
     * @param b
     *            the b.
     * @param iArray
     *            the pixels.
     * @param data
     *            the data.
     */
    public void setSamples(int x, int y, int w1, int h1, int b, int iArray[],
            DataBuffer data) {
        if ((x < 0) || (y < 0) || ((x + w1) > width) || ((y + h1) > height)) {
            throw new ArrayIndexOutOfBoundsException(Messages.getString("awt.63")); 
        }
        int counter = 0;
        // iArray is read in the same row-by-row order that getSamples writes.
        for (int i = y; i < y + h1; i++) {
            for (int j = x; j < x + w1; j++) {
                setSample(j, i, b, iArray[counter++], data);
            }
        }
    } 

    /**
     * Creates and returns a DataBuffer large enough for this sample model's
     * layout; returns null for data types other than int.
     * 
     * @return the created data object.
     */	
	public DataBuffer createDataBuffer() throws IOException {
		DataBuffer data = null;
		// bandOffsets has at least one entry because both constructors reject zero bands.
		int maxOffset = bandOffsets[0];
		for (int i = 1; i < bandOffsets.length; i++) {
			if (bandOffsets[i] > maxOffset)
				maxOffset = bandOffsets[i];
		}
		// The last element used is at (h-1)*scanlineStride + (w-1)*pixelStride + maxOffset, and
		// the +1 turns that index into a count. For example, 640x480 with stride 640, pixelStride
		// 1 and offset 0 gives 479*640 + 639 + 1 = 307200.
		int size = (height - 1) * scanlineStride + (width - 1) * pixelStride
				+ maxOffset + 1;
		// Only type 3 gets a buffer; every other accepted type returns null, so callers must check
		// for null.
		switch (dataType) {
		case 3:
				data = new DataBuffer(size, event);
				break;
		default:
				break;
		}
		return data;
	}
    /**
     * Returns the offset within the data array.
     * 
     * @param x
     *            the x.
     * @param y
     *            the y.
     * @param b
     *            the b. 
     * @return the offset within the data array.
     */
    public int getOffset(int x, int y, int b) {
        return scanlineStride * y + pixelStride * x + bandOffsets[b];
    } 

    /**
     * Returns the offset of the (x, y) pixel within the data array for only one band.
     * 
     * @param x
     *            the x.
     * @param y
     *            the y. 
     * @return the offset of the (x, y) pixel within the data array for only one
     *         band.
     */
    public int getOffset(int x, int y) {
    	return scanlineStride * y + pixelStride * x + bandOffsets[0];
    }

    /**
     * Returns the size of the array element representing each sample.
     * 
     * @param band
     *            the band.
     * @return the size of the array element representing each sample.
     */
    public final int getSampleSize(int band) {

        // every band has the element size of dataType
    	return DataBuffer.getDataTypeSize(dataType);
    }

    /**
     * Returns the size of the array element representing each sample.
     * 
     * @return the size of the array element representing each sample.
     */
    public final int [] getSampleSize() {
        int[] sampleSizes = new int[numBands];
        // Every band has the element size of the model's data type.
        int size = DataBuffer.getDataTypeSize(dataType);
        for (int i = 0; i < numBands; i++) {
            sampleSizes[i] = size;
        }
        return sampleSizes;
    }

    /**
     * Returns a copy of the bankIndices array, containing an indirect mapping between
     * the internal storage banks and the bands of the image.
     * 
     * @return the bank indices.
     */
    public final int[] getBankIndices() {
        return bankIndices.clone();
    }

    /**
     * Returns a copy of the bandOffsets array, containing the offsets of the
     * bands of the image into the data array.
     * 
     * @return the band offsets.
     */
    public final int[] getBandOffsets() {
        return bandOffsets.clone();
    }

    /**
     * Returns the scanline stride of this SampleModel object.
     */
    public final int getScanlineStride() {
        return scanlineStride;
    }

    /**
     * Returns the pixel stride of this SampleModel object.

     * @return the pixel stride.
     */
    public final int getPixelStride() {
        return pixelStride;
    }

    public final int getNumDataElements() {
        return numBands;
    }
    
    /**
     * Copies a w x h block of rows into dstPixels, reporting progress for
     * multi-row reads when no other progress is running.
     */
    public int[] getDataElements(int x, int y, int w, int h,
            int[] dstPixels, DataBuffer data) {
        int numDataElements = getNumDataElements();
	    int dstOffset = 0;
	    boolean updateProgress = true;

	    if (dstPixels == null) {
	        dstPixels = new int[numDataElements * w * h];
	    }
	    IntBuffer.wrap(dstPixels);
	    // Progress is reported only for multi-row reads and only when none is already running, so
	    // nested calls do not start a second one. The total passed is y + h. With a null event
	    // no progress is reported.
	    updateProgress = (h > 1 && event != null && !event.isInProgress());
	    if (updateProgress) {
	    	event.onStartProgress("Getting pixels", y + h);
	    }	    
	    for (int i = y; i < y + h; i++) {
	    	data.getDataInto(scanlineStride * i + x, w, dstPixels, dstOffset);
	        dstOffset = dstOffset + w;
	    }
        if (updateProgress) {
        	event.onEndProgress("Getting pixels");
        }
	    return dstPixels;			
    }

    /**
     * Writes a w x h block of rows from srcArray, reporting progress for
     * multi-row writes.
     */
    public void setDataElements(int x, int y, int w, int h,
    		int[] srcArray, DataBuffer data) {
        int yOffset = 0;
        boolean updateProgress = true;
        int[] src = new int[w];

        // Unlike the block read, this starts progress for any multi-row write without asking
        // whether one is already running.
        updateProgress = (h > 1 && event != null);
        if (updateProgress) {
        	event.onStartProgress("Set pixels", h);
        }            
    	int y1 = y;
        for (yOffset = 0; yOffset < h; yOffset++, y1++) {
        	// Source row yOffset starts at yOffset * w and is written to row y1 at column x.
        	System.arraycopy(srcArray, yOffset*w, src, 0, w);
        	data.setData(src, y1*scanlineStride + x);
        }
        if (updateProgress) {
        	event.onEndProgress("Set pixels");
        }
	}	 
    
    /** Returns the width in pixels. */
    public final int getWidth() {
        return width;
    } 
    
    /**
     * Returns the transfer type.
     */
    public int getTransferType() {
    	return dataType;
    }    
    
    /**
     * Returns the number of SampleModel bands.
     */
    public final int getNumBands() {
        return numBands;
    } 

    /** Returns the height in pixels. */
    public final int getHeight() {
        return height;
    } 
    
    /** Returns the data type. */
    public final int getDataType() {
        return dataType;
    }
}
