/*
 * Advances a game-of-life generation in one shader pass, reusing the neighbour-counting head of
 * DilateFilter's shader; the Preset builds a parameterless filter for any bounds.
 */
package com.solvelin.TextureEditor.filters;

import android.graphics.Rect;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.solvelin.TextureEditor.filters.abstracts.Filter;

/**
 * One generation of Conway's game of life, black pixels being alive: a black pixel stays black
 * with 2 or 3 black neighbours, another turns black with 3; the others turn white.
 */
public class LifeFilter extends Filter {
	private static final long serialVersionUID = 4668226758098908069L;

	/**
	 * The DilateFilter prefix opens main and must define n, c and isBlack, and this tail closes
	 * main. Dead cells are written as vec3(c.a), which is premultiplied white at the cell's alpha,
	 * so alpha is kept.
	 */
	private static final String FRAGMENT_SHADER_MOLD = DilateFilter.CODE_MAIN_COUNT_BLACK_NEIGHBOURS
			+ "    bool alive = (n == 3 || n == 2 && isBlack(c));\n"
			+ "    gl_FragColor = vec4(alive ? vec3(0.) : vec3(c.a), c.a);\n"
			+ "}\n";

	@Keep
	private LifeFilter() {
		super(FRAGMENT_SHADER_MOLD);
	}

	// ------------------------- INTERNAL CLASSES

	public static class Preset extends Filter.PresetBase<LifeFilter> {
		private static final long serialVersionUID = -8398374377877851579L;

		public Preset(@StringRes int labelRes, @NonNull String filterSignatureSuffix) {
			super(labelRes, filterSignatureSuffix, new FilterProgram.FilterGenerator<LifeFilter>() {
				private static final long serialVersionUID = 987588644878339771L;
				@Override public LifeFilter generate(@NonNull Rect bitmapRect) {
					return new LifeFilter();
				}
			});
		}
	}
}
