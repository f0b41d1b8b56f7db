/*
 * Lets the user change a layer's opacity, visibility and position by writing straight into the
 * layer's live state, with a render after every change. The state at the start is copied in the
 * constructor. On conclusion the layer gets that copy back, and on accept the edited state is then
 * recorded through an ApplyStateCommand, so the whole edit is one command. Menu sliders and
 * dragging both move the layer, and a drag updates the sliders to match.
 */
package com.solvelin.TextureEditor.tools;

import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.commands.ApplyStateCommand;
import com.solvelin.TextureEditor.documents.Document;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.tools.abstracts.Tool;
import com.solvelin.TextureEditor.tools.opts.CheckOpt;
import com.solvelin.TextureEditor.tools.opts.PercentOpt;
import com.solvelin.TextureEditor.tools.opts.PixelsOpt;
import com.solvelin.TextureEditor.tools.opts.listeners.OnChangedFloatListener;
import com.solvelin.appsupport.components.menu.MenuBuilder;
import com.solvelin.appsupport.components.menu.SeekbarsSubMenu;

/**
 * Edits the layer's opacity, visibility and position (also by dragging) in its live state; apply
 * records the state, cancel puts back the one it had.
 */
public class LayerPropertiesTool extends Tool<Layer, Tool.Info<Layer>> {

	private static final long serialVersionUID = 6017350426337404587L;

	public static Info<Layer> getNewInfo() {
		return new Info<Layer>(R.string.Layer_properties, R.drawable.ic_tune_black_24dp, "LayerProperties", "layer menu") {
			private static final long serialVersionUID = -1536305296457592390L;

			@NonNull
			@Override
			public Tool createTool(@Nullable Layer layer) {
				// This tool needs a layer to edit, so creating it with no selected layer fails
				// with IllegalArgumentException.
				if (layer == null)
					throw new IllegalArgumentException();
				return new LayerPropertiesTool(layer);
			}
		};
	}

	@NonNull
	private final Layer<Layer.State> layer;
	@NonNull
	private final Layer.State originalState;
	/**
	 * A NaN dragX means no drag is in progress; dragY is only meaningful while dragX is not NaN.
	 */
	private float dragX = Float.NaN, dragY;
	/**
	 * These are transient, so they are null until onCreateBottomMenu runs again, for example after
	 * the tool has been deserialized.
	 */
	private transient PixelsOpt xOpt, yOpt;

	@SuppressWarnings("unchecked")
	public LayerPropertiesTool(@NonNull Layer layer) {
		super(getNewInfo());
		this.layer = layer;
		// Taken before any edit, so it is the state that onConclusion puts back.
		originalState = layer.getState().duplicate(false, null);
	}

	/** The first item is the opacity submenu (opened at once by the editor's M key) */
	@Nullable
	@Override
	public MenuBuilder onCreateBottomMenu(@NonNull MenuBuilder mb) {
		Document doc = getDocument();
		final Layer.State s = layer.getState();
		return mb
				.add(new SeekbarsSubMenu(getString(R.string.t_Opacity), R.drawable.ic_brightness_6_black_24dp)
						.add(new PercentOpt(getString(R.string.t_Opacity), R.drawable.ic_brightness_6_black_24dp, s.opacity, 0, 1, new OnChangedFloatListener() {
							@Override
							public void onChanged(float value) {
								layer.getState().opacity = value;
								requestRender();
							}
						})))
				.add(new CheckOpt(getString(R.string.t_Visible), R.drawable.ic_visibility_black_24dp, s.visible, new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						layer.setVisible(item.isChecked());
						requestRender();
						return true;
					}
				}))
				.add(new SeekbarsSubMenu(getString(R.string.Position), R.drawable.ic_gps_fixed_black_24dp)
						.add(xOpt = new PixelsOpt(getString(R.string.Left), R.drawable.ic_swap_horiz_black_24dp, layer.getX(),
								-layer.getWidth(), doc.getCanvasWidth(), new OnChangedFloatListener() {
							@Override
							public void onChanged(float value) {
								// Slider values are rounded to whole pixels, and the other
								// coordinate stays as it is.
								layer.setLocation(Math.round(value), layer.getY());
								requestRender();
							}
						}))
						.add(yOpt = new PixelsOpt(getString(R.string.Top), R.drawable.ic_swap_vert_black_24dp, layer.getY(),
								-layer.getHeight(), doc.getCanvasHeight(), new OnChangedFloatListener() {
							@Override
							public void onChanged(float value) {
								layer.setLocation(layer.getX(), Math.round(value));
								requestRender();
							}
						})));
	}

	/** Dragging moves the layer */
	@Override
	public void onDrag(float dx, float dy) {
		Document doc = getDocument();
		// On the first move of a drag, the float position starts from the layer's integer
		// position.
		if (Float.isNaN(dragX)) {
			dragX = layer.getX();
			dragY = layer.getY();
		}
		// Screen deltas are converted to canvas units and summed as floats, so small moves that
		// would each round to zero still add up instead of being lost.
		dragX += doc.getCanvasSizeX(dx);
		dragY += doc.getCanvasSizeY(dy);
		layer.setLocation(Math.round(dragX), Math.round(dragY));
		// Only xOpt is checked because both sliders are set together in onCreateBottomMenu.
		if (xOpt != null) {
			xOpt.setValue(layer.getX());
			yOpt.setValue(layer.getY());
		}
		requestRender();
	}

	@Override
	public void onDragEnd() {
		// Resetting to NaN makes the next drag start again from the layer's actual position.
		dragX = Float.NaN;
	}

	@Override
	public void onConclusion(boolean accept) {
		Layer.State edited = layer.getState();
		// The layer is reset to a copy of the original in both cases. On cancel this ends the
		// edit; on accept the edited state is then applied through the command instead of being
		// left in place.
		layer.setState(originalState.duplicate(false, null));
		if (accept)
			executeUsync(new ApplyStateCommand<>(layer, edited));
		requestRender();
	}

	@NonNull
	@Override
	protected Tool _getResetTool() {
		// The new tool copies the layer's state at that moment as its own original.
		return new LayerPropertiesTool(layer);
	}
}
