/*
 * Two static helpers around system media: one starts the search activity as an image picker, the
 * other has the media scanner index a saved file.
 */
package com.solvelin.TextureEditor.helpers;

import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solvelin.TextureEditor.activities.editor.TEEditorActivity;
import com.solvelin.TextureEditor.activities.search.TESearchActivity;
import com.solvelin.appsupport.subclasses.StaticRequestCallback;

public class MediaHelper {

	/** Opens the search screen as an image picker; the picked image comes back to the callback */
	public static void showImageSearchActivity(@NonNull TEEditorActivity editor, @NonNull Class<?> searchClass, @NonNull StaticRequestCallback<?> callback) {
		Intent intent = new Intent(editor, searchClass);
		intent.setAction(TESearchActivity.ACTION_SEARCH);
		editor.startActivityForResult(intent, callback);
	}

	/** Adds the file to the media store; onScanned runs when done */
	public static void scanFile(@NonNull Context context, @NonNull String filePath, @Nullable final Runnable onScanned) {
		// The application context is passed because it outlives the calling activity. Null MIME
		// types let the scanner infer them from the file extension.
		MediaScannerConnection.scanFile(context.getApplicationContext(), new String[]{filePath}, null, new MediaScannerConnection.OnScanCompletedListener() {
			@Override
			public void onScanCompleted(String path, Uri uri) {
				// onScanned runs even when the scan fails, since the Uri, null in that case, is
				// not checked.
				if (onScanned != null)
					onScanned.run();
			}
		});
	}
}
