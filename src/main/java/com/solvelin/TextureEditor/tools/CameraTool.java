/*
 * Starts the image capture activity with a callback. When the photo is taken, the callback reads
 * the file at DrawerHelper's camera path and either opens it as a new tab or adds it as an image
 * layer of the selected tab. The tool does nothing else, and onPrepare returns false.
 */
package com.solvelin.TextureEditor.tools;

import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.activities.app.TEApplication;
import com.solvelin.TextureEditor.activities.app.TEApplicationTab;
import com.solvelin.TextureEditor.activities.editor.TEEditorActivity;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.helpers.DrawerHelper;
import com.solvelin.TextureEditor.helpers.EditorHelper;
import com.solvelin.TextureEditor.tools.abstracts.Tool;
import com.solvelin.TextureEditor.utils.ImageShare;
import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.subclasses.StaticRequestCallback;

/**
 * One-shot: takes a photo with the camera app; it opens in a new tab or is added as a layer.
 */
public class CameraTool extends Tool<Layer, Tool.Info<Layer>> {

	private static final long serialVersionUID = 1719306622858224130L;

	public static Info<Layer> getNewInfo() {
		return new Info<Layer>(R.string.Camera, R.drawable.ic_camera_alt_black_24dp, "$labelOpt_Camera", "main menu") {
			private static final long serialVersionUID = -3560262187427451493L;

			@NonNull
			@Override
			public Tool createTool(@Nullable Layer layer) {
				// The layer is ignored: this factory adds the photo to the current document when
				// one is open.
				return new CameraTool(false);
			}
		};
	}

	/**
	 * True means the photo always opens in a new tab.
	 */
	private final boolean insertInNewDoc;

	public CameraTool(boolean insertInNewDoc) {
		super(getNewInfo());
		this.insertInNewDoc = insertInNewDoc;
	}

	@Override
	public boolean onPrepare() {
		DrawerHelper.showImageCaptureActivity(TEApplication.getEditor(), new OnCaptured(insertInNewDoc));
		return false;
	}

	/** Kept with the activity state, so it holds no tool or activity */
	private static class OnCaptured extends StaticRequestCallback {
		private static final long serialVersionUID = -1393474230604287612L;

		private final boolean insertInNewDoc;

		OnCaptured(boolean insertInNewDoc) {
			this.insertInNewDoc = insertInNewDoc;
		}

		@Override
		public void onSuccess(@NonNull BaseActivity activity, @Nullable Intent data) {
			TEEditorActivity editor = TEApplication.getEditor();
			// data is not read; the photo comes from the camera file path.
			ImageShare share = new ImageShare(editor, DrawerHelper.getCameraFilePath());
			TEApplicationTab tab = editor.getSelectedTab();
			// With no selected tab there is no document to add to, so a new tab opens even when
			// insertInNewDoc is false. That tab is flagged as opened from a temporary file.
			if (insertInNewDoc || tab == null)
				EditorHelper.addTab(share).isOpenedFromTempFile = true;
			else
				EditorHelper.addNewImageLayerAndRefreshAsync(tab, share);
		}
	}
}
