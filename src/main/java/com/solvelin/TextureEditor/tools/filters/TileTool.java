/*
 * Provides the editor tool for the tile filter. A static factory builds an Info with two presets
 * and a createTool method, and each tool offers a count slider and a mirror checkbox bound to the
 * filter's fields, with the tool as listener.
 */
package com.solvelin.TextureEditor.tools.filters;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.filters.TileFilter;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.tools.abstracts.Tool;
import com.solvelin.TextureEditor.tools.opts.CheckOpt;
import com.solvelin.TextureEditor.tools.opts.PercentOpt;
import com.solvelin.appsupport.components.menu.MenuBuilder;

public class TileTool extends FilterTool<TileFilter> {

    public static final long serialVersionUID = -5905551190394415381L;

    /**
     * Returns a new anonymous Info per call; the private constructor calls it too, so each tool
     * holds its own Info.
     */
    public static Info<TileFilter> getNewInfo() {
        return new Info<TileFilter>(R.string.t_Tile_image, "TileImage", "5") {

            private static final long serialVersionUID = 8674347250164942026L;

            @NonNull
            @Override
            public FilterTool createTool(@Nullable Layer relatedLayer, @Nullable Filter.PresetBase<TileFilter> p) {
                return new TileTool(relatedLayer, p);
            }


            @Override
            public @NonNull Filter.PresetBase<TileFilter>[] getPresets() {

                // Each preset gives a float and a boolean in the order TileFilter.Preset expects.
                return new TileFilter.Preset[] {
                    new TileFilter.Preset(R.string.t_Tile_image, "Tile image", 3F, false),
                    new TileFilter.Preset(R.string.Mirrored, "Mirrored", 2F, true),
                };
            }
        };
    }

    private TileTool(@Nullable Layer relatedLayer, @Nullable Filter.PresetBase<TileFilter> preset) {
        super(getNewInfo(), relatedLayer, preset);
    }

    @Override
    public @Nullable MenuBuilder onCreateBottomMenu(@NonNull MenuBuilder menu) {

        return menu
                .add(new PercentOpt(Tool.getString(R.string.t_Count), R.drawable.ic_exposure_black_24dp, 0.01F, 10F, filter.u_count, this))
                .add(new CheckOpt(Tool.getString(R.string.t_Mirror), R.drawable.ic_flip_black_24dp, filter.u_mirror, this))
        ;

    }

}
