package com.zalvotec.BitmapEditor;

import android.graphics.Color;

import com.zalvotec.BitmapEditor.filters.image.ImageMath;
import com.zalvotec.classes.java.awt.Composite;
import com.zalvotec.classes.java.awt.CompositeContext;
import com.zalvotec.classes.java.awt.RenderingHints;
import com.zalvotec.classes.java.awt.image.ColorModel;
import com.zalvotec.classes.java.awt.image.Raster;

/**
 * New Composite implementation for overlay
 */
public class Overlay implements Composite {

    /**
     * The alpha, in [0, 1], scales the source's own alpha. The type selects a blend from the
     * OVERLAY_ constants.
     */
    protected float extraAlpha;
    protected int extraType;
    protected ProgressEvents event;

    /**
     * Constructs an overlay composite with the specified alpha and overlay type.
     * @param alpha the alpha value for the composite, in the range [0.0, 1.0].
     * @param type the overlay type to be performed by this composite.
     * @param event receives progress updates while compositing.
     * @throws IllegalArgumentException if <CODE>alpha < 0.0</CODE> or
     * <CODE>alpha > 1.0</CODE>
     */
    public Overlay(float alpha, int type, ProgressEvents event) {
        // The range is checked only here. OverlayContext takes alpha as given.
        if (alpha < 0.0f || alpha > 1.0f) {
            throw new IllegalArgumentException
                ("RGBComposite: alpha must be between 0 and 1");
        }

        this.extraAlpha = alpha;
        this.extraType = type;
        this.event = event;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CompositeContext
        createContext(ColorModel srcColorModel, 
            ColorModel dstColorModel, 
            RenderingHints hints) {
        return new OverlayContext(extraAlpha, extraType,
            srcColorModel, dstColorModel);
    }

    /**
     * Returns the extra alpha value of this composite.
     * @return the extra alpha value of this composite.
     */
    public float getAlpha() {
        return extraAlpha;
    }

    /**
     * Returns a hash code for this composite.
     * @return a hash code for this composite.
     */
    public int hashCode() {
        // Uses only extraAlpha, matching equals. The type is not part of either.
        return Float.floatToIntBits(extraAlpha);
    }

    /**
     * Compares this composite against the specified object.
     * Two <CODE>Overlay</CODE> objects are equal if they have the
     * same alpha value.
     * @param obj the <CODE>Object</CODE> to test for equality.
     * @return <CODE>true</CODE> if <CODE>obj</CODE> equals this
     *         composite; <CODE>false</CODE> otherwise.
     */
    public boolean equals(Object obj) {
        if (!(obj instanceof Overlay)) {
            return false;
        }

        Overlay c = (Overlay) obj;

        return (extraAlpha == c.extraAlpha
        );
    }


    /**
     * Composites the source onto the destination using the overlay type,
     * applying an extra alpha value to the source first.
     */
    public class OverlayContext implements CompositeContext {

        private float alpha;
        /**
         * Held as a float. The small int constants compare exactly against it.
         */
        private float type;

        /**
         * Constructor.
         */
        public OverlayContext(float alpha, int type,
            ColorModel srcColorModel,
            ColorModel dstColorModel) {
            this.alpha = alpha;
            this.type = type;
        }

        /**
         * {@inheritDoc}
         */
        public void dispose() {
        }

        /**
         * Rounded a*b/255 for inputs in 0..255, without dividing. For example, 255*255 gives 255
         * and 128*255 gives 128.
         */
        int multiply255(int a, int b) {
            int t = a * b + 0x80;
            return ((t >> 8) + t) >> 8;
        }

        int clamp(int a) {
            if (a < 0) {
                a = 0;
            }
            else if (a > 255) {
                a = 255;
            }
            return a;
        }

        /**  Blend RGB values
         *
         */
        public void composeRGB(int[] src, int[] dst, float alpha) {
            // dst must hold at least src.length pixels, because both arrays are read at the same
            // index.
            int w = src.length;
            // With zero extra alpha, dst is left exactly as given whatever the type, and
            // unpremultiply is skipped too.
            if (alpha == 0f) return;
            for (int i = 0; i < w; i++) {
                int srcColor = src[i]; // Sa Sr Sg Sb
                int iSa = Color.alpha(srcColor);
                int iSr = Color.red(srcColor);
                int iSg = Color.green(srcColor);
                int iSb = Color.blue(srcColor);
                int dstColor = dst[i]; // Da Dr Dg Db
                int iDa = Color.alpha(dstColor);
                int iDr = Color.red(dstColor);
                int iDg = Color.green(dstColor);
                int iDb = Color.blue(dstColor);
                // Source and destination channels are premultiplied by their alphas. Example:
                // iSa=128 with alpha 0.5 gives Sa≈0.251, and then iSr=200 gives Sr≈0.197.
                float	Sao = iSa/255f,				//Sa original
                        Sa = Sao * alpha,				//Source Alpha
                        Sr = iSr*Sa/255f,				//pre-multiplied A
                        Sg = iSg*Sa/255f,
                        Sb = iSb*Sa/255f,

                        Da = iDa/255f,				//Dst Alpha
                        Dr = iDr*Da/255f,
                        Dg = iDg*Da/255f,
                        Db = iDb*Da/255f,
                        sa, sr, sg, sb; //desired alpha, red, green, and blue

                // Each branch yields sa, sr, sg and sb in units of 1. ADD and some other blends
                // can exceed 1, and those results are capped at 255 when converted back.
                if (type == OVERLAY_ADD) {
                    sa = Sa + (1-Sa) * Da;
                    sr = Sr + Dr;
                    sg = Sg + Dg;
                    sb = Sb + Db;
                } else if (type == OVERLAY_DARKEN) {
                    sa = Sa + Da - Sa * Da;
                    sr = Sr * (1 - Da) + Dr * (1 - Sa) +  Math.min(Sr, Dr);
                    sg = Sg * (1 - Da) + Dg * (1 - Sa) +  Math.min(Sg, Dg);
                    sb = Sb * (1 - Da) + Db * (1 - Sa) +  Math.min(Sb, Db);

                } else if (type == OVERLAY_DST_ATOP) {
                    sa = Sa;
                    sr = Sa * Dr + Sr * (1 - Da);
                    sg = Sa * Dg + Sg * (1 - Da);
                    sb = Sa * Db + Sb * (1 - Da);

                } else if (type == OVERLAY_DST_IN) {
                    sa = Sa * Da;
                    sr = Sa * Dr;
                    sg = Sa * Dg;
                    sb = Sa * Db;

                } else if (type == OVERLAY_DST_OUT) {
                    sa = Da * (1 - Sa);
                    sr = Dr * (1 - Sa);
                    sg = Dg * (1 - Sa);
                    sb = Db * (1 - Sa);

                } else if (type == OVERLAY_DST_OVER) {
                    sa = Sa + (1 - Sa) * Da;
                    sr = Dr + (1 - Da) * Sr;
                    sg = Dg + (1 - Da) * Sg;
                    sb = Db + (1 - Da) * Sb;

                } else if (type == OVERLAY_DST) {
                    sa = Da;
                    sr = Dr;
                    sg = Dg;
                    sb = Db;

                } else if (type == OVERLAY_LIGHTEN) {
                    sa = Sa + Da - Sa * Da;
                    sr = Sr * (1 - Da) + Dr * (1 - Sa) +  Math.max(Sr, Dr);
                    sg = Sg * (1 - Da) + Dg * (1 - Sa) +  Math.max(Sg, Dg);
                    sb = Sb * (1 - Da) + Db * (1 - Sa) +  Math.max(Sb, Db);

                } else if (type == OVERLAY_MULTIPLY) {
                    sa = Sa * Da;
                    sr = Sr * Dr;
                    sg = Sg * Dg;
                    sb = Sb * Db;

                } else if (type == OVERLAY_SCREEN) {
                    sa = Sa + Da - Sa * Da;
                    sr = Sr + Dr - Sr * Dr;
                    sg = Sg + Dg - Sg * Dg;
                    sb = Sb + Db - Sb * Db;

                } else if (type == OVERLAY_SRC_ATOP) {
                    sa = Da;
                    sr = Sr * Da + Dr * (1 - Sa);
                    sg = Sg * Da + Dg * (1 - Sa);
                    sb = Sb * Da + Db * (1 - Sa);

                } else if (type == OVERLAY_SRC_IN) {
                    sa = Sa * Da;
                    sr = Sr * Da;
                    sg = Sg * Da;
                    sb = Sb * Da;

                } else if (type == OVERLAY_SRC_OUT) {
                    sa = Sa * (1 - Da);
                    sr = Sr * (1 - Da);
                    sg = Sg * (1 - Da);
                    sb = Sb * (1 - Da);

                } else if (type == OVERLAY_SRC_OVER) {
                    sa = Sa + (1 - Sa) * Da;
                    sr = Sr + (1 - Sa) * Dr;
                    sg = Sg + (1 - Sa) * Dg;
                    sb = Sb + (1 - Sa) * Db;

                } else if (type == OVERLAY_SRC) {
                    sa = Sa;
                    sr = Sr;
                    sg = Sg;
                    sb = Sb;

                } else if (type == OVERLAY_SUBTRACT) {
                    sa = Sa + (1-Sa) * Da;
                    sr = Dr - Sr;
                    sg = Dg - Sg;
                    sb = Db - Sb;

                } else if (type == OVERLAY_XOR) {
                    sa = Sa + Da - 2 * Sa * Da;
                    sr = Sr * (1 - Da) + Dr * (1 - Sa);
                    sg = Sg * (1 - Da) + Dg * (1 - Sa);
                    sb = Sb * (1 - Da) + Db * (1 - Sa);

                } else { //OVERLAY_DEFAULT = SRC_OVER

                    sa = Sa + (1-Sa) * Da;
                    sr = Sr + (1-Sa) * Dr;
                    sg = Sg + (1-Sa) * Dg;
                    sb = Sb + (1-Sa) * Db;
                }

                // The premultiplied results are rounded and capped at 255, then unpremultiplied
                // below. Example: sa=0.5 and sr=0.4 give fr=round(102)=102, then 204.
                int fa = Math.round( Math.min(sa * 255, 255)          );
                int fr = Math.round( Math.max(0, Math.min(255 * sr, 255)) );
                int fg = Math.round( Math.max(0, Math.min(255 * sg, 255)) );
                int fb = Math.round( Math.max(0, Math.min(255 * sb, 255)) );
                dst[i] = Color.argb(fa, fr, fg, fb);
            }
            // The whole row is then passed to ImageMath.unpremultiply, covering src.length
            // entries.
            ImageMath.unpremultiply(dst, 0, src.length);
        }


        /**
         * {@inheritDoc}
         */
        public void compose(Raster src, Raster dstIn, Raster dstOut) {
            float alpha = this.alpha;

            int x = dstOut.getMinX();
            int w = dstOut.getWidth();
            int y0 = dstOut.getMinY();
            int y1 = y0 + dstOut.getHeight();

            // Progress counts rows. The max is the height, and each row reports its offset from
            // y0, from 0 to height-1.
            event.onStartProgress("Overlaying", y1 - y0);
            for(int y = y0; y < y1; y++) {
                event.onProgress(y - y0);
                // read pixels into a single array, do our processing, and write them all at once
                int[] srcPix = src.getPixels(x, y, w, 1, (int[])null);
                int[] dstPix = dstIn.getPixels(x, y, w, 1, (int[])null);
                composeRGB(srcPix, dstPix, alpha);
                dstOut.setPixels(x, y, w, 1, dstPix);
            }
            event.onEndProgress("Overlaying");
        }
    }

    //overlays
    public static final int OVERLAY_DEFAULT		= 0;	// src-over	- default
    /**
     * The values do not follow declaration order; ADD is 17. composeRGB matches types by value, so
     * changing a number changes which blend a stored type selects.
     */
    public static final int OVERLAY_ADD			= 17;	// dst+src
    public static final int OVERLAY_SUBTRACT	= 1;	// dst-src
    public static final int OVERLAY_DARKEN		= 2;	// min(dst, src)
    public static final int OVERLAY_DST			= 3;	// dst
    public static final int OVERLAY_DST_ATOP	= 4;
    public static final int OVERLAY_DST_IN		= 5;
    public static final int OVERLAY_DST_OUT		= 6;
    public static final int OVERLAY_DST_OVER	= 7;
    public static final int OVERLAY_LIGHTEN		= 8;	// lighten - max(dst,src)
    public static final int OVERLAY_MULTIPLY	= 9;	// multiply - dst*src
    public static final int OVERLAY_SCREEN		= 10;
    public static final int OVERLAY_SRC			= 11;
    public static final int OVERLAY_SRC_ATOP	= 12;
    public static final int OVERLAY_SRC_IN		= 13;
    public static final int OVERLAY_SRC_OUT		= 14;
    public static final int OVERLAY_SRC_OVER	= 15;
    public static final int OVERLAY_XOR			= 16;	// xor
}
