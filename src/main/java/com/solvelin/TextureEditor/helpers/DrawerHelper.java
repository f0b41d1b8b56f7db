/*
 * Launches the external activities that supply images: a camera capture written to a fixed cache
 * file, and a document or gallery picker. The picker's result reaches a serializable callback only
 * after storage permissions are granted. Both launchers catch ActivityNotFoundException and inform
 * the user instead of failing. getCameraFilePath gets the camera target URI from
 * createTemporaryFilePath.
 */
package com.solvelin.TextureEditor.helpers;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.documentfile.provider.DocumentFile;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.activities.app.TEApplication;
import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.StorageHelper;
import com.solvelin.appsupport.runnables.CompletionListener;
import com.solvelin.appsupport.runnables.SerializableRunnable1;
import com.solvelin.appsupport.subclasses.StaticRequestCallback;
import com.zalvotec.debug.D;

import java.io.File;

public class DrawerHelper {

	// =============================================================================================
	// Camera

	private static final String STORAGE_VM_CAMERA_EXT = "jpg";
	/**
	 * Name and extension of the camera target file; the lookup below joins them as camera.jpg.
	 */
	private static final String STORAGE_VM_CAMERA_FILENAME = "camera";

	public static void showImageCaptureActivity(@NonNull BaseActivity activity, @NonNull StaticRequestCallback callback) {
		try {
			DocumentFile directory = StorageHelper.getCacheDocumentFile(TEApplication.getActiveActivity());
			// Removes any earlier capture before a new target file is created in the same cache
			// directory.
			DocumentFile oldFile = directory.findFile(STORAGE_VM_CAMERA_FILENAME + "." + STORAGE_VM_CAMERA_EXT);
			if (oldFile != null && oldFile.exists())
				D.w("deleted=" + oldFile.delete());

			Uri uri = getCameraFilePath();
			// File-scheme URIs go through AH.getIntentFileUri before being put into the intent;
			// URIs with other schemes are used as returned.
			if(uri.getScheme().equals("file"))
				uri = AH.getIntentFileUri(activity, new File(uri.getPath()));

			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);

			// Lets the receiving camera app read and write the output URI.
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

			activity.startActivityForResult(intent, callback);
		} catch (ActivityNotFoundException ex) {
			// When no app handles ACTION_IMAGE_CAPTURE, the user gets a toast instead.
			activity.toast(R.string.t_no_camera_app);
		}
	}

	@NonNull
	public static Uri getCameraFilePath() {
		return createTemporaryFilePath(STORAGE_VM_CAMERA_FILENAME, STORAGE_VM_CAMERA_EXT);
	}

	/**
	 * Creates a file in the app's cache directory and returns its URI.
	 */
	@NonNull
	public static Uri createTemporaryFilePath(String filename, String extension) {
		// Maps the extension to a MIME type, e.g. jpg to image/jpeg; the file is created from the
		// bare filename plus this type.
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

		DocumentFile camera = StorageHelper.getCacheDocumentFile(TEApplication.getActiveActivity()).createFile(mimeType, filename);
		// A failed creation is fatal: an Error naming the file and the cache URI is thrown rather
		// than null being returned.
		if (camera == null)
			throw new Error("Could not create " + filename + "." + extension + " in " + StorageHelper.getCacheUri(TEApplication.getActiveActivity()));

		return camera.getUri();
	}

	// =============================================================================================
	// Gallery

	private static class ImageGalleryStaticRequestCallback extends StaticRequestCallback {

		private static final long serialVersionUID = 7797975426868985340L;

		/**
		 * Held as a SerializableRunnable1 so this callback stays serializable along with its base
		 * class.
		 */
		private final SerializableRunnable1<Intent> callback;

		ImageGalleryStaticRequestCallback(@NonNull SerializableRunnable1<Intent> callback) {
			this.callback = callback;
		}

		@Override
		public void onSuccess(@NonNull final BaseActivity activity, @Nullable final Intent resultData) {
			// A cancelled pick, or one without a data URI, is ignored. Otherwise the callback runs
			// only once read/write external permissions succeed, and a denial shows a toast.
			if (resultData != null && resultData.getData() != null)
				GeneralHelper.runWithReadWriteExternalPermissions(new CompletionListener() {
					@Override
					protected void onSuccess() {
						callback.run(resultData);
					}

					@Override
					protected void onFailure(@Nullable Throwable error) {
						activity.toast(R.string.t_Search_permission_denied);
					}
				});
		}
	}

	public static void showImageGallery(@NonNull final SerializableRunnable1<Intent> callback) {
		BaseActivity activity = TEApplication.getActiveActivity();
		try {
			Intent intent = new Intent();
			intent.setType("image/*");

			// From KitKat on, the Storage Access Framework's openable-document picker is used; the
			// chooser wraps either intent so the user picks the app.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				// Storage access framework
				intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
				intent.addCategory(Intent.CATEGORY_OPENABLE);
			} else {
				// Older versions
				intent.setAction(Intent.ACTION_GET_CONTENT);
			}
			activity.startActivityForResult(Intent.createChooser(intent, activity.getString(R.string.t_Select_app_to_browse_for_picture)), new ImageGalleryStaticRequestCallback(callback));
		} catch (ActivityNotFoundException ex) {
			// When no app can browse for images, an info dialog is shown.
			TEApplication.getActiveActivity().dialogInfo(
					activity.getString(R.string.t_Search_no_apps),
					activity.getString(R.string.t_Search_no_apps_open));
		}
	}

	// =============================================================================================
	// Save

	public static final String STORAGE_VM_DOWNLOAD_FILENAME = "download";
	/**
	 * Public name and extension for saved downloads, sharing the camera file's jpg extension.
	 */
	public static final String STORAGE_VM_DOWNLOAD_EXT = "jpg";

}
