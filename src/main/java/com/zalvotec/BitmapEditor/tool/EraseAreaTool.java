/*
 * A fill tool preset for erasing: after the base defaults, the fill point moves to the layer's
 * top-left, toleration becomes 0.5 and erase is switched on.
 */
package com.zalvotec.BitmapEditor.tool;

import android.graphics.Point;

import com.zalvotec.BitmapEditor.BEDocument;

public class EraseAreaTool extends FillTool {

    public EraseAreaTool(BEDocument doc) {
        super(doc);
    }


    @Override
    public void resetValues(BEDocument doc) {
        super.resetValues(doc);
        fillPoint = new Point(0, 0);
        toleration = .5f;
        fill_erase = true;
    }

}
