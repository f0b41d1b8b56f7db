/*
 * Recolors a color-preview view in place by changing the fill of the second layer of its
 * LayerDrawable background, but only when that layer is a GradientDrawable; any other background
 * is left untouched.
 */
package com.zalvotec.BitmapEditor.widgets;

import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;

public class WidgetHelper
{
    public static void setColorPreviewBackground(View view, int color)
    {
        if (view.getBackground() instanceof LayerDrawable) {
            LayerDrawable bkg = (LayerDrawable) view.getBackground();
            if (bkg.getDrawable(1) instanceof GradientDrawable) {
                GradientDrawable cb = (GradientDrawable) bkg.getDrawable(1);
                cb.setColor(color);
                // The drawable was mutated in place, so the view is redrawn explicitly.
                view.invalidate();
            }
        }
    }
}
