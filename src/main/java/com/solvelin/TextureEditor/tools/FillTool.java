/*
 * Flood-fills the layer's pixels from one point and refreshes the preview on every setting change.
 * _onBaseRead, taps and each menu option all call _fill. _fill copies base, runs the static fill
 * on the copy with the current point, color or transparency, toleration and alpha mode, then shows
 * the result. onConclusion applies the last filled copy when accepted. Subclasses such as
 * EraseAreaTool change the start state by setting the protected fields in their constructors.
 */
package com.solvelin.TextureEditor.tools;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.MenuItem;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.documents.Document;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.tools.abstracts.PixelsLayerTool;
import com.solvelin.TextureEditor.tools.abstracts.Tool;
import com.solvelin.TextureEditor.tools.opts.CheckOpt;
import com.solvelin.TextureEditor.tools.opts.ColorOpt;
import com.solvelin.TextureEditor.tools.opts.PercentOpt;
import com.solvelin.TextureEditor.tools.opts.listeners.OnChangedFloatListener;
import com.solvelin.appsupport.components.menu.ColorMenu;
import com.solvelin.appsupport.components.menu.MenuBuilder;
import com.solvelin.appsupport.components.menu.MoreSubMenu;

import java.util.Arrays;

/**
 * Bucket fill of the layer from a tapped point: the area of colors like the point's one (within
 * the toleration) gets the fill color, or is cleared when erasing. Every change refills the preview.
 */
public class FillTool extends PixelsLayerTool {

	private static final long serialVersionUID = 1530942611734298763L;

	public static Info<Layer> getNewInfo() {
		return new Info<Layer>(R.string.Fill_Area, R.drawable.ic_format_color_fill_black_24dp, "FillArea", "layer menu") {
			private static final long serialVersionUID = 8730561542890262143L;

			@NonNull
			@Override
			public Tool createTool(@Nullable Layer layer) {
				return new FillTool(layer);
			}
		};
	}

	@ColorInt
	private int color = 0xFFEC407A;
	/** 0..1; 1 takes every color */
	protected float toleration = 1;
	protected boolean erase, preserveAlpha;
	/** Fill point in base's pixels; negative: the center */
	protected int pointX = -1, pointY = -1;
	/**
	 * Kept so the eraser check can hide the color option, which erasing ignores, and then relayout
	 * the menu.
	 */
	private transient ColorOpt colorOpt;
	private transient Bitmap filled;

	public FillTool(@Nullable Layer layer) {
		this(getNewInfo(), layer);
	}

	protected FillTool(@NonNull Info<Layer> info, @Nullable Layer layer) {
		super(info, layer);
	}

	@Nullable
	@Override
	public MenuBuilder onCreateBottomMenu(@NonNull MenuBuilder mb) {
		mb.add(colorOpt = new ColorOpt(getString(R.string.t_Fill_color), R.drawable.ic_format_color_fill_black_24dp, color, new ColorMenu.OnColorChangedListener() {
			@Override
			public void onChanged(int c, boolean liveEdit) {
				color = c;
				_fill();
			}
		}));
		colorOpt.setVisible(!erase);
		return mb
				.add(new PercentOpt(getString(R.string.Toleration), R.drawable.ic_brightness_2_black_24dp, toleration, 0, 1, new OnChangedFloatListener() {
					@Override
					public void onChanged(float value) {
						toleration = value;
						_fill();
					}
				}))
				.add(new CheckOpt(getString(R.string.Eraser), R.drawable.ic_erase_black_24dp, erase, new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						erase = item.isChecked();
						colorOpt.setVisible(!erase);
						menuBuilder.updateAfterItemsToggledVisibility();
						_fill();
						return true;
					}
				}));
	}

	@Nullable
	@Override
	protected MoreSubMenu _createMoreSubMenu() {
		MoreSubMenu more = super._createMoreSubMenu();
		more.add(0, new CheckOpt(getString(R.string.Preserve_Transparency), R.drawable.ic_fill_all_black_24dp, preserveAlpha, new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				preserveAlpha = item.isChecked();
				_fill();
				return true;
			}
		}));
		return more;
	}

	@Override
	protected void _onBaseRead() {
		// Only a negative point is moved to the center, so a subclass can fix a point by setting
		// it to 0 or more before the base is read.
		if (pointX < 0) {
			pointX = base.getWidth() / 2;
			pointY = base.getHeight() / 2;
		}
		_fill();
	}

	/** Taps inside the layer move the fill point */
	@Override
	public void onTap(float x, float y) {
		if (base == null)
			return;
		Document doc = getDocument();
		// Floors the canvas coordinates and subtracts the base origin; for example, a tap at
		// canvas x 10.7 on a base at x 4 gives pixel 6. Taps outside the base are ignored.
		int px = (int) Math.floor(doc.getCanvasX(x)) - baseX, py = (int) Math.floor(doc.getCanvasY(y)) - baseY;
		if (px >= 0 && py >= 0 && px < base.getWidth() && py < base.getHeight()) {
			pointX = px;
			pointY = py;
			_fill();
		}
	}

	@Override
	public void onConclusion(boolean accept) {
		if (accept && filled != null)
			_applyPixels(filled, erase ? R.string.Erase_Area : R.string.Fill_Area);
	}

	private void _fill() {
		// An empty bitmap is skipped, because fill reads the start pixel from its pixel array.
		if (base == null || base.getWidth() == 0 || base.getHeight() == 0)
			return;
		filled = base.copy(Bitmap.Config.ARGB_8888, true);
		fill(filled, pointX, pointY, erase ? Color.TRANSPARENT : color, toleration, preserveAlpha);
		_showPreview(filled);
	}

	/**
	 * Flood fill from x, y over the pixels whose RGB each differ from the start pixel's by at most
	 * 255 * toleration³ (or equal it). Preserving alpha scales the fill's alpha by the pixel's.
	 */
	static void fill(@NonNull Bitmap bmp, int x, int y, @ColorInt int color, float toleration, boolean preserveAlpha) {
		// x and y must lie inside bmp, since the start pixel is read without a range check.
		int w = bmp.getWidth(), h = bmp.getHeight();
		int[] px = new int[w * h];
		bmp.getPixels(px, 0, w, 0, 0, w, h);
		boolean[] in = new boolean[w * h];
		int target = px[y * w + x];
		// Cubing makes low settings strict: 0.5 gives 255 × 0.125 = 31, 0.8 gives 130, and 1 gives
		// 255, which accepts every color; 0 accepts only the exact same RGB.
		int tol = (int) (255 * toleration * toleration * toleration);
		// scanline fill: a run of similar pixels is taken whole, and one pixel of each run of
		// similar pixels above and below it is queued
		int[] stack = new int[64];
		int sp = 0;
		stack[sp++] = y * w + x;
		while (sp > 0) {
			int i = stack[--sp];
			if (in[i])
				continue;
			// row is the index of the row's first pixel; the run grows both ways from i over
			// unfilled similar pixels without leaving the row.
			int row = i - i % w, l = i, r = i;
			while (l > row && !in[l - 1] && _similar(px[l - 1], target, tol))
				l--;
			while (r < row + w - 1 && !in[r + 1] && _similar(px[r + 1], target, tol))
				r++;
			// n is -w and then +w, for the rows above and below; on the first or last row the
			// out-of-range k is rejected by the bounds check.
			for (int n = -w; n <= w; n += 2 * w) {
				boolean run = false;
				for (int j = l; j <= r; j++) {
					int k = j + n;
					boolean take = k >= 0 && k < px.length && !in[k] && _similar(px[k], target, tol);
					if (take && !run) {
						if (sp == stack.length)
							stack = Arrays.copyOf(stack, sp * 2);
						stack[sp++] = k;
					}
					run = take;
				}
			}
			// Marking after the scan keeps a run from queuing its own pixels; popped indices that
			// are already filled are skipped at the top of the loop.
			for (int j = l; j <= r; j++)
				in[j] = true;
		}
		for (int i = 0; i < px.length; i++)
			if (in[i])
				px[i] = preserveAlpha ? (Color.alpha(px[i]) * Color.alpha(color) / 255) << 24 | color & 0xFFFFFF : color;
		bmp.setPixels(px, 0, w, 0, 0, w, h);
	}

	/**
	 * An exact match always counts; otherwise all three RGB channels must be within tol, and alpha
	 * is never compared.
	 */
	private static boolean _similar(int c, int target, int tol) {
		return c == target || Math.abs(Color.red(c) - Color.red(target)) <= tol
				&& Math.abs(Color.green(c) - Color.green(target)) <= tol
				&& Math.abs(Color.blue(c) - Color.blue(target)) <= tol;
	}
}
