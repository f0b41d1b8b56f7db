/*
 * Supplies the frame variant of the insertables bar, whose buttons come from the frames_values and
 * frames_names string arrays, with drawables looked up under the "frame_" prefix. A frame picked
 * from the bar or from a collection app is stretched to the canvas size and added as a new layer
 * through an AddLayerCommand. The web search is started with the query "frame", and
 * shouldResizeToCanvas makes its result stretched too.
 */
package com.solvelin.TextureEditor.tools;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.Size;
import androidx.appcompat.widget.Toolbar;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.activities.app.TEApplication;
import com.solvelin.TextureEditor.activities.editor.TEEditorActivity;
import com.solvelin.TextureEditor.commands.AddLayerCommand;
import com.solvelin.TextureEditor.documents.Document;
import com.solvelin.TextureEditor.documents.layers.ImageLayer;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.helpers.BitmapHelper;
import com.solvelin.TextureEditor.tools.abstracts.Tool;

/**
 * Inserts a chosen frame as a new layer stretched over the whole canvas.
 */
public class FramesTool extends InsertablesTool {

	private static final long serialVersionUID = 2251069339164404520L;

	public static Info<Layer> getNewInfo() {
		return new Info<Layer>(R.string.Frames, R.drawable.ic_filter_frames_black_24dp, "Frames", "main menu") {
			private static final long serialVersionUID = -8924713546126530157L;

			@NonNull
			@Override
			public Tool createTool(@Nullable Layer targetLayer) {
				// The target layer is ignored, since a frame always becomes a new layer of its
				// own.
				return new FramesTool();
			}
		};
	}

	public FramesTool() {
		super(getNewInfo(), "frame_", R.drawable.frames_collections_128);
	}

	@Override
	protected void onCollectionsClick() {
		InsertablesTool.importFromCollection(TEEditorActivity.INTENT_GET_FRAME, true);
	}

	@Override
	protected void onButtonClicked(@NonNull Bitmap bitmap) {
		Document document = getDocument();
		// The document is fetched before the tool is closed, and its canvas size is then used for
		// the new layer.
		close();
		// The frame is scaled to exactly canvasWidth by canvasHeight, so a 128x128 frame on a
		// 512x256 canvas becomes a 512x256 layer.
		Layer layer = new ImageLayer(BitmapHelper.resizedBitmap(bitmap, document.getCanvasWidth(), document.getCanvasHeight(), false));
		executeUsync(new AddLayerCommand<>(layer));
	}

	@Override
	@NonNull
	@Size(min = 1)
	protected String[] getInsertableValues() {
		return TEApplication.getEditor().getResources().getStringArray(R.array.frames_values);
	}

	@Override
	@NonNull
	@Size(min = 1)
	protected String[] getInsertableNames() {
		return TEApplication.getEditor().getResources().getStringArray(R.array.frames_names);
	}

	@Override
	protected boolean shouldResizeToCanvas() {
		return true;
	}

	@Override
	protected void _addApplyMenuItem(@NonNull Toolbar toolbar) {
	}

	@Override
	@NonNull
	protected String getSearchQuery() {
		return "frame";
	}
}
