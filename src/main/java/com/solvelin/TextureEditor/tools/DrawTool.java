/*
 * Records finger strokes as point lists in canvas coordinates and paints them onto work, a mutable
 * copy of the layer's base pixels. onTouchEvent grows the stroke in progress, paints only its
 * newest segment and then previews work. _redraw instead rebuilds work from base and every
 * recorded stroke; it runs after the base is read and after undo. Only the stroke list is
 * serialized; the stroke in progress and work are transient and rebuilt. onConclusion applies work
 * when accepted with at least one stroke.
 */
package com.solvelin.TextureEditor.tools;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.MenuItem;
import android.view.MotionEvent;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.activities.app.TEApplication;
import com.solvelin.TextureEditor.documents.Document;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.tools.abstracts.PixelsLayerTool;
import com.solvelin.TextureEditor.tools.abstracts.Tool;
import com.solvelin.TextureEditor.tools.opts.ButtonOpt;
import com.solvelin.TextureEditor.tools.opts.ColorOpt;
import com.solvelin.TextureEditor.tools.opts.PixelsOpt;
import com.solvelin.TextureEditor.tools.opts.listeners.OnChangedFloatListener;
import com.solvelin.appsupport.components.menu.ColorMenu;
import com.solvelin.appsupport.components.menu.MenuBuilder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Draws strokes with the finger on the target layer, or on a new layer over the whole canvas when
 * there is none. Strokes are kept in canvas coordinates and width; apply bakes them into the pixels.
 */
public class DrawTool extends PixelsLayerTool {

	private static final long serialVersionUID = -2608339553431722184L;

	public static Info<Layer> getNewInfo() {
		return new Info<Layer>(R.string.Draw, R.drawable.ic_brush_black_24dp, "Draw", "layer menu") {
			private static final long serialVersionUID = 3309275461917062381L;

			@NonNull
			@Override
			public Tool createTool(@Nullable Layer layer) {
				return new DrawTool(layer);
			}
		};
	}

	/** One stroke: points x0,y0,x1,y1... */
	private static class Stroke implements Serializable {
		private static final long serialVersionUID = -1750225436436167466L;

		float[] points = new float[0];
		int count;
		@ColorInt
		int color;
		float width;
		boolean erase;

		/**
		 * Doubles the array, to at least 16 floats, whenever two more floats do not fit: the first
		 * add makes room for 8 points, and the ninth point grows it to 32.
		 */
		void add(float x, float y) {
			if (points.length < count + 2)
				points = Arrays.copyOf(points, Math.max(16, points.length * 2));
			points[count++] = x;
			points[count++] = y;
		}
	}

	@ColorInt
	private int color = 0xFFEC407A;
	private float width = TEApplication.getEditor().px(15);
	private final boolean erase;
	/**
	 * Kept in drawing order: undo removes from the end and _redraw paints in this order, so later
	 * strokes cover earlier ones.
	 */
	private final ArrayList<Stroke> strokes = new ArrayList<>();
	@Nullable
	private transient Stroke stroke;
	@Nullable
	private transient Bitmap work;

	public DrawTool() {
		this(null);
	}

	public DrawTool(@Nullable Layer layer) {
		this(getNewInfo(), layer, false);
	}

	protected DrawTool(@NonNull Info<Layer> info, @Nullable Layer layer, boolean erase) {
		super(info, layer);
		this.erase = erase;
	}

	public void setColor(@ColorInt int color) {
		this.color = color;
	}

	/** @param width in canvas pixels */
	public void setWidth(int width) {
		this.width = width;
	}

	@Nullable
	@Override
	public MenuBuilder onCreateBottomMenu(@NonNull MenuBuilder mb) {
		// No color option when erasing, because erasing strokes clear pixels whatever the color.
		if (!erase)
			mb.add(new ColorOpt(getString(R.string.Color), R.drawable.ic_format_color_fill_black_24dp, color, new ColorMenu.OnColorChangedListener() {
				@Override
				public void onChanged(int c, boolean liveEdit) {
					color = c;
				}
			}));
		return mb
				.add(new PixelsOpt(getString(R.string.Pencil_Size), R.drawable.ic_format_size_black_24dp, width, 1, 300, new OnChangedFloatListener() {
					@Override
					public void onChanged(float value) {
						width = value;
					}
				}))
				.add(new ButtonOpt(R.string.Undo, R.drawable.ic_undo_black_24dp, new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						// Undo rebuilds work from base, because painted or cleared pixels cannot
						// be taken out of work one stroke at a time.
						if (!strokes.isEmpty()) {
							strokes.remove(strokes.size() - 1);
							_redraw();
						}
						return true;
					}
				}));
	}

	@Override
	protected void _onBaseRead() {
		_redraw();
	}

	/** One finger draws; more fingers drop the stroke in progress and zoom */
	@Override
	public boolean onTouchEvent(@NonNull MotionEvent event) {
		if (work == null)
			return false;
		if (event.getPointerCount() > 1) {
			// The dropped stroke may already be painted on work, so work is rebuilt without it.
			if (stroke != null) {
				strokes.remove(stroke);
				stroke = null;
				_redraw();
			}
			return false;
		}
		Document doc = getDocument();
		float x = doc.getCanvasX(event.getX()), y = doc.getCanvasY(event.getY());
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				stroke = new Stroke();
				stroke.color = erase ? Color.TRANSPARENT : color;
				stroke.width = width;
				stroke.erase = erase;
				stroke.add(x, y);
				// a tap leaves a dot
				stroke.add(x + 1, y + 1);
				strokes.add(stroke);
				break;
			case MotionEvent.ACTION_MOVE:
				if (stroke == null)
					return false;
				stroke.add(x, y);
				break;
			case MotionEvent.ACTION_UP:
				// Up only ends the stroke; the last move already painted its final point.
				stroke = null;
				return true;
			default:
				return false;
		}
		// only the new part: a stroke drawn again over itself would darken
		_drawStroke(new Canvas(work), stroke, Math.max(0, stroke.count - 4));
		_showPreview(work);
		return true;
	}

	@Override
	public void onConclusion(boolean accept) {
		if (accept && work != null && !strokes.isEmpty())
			_applyPixels(work, erase ? R.string.Eraser : R.string.Draw);
	}

	private void _redraw() {
		if (base == null)
			return;
		// Copying to a mutable ARGB_8888 bitmap lets strokes draw on the copy while base stays as
		// it was for later redraws.
		work = base.copy(Bitmap.Config.ARGB_8888, true);
		Canvas c = new Canvas(work);
		for (Stroke s : strokes)
			_drawStroke(c, s, 0);
		_showPreview(work);
	}

	/** @param from index of the first point drawn */
	private void _drawStroke(@NonNull Canvas c, @NonNull Stroke s, int from) {
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
		p.setStyle(Paint.Style.STROKE);
		p.setStrokeJoin(Paint.Join.ROUND);
		p.setStrokeCap(Paint.Cap.ROUND);
		p.setStrokeWidth(s.width);
		p.setColor(s.color);
		if (s.erase)
			p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		Path path = new Path();
		// Subtracting baseX and baseY moves the canvas points into work's pixels.
		path.moveTo(s.points[from] - baseX, s.points[from + 1] - baseY);
		for (int i = from + 2; i < s.count; i += 2)
			path.lineTo(s.points[i] - baseX, s.points[i + 1] - baseY);
		c.drawPath(path, p);
	}
}
