/*
 * Builds the shortcut view for one filter tool: a centre-cropped thumbnail that ThumbsManager
 * fills from the selection, with the tool's first preset applied. The view is optionally captioned
 * with the tool's title on a tint of its hue. The static pose must be set before any view is
 * built, because both the thumbnail size and the filter's bounds come from it. A tap starts the
 * tool's preset preview inside the activity's handled runner, so a failure reaches its exception
 * handler instead of escaping the click.
 */
package com.solvelin.TextureEditor.tools.shortcuts;

import android.graphics.Color;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solvelin.TextureEditor.activities.editor.TEEditorActivity;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.tools.FiltersTool;
import com.solvelin.TextureEditor.tools.abstracts.Tool;
import com.solvelin.TextureEditor.tools.filters.FilterTool;
import com.solvelin.TextureEditor.utils.ThumbsManager;

/**
 * The shortcut of a filter tool: a thumbnail of the selection (or the document) with the filter's
 * first preset. A tap starts the presets preview of the tool.
 */
public class FilterShortcut {

	/** Size of the thumbnails, set by the editor from the bar height */
	public static ThumbsManager.Pose pose;

	/** The view of the tool's shortcut, titled when the settings show the effects' names */
	@NonNull
	static View createView(@NonNull final TEEditorActivity a, @NonNull final FilterTool.Info<?> info) {
		// Only the first preset is rendered. The title is null, and no caption is added, when the
		// app's show-effect-names setting is off.
		View v = _createThumbView(a, info.getPresets()[0], a.app.getShowEffectNames() ? Tool.getString(info.getTitleRes()) : null, info.getHue());
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// runHandled passes any exception thrown while the preview starts to the
				// activity's handleException.
				a.runHandled(new Runnable() {
					@Override
					public void run() {
						FiltersTool.startPresetPreview(info);
					}
				});
			}
		});
		return v;
	}

	/** A thumbnail of the selection with the preset's filter; the title shows on the hue of the tool */
	@NonNull
	private static View _createThumbView(@NonNull TEEditorActivity a, @NonNull Filter.PresetBase<?> preset, @Nullable String title, int hue) {
		FrameLayout item = new FrameLayout(a);
		int w = pose.getMaxWidth(), h = pose.getMaxHeight();
		ImageView iv = new ImageView(a);
		iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
		item.addView(iv, new FrameLayout.LayoutParams(w, h));
		// The filter gets a rectangle of the thumbnail's own size, w by h from the pose, not the
		// document's size.
		ThumbsManager.add(new ThumbsManager.Target(iv, new ThumbsManager.SelectionSourceGenerator(), pose, preset.createFilter(new Rect(0, 0, w, h))));
		if (title != null) {
			TextView tv = new TextView(a);
			tv.setText(title);
			tv.setSingleLine();
			tv.setEllipsize(TextUtils.TruncateAt.END);
			tv.setTextSize(10);
			tv.setTextColor(Color.WHITE);
			tv.setGravity(Gravity.CENTER);
			// Alpha 0xCC (204 of 255) over a color of the tool's hue at saturation 0.6 and value
			// 0.5; for example, hue 120 gives a dim, mostly opaque green strip under the white
			// text.
			tv.setBackgroundColor(Color.HSVToColor(0xCC, new float[]{hue, .6f, .5f}));
			item.addView(tv, new FrameLayout.LayoutParams(w, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
		}
		// One dip of padding, rounded to pixels, on each side separates neighbouring shortcuts in
		// the row.
		item.setPadding(a.px(1), 0, a.px(1), 0);
		return item;
	}
}
