/*
 * Reuses the crop tool's rectangle selection and adds a spinner that chooses what applying does
 * with the selected area: duplicate, separate, delete or crop. The choice is kept in the inherited
 * type field and starts as duplicate. The spinner changes only that field, and the rest of the
 * menu and the selection come from CropTool.
 */
package com.solvelin.TextureEditor.tools;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.commands.SelectCommand;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.tools.abstracts.Tool;
import com.solvelin.appsupport.components.menu.AbstractSpinnerMenu;
import com.solvelin.appsupport.components.menu.MenuBuilder;

/**
 * Selects a rectangle of the layer like the crop tool; apply duplicates it into a new layer,
 * separates it (cut to a new layer), deletes it or crops to it.
 */
public class SelectTool extends CropTool {

	private static final long serialVersionUID = -8418302185460542395L;

	public static Info<Layer> getNewInfo() {
		return new Info<Layer>(R.string.Select, R.drawable.ic_content_cut_black_24dp, "Select", "layer menu") {
			private static final long serialVersionUID = 2160449035236287047L;

			@NonNull
			@Override
			public Tool createTool(@Nullable Layer layer) {
				return new SelectTool(layer);
			}
		};
	}

	public SelectTool(@Nullable Layer layer) {
		super(getNewInfo(), layer);
		// This is set after super(), so it replaces any value the crop tool's constructor gave.
		type = SelectCommand.Type.DUPLICATE;
	}

	@Nullable
	@Override
	public MenuBuilder onCreateBottomMenu(@NonNull MenuBuilder mb) {
		// The spinner goes into mb before super.onCreateBottomMenu is called, so it comes ahead of
		// anything the crop tool adds.
		mb.add(new AbstractSpinnerMenu<SelectCommand.Type>(getString(R.string.Select), R.drawable.ic_content_cut_black_24dp, type)
				.add(getString(R.string.Duplicate), SelectCommand.Type.DUPLICATE, R.drawable.ic_layers_black_24dp)
				.add(getString(R.string.t_Separate), SelectCommand.Type.SEPARATE, R.drawable.ic_content_cut_black_24dp)
				.add(getString(R.string.Delete), SelectCommand.Type.DELETE, R.drawable.ic_delete_black_24dp)
				.add(getString(R.string.Crop), SelectCommand.Type.CROP, R.drawable.ic_crop_black_24dp)
				.setOnItemSelectedListener(new AbstractSpinnerMenu.OnItemSelectedListener<SelectCommand.Type>() {
					@Override
					public void onItemSelected(int index, @NonNull SelectCommand.Type t) {
						// Only the field changes here, and the choice takes effect when the
						// selection is applied.
						type = t;
					}
				}));
		return super.onCreateBottomMenu(mb);
	}

	@Override
	protected int _getInsetDivisor() {
		return 4;
	}
}
