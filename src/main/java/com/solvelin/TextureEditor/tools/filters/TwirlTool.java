/*
 * Defines the twirl filter tool. A static factory returns an Info that describes the tool, lists
 * six presets and builds a TwirlTool, and the private constructor always goes through that
 * factory. When the bottom menu is built, three options are wired to the filter's angle, radius
 * and centre. The radius and centre listeners write into the filter and call refresh(), so the
 * preview follows each change.
 */
package com.solvelin.TextureEditor.tools.filters;

import android.graphics.Rect;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.Size;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.filters.TwirlFilter;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.tools.abstracts.Tool;
import com.solvelin.TextureEditor.tools.opts.DegreesOpt;
import com.solvelin.TextureEditor.tools.opts.PixelsOpt;
import com.solvelin.TextureEditor.tools.opts.PixelsXYOpt;
import com.solvelin.TextureEditor.tools.opts.listeners.OnChangedFloatListener;
import com.solvelin.appsupport.components.menu.MenuBuilder;
import com.solvelin.appsupport.helper.MH;

public class TwirlTool extends FilterTool<TwirlFilter> {

	private static final long serialVersionUID = -4929403500049722L;

	/**
	 * Holds the centre option built in onCreateBottomMenu. Because it is transient it is not
	 * serialized, so it is null after deserialization until the menu is built again.
	 */
	private transient PixelsXYOpt optCenter;

	public static Info<TwirlFilter> getNewInfo() {
		return new Info<TwirlFilter>(R.string.t_Twirl, "Twirl", "5") {

			private static final long serialVersionUID = 4093624776539522410L;

			@Override
			@NonNull public FilterTool createTool(@Nullable Layer d, @Nullable Filter.PresetBase<TwirlFilter> preset) {
				return new TwirlTool(d, preset);
			}

			@Override
			@NonNull @Size(min = 1) public TwirlFilter.Preset[] getPresets() {
				// Each preset is a string resource, a name and four numbers. Splash is the only
				// preset whose second number is 0.00; the others use 0.50.
				return new TwirlFilter.Preset[] {
						new TwirlFilter.Preset(R.string.Flag, "Flag", 0.50f, 0.50f, 1.00f, 075.0f),
						new TwirlFilter.Preset(R.string.Splash, "Splash", 0.50f, 0.00f, 1.00f, 120.0f),
						new TwirlFilter.Preset(R.string.Whirl, "Whirl", 0.50f, 0.50f, 0.90f, 800.0f),
						new TwirlFilter.Preset(R.string.Lollipop, "Lollipop", 0.50f, 0.50f, 0.40f, 1440.0f),
						new TwirlFilter.Preset(R.string.Revolve, "Revolve", 0.50f, 0.50f, 0.50f, 360.0f),
						new TwirlFilter.Preset(R.string.Black_Hole, "Black Hole", 0.50f, 0.50f, 1.00f, 280.0f),
				};
			}


			@Override
			public int getHue() {
				return 0;
			}
		};
	}

	/**
	 * The constructor is private, so tools are created through Info.createTool. Each call builds a
	 * fresh Info via getNewInfo(), and d and preset, which may be null, go to FilterTool
	 * unchanged.
	 */
	private TwirlTool(@Nullable Layer d, @Nullable Filter.PresetBase<TwirlFilter> preset) {
		super(TwirlTool.getNewInfo(), d, preset);
	}

	/**
	 * Adds nothing to the base behaviour and only delegates.
	 */
	@Override
	public void onCreate(@NonNull CreateReason reason) {
		super.onCreate(reason);
	}

	@Override
	@NonNull
	public MenuBuilder onCreateBottomMenu(@NonNull MenuBuilder menuBuilder) {
		// Bounds are read once, so every range below reflects the target size at the moment the
		// menu is built.
		Rect targetBounds = _getTargetBounds();
		final float w = targetBounds.width(), h = targetBounds.height();
		// The angle option is bound to filter.u_angle with limits -1800 to 1800 and unit RADIANS.
		// It takes the tool itself as listener, while the radius and centre options carry their
		// own listeners.
		menuBuilder.add(new DegreesOpt(
						Tool.getString(R.string.t_Angle),
						null,
						0,
						-1800, 1800,
						filter.u_angle,
						DegreesOpt.Unit.RADIANS,
						TwirlTool.this)
		);

		// Radius runs from 1 up to twice the larger side, so a 300 by 200 target gives an upper
		// limit of 600.
		menuBuilder.add(new PixelsOpt(
						Tool.getString(R.string.t_Radius),
						null,
						filter.u_radius_c.get(),
						1,
						Math.max(w, h) * 2,
						new OnChangedFloatListener() {

							@Override
							public void onChanged(float text) {
								filter.u_radius_c.set(text);
								refresh();
							}
						})
		);

		// the center may be placed up to half the target size outside its bounds
		menuBuilder.add(optCenter = new PixelsXYOpt(
						Tool.getString(R.string.t_Center),
						R.drawable.ic_gps_fixed_black_24dp,
						filter.u_center_cc.getX(),
						MH.mix(-0.5f, targetBounds.left, targetBounds.right),
						MH.mix(1.5f, targetBounds.left, targetBounds.right),
						filter.u_center_cc.getY(),
						MH.mix(-0.5f, targetBounds.top, targetBounds.bottom),
						MH.mix(1.5f, targetBounds.top, targetBounds.bottom),
						new PixelsXYOpt.OnChange() {

							@Override
							public void onChange(float px, float py, @NonNull PixelsXYOpt.ChangeSource src) {
								// Both coordinates are written in one call before refresh()
								// redraws.
								filter.u_center_cc.set(px, py);
								refresh();
							}
						})
		);
		return menuBuilder;
	}
}
