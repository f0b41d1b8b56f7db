/*
 * Previews alignment by moving the layer directly on each button press. On conclusion it puts the
 * layer back at the position captured at construction and, if accepted and moved, records one
 * MoveToCommand from there. The axes are independent: a horizontal button changes only x and a
 * vertical one only y. _align computes one coordinate from the layer's size and the canvas size.
 */
package com.solvelin.TextureEditor.tools;

import android.view.MenuItem;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.activities.app.TEApplication;
import com.solvelin.TextureEditor.commands.MoveToCommand;
import com.solvelin.TextureEditor.documents.Document;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.tools.abstracts.Tool;
import com.solvelin.TextureEditor.tools.opts.ButtonOpt;
import com.solvelin.appsupport.components.menu.MenuBuilder;
import com.solvelin.appsupport.components.menu.MoreSubMenu;

/**
 * Aligns the layer to the canvas: left, center, right or out (an edge on the center line, the
 * layer moved across it from the side of its center, as PhotoEditor's AlignCommand does), and the
 * same vertically. Each axis keeps its last choice; apply records the move.
 */
public class AlignTool extends Tool<Layer, Tool.Info<Layer>> {

	private static final long serialVersionUID = -1097740640592377553L;

	/**
	 * START is left or top, END is right or bottom, and OUT puts an edge on the canvas center
	 * line.
	 */
	private enum Align {START, CENTER, END, OUT}

	public static Info<Layer> getNewInfo() {
		return new Info<Layer>(R.string.Align, R.drawable.ic_hor_align_center_black_24dp, "Align", "layer menu") {
			private static final long serialVersionUID = -7427211883300398125L;

			@NonNull
			@Override
			public Tool createTool(@Nullable Layer layer) {
				// The tool needs a layer and throws IllegalArgumentException without one.
				if (layer == null)
					throw new IllegalArgumentException();
				return new AlignTool(layer);
			}
		};
	}

	@NonNull
	private final Layer layer;
	/**
	 * The position when the tool was made: the point onConclusion returns to, so the command
	 * covers the whole move.
	 */
	private final int startX, startY;

	public AlignTool(@NonNull Layer layer) {
		super(getNewInfo());
		this.layer = layer;
		startX = layer.getX();
		startY = layer.getY();
	}

	@Nullable
	@Override
	public MenuBuilder onCreateBottomMenu(@NonNull MenuBuilder mb) {
		return mb
				.add(_button(R.string.align_hor_left, R.drawable.ic_hor_align_left_black_24dp, true, Align.START))
				.add(_button(R.string.align_ver_top, R.drawable.ic_vertical_align_top_black_24dp, false, Align.START))
				.add(_button(R.string.align_hor_center, R.drawable.ic_hor_align_center_black_24dp, true, Align.CENTER))
				.add(_button(R.string.align_ver_center, R.drawable.ic_vertical_align_center_black_24dp, false, Align.CENTER));
	}

	@Nullable
	@Override
	protected MoreSubMenu _createMoreSubMenu() {
		MoreSubMenu more = super._createMoreSubMenu();
		more.add(0, _button(R.string.align_ver_out, R.drawable.ic_vertical_align_out_black_24dp, false, Align.OUT));
		more.add(0, _button(R.string.align_hor_out, R.drawable.ic_hor_align_out_black_24dp, true, Align.OUT));
		more.add(0, _button(R.string.align_ver_bottom, R.drawable.ic_vertical_align_bottom_black_24dp, false, Align.END));
		more.add(0, _button(R.string.align_hor_right, R.drawable.ic_hor_align_right_black_24dp, true, Align.END));
		return more;
	}

	@Override
	public void onConclusion(boolean accept) {
		int x = layer.getX(), y = layer.getY();
		// Putting the layer back lets MoveToCommand record the move from the start position. When
		// not accepted, this undoes the preview.
		layer.setLocation(startX, startY);
		if (accept) {
			// Buttons that leave the layer where it began produce no command, only a toast.
			if (x != startX || y != startY)
				executeUsync(new MoveToCommand(layer, x, y));
			else
				TEApplication.getEditor().toast(R.string.already_aligned);
		}
		requestRender();
	}

	@NonNull
	@Override
	protected Tool _getResetTool() {
		// The new tool captures the layer's current position as its start.
		return new AlignTool(layer);
	}

	@NonNull
	private ButtonOpt _button(@StringRes int title, @DrawableRes int icon, final boolean horizontal, final Align align) {
		return new ButtonOpt(title, icon, new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				Document doc = getDocument();
				if (horizontal)
					layer.setLocation(_align(align, layer.getX(), layer.getWidth(), doc.getCanvasWidth()), layer.getY());
				else
					layer.setLocation(layer.getX(), _align(align, layer.getY(), layer.getHeight(), doc.getCanvasHeight()));
				requestRender();
				return true;
			}
		});
	}

	/** The new position on one axis */
	private static int _align(@NonNull Align align, int pos, int size, int canvasSize) {
		switch (align) {
			case START:
				return 0;
			case CENTER:
				// Integer division: canvas 101 and layer 30 give 35. A layer larger than the
				// canvas gets a negative position.
				return (canvasSize - size) / 2;
			case END:
				return canvasSize - size;
			default:
				// OUT example on a 100 canvas with a layer of 30 at 10: its center 25 is not past
				// 50, so it moves to 50, left edge on the line. At 60 the center 75 is past 50, so
				// it moves to 20, right edge on the line.
				return pos + size / 2 > canvasSize / 2 ? canvasSize / 2 - size : canvasSize / 2;
		}
	}
}
