/*
 * Holds a filter name and a selection rectangle, and getBounds converts each selection edge
 * through the painter's canvas X and Y conversions, rounding each result to a whole number.
 */
package com.zalvotec.BitmapEditor.tool;

import android.graphics.RectF;

import com.zalvotec.BitmapEditor.BEDocument;
import com.zalvotec.BitmapEditor.commands.AbstractCommand;

public class StickersTool extends Tool {

    String filterName;
    RectF selection = new RectF();

    AbstractCommand amtc;




    public StickersTool(BEDocument doc) {
        super(doc);
    }


    public void setValues(BEDocument doc, String filterName)
    {

        this.filterName = filterName;
    }


    /**
     * Each edge is converted and rounded separately, e.g. left and right both through getCanvasX.
     */
    public Object getBounds()
    {
        return new RectF(Math.round(doc.getPainter().getCanvasX(selection.left))
                , Math.round(doc.getPainter().getCanvasY(selection.top))
                ,  Math.round(doc.getPainter().getCanvasX(selection.right))
                ,   Math.round(doc.getPainter().getCanvasY(selection.bottom)));
    }
}
