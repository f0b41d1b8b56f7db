/*
 * Opens the system image picker as soon as the tool is started, and never stays on the toolchain.
 * The result goes to a small serializable callback that stores only the insertInNewDoc flag and
 * looks up the editor when it runs. With the flag set, or with no tab selected, the image opens as
 * a new tab; otherwise it becomes a new image layer of the selected tab.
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
import com.solvelin.appsupport.runnables.SerializableRunnable1;

/**
 * One-shot: picks an image with the system picker; it opens in a new tab or is added as a layer.
 */
public class GalleryTool extends Tool<Layer, Tool.Info<Layer>> {

	private static final long serialVersionUID = -5160238420873520176L;

	public static Info<Layer> getNewInfo() {
		return new Info<Layer>(R.string.Gallery, R.drawable.ic_photo_library_black_24dp, "$labelOpt_Gallery", "main menu") {
			private static final long serialVersionUID = 1806924187125399066L;

			@NonNull
			@Override
			public Tool createTool(@Nullable Layer layer) {
				// Started from the main menu, the picked image goes into the current tab whenever
				// one is selected.
				return new GalleryTool(false);
			}
		};
	}

	private final boolean insertInNewDoc;

	public GalleryTool(boolean insertInNewDoc) {
		super(getNewInfo());
		this.insertInNewDoc = insertInNewDoc;
	}

	@Override
	public boolean onPrepare() {
		DrawerHelper.showImageGallery(new OnPicked(insertInNewDoc));
		// Returning false tells Toolchain.startExtra not to add this tool or call its onCreate, so
		// the picker is its only effect.
		return false;
	}

	/** Kept with the activity state, so it holds no tool or activity */
	private static class OnPicked implements SerializableRunnable1<Intent> {
		private static final long serialVersionUID = 7047012870349466309L;

		private final boolean insertInNewDoc;

		OnPicked(boolean insertInNewDoc) {
			this.insertInNewDoc = insertInNewDoc;
		}

		@Override
		public void run(Intent data) {
			// The editor is looked up when the result arrives, not captured, because the callback
			// is kept with the activity state and may run in a recreated activity.
			TEEditorActivity editor = TEApplication.getEditor();
			ImageShare share = new ImageShare(editor, data);
			TEApplicationTab tab = editor.getSelectedTab();
			// A missing tab leaves no document to add a layer to, so the image opens as a new tab
			// instead.
			if (insertInNewDoc || tab == null)
				EditorHelper.addTab(share);
			else
				EditorHelper.addNewImageLayerAndRefreshAsync(tab, share);
		}
	}
}
