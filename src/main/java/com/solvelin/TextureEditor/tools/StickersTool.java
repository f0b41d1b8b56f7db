/*
 * Offers a sticker collection and inserts a picked bitmap as a new image layer centered on the
 * canvas, then hands that layer to a TransformTool for placement. Listing, search and collection
 * import come from InsertablesTool, which this class feeds with resource arrays, a search query
 * and a collection intent action.
 */
package com.solvelin.TextureEditor.tools;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.Size;
import androidx.appcompat.widget.Toolbar;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.activities.app.TEApplication;
import com.solvelin.TextureEditor.commands.AddLayerCommand;
import com.solvelin.TextureEditor.documents.Document;
import com.solvelin.TextureEditor.documents.layers.ImageLayer;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.tools.abstracts.Tool;
import com.solvelin.system.ScaleMode;

public class StickersTool extends InsertablesTool {
	public static final long serialVersionUID = -8769978050123465792L;


	public static Info<Layer> getNewInfo() {
		return new Info<Layer>(R.string.t_Stickers, R.drawable.ic_favorite_black_24dp, "Stickers", "main menu") {
			private static final long serialVersionUID = -2135912812396964510L;

			@NonNull
			@Override
			public Tool createTool(@Nullable Layer targetLayer) {
				return new StickersTool();
			}
		};
	}


	public StickersTool() {
		// The prefix and drawable are passed to InsertablesTool; how it uses them is not defined
		// here.
		super(getNewInfo(), "sticker_", R.drawable.stickers_collections_128);
	}


	/**
	 * Static entry point that sends the same import action as onCollectionsClick, so it works
	 * without a tool instance.
	 */
	public static void openCollections() {
		InsertablesTool.importFromCollection("imageeditor.intent.action.GET_BITMAP", false);
	}

	@Override
	protected void onCollectionsClick() {
		InsertablesTool.importFromCollection("imageeditor.intent.action.GET_BITMAP", false);
	}




	@Override
	protected void onButtonClicked(@NonNull Bitmap bitmap) {
		// The document is fetched before close so it stays available for the insertion that
		// follows.
		Document document = getDocument();
		close();
		Layer layer = new ImageLayer(bitmap);
		// Centers with integer division: canvas 512 and image 128 give (512 - 128) / 2 = 192; an
		// image larger than the canvas gets a negative offset.
		layer.setLocation((document.getCanvasWidth() - layer.getWidth()) / 2, (document.getCanvasHeight() - layer.getHeight()) / 2);
		executeUsync(new AddLayerCommand<>(layer));
		document.setViewUsync(ScaleMode.FIT);
		// Starts a TransformTool on the new layer so it can be moved or scaled at once.
		getToolchain().startExtra(new TransformTool(layer, true));
	}

	@Override
	@NonNull
	@Size(min = 1)
	protected String[] getInsertableValues() {
		return TEApplication.getEditor().getResources().getStringArray(R.array.stickers_values);
	}

	@Override
	@NonNull
	@Size(min = 1)
	protected String[] getInsertableNames() {
		return TEApplication.getEditor().getResources().getStringArray(R.array.t_stickers_names);
	}

	@Override
	protected boolean shouldResizeToCanvas() {
		// Stickers keep their bitmap size and are not scaled to the canvas.
		return false;
	}

	@Override
	protected void _addApplyMenuItem(@NonNull Toolbar toolbar) {
	}

	@Override
	@NonNull
	protected String getSearchQuery() {
		// Fixed search query, where the bar separates alternative terms.
		return "hat|cap";
	}

}
