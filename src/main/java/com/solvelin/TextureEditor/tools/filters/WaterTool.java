/*
 * Declares the water ripple filter tool. getNewInfo builds the Info with six presets and a factory
 * for WaterTool, and the bottom menu exposes six sliders. Wavelength and radius are shown as
 * fractions of the shorter target side, and centre X and Y as fractions of width and height, while
 * amplitude and phase are edited raw. Each custom listener converts the slider value back to
 * pixels, stores it in the filter and calls refresh().
 */
package com.solvelin.TextureEditor.tools.filters;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.filters.WaterFilter;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.tools.abstracts.Tool;
import com.solvelin.TextureEditor.tools.opts.PercentOpt;
import com.solvelin.TextureEditor.tools.opts.listeners.OnChangedFloatListener;
import com.solvelin.appsupport.components.menu.MenuBuilder;

public class WaterTool extends FilterTool<WaterFilter> {

	public static final long serialVersionUID = 5572322503059862664L;


	public static FilterTool.Info<WaterFilter> getNewInfo() {
		return new FilterTool.Info<WaterFilter>(R.string.t_Water, "Water", "4") {

			private static final long serialVersionUID = 6762883391261172622L;

			@Override
			@NonNull public FilterTool createTool(@Nullable Layer d, @Nullable Filter.PresetBase<WaterFilter> preset) {
				return new WaterTool(d, preset);
			}

			@Override
			@NonNull public Filter.PresetBase<WaterFilter>[] getPresets() {
				// Each preset is a string resource, a name and six numbers, and the third number
				// is 0 in all six presets.
				return new WaterFilter.Preset[]{
						new WaterFilter.Preset(R.string.Ripples, "Ripples", 0.04f, 1.00f, 0.00f, 0.50f, 0.50f, 2.00f),
						new WaterFilter.Preset(R.string.Strong_Up_Ripple, "Strong Up Ripple", .12f, 10, 0.00f, 0.50f, 1.00f, 0.80f),
						new WaterFilter.Preset(R.string.Splash, "Splash", 0.03f, 10.00f, 0.00f, 0.50f, 0.50f, 2.00f),
						new WaterFilter.Preset(R.string.Gentle_Up_Ripple, "Gentle Up Ripple", 0.01f, 1.50f, 0.00f, 0.50f, 1.00f, 0.80f),
						new WaterFilter.Preset(R.string.Large, "Large", 0.12f, 10.00f, 0.00f, 0.50f, 0.50f, .8f),
						new WaterFilter.Preset(R.string.Distort, "Distort", 0.24f, 4.00f, 0.00f, 0.50f, 0.50f, .8f),
				};
			}
		};
	}

	private WaterTool(@Nullable Layer d, @Nullable Filter.PresetBase<WaterFilter> preset) {
		super(getNewInfo(), d, preset);
	}

	@Nullable
	@Override
	public MenuBuilder onCreateBottomMenu(@NonNull MenuBuilder menuBuilder) {
		// lengths and positions are edited as fractions of the target size
		float w = _getTargetBounds().width(), h = _getTargetBounds().height(), s = Math.min(w, h);

		// The shown value is the wavelength divided by s. With a 400 by 300 target, s is 300, so a
		// 30 pixel wavelength shows as 0.1 and the 0.01 to 0.3 range maps to 3 to 90 pixels. A
		// zero-sized target makes the division give infinity or NaN.
		menuBuilder.add(new PercentOpt(
						Tool.getString(R.string.t_Wavelength),
						R.drawable.ic_looks_black_24dp,
						filter.u_wavelength_c.get() / s,
						0.01f,
						0.3f,
						new OnChangedFloatListener() {

							@Override
							public void onChanged(float text) {
								// w, h and s are captured when the menu is built, so later changes
								// to the target size are not seen until the menu is rebuilt.
								filter.u_wavelength_c.set(text * s);
								refresh();
							}
						})
		);

		// Amplitude runs from 0 to 50 and is bound directly to filter.u_amplitude with the tool as
		// listener, so no scaling applies.
		menuBuilder.add(new PercentOpt(
						Tool.getString(R.string.t_Amplitude),
						R.drawable.ic_leak_add_black_24dp,
						0,
						50f,
						filter.u_amplitude,
						this)
		);

		// Phase has its own listener but no scaling, so the value between 0 and 5 goes straight
		// into u_phase_c.
		menuBuilder.add(new PercentOpt(
						Tool.getString(R.string.t_Phase),
						R.drawable.ic_exposure_black_24dp,
						filter.u_phase_c.get(),
						0f, 5f,
						new OnChangedFloatListener() {

							@Override
							public void onChanged(float text) {
								filter.u_phase_c.set(text);
								refresh();
							}
						})
		);


		// Centre X is a fraction of width only, without the bounds' left offset. On a 400 wide
		// target, 0.25 becomes 100 pixels.
		menuBuilder.add(new PercentOpt(
						Tool.getString(R.string.t_Center_X),
						R.drawable.ic_swap_horiz_black_24dp,
						filter.u_center_cc.getX() / w,
						0, 1,
						new OnChangedFloatListener() {

							@Override
							public void onChanged(float text) {
								filter.u_center_cc.setX(text * w);
								refresh();
							}
						})
		);

		// Centre Y works the same way against the height, so 0.5 on a 300 high target stores 150.
		menuBuilder.add(new PercentOpt(
						Tool.getString(R.string.t_Center_Y),
						R.drawable.ic_swap_vert_black_24dp,
						filter.u_center_cc.getY() / h,
						0, 1,
						new OnChangedFloatListener() {

							@Override
							public void onChanged(float text) {
								filter.u_center_cc.setY(text * h);
								refresh();
							}
						})
		);

		// Radius also uses s, so 2.5 on a 300 pixel shorter side gives 750 pixels.
		menuBuilder.add(new PercentOpt(
						Tool.getString(R.string.t_Radius),
						R.drawable.ic_size_black_24dp,
						filter.u_radius_c.get() / s,
						0.01f,
						2.5f,
						new OnChangedFloatListener() {

							@Override
							public void onChanged(float text) {
								filter.u_radius_c.set(text * s);
								refresh();
							}
						})
		);
		return menuBuilder;
	}
}
