/*
 * Provides the editor tool for the tritone filter. A static factory builds an Info with the tool's
 * name, eight colour presets and a createTool method that calls the private constructor. The
 * tool's bottom menu offers one colour option each for the shadow, mid and high colours. Each
 * option is seeded with the colour's current value and given this tool as its listener.
 */
package com.solvelin.TextureEditor.tools.filters;

import android.graphics.Color;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.filters.TritoneFilter;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.tools.abstracts.Tool;
import com.solvelin.TextureEditor.tools.opts.ColorOpt;
import com.solvelin.appsupport.components.menu.MenuBuilder;

public class TritoneTool extends FilterTool<TritoneFilter> {

    public static final long serialVersionUID = -322346719515821861L;

    /**
     * Returns a new anonymous Info on every call; the constructor also calls it, so each tool gets
     * its own Info, and createTool is how callers obtain a TritoneTool.
     */
    public static Info<TritoneFilter> getNewInfo() {
        return new Info<TritoneFilter>(R.string.t_Tritone, "Tritone", "0") {

            // The anonymous Info subclass has a serialVersionUID of its own, separate from the
            // outer tool's.
            private static final long serialVersionUID = 5776840920226058995L;

            @NonNull
            @Override
            public FilterTool createTool(@Nullable Layer relatedLayer, @Nullable Filter.PresetBase<TritoneFilter> preset) {
                return new TritoneTool(relatedLayer, preset);
            }


            @Override
            public @NonNull Filter.PresetBase<TritoneFilter>[] getPresets() {

                // Each preset supplies three colours in the order TritoneFilter.Preset expects;
                // several presets reuse black or white for the first and last colour.
                return new TritoneFilter.Preset[] {
                    new TritoneFilter.Preset(R.string.Warm, "Warm", Color.BLACK, 0xFFE8991F, Color.WHITE),
                    new TritoneFilter.Preset(R.string.Techno_Red, "Techno Red", Color.BLACK, 0xFFFF0000, Color.BLACK),
                    new TritoneFilter.Preset(R.string.Old, "Old", Color.BLACK, 0xFFFFBA87, Color.WHITE),
                    new TritoneFilter.Preset(R.string.X_Ray, "X-Ray", Color.BLACK, Color.WHITE, Color.BLACK),
                    new TritoneFilter.Preset(R.string.Halo, "Halo", Color.BLACK, 0xFFFFFFAA, Color.WHITE),
                    new TritoneFilter.Preset(R.string.Old_Halo, "Old Halo", Color.BLACK, 0xFFC2B700, Color.WHITE),
                    new TritoneFilter.Preset(R.string.Y_Ray, "Y-Ray", 0xFFCBE7F2, 0xFFA8CDE0, 0xFF040507),
                    new TritoneFilter.Preset(R.string.Z_Ray, "Z-Ray", Color.WHITE, 0xFFC4E4F4, Color.WHITE),
                };
            }
        };
    }

    private TritoneTool(@Nullable Layer relatedLayer, @Nullable Filter.PresetBase<TritoneFilter> preset) {
        super(getNewInfo(), relatedLayer, preset);
    }

    @Override
    public @Nullable MenuBuilder onCreateBottomMenu(@NonNull MenuBuilder menu) {

        return menu
                .add(new ColorOpt(Tool.getString(R.string.t_Dark), R.drawable.ic_brightness_7_black_24dp, filter.u_shadowColor.get(), this))
                .add(new ColorOpt(Tool.getString(R.string.Medium), R.drawable.ic_brightness_4_black_24dp, filter.u_midColor.get(), this))
                .add(new ColorOpt(Tool.getString(R.string.t_Light), R.drawable.ic_brightness_5_black_24dp, filter.u_highColor.get(), this))
        ;

    }

}
