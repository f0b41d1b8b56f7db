/*
 * Edits a text layer through EditCustomLayerTool, which holds the layer and
 * editLayerOriginalState, while this class supplies _createNewLayer with placeholder text. A null
 * editLayerOriginalState is treated here as a newly made layer: it gets the plain "Text" title
 * and, when added, an immediate text prompt. Menu options write the text, font, color and size
 * straight into the layer's live state and render at once, and dragging moves the layer. A font
 * pick and the font of an applied layer are both reported as TEA events.
 */
package com.solvelin.TextureEditor.tools;

import android.text.InputType;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.activities.app.TEApplication;
import com.solvelin.TextureEditor.documents.Document;
import com.solvelin.TextureEditor.documents.layers.TextLayer;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.tools.abstracts.EditCustomLayerTool;
import com.solvelin.TextureEditor.tools.opts.ButtonOpt;
import com.solvelin.TextureEditor.tools.opts.ColorOpt;
import com.solvelin.TextureEditor.tools.opts.PixelsOpt;
import com.solvelin.TextureEditor.tools.opts.listeners.OnChangedFloatListener;
import com.solvelin.TextureEditor.utils.TEA;
import com.solvelin.appsupport.components.helper.FontInfo;
import com.solvelin.appsupport.components.menu.ColorMenu;
import com.solvelin.appsupport.components.menu.FontsListMenu;
import com.solvelin.appsupport.components.menu.MenuBuilder;
import com.solvelin.appsupport.components.menu.MoreSubMenu;
import com.solvelin.appsupport.dialogs.DialogPrompt;
import com.solvelin.appsupport.runnables.Function1;
import com.zalvotec.helpers.Str;

/**
 * Creates or edits a TextLayer: its text (asked for when a new layer is made), font (of the
 * device, the app's assets or added by the user), color and size. Dragging moves it.
 */
public class TextTool extends EditCustomLayerTool<TextLayer, TextLayer.State> {

	private static final long serialVersionUID = 4973081640237185706L;

	public static Info<TextLayer> getNewInfo() {
		return new Info<TextLayer>(R.string.Text, R.drawable.ic_text_black_24dp, "Text", "main menu") {
			private static final long serialVersionUID = -1230941318962770514L;

			@Override
			public boolean validate(@NonNull Document document) {
				// a non-text selection is dropped, so the tool makes a new layer
				Layer selected = document.getSelectedLayer();
				// Returns true in every case, so the tool can always start; only the selection
				// changes.
				if (selected != null && !(selected instanceof TextLayer))
					document.setSelectedLayer(null);
				return true;
			}

			@NonNull
			@Override
			public TextTool createTool(@Nullable TextLayer layer) {
				return new TextTool(layer);
			}
		};
	}

	private float dragX = Float.NaN, dragY;

	/**
	 * Package-private, so outside the package the tool is made through the Info factory.
	 */
	TextTool(@Nullable TextLayer existingLayer) {
		super(getNewInfo(), existingLayer);
	}

	@Override
	public void onCreate(@NonNull CreateReason reason) {
		super.onCreate(reason);
		// The prompt opens only on ADD, not when the interface is recreated, so rebuilding the
		// views never asks again; and it opens only for a layer without an original state.
		if (reason == CreateReason.ADD && editLayerOriginalState == null)
			_askText();
	}

	@NonNull
	@Override
	public CharSequence getTitle() {
		return editLayerOriginalState == null ? getString(R.string.Text) : super.getTitle();
	}

	@Nullable
	@Override
	public MenuBuilder onCreateBottomMenu(@NonNull MenuBuilder mb) {
		final TextLayer.State s = layer.getState();
		return mb
				.add(new ButtonOpt(R.string.Change_text, R.drawable.ic_edit_black_24dp, new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						_askText();
						return true;
					}
				}))
				.add(new FontsListMenu(getString(R.string.Font), R.drawable.ic_font_download_black_24dp, s.fontName, s.text, null,
						new FontsListMenu.OnChangedListener() {
					@Override
					public void OnChanged(FontInfo font) {
						setFontName(font.getName());
						// Sent on every pick, while the applied event is sent only when the tool
						// concludes with apply.
						TEA.sendFontSelectionEvent(font.getName());
					}
				}))
				.add(new ColorOpt(getString(R.string.t_Color), R.drawable.ic_format_color_text_black_24dp, s.color, new ColorMenu.OnColorChangedListener() {
					@Override
					public void onChanged(int color, boolean liveEdit) {
						// liveEdit is ignored, so every color change, whether live or final, goes
						// into the state.
						layer.getState().color = color;
						requestRender();
					}
				}))
				.add(new PixelsOpt(getString(R.string.Font_size), R.drawable.ic_format_size_black_24dp, s.textSize, 4, 500, new OnChangedFloatListener() {
					@Override
					public void onChanged(float value) {
						layer.getState().textSize = value;
						requestRender();
					}
				}));
	}

	@Nullable
	@Override
	protected MoreSubMenu _createMoreSubMenu() {
		MoreSubMenu more = super._createMoreSubMenu();
		// Inserted at index 0, so Add font comes before the items the base class added.
		more.add(0, new ButtonOpt(R.string.t_Add_font, R.drawable.ic_font_download_black_24dp, new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				TEApplication.getEditor().startFontBrowseIntent();
				return true;
			}
		}));
		return more;
	}

	@Override
	public void onConclusion(boolean apply) {
		super.onConclusion(apply);
		// String.valueOf turns a null font name into "null" for the event instead of throwing.
		if (apply)
			TEA.sendFontAppliedEvent(String.valueOf(layer.getState().fontName));
	}

	/** A font was added by the user: the fonts menu is made again to list it */
	public void notifyFontsListChanged() {
		_recreateBottomView();
	}

	public void setText(@NonNull String text) {
		layer.getState().text = text;
		requestRender();
	}

	/** @param fontName of the editor's fonts list */
	public void setFontName(@Nullable String fontName) {
		layer.getState().fontName = fontName;
		requestRender();
	}

	@Override
	public void onDrag(float dx, float dy) {
		Document doc = getDocument();
		// The drag accumulates the same way as in LayerPropertiesTool, but there are no position
		// sliders here to keep in sync.
		if (Float.isNaN(dragX)) {
			dragX = layer.getX();
			dragY = layer.getY();
		}
		dragX += doc.getCanvasSizeX(dx);
		dragY += doc.getCanvasSizeY(dy);
		layer.setLocation(Math.round(dragX), Math.round(dragY));
		requestRender();
	}

	@Override
	public void onDragEnd() {
		dragX = Float.NaN;
	}

	@NonNull
	@Override
	protected TextLayer _createNewLayer() {
		// The placeholder becomes the initial value that _askText shows in the prompt.
		return new TextLayer(getString(R.string.Your_text));
	}

	private void _askText() {
		DialogPrompt.show(TEApplication.getEditor(), getString(R.string.Change_text), layer.getState().text,
				InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE, new Function1<Boolean, String>() {
			@Override
			public Boolean run(String text) {
				// Blank or whitespace-only input, such as "  ", returns false and leaves the text
				// unchanged.
				if (Str.isWhitespace(text))
					return false;
				setText(text);
				return true;
			}
		});
	}
}
