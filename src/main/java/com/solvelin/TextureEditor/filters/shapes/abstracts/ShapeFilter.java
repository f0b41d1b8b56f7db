/*
 * Abstract base for filter programs that draw shapes, built from a display name and vertex shader,
 * requiring subclasses to accept a fill color, stroke color and stroke size.
 */
package com.solvelin.TextureEditor.filters.shapes.abstracts;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;

import com.solvelin.TextureEditor.filters.FilterProgram;

public abstract class ShapeFilter extends FilterProgram {

	private static final long serialVersionUID = -5703869780961382007L;

	public ShapeFilter(@NonNull String displayName, @NonNull String vertexShader) {
		super(displayName, vertexShader);
	}

	abstract public void setFillColor(@ColorInt int fillColor);

	abstract public void setStrokeColor(@ColorInt int strokeColor);

	abstract public void setStrokeSize(float strokeSize);

}
