/*
 * Provides color picker menu items, optionally bound to a TVec4 so that a picked color is written
 * into it and the tool refreshed. Every instance shares one static preview bitmap of the selected
 * document's canvas. Each construction re-renders that bitmap on the document's worker, and the
 * popup reads it on demand.
 */
package com.solvelin.TextureEditor.tools.opts;

import android.graphics.Bitmap;
import android.graphics.Point;

import androidx.annotation.AnyThread;
import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.activities.app.TEApplication;
import com.solvelin.TextureEditor.activities.editor.TEEditorActivity;
import com.solvelin.TextureEditor.documents.Document;
import com.solvelin.TextureEditor.tools.abstracts.Tool;
import com.solvelin.appsupport.components.menu.ColorMenu;
import com.solvelin.system.ScaleMode;
import com.solvelin.tengine.data.TVec4;
import com.solvelin.tengine.renderer.TRenderer;

public class ColorOpt extends ColorMenu {

	public ColorOpt(@NonNull String title, @DrawableRes Integer icon, @NonNull final TVec4 value, @NonNull final Tool tool) {
		this(title, _getIcon(icon), value.getAsColor(), new OnColorChangedListener() {
			@Override public void onChanged(int color, boolean animated) {
				value.set(color);
				tool.refresh();
			}
		});
	}
	/**
	 * The popup listener returns whatever pickerBitmap holds when the popup asks, not a copy taken
	 * at construction.
	 */
	public ColorOpt(@NonNull String title, @DrawableRes Integer icon, @ColorInt int color, @NonNull final OnColorChangedListener onColorChangedListener) {
		super(title, _getIcon(icon), color, TEApplication.getEditor(), onColorChangedListener, new OnShowColorPopupWindowListener() {
			@Nullable @Override public Bitmap getPickerBitmap() {
				return pickerBitmap;
			}
		});
		// Re-renders the shared preview each time an option is built, so the picker reflects the
		// canvas as it currently is.
		_updatePickerBitmap();
	}
	private static int _getIcon(@DrawableRes Integer icon) {
		if(icon == null || icon == 0)
			icon = R.drawable.ic_format_color_fill_black_24dp;
		return icon;
	}

	/** Canvas preview handed to the color picker popup */
	@Nullable
	private static Bitmap pickerBitmap;
	@AnyThread
	private static void _updatePickerBitmap() {
		final TEEditorActivity a = TEApplication.getEditor();
		final Document doc = a.getSelectedDocument();
		// With no selected document, nothing is scheduled and the previous bitmap, possibly null,
		// stays in place.
		if(doc != null) {
			int w = doc.getCanvasWidth();
			int h = doc.getCanvasHeight();
			// The preview size is the canvas scaled with ScaleMode.FIT into a box of a.px(218) by
			// a.px(145).
			final Point size = ScaleMode.FIT.getScaledRounded(w, h, a.px(218), a.px(145));
			doc.runInWorkerAsync(new Runnable() {
				public void run() {
					// Rendering happens asynchronously from a shallow duplicate of the document. A
					// popup opened before it finishes still sees the older bitmap.
					TRenderer r = doc.shallowDuplicate(false);
					pickerBitmap = r.renderCanvasAsBitmap(size.x, size.y, false);
				}
			});
		}
	}
}
