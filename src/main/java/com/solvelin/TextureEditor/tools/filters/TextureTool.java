/*
 * Provides the editor tool for the texture filter. A static factory builds an Info that names the
 * tool, supplies seven presets and creates tool instances through the private constructor. The
 * tool's bottom menu offers amount, blend operation, scale, stretch, angle, turbulence and a start
 * and end colour. Most options bind a filter field directly, while the two colour options are
 * seeded with the colour's current value. Each option is given this tool as its change listener.
 */
package com.solvelin.TextureEditor.tools.filters;

import android.graphics.Color;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.filters.TextureFilter;
import com.solvelin.TextureEditor.filters.abstracts.BlendFilter;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.tools.abstracts.Tool;
import com.solvelin.TextureEditor.tools.opts.BlendOperationOpt;
import com.solvelin.TextureEditor.tools.opts.ColorOpt;
import com.solvelin.TextureEditor.tools.opts.DegreesOpt;
import com.solvelin.TextureEditor.tools.opts.PercentOpt;
import com.solvelin.TextureEditor.tools.opts.PixelsOpt;
import com.solvelin.appsupport.components.menu.MenuBuilder;

public class TextureTool extends FilterTool<TextureFilter> {

    public static final long serialVersionUID = 54459357280719175L;

    /**
     * Returns a new anonymous Info on each call; the private constructor calls this as well, so
     * every TextureTool holds its own Info, and createTool is how callers get an instance.
     */
    public static Info<TextureFilter> getNewInfo() {
        return new Info<TextureFilter>(R.string.t_Texture, "Texture", "4") {

            // The anonymous Info carries its own serialVersionUID, separate from the outer tool's,
            // so its serialized form is versioned independently.
            private static final long serialVersionUID = 449502304380764002L;

            @NonNull
            @Override
            public FilterTool createTool(@Nullable Layer relatedLayer, @Nullable Filter.PresetBase<TextureFilter> preset) {
                return new TextureTool(relatedLayer, preset);
            }


            @Override
            public @NonNull Filter.PresetBase<TextureFilter>[] getPresets() {

                // Each preset gives an integer, a blend operation, further numeric values and two
                // colours, in the order TextureFilter.Preset expects; across the list the blend
                // operations used are MAX, AVERAGE, COLOR, SCREEN and HUE.
                return new TextureFilter.Preset[] {
                    new TextureFilter.Preset(R.string.Light_Snow, "Light Snow", 4, BlendFilter.BlendOperation.MAX, 12, 1F, 30, 1F, Color.WHITE, Color.BLACK),
                    new TextureFilter.Preset(R.string.Heavy_Snow, "Heavy Snow", 3, BlendFilter.BlendOperation.MAX, 18, 1F, 30, 1F, Color.WHITE, Color.BLACK),
                    new TextureFilter.Preset(R.string.Myst, "Myst", 1, BlendFilter.BlendOperation.MAX, 128, 0.2F, 30, 1F, Color.BLACK, Color.WHITE),
                    new TextureFilter.Preset(R.string.Fog, "Fog", 1, BlendFilter.BlendOperation.AVERAGE, 32, 1F, 30, 1F, Color.WHITE, Color.BLACK),
                    new TextureFilter.Preset(R.string.Aura_Vision, "Aura Vision", 2, BlendFilter.BlendOperation.COLOR, 32, 1F, 30, 1F, 0xFFE31515, 0xFFFFFFFF),
                    new TextureFilter.Preset(R.string.Ghost_Myst, "Ghost Myst", 2, BlendFilter.BlendOperation.SCREEN, 128, 3F, 30, 1F, Color.BLACK, 0xFFC0FEFF),
                    new TextureFilter.Preset(R.string.Heat_Vision, "Heat Vision", 1, BlendFilter.BlendOperation.HUE, 12, 1F, 30, 1F, Color.RED, Color.BLACK)
                };
            }
        };
    }

    private TextureTool(@Nullable Layer relatedLayer, @Nullable Filter.PresetBase<TextureFilter> preset) {
        super(getNewInfo(), relatedLayer, preset);
    }

    @Override
    public @Nullable MenuBuilder onCreateBottomMenu(@NonNull MenuBuilder menu) {

        // Amount is edited in pixels from 0 to 10, and scale runs from 0.01 to 128, a far wider
        // span than stretch; stretch uses a geometric seekbar over 0.1 to 10, which lie a factor
        // of ten either side of 1.
        return menu
                .add(new PixelsOpt(Tool.getString(R.string.t_Amount), R.drawable.ic_grain_black_24dp, 0, 10, filter.u_amount, this))
                .add(new BlendOperationOpt(R.drawable.ic_invert_colors_black_24dp, filter.u_operation, this))
                .add(new PercentOpt(Tool.getString(R.string.t_Scale), R.drawable.ic_size_black_24dp, 0.01F, 128F, filter.u_scale, this))
                .add(new PercentOpt(Tool.getString(R.string.t_Stretch), R.drawable.ic_swap_horiz_black_24dp, 0.1F, 10F, filter.u_stretch, this).setGeometricSeekbar(true))
                .add(new DegreesOpt(Tool.getString(R.string.t_Angle), R.drawable.ic_rotate_left_black_24dp, filter.u_angleRad, DegreesOpt.Unit.RADIANS, this))
                .add(new PercentOpt(Tool.getString(R.string.t_Turbulence), R.drawable.ic_blur_black_24dp, 0F, 10F, filter.u_turbulence, this))
                .add(new ColorOpt(Tool.getString(R.string.t_Start_color), R.drawable.ic_format_color_fill_black_24dp, filter.u_startColor.get(), this))
                .add(new ColorOpt(Tool.getString(R.string.t_End_color), R.drawable.ic_format_color_fill_black_24dp, filter.u_endColor.get(), this))
        ;

    }

}
