/*
 * A serializable region with positive width and height that accepts a draw callback through
 * drawCalls.
 */
package com.solvelin.tengine.textures;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;

import java.io.Serializable;

public interface TTextureSection extends Serializable
{
	@IntRange(from = 1)
	int getWidth();

	@IntRange(from = 1)
	int getHeight();

	void drawCalls(@NonNull Runnable onDraw);
}
