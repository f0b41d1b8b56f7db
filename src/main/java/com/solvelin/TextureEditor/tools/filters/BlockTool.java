/*
 * Registers the block filter as a tool. getNewInfo supplies an Info whose createTool builds a
 * BlockTool and whose getPresets lists five block-size presets, and the bottom menu offers a
 * single pixel slider for the block size.
 */
package com.solvelin.TextureEditor.tools.filters;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.filters.BlockFilter;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.tools.opts.PixelsOpt;
import com.solvelin.appsupport.components.menu.MenuBuilder;

public class BlockTool extends FilterTool<BlockFilter> {
	public static final long serialVersionUID = -3710616411984932234L;

	public static Info<BlockFilter> getNewInfo() {
		return new Info<BlockFilter>(R.string.t_Block, "Block", "4") {
			private static final long serialVersionUID = 7873009017616361540L;

			@NonNull
			public FilterTool createTool(@Nullable Layer layer, @Nullable Filter.PresetBase<BlockFilter> preset) {
				return new BlockTool(layer, preset);
			}

			@NonNull
			public Filter.PresetBase<BlockFilter>[] getPresets() {
				// The presets are returned in this order, not sorted by value: Huge (2/15) is
				// twice Large (1/15), and Tiny (1/150) is the smallest.
				return new BlockFilter.Preset[] {
						new BlockFilter.Preset(R.string.Tiny, "Tiny", 1f / 150),
						new BlockFilter.Preset(R.string.Huge, "Huge", 2f / 15),
						new BlockFilter.Preset(R.string.Large, "Large", 1f / 15),
						new BlockFilter.Preset(R.string.Medium, "Medium", 2f / 75),
						new BlockFilter.Preset(R.string.Small, "Small", 1f / 75),
			};
			}
		};
	}

	private BlockTool(@Nullable Layer layer, @Nullable Filter.PresetBase<BlockFilter> preset) {
		super(getNewInfo(), layer, preset);
	}

	@Nullable
	@Override
	public MenuBuilder onCreateBottomMenu(@NonNull MenuBuilder cmb) {
		// The slider spans 2 to 200 and binds filter.u_blockSize_c directly, with the tool itself
		// passed as the last argument.
		cmb.add(new PixelsOpt(getString(R.string.t_Block_size), R.drawable.ic_size_black_24dp, 2f, 200f, filter.u_blockSize_c, this));
		return cmb;
	}
}
