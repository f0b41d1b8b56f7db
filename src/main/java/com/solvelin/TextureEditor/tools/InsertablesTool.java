/*
 * Base for tools that fill the editor's bottom container with a scrolling strip of square image
 * buttons: a collections button chosen by the subclass, a web search button, and one button for
 * each value whose drawable valuePrefix + value exists. Tapping a value decodes its drawable and
 * hands the bitmap to the subclass's onButtonClicked. The web button closes this tool and starts a
 * WebBrowserTool with the subclass's query and resize flag. importFromCollection is a static
 * helper that asks a collection app for an image and adds it to the selected tab on a background
 * thread.
 */
package com.solvelin.TextureEditor.tools;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.Size;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.activities.app.TEApplication;
import com.solvelin.TextureEditor.activities.app.TEApplicationTab;
import com.solvelin.TextureEditor.activities.editor.TEEditorActivity;
import com.solvelin.TextureEditor.commands.AddLayerCommand;
import com.solvelin.TextureEditor.documents.Document;
import com.solvelin.TextureEditor.documents.layers.ImageLayer;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.helpers.BitmapHelper;
import com.solvelin.TextureEditor.tools.abstracts.Tool;
import com.solvelin.TextureEditor.utils.ImageShare;
import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.subclasses.StaticRequestCallback;

/**
 * A bar of bitmaps to insert (drawables named valuePrefix + value), after a button for external
 * collections and one for a web image search.
 */
public abstract class InsertablesTool extends Tool<Layer, Tool.Info<Layer>> {

	private static final long serialVersionUID = 6380263113581957247L;

	/**
	 * Side of each square button in dp; _addButton turns it into pixels for the screen's density.
	 */
	private static final float BUTTON_DP = 64;

	@NonNull
	private final String valuePrefix;
	@DrawableRes
	private final int collectionsIcon;

	public InsertablesTool(@NonNull Info<Layer> info, @NonNull String valuePrefix, @DrawableRes int collectionsIcon) {
		super(info);
		this.valuePrefix = valuePrefix;
		this.collectionsIcon = collectionsIcon;
	}

	/**
	 * Asks the collection apps (intentAction) for a bitmap; it is added as a layer to the selected
	 * document, stretched over the canvas if resizeToCanvas.
	 */
	public static void importFromCollection(@NonNull String intentAction, boolean resizeToCanvas) {
		TEEditorActivity editor = TEApplication.getEditor();
		try {
			// The callback carries only the resize flag, so it holds nothing that would go stale
			// when the activity is recreated.
			editor.startActivityForResult(new Intent(intentAction), new OnImported(resizeToCanvas));
		} catch (ActivityNotFoundException e) {
			// Raised when no installed app handles the action; the user gets a toast and nothing
			// is added.
			editor.toast(R.string.t_Search_no_apps);
		}
	}

	protected abstract void onCollectionsClick();

	protected abstract void onButtonClicked(@NonNull Bitmap bitmap);

	@NonNull
	@Size(min = 1)
	protected abstract String[] getInsertableValues();

	@NonNull
	@Size(min = 1)
	protected abstract String[] getInsertableNames();

	protected abstract boolean shouldResizeToCanvas();

	@NonNull
	protected abstract String getSearchQuery();

	@Override
	protected void _recreateBottomView() {
		// Any earlier bottom views are removed first, so rebuilding the bar never stacks a second
		// one.
		_removeBottomViews();
		final TEEditorActivity a = TEApplication.getEditor();
		LinearLayout row = new LinearLayout(a);
		_addButton(row, collectionsIcon, getString(R.string.Collections), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onCollectionsClick();
			}
		});
		_addButton(row, R.drawable.ic_web_black_24dp, getString(R.string.t_Web), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				close();
				// The query and resize flag are read from the subclass at click time and passed to
				// the web tool.
				getToolchain().startExtra(new WebBrowserTool(getSearchQuery(), shouldResizeToCanvas()));
			}
		});
		String[] values = getInsertableValues(), names = getInsertableNames();
		for (int i = 0; i < values.length; i++) {
			// getIdentifier returns 0 when no drawable has that name; with prefix "frame_" and
			// value "gold" it looks up frame_gold, and if that is missing the value gets no
			// button.
			final int res = a.getResources().getIdentifier(valuePrefix + values[i], "drawable", a.getPackageName());
			if (res != 0)
				_addButton(row, res, i < names.length ? names[i] : values[i], new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						TEApplication.getEditor().runHandled(new Runnable() {
							@Override
							public void run() {
								// The drawable is decoded only when its button is tapped, not
								// while the bar is built, so only the chosen bitmap is loaded.
								onButtonClicked(BitmapFactory.decodeResource(a.getResources(), res));
							}
						});
					}
				});
		}
		HorizontalScrollView bar = new HorizontalScrollView(a);
		// The theme's background color makes the bar opaque, and setClickable makes it consume
		// taps, so they don't reach the views behind it.
		bar.setBackgroundColor(AH.getCurrentThemeAttrColor(a, android.R.attr.colorBackground));
		bar.setClickable(true);
		bar.addView(row);
		a.getBottomContainer().addView(bar, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		// The bar is recorded in the inherited bottomToolbarContainer field, which the base Tool
		// class owns.
		bottomToolbarContainer = bar;
	}

	private static void _addButton(@NonNull LinearLayout row, @DrawableRes int icon, @NonNull String name, @NonNull View.OnClickListener l) {
		int size = AH.px(row.getContext(), BUTTON_DP);
		ImageButton b = new ImageButton(row.getContext());
		b.setImageResource(icon);
		b.setScaleType(ImageView.ScaleType.FIT_CENTER);
		// The name serves only as the content description, since the buttons show icons without
		// text.
		b.setContentDescription(name);
		b.setOnClickListener(l);
		row.addView(b, size, size);
	}

	/** Kept with the activity state, so it holds no tool or activity */
	private static class OnImported extends StaticRequestCallback {
		private static final long serialVersionUID = -1158350427734004227L;

		private final boolean resizeToCanvas;

		OnImported(boolean resizeToCanvas) {
			this.resizeToCanvas = resizeToCanvas;
		}

		@Override
		public void onSuccess(@NonNull BaseActivity activity, @Nullable Intent data) {
			TEEditorActivity editor = TEApplication.getEditor();
			final TEApplicationTab tab = editor.getSelectedTab();
			// A cancelled request with no data, a result without a URI, or no selected tab ends
			// here, and nothing is added.
			if (data == null || data.getData() == null || tab == null)
				return;
			final ImageShare share = new ImageShare(editor, data);
			// Reading and scaling run on a new thread, off the UI thread. The tab was taken above,
			// so the layer goes to the tab selected when the result arrived, even if the user
			// switches tabs meanwhile.
			editor.runOnNewThreadHandled("importFromCollection", new Runnable() {
				@Override
				public void run() {
					Bitmap b = share.readImageScaledOptimizedSafe();
					Document doc = tab.getDocument();
					if (resizeToCanvas)
						b = BitmapHelper.resizedBitmap(b, doc.getCanvasWidth(), doc.getCanvasHeight(), false);
					tab.executeUsync(new AddLayerCommand<>(new ImageLayer(b)));
				}
			});
		}
	}
}
