/*
 * Plays two roles around filters. As a tool it is a ShortcutsTool whose bar is made opaque, made
 * to absorb touches and given its own pager id, so it covers the bar of the tool below. Its static
 * side keeps every filter tool's Info, built on first use, and filters that list by category and
 * by the app's effect settings. startPresetPreview puts the chosen filter tool on the toolchain
 * and fills the presets bar with an options button and one button per preset. stopPresetPreview
 * clears those bars and closes the previewed filter tool.
 */
package com.solvelin.TextureEditor.tools;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.widget.Toolbar;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.activities.app.TEApplication;
import com.solvelin.TextureEditor.activities.editor.TEEditorActivity;
import com.solvelin.TextureEditor.documents.Document;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.tools.abstracts.ShortcutsTool;
import com.solvelin.TextureEditor.tools.abstracts.Tool;
import com.solvelin.TextureEditor.tools.filters.BlockTool;
import com.solvelin.TextureEditor.tools.filters.BoxBlurTool;
import com.solvelin.TextureEditor.tools.filters.BulgeTool;
import com.solvelin.TextureEditor.tools.filters.BumpTool;
import com.solvelin.TextureEditor.tools.filters.ChannelMixTool;
import com.solvelin.TextureEditor.tools.filters.ChromeKeyTool;
import com.solvelin.TextureEditor.tools.filters.ColorHalftoneTool;
import com.solvelin.TextureEditor.tools.filters.ContourTool;
import com.solvelin.TextureEditor.tools.filters.CorrectTool;
import com.solvelin.TextureEditor.tools.filters.CrystallizeTool;
import com.solvelin.TextureEditor.tools.filters.CurlTool;
import com.solvelin.TextureEditor.tools.filters.DespeckleTool;
import com.solvelin.TextureEditor.tools.filters.DiffuseTool;
import com.solvelin.TextureEditor.tools.filters.DiffusionTool;
import com.solvelin.TextureEditor.tools.filters.DilateTool;
import com.solvelin.TextureEditor.tools.filters.DissolveTool;
import com.solvelin.TextureEditor.tools.filters.EmbossTool;
import com.solvelin.TextureEditor.tools.filters.ErodeAlphaTool;
import com.solvelin.TextureEditor.tools.filters.ErodeTool;
import com.solvelin.TextureEditor.tools.filters.ExposureTool;
import com.solvelin.TextureEditor.tools.filters.FadeTool;
import com.solvelin.TextureEditor.tools.filters.FeedbackTool;
import com.solvelin.TextureEditor.tools.filters.FilterTool;
import com.solvelin.TextureEditor.tools.filters.FlareTool;
import com.solvelin.TextureEditor.tools.filters.FourColorTool;
import com.solvelin.TextureEditor.tools.filters.GainTool;
import com.solvelin.TextureEditor.tools.filters.GammaTool;
import com.solvelin.TextureEditor.tools.filters.GaussianTool;
import com.solvelin.TextureEditor.tools.filters.GlintTool;
import com.solvelin.TextureEditor.tools.filters.GlowTool;
import com.solvelin.TextureEditor.tools.filters.GradientTool;
import com.solvelin.TextureEditor.tools.filters.GrayscaleTool;
import com.solvelin.TextureEditor.tools.filters.HSVAdjustTool;
import com.solvelin.TextureEditor.tools.filters.HighPassTool;
import com.solvelin.TextureEditor.tools.filters.InvertAlphaTool;
import com.solvelin.TextureEditor.tools.filters.InvertTool;
import com.solvelin.TextureEditor.tools.filters.KaleidoscopeTool;
import com.solvelin.TextureEditor.tools.filters.LaplaceTool;
import com.solvelin.TextureEditor.tools.filters.LevelsTool;
import com.solvelin.TextureEditor.tools.filters.LifeTool;
import com.solvelin.TextureEditor.tools.filters.LookupTool;
import com.solvelin.TextureEditor.tools.filters.MapColorsTool;
import com.solvelin.TextureEditor.tools.filters.MarbleTexTool;
import com.solvelin.TextureEditor.tools.filters.MarbleTool;
import com.solvelin.TextureEditor.tools.filters.MaskTool;
import com.solvelin.TextureEditor.tools.filters.MaximumTool;
import com.solvelin.TextureEditor.tools.filters.MedianTool;
import com.solvelin.TextureEditor.tools.filters.MinimumTool;
import com.solvelin.TextureEditor.tools.filters.MotionBlurTool;
import com.solvelin.TextureEditor.tools.filters.NoiseTool;
import com.solvelin.TextureEditor.tools.filters.OffsetTool;
import com.solvelin.TextureEditor.tools.filters.OilTool;
import com.solvelin.TextureEditor.tools.filters.OpacityTool;
import com.solvelin.TextureEditor.tools.filters.OutlineTool;
import com.solvelin.TextureEditor.tools.filters.PerspectiveTool;
import com.solvelin.TextureEditor.tools.filters.PinchTool;
import com.solvelin.TextureEditor.tools.filters.PlasmaTool;
import com.solvelin.TextureEditor.tools.filters.PolarTool;
import com.solvelin.TextureEditor.tools.filters.PosterizeTool;
import com.solvelin.TextureEditor.tools.filters.PremultiplyTool;
import com.solvelin.TextureEditor.tools.filters.RGBAdjustTool;
import com.solvelin.TextureEditor.tools.filters.RaysTool;
import com.solvelin.TextureEditor.tools.filters.ReduceNoiseTool;
import com.solvelin.TextureEditor.tools.filters.RescaleTool;
import com.solvelin.TextureEditor.tools.filters.RippleTool;
import com.solvelin.TextureEditor.tools.filters.SepiaTool;
import com.solvelin.TextureEditor.tools.filters.ShadowTool;
import com.solvelin.TextureEditor.tools.filters.SharpenTool;
import com.solvelin.TextureEditor.tools.filters.ShearTool;
import com.solvelin.TextureEditor.tools.filters.SparkleTool;
import com.solvelin.TextureEditor.tools.filters.SphereTool;
import com.solvelin.TextureEditor.tools.filters.StampTool;
import com.solvelin.TextureEditor.tools.filters.SwimTool;
import com.solvelin.TextureEditor.tools.filters.TextureTool;
import com.solvelin.TextureEditor.tools.filters.ThresholdTool;
import com.solvelin.TextureEditor.tools.filters.TileTool;
import com.solvelin.TextureEditor.tools.filters.TritoneTool;
import com.solvelin.TextureEditor.tools.filters.TwirlTool;
import com.solvelin.TextureEditor.tools.filters.UnpremultiplyTool;
import com.solvelin.TextureEditor.tools.filters.UnsharpTool;
import com.solvelin.TextureEditor.tools.filters.WaterTool;
import com.solvelin.TextureEditor.tools.filters.WeaveTool;
import com.solvelin.TextureEditor.tools.filters.WoodTool;
import com.solvelin.TextureEditor.utils.TEA;
import com.solvelin.appsupport.helper.AH;

import java.util.ArrayList;
import java.util.List;

/**
 * The filters screen of a layer: the shortcuts bar opened on the filter groups. Also keeps the
 * filter tools by category and the presets preview: picking a filter starts its tool with the
 * first preset and lists its presets in the shortcuts bar, to try them.
 */
public class FiltersTool extends ShortcutsTool {

	private static final long serialVersionUID = -3010954826713758592L;

	/** Titles of the categories, indexed by FilterTool.Info.getFilterAnalyticsCat() */
	@StringRes
	public static final int[] CATEGORY_TITLES = {R.string.fcat_Colors, R.string.fcat_Light, R.string.fcat_Focus,
			R.string.fcat_Drawing, R.string.fcat_Material, R.string.fcat_Deform, R.string.fcat_Alpha, R.string.Other};
	/**
	 * Parallel to CATEGORY_TITLES: the same index gives a category's icon, so both arrays must
	 * keep the same order and the same length of eight.
	 */
	@DrawableRes
	public static final int[] CATEGORY_ICONS = {R.drawable.ic_palette_black_24dp, R.drawable.ic_wb_sunny_black_24dp,
			R.drawable.ic_blur_black_24dp, R.drawable.ic_brush_black_24dp, R.drawable.ic_texture_black_24dp,
			R.drawable.ic_sinusoid_black_24dp, R.drawable.ic_invert_colors_black_24dp, R.drawable.ic_more_horiz_black_24dp};

	/**
	 * Tag of the scroll view of preset buttons, used to find and remove it before a new list is
	 * added.
	 */
	private static final String PRESETS_TAG = "presets";

	/**
	 * Null until the first _getAll call fills it, and never reset afterwards.
	 */
	@Nullable
	private static FilterTool.Info<?>[] all;

	public static Info<Layer> getNewInfo() {
		return new Info<Layer>(R.string.Effects, R.drawable.ic_tune_black_24dp, "Filters", "layer menu") {
			private static final long serialVersionUID = 3928210477316580716L;

			@NonNull
			@Override
			public Tool createTool(@Nullable Layer layer) {
				// The layer is ignored; filter tools started from this screen get the selected
				// layer in startPresetPreview.
				return new FiltersTool();
			}
		};
	}

	public FiltersTool() {
		super(getNewInfo());
	}

	@Override
	protected void _recreateBottomView() {
		// Runs after super has added the new shortcuts bar, which is taken to be the last child of
		// the bottom container.
		super._recreateBottomView();
		// covers the shortcuts bar of the tool below
		ViewGroup c = TEApplication.getEditor().getBottomContainer();
		View bar = c.getChildAt(c.getChildCount() - 1);
		// An opaque theme background and a clickable bar keep the lower bar from showing through
		// or receiving touches.
		bar.setBackgroundColor(AH.getCurrentThemeAttrColor(bar.getContext(), android.R.attr.colorBackground));
		bar.setClickable(true);
		// its own pager id: the pages are placed in the pager of their id (set before the first layout makes them)
		bar.findViewById(R.id.shortcuts).setId(R.id.filters_shortcuts);
	}

	@Override
	protected void _addApplyMenuItem(@NonNull Toolbar toolbar) {
	}

	@Override
	protected int _getCloseIconRes() {
		return R.drawable.ic_arrow_back_black_24dp;
	}

	/** The filter tools of the category, without the advanced and slow ones the settings hide */
	@NonNull
	public static List<FilterTool.Info<?>> getFilterInfos(int category) {
		// The category number is matched in string form against getFilterAnalyticsCat; for
		// example, category 2 matches "2", the Focus entry of CATEGORY_TITLES. An advanced filter
		// is kept only when advanced effects are shown, and a slow one only when slow effects are
		// shown; the order follows _getAll.
		TEApplication app = TEApplication.getApp();
		String cat = String.valueOf(category);
		List<FilterTool.Info<?>> infos = new ArrayList<>();
		for (FilterTool.Info<?> info : _getAll())
			if (cat.equals(info.getFilterAnalyticsCat()) && (app.getShowAdvancedEffects() || !info.isAdvanced())
					&& (app.getShowSlowEffects() || !info.isSlow()))
				infos.add(info);
		return infos;
	}

	/**
	 * Starts the filter's tool on the selected layer (in place of a filter tool being previewed)
	 * and lists its presets in the presets bar
	 */
	public static void startPresetPreview(@NonNull final FilterTool.Info<?> info) {
		// Uses getEditor rather than getEditorIfAny, so an editor must exist when this is called.
		final TEEditorActivity a = TEApplication.getEditor();
		Document doc = a.getSelectedDocument();
		// Without a selected document nothing starts and the bar is left as it is.
		if (doc == null)
			return;
		Tool current = a.getCurrentTool();
		FilterTool tool = info.createTool(doc.getSelectedLayer(), null);
		// Replacing a filter tool already being previewed keeps a single filter on the toolchain
		// while filters are tried; otherwise the filter is pushed as an extra over the current
		// tool.
		if (current instanceof FilterTool)
			a.getToolchain().replace(current, tool);
		else
			a.getToolchain().startExtra(tool);
		TEA.sendFilterSelectedEvent(info.getAnalyticsLabel());

		ViewGroup bar = _getPresetsBar(a);
		// The tool stays started even when no presets bar exists; only the listing is skipped.
		if (bar == null)
			return;
		// The previous filter's presets are removed first, so the bar never holds two lists.
		_removePresets(bar);
		LinearLayout row = new LinearLayout(a);
		ImageButton options = new ImageButton(a);
		options.setImageResource(R.drawable.ic_tune_black_24dp);
		options.setContentDescription(a.getString(R.string.Options));
		options.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The current tool is looked up at click time, so the button opens the options of
				// whichever filter tool is on top then, and does nothing otherwise.
				Tool t = a.getCurrentTool();
				if (t instanceof FilterTool)
					((FilterTool) t).showOptions();
			}
		});
		row.addView(options);
		// One button per preset, in the order the Info gives them, after the options button.
		for (final Filter.PresetBase<?> preset : info.getPresets()) {
			Button b = new Button(a);
			b.setText(preset.getLabelRes());
			b.setOnClickListener(new View.OnClickListener() {
				@SuppressWarnings("unchecked")
				@Override
				public void onClick(View v) {
					// Also resolved at click time and applied only when the current tool is a
					// FilterTool; the raw cast is why the unchecked warning is suppressed.
					Tool t = a.getCurrentTool();
					if (t instanceof FilterTool) {
						((FilterTool) t).setPreset(preset);
						TEA.sendFilterPresetSelectedEvent(info.getAnalyticsLabel(), preset.getAnalyticsLabel());
					}
				}
			});
			row.addView(b);
		}
		HorizontalScrollView presets = new HorizontalScrollView(a);
		presets.setTag(PRESETS_TAG);
		presets.addView(row);
		// Zero width with weight 1 lets the scroll view take whatever space the bar's other
		// children leave.
		bar.addView(presets, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		// Made visible here because stopPresetPreview sets it to GONE.
		bar.setVisibility(View.VISIBLE);
	}

	/** Hides the presets bar and closes the filter tool being previewed */
	public static void stopPresetPreview() {
		TEEditorActivity a = TEApplication.getEditorIfAny();
		// With no editor there is nothing to hide or close.
		if (a == null)
			return;
		ViewGroup c = a.getBottomContainer();
		// Every child of the bottom container is searched, not only the top one, so presets left
		// in lower shortcuts bars are hidden too.
		for (int i = 0; c != null && i < c.getChildCount(); i++) {
			ViewGroup bar = c.getChildAt(i).findViewById(R.id.presets_bar);
			if (bar != null) {
				_removePresets(bar);
				bar.setVisibility(View.GONE);
			}
		}
		// Only a FilterTool on top is closed; any other current tool is left open.
		Tool t = a.getCurrentTool();
		if (t instanceof FilterTool)
			t.close();
	}

	/** The presets bar of the top shortcuts bar */
	@Nullable
	private static ViewGroup _getPresetsBar(@NonNull TEEditorActivity a) {
		ViewGroup c = a.getBottomContainer();
		// Searched from the last child, the topmost bar, downwards, so the newest shortcuts bar's
		// presets bar is found first.
		for (int i = c.getChildCount() - 1; i >= 0; i--) {
			ViewGroup bar = c.getChildAt(i).findViewById(R.id.presets_bar);
			if (bar != null)
				return bar;
		}
		return null;
	}

	private static void _removePresets(@NonNull ViewGroup bar) {
		// Removes only the tagged presets view; the bar's other children stay.
		View old = bar.findViewWithTag(PRESETS_TAG);
		if (old != null)
			bar.removeView(old);
	}

	@NonNull
	private static FilterTool.Info<?>[] _getAll() {
		// Built on the first call; the array order sets the order within each category list that
		// getFilterInfos returns.
		if (all == null)
			all = new FilterTool.Info<?>[]{
					BlockTool.getNewInfo(),
					BoxBlurTool.getNewInfo(),
					BulgeTool.getNewInfo(),
					BumpTool.getNewInfo(),
					ChannelMixTool.getNewInfo(),
					ChromeKeyTool.getNewInfo(),
					ColorHalftoneTool.getNewInfo(),
					ContourTool.getNewInfo(),
					CorrectTool.getNewInfo(),
					CrystallizeTool.getNewInfo(),
					CurlTool.getNewInfo(),
					DespeckleTool.getNewInfo(),
					DiffuseTool.getNewInfo(),
					DiffusionTool.getNewInfo(),
					DilateTool.getNewInfo(),
					DissolveTool.getNewInfo(),
					EmbossTool.getNewInfo(),
					ErodeAlphaTool.getNewInfo(),
					ErodeTool.getNewInfo(),
					ExposureTool.getNewInfo(),
					FadeTool.getNewInfo(),
					FeedbackTool.getNewInfo(),
					FlareTool.getNewInfo(),
					FourColorTool.getNewInfo(),
					GainTool.getNewInfo(),
					GammaTool.getNewInfo(),
					GaussianTool.getNewInfo(),
					GlintTool.getNewInfo(),
					GlowTool.getNewInfo(),
					GradientTool.getNewInfo(),
					GrayscaleTool.getNewInfo(),
					HSVAdjustTool.getNewInfo(),
					HighPassTool.getNewInfo(),
					InvertAlphaTool.getNewInfo(),
					InvertTool.getNewInfo(),
					KaleidoscopeTool.getNewInfo(),
					LaplaceTool.getNewInfo(),
					LevelsTool.getNewInfo(),
					LifeTool.getNewInfo(),
					LookupTool.getNewInfo(),
					MapColorsTool.getNewInfo(),
					MarbleTexTool.getNewInfo(),
					MarbleTool.getNewInfo(),
					MaskTool.getNewInfo(),
					MaximumTool.getNewInfo(),
					MedianTool.getNewInfo(),
					MinimumTool.getNewInfo(),
					MotionBlurTool.getNewInfo(),
					NoiseTool.getNewInfo(),
					OffsetTool.getNewInfo(),
					OilTool.getNewInfo(),
					OpacityTool.getNewInfo(),
					OutlineTool.getNewInfo(),
					PerspectiveTool.getNewInfo(),
					PinchTool.getNewInfo(),
					PlasmaTool.getNewInfo(),
					PolarTool.getNewInfo(),
					PosterizeTool.getNewInfo(),
					PremultiplyTool.getNewInfo(),
					RGBAdjustTool.getNewInfo(),
					RaysTool.getNewInfo(),
					ReduceNoiseTool.getNewInfo(),
					RescaleTool.getNewInfo(),
					RippleTool.getNewInfo(),
					SepiaTool.getNewInfo(),
					ShadowTool.getNewInfo(),
					SharpenTool.getNewInfo(),
					ShearTool.getNewInfo(),
					SparkleTool.getNewInfo(),
					SphereTool.getNewInfo(),
					StampTool.getNewInfo(),
					SwimTool.getNewInfo(),
					TextureTool.getNewInfo(),
					ThresholdTool.getNewInfo(),
					TileTool.getNewInfo(),
					TritoneTool.getNewInfo(),
					TwirlTool.getNewInfo(),
					UnpremultiplyTool.getNewInfo(),
					UnsharpTool.getNewInfo(),
					WaterTool.getNewInfo(),
					WeaveTool.getNewInfo(),
					WoodTool.getNewInfo()
			};
		return all;
	}
}
