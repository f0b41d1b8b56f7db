/*
 * Loads images into Bitmaps, choosing a decoder by a three-letter extension. TGA and DDS streams
 * go to dedicated loaders, and every other format goes to BitmapFactory. The BitmapFactory path
 * can downscale to fit a rectangle. Streams come from a StreamRetrieval that is asked for a fresh
 * stream for each read pass. The static file retrieval object is shared and has its path
 * overwritten on every file load.
 */
package com.zalvotec.Common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import com.zalvotec.debug.D;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public class FunctionsBase {
    /**
     * Shared across all callers. getBitmapFromFile stores the path here before each load, so
     * concurrent loads would see each other's path.
     */
    public static FileStreamRetrieval fileStreamRetrieval = new FileStreamRetrieval();
    public static UrlStreamRetrieval urlStreamRetrieval = new UrlStreamRetrieval();

    /**
     * Read a file and scale it
     *
     * @param filepath The path of the file
     * @param shrinkR  The size to fit the bitmap in. If null, no shrink will
     *                 occur, the bitmap will be full size.
     * @return The bitmap
     * @throws java.io.IOException
     */
    public static Bitmap getBitmapFromFile(String filepath, Rect shrinkR) throws IOException {
        // Takes the last three characters, lower-cased with a fixed locale. For example,
        // "img/photo.TGA" gives "tga". A path shorter than three characters makes substring throw.
        final String extention = filepath.substring(filepath.length() - 3).toLowerCase(Locale.US);
        fileStreamRetrieval.filepath = filepath;
        return getBitmapFromStream(fileStreamRetrieval, shrinkR, extention);
    }

    public static Bitmap getBitmapFromStream(StreamRetrieval streamRetrieval, Rect shrinkR, String extention) throws IOException {
        Bitmap bmp = null;

        // The TGA and DDS branches swallow decoding errors and return null, but a failing close()
        // still propagates as an IOException.
        if (extention.equals("tga")) {
            D.e("loading TGA...");
            InputStream is = null;
            try {
                is = streamRetrieval.get();
                bmp = com.zalvotec.Common.TargaReader.loadTGAFromStream(is);
            } catch (Throwable e) {
                D.e("ERROR loading TGA file!");
                e.printStackTrace();
            } finally {
                if (is != null) {
                    is.close();
                }
            }
        } else if (extention.equals("dds")) {
            D.e("loading DDS...");
            DDSLoader dds = new DDSLoader();
            InputStream is = null;
            try {
                is = streamRetrieval.get();
                bmp = dds.loadFromStream(is);
            } catch (Throwable e) {
                e.printStackTrace();
            } finally {
                if (is != null) {
                    is.close();
                }
            }
        } else
            bmp = getNativeBitmapFromStream(streamRetrieval, shrinkR);

        return bmp;
    }

    /**
     * Reads an file image with the android class, resizes it
     *
     * @param shrinkR The size to fit the bitmap in. If null, no shrink will
     *                occur, the bitmap will be full size.
     * @return The bitmap, or null if the image bounds could not be read
     * @throws java.io.IOException
     */
    public static Bitmap getNativeBitmapFromStream(StreamRetrieval streamRetrieval, Rect shrinkR) throws IOException {
        Bitmap bmp = null;

        int sampleSize = 1;
        BitmapFactory.Options options = new BitmapFactory.Options();

        if (shrinkR != null) {
            InputStream is = null;
            // The first pass reads only the image dimensions without allocating pixels, so the
            // sample size can be computed cheaply.
            options.inJustDecodeBounds = true;
            try {
                is = streamRetrieval.get();
                if (is == null)
                    throw new IllegalArgumentException("is=" + is);

                BitmapFactory.decodeStream(is, null, options);
                float w = options.outWidth, h = options.outHeight;
                // Divides the image's longer side by the target's longer side and floors it. For
                // example, a 4000x3000 image into a 1000x800 rect gives floor(4000/1000) = 4,
                // decoding at 1000x750. A smaller image gives 0, which BitmapFactory treats like 1
                // (no scaling).
                sampleSize = (int) Math.floor(Math.max(w, h) / Math.max(shrinkR.width(), shrinkR.height()));
            } catch (Throwable e) {
                e.printStackTrace();
                // Any failure while reading bounds, including a null stream, aborts the whole load
                // with null.
                return null;
            } finally {
                if (is != null) {
                    is.close();
                }
            }

        }

        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        {
            int fileInputOpened = 0;
            FileInputStream fileInput = null;
            int bufInputOpened = 0;
            BufferedInputStream bufInput = null;
            InputStream is = null;
            try {
                is = streamRetrieval.get();
                if (is == null)
                    throw new IllegalArgumentException("is=" + is);

                bmp = BitmapFactory.decodeStream(is, null, options);
            } catch (Throwable e) {
                // Decoding errors are only logged, so the method returns null instead of throwing.
                e.printStackTrace();
            } finally {
                if (fileInputOpened != 0)
                    try {
                        fileInput.close();
                    } catch (Throwable e) {
                    }
                if (bufInputOpened != 0)
                    try {
                        bufInput.close();
                    } catch (Throwable e) {
                    }
                if (is != null)
                    is.close();
            }

        }
        return bmp;
    }

}
