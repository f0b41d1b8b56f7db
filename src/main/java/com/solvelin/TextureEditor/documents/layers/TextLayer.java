/*
 * A layer of text lines whose size comes from the text rather than being set. Width, height and
 * drawing each build a new Paint from the state, so the measured size always follows the current
 * text, color, size and font. The font is looked up by name in the running editor's font list,
 * with Typeface.DEFAULT when there is no editor, no match or no loaded typeface. The text doubles
 * as the layer's name, and TextTool edits it.
 */
package com.solvelin.TextureEditor.documents.layers;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solvelin.TextureEditor.activities.app.TEApplication;
import com.solvelin.TextureEditor.activities.editor.TEEditorActivity;
import com.solvelin.TextureEditor.documents.layers.abstracts.EditableLayer;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.tools.TextTool;
import com.solvelin.TextureEditor.tools.abstracts.Tool;
import com.solvelin.appsupport.components.helper.FontInfo;
import com.solvelin.appsupport.helper.OH;

/** Lines of text in one color, size and font (a name from the editor's font list); the layer is as large as the text */
public class TextLayer extends EditableLayer<TextLayer.State> {
	private static final long serialVersionUID = 3603165017771954049L;

	public TextLayer(@NonNull String text) {
		this(new State());
		state.text = text;
	}

	private TextLayer(@NonNull State state) {
		super(state);
	}

	@Nullable
	@Override
	public String getName() {
		return state.text;
	}

	@Override
	public int getWidth() {
		Paint p = _newPaint();
		float w = 0;
		// Width is the widest line: lines "ab" and "abcd" give the measured width of "abcd",
		// rounded up.
		for (String line : _lines())
			w = Math.max(w, p.measureText(line));
		return (int) Math.ceil(w);
	}

	@Override
	public int getHeight() {
		// Height is the font spacing times the line count; empty text still counts as one line but
		// has width 0, and Layer._draw skips layers of width 0.
		return (int) Math.ceil(_newPaint().getFontSpacing() * _lines().length);
	}

	@NonNull
	@Override
	public Tool.Info<?> getEditToolInfo() {
		return TextTool.getNewInfo();
	}

	@Override
	protected void _drawOn(@NonNull Canvas canvas) {
		Paint p = _newPaint();
		// ascent() is negative, so the first baseline sits at -ascent and the top of the first
		// line touches y = 0.
		float spacing = p.getFontSpacing(), y = -p.ascent();
		for (String line : _lines()) {
			canvas.drawText(line, 0, y, p);
			y += spacing;
		}
	}

	@NonNull
	@Override
	public TextLayer duplicate(boolean deep) {
		return _copyFiltersTo(new TextLayer((State) state.duplicate(deep, null)));
	}

	@NonNull
	private String[] _lines() {
		// Limit -1 keeps trailing empty strings: "a\n" splits into "a" and "", so a trailing
		// newline adds an empty line.
		return state.text.split("\n", -1);
	}

	@NonNull
	private Paint _newPaint() {
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		p.setColor(state.color);
		p.setTextSize(state.textSize);
		// The typeface depends on whether an editor exists at the time of the call, so the same
		// state can measure differently without one.
		TEEditorActivity editor = TEApplication.getEditorIfAny();
		FontInfo font = editor != null ? editor.getFontInfo(state.fontName) : null;
		Typeface typeface = font != null ? font.tryGetTypeface() : null;
		p.setTypeface(typeface != null ? typeface : Typeface.DEFAULT);
		return p;
	}

	public static class State extends Layer.State {
		private static final long serialVersionUID = -8360097472285694299L;

		@NonNull
		public String text = "";
		@ColorInt
		public int color = Color.BLACK;
		/** In pixels */
		public float textSize = 64;
		@Nullable
		public String fontName;

		@Override
		protected int _contentHash() {
			return OH.hash(new int[]{text.hashCode(), color, OH.hash(textSize), OH.hash(fontName)});
		}
	}
}
