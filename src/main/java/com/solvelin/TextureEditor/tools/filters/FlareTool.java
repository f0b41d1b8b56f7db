/*
 * Builds the flare filter's tool: a static factory returns an Info descriptor that can create the
 * tool and list named presets, and the tool fills a bottom menu with controls bound to the
 * filter's values. Info.createTool goes through the private constructor, which hands a fresh Info
 * plus the optional layer and preset to FilterTool. The menu's pixel ranges are derived from the
 * target bounds at the time the menu is built, so they scale with the area being edited.
 */
package com.solvelin.TextureEditor.tools.filters;

import android.graphics.Color;
import android.graphics.Rect;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.filters.FlareFilter;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.tools.abstracts.Tool;
import com.solvelin.TextureEditor.tools.opts.ColorOpt;
import com.solvelin.TextureEditor.tools.opts.PercentOpt;
import com.solvelin.TextureEditor.tools.opts.PixelsOpt;
import com.solvelin.TextureEditor.tools.opts.PixelsXYOpt;
import com.solvelin.appsupport.components.menu.MenuBuilder;

public class FlareTool extends FilterTool<FlareFilter> {
    public static final long serialVersionUID = 4141666121066238309L;


    /**
     * Returns a new anonymous Info each call, carrying the flare's string resource, its name and
     * the tag "1"; the same factory is used by the constructor, so every tool gets its own
     * descriptor instance.
     */
    public static FilterTool.Info<FlareFilter> getNewInfo() {
        return new FilterTool.Info<FlareFilter>(
                R.string.t_Flare, "Flare", "1") {

            public static final long serialVersionUID = -5853943081137164687L;

            @Override
            public @NonNull FilterTool createTool(@Nullable Layer layer, @Nullable Filter.PresetBase<FlareFilter> params) {
                // Both arguments may be null and are passed through unchanged to FilterTool, which
                // decides what a missing layer or preset means.
                return new FlareTool(layer, params);
            }

            @Override
            public @NonNull Filter.PresetBase<FlareFilter>[] getPresets() {
                // A new array is built on every call, so callers can keep or modify the returned
                // presets without affecting later calls; each entry pairs a string resource with a
                // display name, a color and eight numeric settings for FlareFilter.
                return new FlareFilter.Preset[]{
                        new FlareFilter.Preset(R.string.Star, "Star", Color.WHITE, 0.f, 2, 0f, 6, 0.75f, 0.25f, 1),
                        new FlareFilter.Preset(R.string.Sunrays_TL, "Sunrays TL", Color.WHITE, 0.1f, 1.03f, 0.25f, 2, 0.95f, 0, 0.2f),
                        new FlareFilter.Preset(R.string.Sun_Glare, "Sun Glare", 0xFFFFFF00, 0.04f, 10, 0.2f, 15, 0.75f, 0.25f, 0.3f),
                        new FlareFilter.Preset(R.string.Sun, "Sun", 0xFFFFFF99, 0.1f, 10, 0.5f, 15, 0.875f, 0.125f, 0.3f),
                        new FlareFilter.Preset(R.string.Firefly, "Firefly", 0xFFFFFED8, 0.01f, 1, 0.1f, 8, 0.25f, 0.25f, 0.1f),
                        new FlareFilter.Preset(R.string.Warm_Glow, "Warm Glow", 0xFFFFFED8, 0.05f, 2, 0.2f, 8, 0.75f, 0.25f, 0.5f),
                        new FlareFilter.Preset(R.string.Star_Glare, "Star Glare", Color.WHITE, 0.02f, 2, 0.2f, 15, 0.75f, 0.25f, 0.5f),

                        new FlareFilter.Preset(R.string.Star_TL, "Star TL", Color.WHITE, 0.f, 2, 0f, 7, 0.25f, 0.25f, 1),
                        new FlareFilter.Preset(R.string.Star_BL, "Star BL", Color.WHITE, 0.f, 2, 0f, 5, 0.25f, 0.75f, 1),
                        new FlareFilter.Preset(R.string.Star_BR, "Star BR", Color.WHITE, 0.f, 2, 0f, 5, 0.75f, 0.75f, 1),
                        new FlareFilter.Preset(R.string.Star_Left, "Star Left", Color.WHITE, 0.f, 2, 0f, 4, 0.25f, 0.5f, 1),
                        new FlareFilter.Preset(R.string.Orb, "Orb", 0xFFc0e0f9, 0.03f, 2, 0.4f, 6, 0.75f, 0.25f, 0.12f),
                        new FlareFilter.Preset(R.string.Sunset, "Sunset", 0xFFFFcc00, 0.03f, 2, 0.4f, 6, 0.75f, 0.25f, 0.12f),
                        new FlareFilter.Preset(R.string.Star_Right, "Star Right", Color.WHITE, 0.f, 2, 0f, 4, 1, 0.25f, 1),
                };
            }
        };
    }

    /**
     * Private so that tools are only made through Info.createTool.
     */
    private FlareTool(@Nullable Layer layer, @Nullable Filter.PresetBase<FlareFilter> params) {
        super(getNewInfo(), layer, params);
    }

    @Override
    public @Nullable MenuBuilder onCreateBottomMenu(@NonNull MenuBuilder menu) {
        // Bounds are read once here; the ranges below do not follow later changes to the target
        // until the menu is rebuilt.
        Rect frame = _getTargetBounds();
        // The shorter side sets the size limits, so for an 800 by 600 frame dim is 600, the ring
        // width slider tops out at 60 and the radius slider at 600.
        int dim = Math.min(frame.width(), frame.height());
        // Each option is bound to a filter value and receives this tool; the color option only
        // gets the color's current value as read from u_color at this moment, while the others get
        // the value objects themselves. The center option is limited to the frame's left–right and
        // top–bottom span.
        return menu
                .add(new ColorOpt(Tool.getString(R.string.t_Color), null,
                        filter.u_color.get(), this))
                .add(new PercentOpt(Tool.getString(R.string.t_Base_amount), R.drawable.ic_size_black_24dp,
                        0f, 20f,
                        filter.u_baseAmount, this))
                .add(new PercentOpt(Tool.getString(R.string.t_Ring_amount), R.drawable.ic_brightness_5_black_24dp,
                        0f, 1f,
                        filter.u_ringAmount, this))
                .add(new PixelsOpt(Tool.getString(R.string.t_Ring_width), R.drawable.ic_brightness_5_black_24dp,
                        0f, dim * 0.1f, 0x2000,
                        filter.u_ringWidth_c, this))
                .add(new PercentOpt(Tool.getString(R.string.t_Ray_amount), R.drawable.ic_wb_sunny_black_24dp,
                        0f, 20f,
                        filter.u_rayAmount, this))
                .add(new PixelsXYOpt(Tool.getString(R.string.t_Center), R.drawable.ic_gps_fixed_black_24dp,
                        null,
                        frame.left, frame.right,
                        null, frame.top, frame.bottom,
                        filter.u_center_cc, this))
                .add(new PixelsOpt(Tool.getString(R.string.t_Radius), R.drawable.ic_brightness_5_black_24dp,
                        0f, dim,
                        filter.u_radius_c, this));
    }

}
