/*
 * Keeps a scrollable vertical list with one row per layer of a document. onLayersListChanged
 * rebuilds the whole list, and onSelectedLayerChanged re-highlights it. Each row stores its layer
 * as its tag, which is how the highlight finds the selected row. A row holds a thumbnail rendered
 * by ThumbsManager and an eye button. Both taps run through the selected tab's interactHandled and
 * end with a render request on the document, and they do nothing when no tab is selected. The
 * static pose must be set before rows are built, since the row size comes from it.
 */
package com.solvelin.TextureEditor.widgets;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.activities.app.TEApplicationTab;
import com.solvelin.TextureEditor.activities.editor.TEEditorActivity;
import com.solvelin.TextureEditor.documents.Document;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.utils.ThumbsManager;
import com.solvelin.appsupport.helper.AH;

import java.util.List;

/**
 * The layers bar: a thumbnail per layer, top layer first. A tap selects the layer (or deselects the
 * selected one); the eye toggles its visibility.
 */
public class LayersView extends ScrollView {

	/** Size of the thumbnails, set by the editor */
	public static ThumbsManager.Pose pose;

	@NonNull private final TEEditorActivity editor;
	@NonNull private final LinearLayout list;

	public LayersView(@NonNull TEEditorActivity editor) {
		super(editor);
		this.editor = editor;
		list = new LinearLayout(editor);
		list.setOrientation(LinearLayout.VERTICAL);
		addView(list);
		// the layers of a tab already open; posted, as the editor sets the pose after creating this view
		post(new Runnable() {
			@Override
			public void run() {
				Document doc = LayersView.this.editor.getSelectedDocument();
				if (doc != null)
					onLayersListChanged(doc.getLayers(), doc);
			}
		});
	}

	public void onLayersListChanged(@NonNull List<Layer> layers, @NonNull Document doc) {
		list.removeAllViews();
		// The layer list runs bottom to top, so walking it backwards puts the top layer first;
		// three layers give rows for index 2, then 1, then 0.
		for (int i = layers.size() - 1; i >= 0; i--)
			list.addView(_createRow(layers.get(i), doc));
		// A rebuilt list has no highlight until this call applies it.
		onSelectedLayerChanged(doc.getSelectedLayer());
	}

	public void onSelectedLayerChanged(@Nullable Layer selected) {
		// Keeps the theme's primary RGB and replaces its alpha with 0x66, so the highlight is
		// translucent whatever alpha the theme color has.
		int highlight = AH.getCurrentThemeAttrColor(editor, R.attr.colorPrimary) & 0x00FFFFFF | 0x66000000;
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			// Rows are matched to the layer by reference. A null selection leaves every row
			// transparent.
			row.setBackgroundColor(row.getTag() == selected && selected != null ? highlight : Color.TRANSPARENT);
		}
	}

	@NonNull
	private View _createRow(@NonNull final Layer layer, @NonNull final Document doc) {
		// Rows are square, with both sides taken from the pose's width.
		int size = pose.getMaxWidth();
		FrameLayout row = new FrameLayout(editor);
		row.setTag(layer);
		row.setLayoutParams(new LinearLayout.LayoutParams(size, size));
		int pad = editor.px(4);
		row.setPadding(pad, pad, pad, pad);

		ImageView thumb = new ImageView(editor);
		thumb.setScaleType(ImageView.ScaleType.FIT_CENTER);
		row.addView(thumb, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		// no filter: the layer as it is
		ThumbsManager.add(new ThumbsManager.Target(thumb, new ThumbsManager.LayerSourceGenerator(layer, doc), pose, null));

		final ImageView eye = new ImageView(editor);
		eye.setImageDrawable(editor.getDrawable(layer.getVisible() ? R.drawable.ic_visibility_black_24dp : R.drawable.ic_visibility_off_black_24dp, R.attr.drawableTint));
		row.addView(eye, new FrameLayout.LayoutParams(editor.px(24), editor.px(24), Gravity.TOP | Gravity.END));
		eye.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				_interact(new Runnable() {
					@Override
					public void run() {
						doc.toggleLayerVisibility(layer);
						doc.requestRender();
						// The icon is re-read from the layer's visibility after the toggle, not
						// flipped locally, so it shows the state the document ended with.
						eye.setImageDrawable(editor.getDrawable(layer.getVisible() ? R.drawable.ic_visibility_black_24dp : R.drawable.ic_visibility_off_black_24dp, R.attr.drawableTint));
					}
				});
			}
		});

		row.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				_interact(new Runnable() {
					@Override
					public void run() {
						// Tapping the selected layer clears the selection; tapping any other layer
						// selects it.
						doc.setSelectedLayer(doc.getSelectedLayer() == layer ? null : layer);
						doc.requestRender();
					}
				});
			}
		});
		return row;
	}

	/**
	 * Does nothing when no tab is selected.
	 */
	private void _interact(@NonNull Runnable runnable) {
		TEApplicationTab tab = editor.getSelectedTab();
		if (tab != null)
			tab.interactHandled(runnable);
	}
}
