/*
 * Flood-fill tool. A touch inside the selected layer sets the fill point. Any change of point,
 * color, toleration, erase or preserve flag calls update, which previews a FillCommand over the
 * selected layers. draw paints the layers plus a handle at the fill point. buildMenu offers color,
 * toleration, eraser, preserve and reset entries and hides the color entry while erasing.
 */
package com.zalvotec.BitmapEditor.tool;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.view.MenuItem;
import android.view.MotionEvent;

import com.solvelin.appsupport.components.menu.ButtonMenu;
import com.solvelin.appsupport.components.menu.CheckMenu;
import com.solvelin.appsupport.components.menu.ColorMenu;
import com.solvelin.appsupport.components.menu.MenuBuilder;
import com.solvelin.appsupport.components.menu.MenuToolbar;
import com.solvelin.appsupport.components.menu.MoreSubMenu;
import com.solvelin.appsupport.components.menu.SeekbarMenu;
import com.zalvotec.BitmapEditor.BEDocument;
import com.zalvotec.BitmapEditor.BEFragment;
import com.zalvotec.BitmapEditor.BELayer;
import com.zalvotec.BitmapEditor.R;
import com.zalvotec.BitmapEditor.commands.FillCommand;
import com.zalvotec.BitmapEditor.menu.BeColorMenu;
import com.zalvotec.BitmapEditor.menu.BeSeekbarMenu;

import java.io.IOException;

public class FillTool extends Tool implements IColoredTool {


    /**
     * When true, update fills with 0, which is fully transparent. The chosen color is kept, so
     * turning erase off restores it.
     */
    public boolean     fill_erase = false;
    public boolean     fill_preserve = false;

    private int color;
    /**
     * Between 0 and 1 when set from the menu's seek bar. Reset makes it 1.0, and the erase preset
     * 0.5.
     */
    protected float toleration;

    /**
     * Null until resetValues or a touch sets it. update then does nothing, but draw dereferences
     * it.
     */
    Point fillPoint = null;

    protected HandleDesign defaultHandleDesign;

    public FillTool(BEDocument doc){
        super(doc);
        // Turns off the inherited pan and zoom flags for this tool.
        allowPan = false;
        allowZoom = false;

        defaultHandleDesign = new HandleDesign();
    }

    @Override
    public void touchStart(BEDocument doc, MotionEvent event) {
        // Touches are ignored while the fragment forbids new actions.
        if (!(doc.frag.noNewActionAllowed()) ) {
            // The casts truncate toward zero, so a layer x of -0.7 becomes 0 and still counts as
            // inside.
            int x = (int)doc.getLayerX(event.getX());
            int y = (int)doc.getLayerY(event.getY());
            Point newPoint = new Point(x,y);
            // A touch outside the layer keeps the previous fill point and preview.
            if (_pointInsideLayer(newPoint,doc.getSelectedLayer())) {
                fillPoint = newPoint;
                update(doc);
            }
        }
    }



    /**
     * Inclusive bounds: for width 100, x from 0 to 99 passes and 100 fails. A null layer gives
     * false.
     */
    public boolean _pointInsideLayer(Point p,BELayer layer) {
        if (layer == null) return false;
        return (p.x >= 0)&&(p.y >= 0)&&(p.x <= layer.getWidth()-1)&&(p.y <= layer.getHeight()-1);
    }

    /**
     * Replaces $0, $1 and so on with the arguments in order. For example, "$0 of $1" with ("3",
     * "5") gives "3 of 5".
     */
    public String t(int id, String ... args) {
        String text = doc.frag.getResources().getString(id);
        for (int k = 0; k < args.length; ++k) {
            text = text.replace("$"+k,args[k]);
        }
        return text;
    }

    /**
     * Previews rather than executes, using every selected layer id and the current point, color,
     * toleration and preserve flag.
     */
    private void update(BEDocument doc){
        if(fillPoint != null){
            int useColor=color;
            if(fill_erase){
                useColor=0;
            }
            boolean preserve=fill_preserve;
            doc.previewCommand(new FillCommand(doc, doc.layersHistory.getSelectedLayerIds(),
                    fillPoint.x, fillPoint.y,
                    useColor,
                    toleration,
                    preserve
            ));
        }
    }

    @Override
    public void onColorChange(BEDocument context, int newColor){
        color = newColor;
        update(doc);
    }

    /**
     * Callers set fill_erase before this; the method only refreshes the preview.
     */
    public void onEraseChange(){
        update(doc);
    }

    public void setToleration(float newToleration){
        toleration = newToleration;
        update(doc);
    }

    /**
     * Callers set fill_preserve before this; the method only refreshes the preview.
     */
    public void onPreserveChange(){
        update(doc);
    }
    
    @Override
    public int getColor(){
        return color;
    }

    @Override
    public void setColor(int newColor){
        color = newColor;
        update(doc);
    }

    @Override
    public void draw(BEDocument doc, BEDocument.DrawArgs args) throws IOException {
        args.draw(doc.getLayers());

        Canvas canvas = args.surface;
        defaultHandleDesign.draw(canvas,
                args.painter.getSurfaceX(fillPoint.x),
                args.painter.getSurfaceY(fillPoint.y)
        );
    }

    public void resetValues(BEDocument doc){
        // Integer centre: a 101 by 50 layer gives (50, 25). This requires a selected layer.
        fillPoint = new Point(doc.getSelectedLayer().getWidth()/2, doc.getSelectedLayer().getHeight()/2);
        color = Color.parseColor("#EC407A");
        toleration = 1.0f;
        fill_erase = false;
        fill_preserve = false;
    }

    /**
     * Resets first, so the preview reflects the defaults.
     */
    public void reset(BEDocument doc) {
        resetValues(doc);
        update(doc);
    }
    
    BeColorMenu colorMenu;
    CheckMenu eraseMenu;
    MenuBuilder mb;
    public void buildMenu(final BEFragment frag, MenuToolbar tb, MenuBuilder mb, boolean reset) {
        final BEDocument tab = frag.getCurTab();
        this.mb = mb;

        // Resetting before the entries are built means they start from the default color,
        // toleration and flags.
        if(reset) reset(tab);

        mb
            .add(colorMenu = new BeColorMenu(frag.t(R.string.Fill_Color), R.drawable.ic_format_color_fill_black_24dp,
                color, frag.activity, new ColorMenu.OnColorChangedListener() {
                    @Override
                    public void onChanged(int newColor) {
                        // Updates the tab current when the menu was built, not the field doc.
                        color = newColor;
                        update(tab);
                    }
                }, BEFragment.getOnShowColorPopupWindowListener(tab)))

            .add( new BeSeekbarMenu(frag.t(R.string.Toleration), R.drawable.ic_brightness_2_black_24dp, frag.activity,
                toleration, 0, 1,
                true, 0, null,
                new SeekbarMenu.OnChangedListener(){
                @Override
                public void onChanged(double newValue){
                    // The seek bar spans 0 to 1 and shows as a whole percent, so 0.37 appears as
                    // 37%.
                    toleration = (float) newValue;
                    update(tab);
                }
            }) )

            .add( eraseMenu = new CheckMenu(frag.t(R.string.Eraser), R.drawable.ic_erase_black_24dp, fill_erase,  new MenuItem.OnMenuItemClickListener(){
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // Takes the flag from the item's checked state, then hides or shows the color
                    // entry, since erasing ignores the color.
                    fill_erase = item.isChecked();
                    update(tab);
                    updateVisibilities();
                    return false;
                }
            }, null))

            .add( new MoreSubMenu()
                .add(new CheckMenu(frag.t(R.string.Preserve_Transparency), R.drawable.ic_fill_all_black_24dp, fill_preserve,  new MenuItem.OnMenuItemClickListener(){
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Only changes the preserve flag passed to the next preview.
                        fill_preserve = item.isChecked();
                        update(tab);
                        return false;
                    }
                }, null))

                .add(new ButtonMenu(frag.t(R.string.Reset), R.drawable.ic_backspace_black_24dp, new MenuItem.OnMenuItemClickListener() {

                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Reset goes through the fragment's action handling rather than calling
                        // reset directly.
                        frag.doAction(BEFragment.ToolAction.ResetOptions, frag.curAType, BEFragment.MenuType.OptionsMenu);
                        return true;
                    }
                }, null))
            )


        ;
        // Applied once here, so a menu built with erase already on starts with the color entry
        // hidden.
        updateVisibilities();
    }

    protected void updateVisibilities() {
        // colorMenu exists only after buildMenu, so calling this earlier throws.
        colorMenu.setVisible(!fill_erase);
    }

}
