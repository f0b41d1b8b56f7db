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

	private static final String FRAGMENT_SHADER_MOLD = ""
			+ CODE_FUNCTIONS_COLOR
			+ "bool isBlack(vec4 c) {\n"
			+ "    return c.a > 0. && luminance(c.rgb / c.a) < .5;\n"
			+ "}\n"
			+ "varying vec2 v_coord_uu;\n"
			+ "\n"
			+ "void main() {\n"
			+ "    vec2 coordXC_uu = " + CODE_coordXC_uu("v_coord_uu") + ";\n"
			+ "    vec2 px_u = " + CODE_coordFromC_u("vec2(1.)") + ";\n"
			+ "    vec4 c = texture2D(u_texture, coordXC_uu);\n"
			+ "    int n = 0;\n"
			+ "    for (int i = -1; i <= 1; i++) {\n"
			+ "        for (int j = -1; j <= 1; j++) {\n"
			+ "            if ((i != 0 || j != 0) && isBlack(texture2D(u_texture, coordXC_uu + vec2(float(i), float(j)) * px_u))) n++;\n"
			+ "        }\n"
			+ "    }\n"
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
