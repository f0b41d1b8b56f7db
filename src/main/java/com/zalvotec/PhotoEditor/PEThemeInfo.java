/*
 * Registers the PE themes and styles their preview rows. themesListInitialiser appends two
 * ThemeInfo entries to the shared static ThemeInfo.themes list. Each entry holds a callback that
 * passes the preview container, a style resource and the title to _prepareThemePreview. That
 * helper reads the style's attributes and applies them to the preview views.
 */
package com.zalvotec.PhotoEditor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.widget.TextView;

import com.solvelin.appsupport.adapter.item.ThemeInfo;
import com.solvelin.appsupport.components.helper.Typefaces;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.runnables.Function1;
import com.solvelin.appsupport.runnables.Runnable4;

public class PEThemeInfo
{
	public static Function1<String, Context> themesListInitialiser = new Function1<String, Context>() {
		@Override public String run(final Context ct)
		{
			// Below API 11, attributes are looked up through the app's own R.attr instead of
			// android.R.attr.
			final boolean compat = Build.VERSION.SDK_INT < 11;

			ThemeInfo.themes.add(
					new ThemeInfo("DarkActionBar.PhotoEditor.Paper", "Pinky", new Runnable4<View, View, TextView, ThemeInfo> () {
						@Override public void run(View bar, View container, TextView title, ThemeInfo info)
						{
							_prepareThemePreview(ct, container, R.style.DarkActionBar_PhotoEditor_Paper, title, compat);
						}
					}));

			ThemeInfo.themes.add(
					new ThemeInfo("DarkActionBar.PhotoEditor.Hearts", "Hearts", new Runnable4<View, View, TextView, ThemeInfo> () {
						@Override public void run(View bar, View container, TextView title, ThemeInfo info)
						{
							_prepareThemePreview(ct, container, R.style.DarkActionBar_PhotoEditor_Hearts, title, compat);
						}
					}));

			// The ThemeInfo class's own initialiser runs only after both PE entries have been
			// added to the list.
			ThemeInfo.themesListInitialiser.run(ct);

			return "Material.Pink";
		}
	};

	@SuppressLint("InlinedApi")
	protected static void _prepareThemePreview(Context ct, View view, int themeResId, TextView title, boolean compat)
	{
		// set pattern
		int bkgrResId = AH.getThemeResId(ct, themeResId,
				compat? R.attr.actionBarStyle : android.R.attr.actionBarStyle,
				compat? R.attr.background : android.R.attr.background);
		// The background resource found in the style's action bar style is applied to the child
		// with id container inside the preview.
		view.findViewById(R.id.container).setBackgroundResource(bkgrResId);
		AH.fixTiledBackground(view);

		// set action bar height
		AH.setHeightInPx(view, (int) AH.getThemeDimension(ct, themeResId, R.attr.actionBarSize));
		
		// set title font & shadow
		int customActionBarTextStyleId = AH.getThemeResId(ct, themeResId, R.attr.customActionBarTextStyle);
		title.setTextColor(AH.getThemeColor(ct, themeResId, android.R.attr.textColorPrimaryInverse));
		// The text size is passed through pxToSp because TextView.setTextSize(float) takes sp
		// units.
		title.setTextSize(AH.pxToSp(ct,
				AH.getThemeDimension(ct, themeResId, android.R.attr.textAppearanceMedium, android.R.attr.textSize)));
		title.setTypeface(Typefaces.get(ct, AH.getThemeText(ct, themeResId, R.attr.font)));
		// The shadow values come from the style's customActionBarTextStyle, not from the theme
		// itself.
		float shadowDx = AH.getThemeFloat(ct, customActionBarTextStyleId, android.R.attr.shadowDx);
		float shadowDy = AH.getThemeFloat(ct, customActionBarTextStyleId, android.R.attr.shadowDy);
		float shadowRadius = AH.getThemeFloat(ct, customActionBarTextStyleId, android.R.attr.shadowRadius);
		int shadowColor = AH.getThemeColor(ct, customActionBarTextStyleId, android.R.attr.shadowColor);
		title.setShadowLayer(shadowRadius, shadowDx, shadowDy, shadowColor);
	}

}
