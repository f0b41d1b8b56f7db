/*
 * Stateless helpers used across the editor. They decide whether an error's root cause only means
 * the work was dropped, check file extensions, and format colours and text. They also do linear
 * and geometric interpolation and their inverses, name the device, launch a URL and write a text
 * file. Nothing is shared between calls.
 */
package com.zalvotec.BitmapEditor;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import com.solvelin.appsupport.helper.AH;
import com.zalvotec.BitmapEditor.exceptions.BEDocumentRecycledError;
import com.zalvotec.BitmapEditor.exceptions.BEFragmentRecycledError;
import com.zalvotec.BitmapEditor.exceptions.BEProgressInterruptedError;
import com.zalvotec.BitmapEditor.exceptions.BEWorkerRecycledError;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Locale;

/**
 * Static helpers of the editor.
 */
public final class F {

	private F() {
	}

	/** true when the root cause only tells that the work was dropped (recycled or interrupted) */
	public static boolean hasIgnorableRootError(Throwable e) {
		// The chain is unwrapped first, so a drop error wrapped inside another exception, such as
		// an interrupt inside a RuntimeException, still counts.
		Throwable re = getRootError(e);
		return re instanceof BEWorkerRecycledError || re instanceof BEDocumentRecycledError
				|| re instanceof BEFragmentRecycledError || re instanceof BEProgressInterruptedError
				|| re instanceof InterruptedException;
	}

	/** as above, or the document is gone or closing, so nobody waits for the result */
	public static boolean hasIgnorableRootError(Throwable e, BEDocument doc) {
		return hasIgnorableRootError(e) || BEDocument.hasInvalidState(doc);
	}

	public static Throwable getRootError(Throwable e) {
		return AH.getRootError(e);
	}

	/** formats that BitmapFactory decodes itself, by the file's extension */
	public static boolean isNativeImageFormat(String path) {
		// With no dot, lastIndexOf gives -1 and the whole path is compared; "photos/a.JPG" gives
		// "jpg". Locale.US keeps the lower-casing independent of the device language.
		String ext = path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.US);
		return ext.equals("jpg") || ext.equals("jpeg") || ext.equals("png") || ext.equals("gif")
				|| ext.equals("bmp") || ext.equals("webp") || ext.equals("heic") || ext.equals("heif");
	}

	/** "#AARRGGBB" */
	public static String hexColor(int color) {
		// %08X prints the int as eight unsigned hex digits, so 0xFF336699 gives "#FF336699".
		return String.format("#%08X", color);
	}

	/** at most maxLen characters; a longer text is cut and ends with "…" */
	public static String shrink(String s, int maxLen) {
		// shrink("abcdef", 4) gives "abc…", four characters including the ellipsis. maxLen must be
		// at least 1 when a non-empty text is too long, because substring would otherwise get a
		// negative end.
		return s == null || s.length() <= maxLen ? s : s.substring(0, maxLen - 1) + "…";
	}

	/** linear: p=0 gives a, p=1 gives b */
	public static double mix(double a, double b, double p) {
		// mix(10, 20, 0.25) gives 12.5; a p outside 0..1 extrapolates.
		return a + (b - a) * p;
	}

	/** inverse of mix */
	public static double unmix(double a, double b, double v) {
		// unmix(10, 20, 12.5) gives 0.25; an a equal to b divides by zero.
		return (v - a) / (b - a);
	}

	/** geometric (a and b positive): p=0 gives a, p=0.5 their geometric mean, p=1 gives b */
	public static double gmix(double a, double b, double p) {
		// gmix(1, 100, 0.5) gives 10.
		return a * Math.pow(b / a, p);
	}

	/** inverse of gmix */
	public static double gunmix(double a, double b, double v) {
		// gunmix(1, 100, 10) gives 0.5.
		return Math.log(v / a) / Math.log(b / a);
	}

	public static String getDeviceName() {
		// The maker is not repeated when the model name already begins with it.
		return Build.MODEL.startsWith(Build.MANUFACTURER) ? Build.MODEL : Build.MANUFACTURER + " " + Build.MODEL;
	}

	/** opens the url in the app that views it (browser, store) */
	public static void launchUrl(Activity activity, String url) {
		try {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		} catch (ActivityNotFoundException e) {
			// When no app handles the intent, the URL is shown in a toast so the user can still
			// read it.
			Toast.makeText(activity, url, Toast.LENGTH_LONG).show();
		}
	}

	/** writes the text as UTF-8, replacing the file */
	public static void saveToFile(String path, String content) {
		// FileOutputStream truncates an existing file, and try-with-resources closes the writer
		// even when the write fails.
		try (Writer w = new OutputStreamWriter(new FileOutputStream(path), "UTF-8")) {
			w.write(content);
		} catch (IOException e) {
			throw new RuntimeException("Could not write " + path, e);
		}
	}
}
