/*
 * Holds storage helpers for the editor: diagnostics for failed saves, a permission gate for
 * external storage, and a blocking URL download.
 */
package com.solvelin.TextureEditor.helpers;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.solvelin.TextureEditor.activities.app.TEApplication;
import com.solvelin.TextureEditor.utils.ErrorDescriptor;
import com.solvelin.TextureEditor.utils.TEA;
import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.helper.StorageHelper;
import com.solvelin.appsupport.runnables.CompletionListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class GeneralHelper {

	/**
	 * Sends one debug event that records the temporary path and its writability, the external
	 * storage state, several standard directories with their canWrite flags, the permission states
	 * and the exception.
	 */
	public static void logSaveError(FileNotFoundException e, String tmpFilePath) {
		try {
			Activity ctx = TEApplication.getEditor();

			File envExtStDir = Environment.getExternalStorageDirectory();
			File envExtStPubDirPics = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
			File envDataDir = Environment.getDataDirectory();
			File ctxExtFilesDir = ctx.getExternalFilesDir(null);
			File ctxExtCacheDir = ctx.getExternalCacheDir();
			// Directories that may be null show "?" instead of a writability flag.
			TEA.sendDebugEvent("save() FileNotFoundException", "tmpFilePath=" + tmpFilePath + ", new File(tmpFilePath).canWrite()="
					+ new File(tmpFilePath).canWrite() + ", envExtStState="
					+ Environment.getExternalStorageState()
					+ ", envExtStDir="
					+ envExtStDir + " [" + envExtStDir.canWrite() + "]"
					+ ", envExtStPubDirPics="
					+ envExtStPubDirPics + " [" + envExtStPubDirPics.canWrite() + "]"
					+ ", envDataDir="
					+ envDataDir + " [" + envDataDir.canWrite() + "]"
					+ ", ctxExtFilesDir="
					+ ctxExtFilesDir + " [" + (ctxExtFilesDir != null ? ctxExtFilesDir.canWrite() : "?") + "]"
					+ ", ctxExtCacheDir="
					+ ctxExtCacheDir + " [" + (ctxExtCacheDir != null ? ctxExtCacheDir.canWrite() : "?") + "]"
					+ ", storageDir="
					+ (StorageHelper.storageDir != null ? StorageHelper.storageDir
					+ " [" + StorageHelper.getDocumentFile(ctx, StorageHelper.storageDir).canWrite() + "]" : "?")
					+ ", cacheDir="
					+ (StorageHelper.cacheDir != null ? StorageHelper.cacheDir
					+ " [" + StorageHelper.getDocumentFile(ctx, StorageHelper.cacheDir).canWrite() + "]" : "?")
					+ ", READ_EXTERNAL_STORAGE=" + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ? ContextCompat.checkSelfPermission(ctx, Manifest.permission.READ_EXTERNAL_STORAGE) : "?")
					+ ", WRITE_EXTERNAL_STORAGE=" + ContextCompat.checkSelfPermission(ctx, Manifest.permission.WRITE_EXTERNAL_STORAGE)
					+ ", e=" + ErrorDescriptor.getExceptionInfo(e));
		} catch (Throwable e1) {
			// If collecting the diagnostics throws, a shorter event is sent that holds that error
			// and the path.
			TEA.sendDebugEvent("save() FileNotFoundException log error", "e=" + ErrorDescriptor.getExceptionInfo(e1) + ", tmpFilePath=" + tmpFilePath);
		}
	}

	/**
	 * Reports to callback whether read and write access to external storage was granted, with true
	 * only when every requested permission was granted.
	 */
	public static void runWithReadWriteExternalPermissions(@NonNull final CompletionListener callback) {
		TEApplication.getActiveActivity().runWithPermissions(BaseActivity.Permission.READ_WRITE_EXTERNAL_STORAGE, new BaseActivity.OnPermissionsGrantedListener() {
			@Override
			public void onPermissionsGranted(boolean allGranted, int[] grantedPermissions) {
				if (allGranted) {
					// The cached storage directories are invalidated once access is granted,
					// before the callback runs.
					StorageHelper.invalidateDirs();
					callback.onComplete(true);
				} else
					callback.onComplete(false);
			}
		});
	}

	/**
	 * Copies the URL's content to the output URI on the calling thread, so it blocks until the
	 * copy ends. Every error is printed and swallowed, which means the caller is not told of a
	 * failure.
	 */
	public static void downloadFile(Context ctx, @NonNull String urlname, @NonNull Uri outputFile) {
		try {
			final InputStream is = (InputStream) new URL(urlname).getContent();
			byte[] buf = new byte[8192];

			int len;
			OutputStream os = ctx.getContentResolver().openOutputStream(outputFile);
			// Copies in 8192-byte chunks until read returns -1 at the end of the stream.
			while ((len = is.read(buf)) != -1) {
				os.write(buf, 0, len);
			}
			os.close();
			is.close();
		} catch (final Throwable e) {
			e.printStackTrace();
		}
	}
}
