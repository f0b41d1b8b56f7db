/*
 * Shared base for filter tools. While a tool is active, the document draws an override layer list
 * that is index-aligned with its real layers: each targeted layer is replaced by a duplicate
 * carrying the current filter, and the rest are passed through. Changing the preset or toggling
 * preview swaps the filter on those duplicates only. The real layers stay untouched until an
 * accepted conclusion rasterizes the filter by command, and destroying the tool drops the override
 * list.
 */
package com.solvelin.TextureEditor.tools.filters;

import android.graphics.Rect;
import android.view.MenuItem;

import androidx.annotation.DrawableRes;
import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.Size;
import androidx.annotation.StringRes;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.commands.RasterizeCommand;
import com.solvelin.TextureEditor.documents.Document;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.tools.FiltersTool;
import com.solvelin.TextureEditor.tools.abstracts.Tool;
import com.solvelin.TextureEditor.tools.opts.CheckOpt;
import com.solvelin.TextureEditor.utils.TEA;
import com.solvelin.appsupport.components.menu.MoreSubMenu;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public abstract class FilterTool<F extends Filter> extends Tool<Layer, FilterTool.Info<F>> {

	/**
	 * Describes one filter tool: its analytics category, its presets and how to build the tool,
	 * with the tool category always "layer menu".
	 */
	public static abstract class Info<F extends Filter> extends Tool.Info<Layer> {
		private static final long serialVersionUID = 764925656374412595L;


		@NonNull
		private String filterAnalyticsCat;

		public Info(@StringRes int titleRes, @DrawableRes int iconRes, @NonNull String analyticsLabel, @NonNull String filterAnalyticsCat) {
			super(titleRes, iconRes, analyticsLabel, "layer menu");
			this.filterAnalyticsCat = filterAnalyticsCat;
		}

		public Info(@StringRes int titleRes, @NonNull String analyticsLabel, @NonNull String filterAnalyticsCat) {
			this(titleRes, 0, analyticsLabel, filterAnalyticsCat);
		}

		@NonNull
		@Override
		public Tool createTool(@Nullable Layer targetLayer) {
			return createTool(targetLayer, null);
		}

		@NonNull
		public abstract FilterTool createTool(@Nullable Layer targetLayer, @Nullable Filter.PresetBase<F> initialPreset);


		public boolean isAdvanced() {
			return false;
		}

		public boolean isSlow() {
			return false;
		}


		@IntRange(from = 0L, to = 360L)
		public int getHue() {
			// Hue is computed once and cached, with -1 meaning not yet; the Random is seeded with
			// the class hash, so the same Info class yields the same value from 0 to 359 each time
			// within a process.
			if(hue == -1)
				hue = new Random(getClass().hashCode()).nextInt(360);
			return hue;
		}

		@NonNull
		public String getFilterAnalyticsCat() {
			return filterAnalyticsCat;
		}

		@NonNull
		@Size(min = 1L)
		public abstract Filter.PresetBase<F>[] getPresets();

		////////////////////////////////
		private int hue = -1;
	}


	/////////////////////////////////

	private static final long serialVersionUID = 934804018124297885L;

	/**
	 * Null means every document layer is filtered.
	 */
	@Nullable
	private Layer targetLayer;
	private boolean preview = true;
	private boolean showOptions = false;

	@NonNull
	protected F filter;
	@NonNull
	protected Filter.PresetBase<F> preset;


	FilterTool(@NonNull Info<F> info, @Nullable Layer targetLayer, @Nullable Filter.PresetBase<F> initialPreset) {
		super(info);

		this.targetLayer = targetLayer;
		// drawOverrideLayers is still null here, so _setPreset only builds the filter, which
		// onCreate later attaches to the copies.
		_setPreset(initialPreset != null ? initialPreset : info.getPresets()[0]);
	}


	@NonNull
	public Filter.PresetBase<F> getPreset() {
		return preset;
	}

	public void setPreset(@NonNull Filter.PresetBase<F> preset) {
		_setPreset(preset);

		if(bottomToolbarContainer != null)  // if options showing
			super._recreateBottomView();
	}

	public void showOptions() {
		showOptions = true;
		super._recreateBottomView();
	}

	public void hideOptions() {
		showOptions = false;
		super._removeBottomViews();
	}

	@Override
	public void onCreate(@NonNull CreateReason cr) {
		// This runs before the override list exists, so it only sets the flag.
		_setPreview(true);

		super.onCreate(cr);

		if(showOptions)
			showOptions();

		Document doc = getDocument();
		drawOverrideLayers = new ArrayList<>();
		for(Layer layer : doc.getLayers()) {
			// filtered layers are drawn from a copy, the others as they are
			boolean sameLayer = (targetLayer == null || layer == targetLayer);
			drawOverrideLayers.add(sameLayer ? layer.duplicate(false) : layer);
		}
		doc.setDrawOverrideLayers(drawOverrideLayers);

		// Adds the filter to the new copies; prevFilter is null because nothing was attached
		// before.
		_reapplyLayersFilter(null);
		refresh();
	}

	@Override
	public void onDestroy(@NonNull DestroyReason dr) {
		Document doc = getDocument();

		// Preset preview keeps running when another tool replaces this one.
		if(dr != DestroyReason.REPLACE)
			FiltersTool.stopPresetPreview();

		// Clearing the override list makes the document draw its real layers again before the base
		// tool shuts down.
		doc.setDrawOverrideLayers(null);
		super.onDestroy(dr);
		doc.setSelectedLayer(targetLayer);
		if(dr == DestroyReason.REMOVE)
			doc.requestRender();
	}

	@Override
	public void onConclusion(boolean ok) {
		if(ok)
			executeUsync(new RasterizeCommand(filter));
		else
			Tool.requestRender();
	}

	@Override
	public void conclude(boolean ok) {
		// Cancelling while options are shown only closes the options and keeps the tool running.
		if(showOptions && ok == false)
			hideOptions();
		else
			super.conclude(ok);
	}

	@NonNull
	@Override
	protected Tool _getResetTool() {
		// The reset tool starts over from the current preset and keeps whether options were shown.
		FilterTool etw = info.createTool(targetLayer, preset);
		etw.showOptions = showOptions;
		return etw;
	}

	@Nullable
	@Override
	protected MoreSubMenu _createMoreSubMenu() {
		MoreSubMenu mms = super._createMoreSubMenu();
		if(mms == null)
			mms = new MoreSubMenu();
		// The preview switch is inserted first, ahead of any items from the base menu.
		mms.add(0,
			new CheckOpt(getString(R.string.t_Preview), R.drawable.ic_compare_black_24dp, preview, new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem pItem) {
					_setPreview(!preview);
					refresh();
					TEA.sendMainMenuEvent("Preview");
					return true;
				}
			}));
		return mms;
	}


	@Override
	protected void _recreateBottomView() {
		// intentionally empty: the bottom view is rebuilt only via showOptions/setPreset
	}

	@Override
	protected void _sendAnalyticsEventOnToolApply() {
		TEA.sendOptionsMenuEvent("CloseOptionsOk Effects");
		TEA.sendFilterAppliedEvent(info.getAnalyticsLabel());
		// The preset event is sent only when the options are not shown.
		if(bottomToolbarContainer == null)
			TEA.sendFilterPresetAppliedEvent(info.getAnalyticsLabel(), preset.getAnalyticsLabel());
	}


	//////////////////////////////////

	private void _setPreview(boolean preview) {
		this.preview = preview;
		// Removing the current filter before re-adding it keeps a copy from carrying it twice, and
		// with preview off it stays removed.
		_reapplyLayersFilter(filter);
	}

	private void _setPreset(@NonNull Filter.PresetBase<F> preset) {
		// The old filter is kept so it can be taken off the copies once the new preset's filter
		// replaces it.
		F prevFilter = this.filter;
		this.preset = preset;
		filter = this.preset.createFilter(_getTargetBounds());

		_reapplyLayersFilter(prevFilter);
		refresh();
	}

	Rect _getTargetBounds() {
		return targetLayer != null ? targetLayer.getBounds() : getDocument().getCanvasRect();
	}

	private void _reapplyLayersFilter(@Nullable F prevFilter) {
		if(drawOverrideLayers == null)
			return;
		List<Layer> layers = getDocument().getLayers();
		// Index i matches drawOverrideLayers, which onCreate built in the same order as the
		// document's layers; when a layer is targeted, all other layers are skipped.
		for(int i = 0; i < layers.size(); i++) {
			Layer layer = layers.get(i);
			if(targetLayer != null && layer != targetLayer)
				continue;
			Layer overrideLayer = drawOverrideLayers.get(i);
			if(prevFilter != null)
				overrideLayer.removeFilter(prevFilter);
			if(preview)
				overrideLayer.addFilter(filter);
		}
	}

	@Nullable
	private List<Layer> drawOverrideLayers;
}
