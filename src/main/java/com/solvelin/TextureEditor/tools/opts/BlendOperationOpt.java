/*
 * Offers the blend operations as a spinner whose selection is written into an integer uniform, and
 * the owning tool is refreshed after each choice.
 */
package com.solvelin.TextureEditor.tools.opts;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.filters.abstracts.BlendFilter;
import com.solvelin.TextureEditor.tools.abstracts.Tool;
import com.solvelin.appsupport.components.menu.AbstractSpinnerMenu;
import com.solvelin.tengine.programs.vars.uniforms.TUniformInt;

public class BlendOperationOpt extends SpinnerOpt<BlendFilter.BlendOperation> {
	/**
	 * The initial selection is found by looking up the uniform's current int with getById.
	 */
	public BlendOperationOpt(@DrawableRes int iconRes, @NonNull final TUniformInt operation, @NonNull final Tool tool) {
		super(
				Tool.getString(R.string.t_Operation),
				iconRes,
				BlendFilter.BlendOperation.getById(operation.get())
				);
		// Spinner items follow the enum's declaration order.
		addAll(BlendFilter.BlendOperation.values());
		setOnItemSelectedListener(new AbstractSpinnerMenu.OnItemSelectedListener<BlendFilter.BlendOperation>() {
			@Override public void onItemSelected(int position, @NonNull BlendFilter.BlendOperation t) {
				// Stores the operation's id, not its spinner position, so the item order can
				// change without altering saved values.
				operation.set(t.getId());
				tool.refresh();
			}
		});
	}

}
