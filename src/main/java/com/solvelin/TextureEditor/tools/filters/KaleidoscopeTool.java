/*
 * Registers a kaleidoscope tool with ten presets and builds its bottom menu. The menu ties six
 * controls to the filter's fields. Sides and the two angles are handed straight to the option
 * objects, with the tool passed alongside. Center and radius go through listeners that convert
 * between fractions of the layer's target bounds and absolute values, then call refresh().
 */
package com.solvelin.TextureEditor.tools.filters;

import android.graphics.Rect;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.filters.KaleidoscopeFilter;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.tools.opts.DegreesOpt;
import com.solvelin.TextureEditor.tools.opts.IntOpt;
import com.solvelin.TextureEditor.tools.opts.PercentOpt;
import com.solvelin.TextureEditor.tools.opts.listeners.OnChangedFloatListener;
import com.solvelin.appsupport.components.menu.MenuBuilder;
import com.solvelin.appsupport.helper.MH;

public class KaleidoscopeTool extends FilterTool<KaleidoscopeFilter> {

    public static final long serialVersionUID = -7057500330010917320L;

    public static Info<KaleidoscopeFilter> getNewInfo() {return new Info<KaleidoscopeFilter>(R.string.t_Kaleidoscope, "Kaleidoscope", "5") {
        private static final long serialVersionUID = -272634719659787156L;

        @NonNull
        @Override
        public FilterTool createTool(@Nullable Layer layer, @Nullable Filter.PresetBase<KaleidoscopeFilter> preset) {
            return new KaleidoscopeTool(layer, preset);
        }

        @NonNull
        @Override
        public Filter.PresetBase<KaleidoscopeFilter>[] getPresets() {
            return new KaleidoscopeFilter.Preset[] {
                    new KaleidoscopeFilter.Preset(R.string.Dynamic, "Dynamic", 6, 60, 120, .5f, .5f, .5f),
                    new KaleidoscopeFilter.Preset(R.string.Psychedelic, "Psychedelic", 10, 0, 0, .5f, .5f, .5f),
                    new KaleidoscopeFilter.Preset(R.string.Cross, "Cross", 4, 45, 135, .5f, .5f, 1),
                    new KaleidoscopeFilter.Preset(R.string.Star, "Star", 5, 0, 180, .5f, .5f, 2),
                    new KaleidoscopeFilter.Preset(R.string.Chain, "Chain", 8, 160, 0, .5f, .5f, 1.5f),
                    new KaleidoscopeFilter.Preset(R.string.Glass, "Glass", 7, 75, 165, .5f, .5f, 1.2f),
                    new KaleidoscopeFilter.Preset(R.string.Trifecta, "Trifecta", 3, 0, 0, .5f, .5f, .5f),
                    new KaleidoscopeFilter.Preset(R.string.Mid_Dunes, "Mid_Dunes", 8, 0, 270, .5f, 1, 1.6f),
                    new KaleidoscopeFilter.Preset(R.string.Late_Rise, "Late_Rise", 5, 180, 120, .5f, 0, .8f),
                    new KaleidoscopeFilter.Preset(R.string.Flipper, "Flipper", 12, 90, 180, 1, 1, .5f),
            };
        }
    };}
    private KaleidoscopeTool(@Nullable Layer layer, @Nullable Filter.PresetBase<KaleidoscopeFilter> preset) {
        super(getNewInfo(), layer, preset);
    }

    @Nullable
    @Override
    public MenuBuilder onCreateBottomMenu(@NonNull MenuBuilder mb) {
        // The bounds are read once here and captured by the listeners below, so later edits map
        // against the bounds as they were when the menu was built.
        Rect tb = _getTargetBounds(); // target bounds
        // m_tb is the shorter side and serves as the unit for radius, so the radius scale does not
        // depend on which side is longer.
        final float w_tb = tb.width(), h_tb = tb.height(), m_tb = Math.min(w_tb, h_tb);
        // Assigned inside the first DegreesOpt call and reused by the second, so both angle
        // controls work in radians.
        final DegreesOpt.Unit unit;
        // Sides is an integer control limited to 0 to 10. Center X shows (x - left) / width; for
        // example, left 100, width 400 and x 300 display as 0.5.
        return mb
                .add(new IntOpt(getString(R.string.t_Sides), R.drawable.ic_data_usage_black_24dp, 0, 10, filter.u_sides, KaleidoscopeTool.this))
                .add(new DegreesOpt(getString(R.string.t_Angle), R.drawable.ic_leak_add_black_24dp, filter.u_angleRad, unit = DegreesOpt.Unit.RADIANS, KaleidoscopeTool.this))
                .add(new DegreesOpt(getString(R.string.t_Angle2), R.drawable.ic_rotate_left_black_24dp, filter.u_angle2Rad, unit, KaleidoscopeTool.this))
                .add(new PercentOpt(getString(R.string.t_Center_X), R.drawable.ic_swap_horiz_black_24dp, (filter.u_center_cc.getX() - tb.left) / w_tb, 0f, 1f, new OnChangedFloatListener() {
                    @Override
                    public void onChanged(float value) {
                        // The slider fraction and the bounds' left and right edges go to MH.mix,
                        // and its result becomes the new center X.
                        filter.u_center_cc.setX(MH.mix(value, tb.left, tb.right));
                        refresh();
                    }
                }))
                .add(new PercentOpt(getString(R.string.t_Center_Y), R.drawable.ic_swap_vert_black_24dp, (filter.u_center_cc.getY() - tb.top) / h_tb, 0f, 1f, new OnChangedFloatListener() {
                    @Override
                    public void onChanged(float value) {
                        // Mirrors the X listener, using the top and bottom edges instead.
                        filter.u_center_cc.setY(MH.mix(value, tb.top, tb.bottom));
                        refresh();
                    }
                }))
                .add(new PercentOpt(getString(R.string.t_Radius), R.drawable.ic_size_black_24dp, filter.u_radius_c.get() / m_tb, 0.01f, 2f, new OnChangedFloatListener() {
                    @Override
                    public void onChanged(float v) {
                        // Radius is relative to the shorter side: with 400 by 300 bounds, m_tb is
                        // 300, so 0.5 gives 150 and the maximum of 2 gives 600; the shown value,
                        // radius / m_tb, is the inverse of this.
                        filter.u_radius_c.set(v * m_tb);
                        refresh();
                    }
                }))
        ;
    }
}
