/*
 * Static bitmap utilities for rescaling into a new ARGB_8888 bitmap, decoding a file, wrapping a
 * pixel array as a one-row bitmap, reading image dimensions without decoding pixels, and checking
 * premultiplied alpha. resizedBitmap alone uses the private fitZoom and EMPTY_PAINT.
 */
package com.solvelin.TextureEditor.helpers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Build;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zalvotec.utils.MemoryTrimmer;

import java.io.IOException;

public class BitmapHelper {

	/**
	 * Shared paint for plain bitmap drawing; its set, setColor and setARGB overrides throw an
	 * Error, so those calls cannot alter the shared instance.
	 */
	private static Paint EMPTY_PAINT = new Paint() {
		private static final String ERROR_MESSAGE = "EMPTY_PAINT is read-only and must not be changed";

		@Override
		public void set(Paint src) {
			throw new Error(ERROR_MESSAGE);
		}

		@Override
		public void setColor(int color) {
			throw new Error(ERROR_MESSAGE);
		}

		@Override
		public void setARGB(int a, int r, int g, int b) {
			throw new Error(ERROR_MESSAGE);
		}
	};

	/**
	 * Takes the smaller of the two axis ratios so the whole source fits inside the target; e.g.
	 * 200x100 into 100x100 gives min(0.5, 1.0) = 0.5.
	 */
	private static float fitZoom(int srcW, int srcH, int newW, int newH) {
		float zoomW = newW / (float)srcW;
		float zoomH = newH / (float)srcH;
		return Math.min(zoomW, zoomH);
	}

	@NonNull
	public static Bitmap resizedBitmap(@NonNull Bitmap src, int dstWidth, int dstHeight, boolean aspectFit) {
		Bitmap dst = MemoryTrimmer.createBitmap(dstWidth, dstHeight, Bitmap.Config.ARGB_8888);
		Canvas dstCanvas = new Canvas(dst);
		int srcWidth = src.getWidth();
		int srcHeight = src.getHeight();
		Matrix dstMatrix = new Matrix();
		if (aspectFit) {
			float zoom = fitZoom(srcWidth, srcHeight, dstWidth, dstHeight);
			dstMatrix.setScale(zoom, zoom);
			// Centers the scaled image: in that example it becomes 100x50, so offX = 0 and offY =
			// (100 - 50) / 2 = 25.
			float offX = (dstWidth - (srcWidth * zoom)) / 2.0f;
			float offY = (dstHeight - (srcHeight * zoom)) / 2.0f;
			dstMatrix.postTranslate(offX, offY);
		} else {
			// Each axis is stretched independently, so the aspect ratio can change.
			dstMatrix.setScale(dstWidth / (float)srcWidth, dstHeight / (float)srcHeight);
		}
		dstCanvas.drawBitmap(src, dstMatrix, EMPTY_PAINT);
		return dst;
	}

	@Nullable
	public static Bitmap tryLoadBitmap(@NonNull String path) {
		return BitmapFactory.decodeFile(path, new BitmapFactory.Options());
	}

	@NonNull
	public static Bitmap createBitmap(@NonNull int[] pixels) {
		// Width equals the array length and height is 1, and the stride is pixels.length, so the
		// whole array fills the single row.
		Bitmap result = MemoryTrimmer.createBitmap(pixels.length, 1, Bitmap.Config.ARGB_8888);
		result.setPixels(pixels, 0, pixels.length, 0, 0, pixels.length, 1);
		return result;
	}

	@AnyThread
	@NonNull
	public static Point getImageSize(@NonNull String path) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		// Only outWidth and outHeight are filled in; no pixel memory is allocated.
		opt.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opt);
		return new Point(opt.outWidth, opt.outHeight);
	}

	@AnyThread
	@NonNull
	public static Point getImageSize(@NonNull byte[] data) throws IOException {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, opt);
		return new Point(opt.outWidth, opt.outHeight);

	}

	public static boolean isPremultiplied(@NonNull Bitmap bitmap) {
		// Bitmap.isPremultiplied exists from API 17; below that, this reports true.
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || bitmap.isPremultiplied();
	}

}
