/*
 * A move-based tool that aligns the selected layer. Its options menu sets a horizontal and a
 * vertical alignment in two public fields and asks the fragment to preview after each change.
 * execute wraps the preview parameters into an AlignCommand run on the document. reset clears both
 * choices and puts the layer back at the position saved in the fragment. buildMenu either applies
 * that reset or drops the saved position.
 */
package com.zalvotec.BitmapEditor.tool;

import android.view.MenuItem;

import com.solvelin.appsupport.components.menu.ButtonMenu;
import com.solvelin.appsupport.components.menu.MenuBuilder;
import com.solvelin.appsupport.components.menu.MenuToolbar;
import com.solvelin.appsupport.components.menu.MoreSubMenu;
import com.zalvotec.BitmapEditor.BEDocument;
import com.zalvotec.BitmapEditor.BEFragment;
import com.zalvotec.BitmapEditor.BELayer;
import com.zalvotec.BitmapEditor.R;
import com.zalvotec.BitmapEditor.commands.AlignCommand;

public class AlignTool extends MoveTool {

    /**
     * The two choices are independent, and null means none. Setting one leaves the other, so LEFT
     * then TOP gives both.
     */
    public AlignCommand.Horizontal horizontalAlign;
    public AlignCommand.Vertical verticalAlign;
    public AlignTool(BEDocument doc){
        super(doc);
        executeEachMove = false;
    }

    @Override
    protected boolean allowLayerMouseSelectionChange(){
        return false;
    }

    @Override
    public void execute(BEDocument doc, boolean hiq, Object[] previewExtraParam) {
         // hiq is ignored, and the preview parameters go unchanged into the command, run on the
         // doc argument.
         doc.executeCommand(new AlignCommand(doc, previewExtraParam));
    }

    /**
     * Clears both choices first. Then, only when a saved state exists, restores the layer's x and
     * y and fast-refreshes.
     */
    public void reset(BEDocument doc) {
        horizontalAlign = null;
        verticalAlign = null;
        // frag here is the inherited field, not the buildMenu parameter of the same name.
        if(frag.prevLayerState != null) {
            BELayer layer = doc.getSelectedLayer();
            layer.setX(frag.prevLayerState.x);
            layer.setY(frag.prevLayerState.y);
            doc.refreshFast();
        }
    }

    MenuBuilder mb;
    public void buildMenu(final BEFragment frag, MenuToolbar tb, MenuBuilder mb, boolean reset) {
        final BEDocument tab = frag.getCurTab();
        this.mb = mb;

        // A reset moves the layer back to the saved position, which stays for the Reset button;
        // a build without reset drops it. The menu is built after the opening saved it.
        if(reset) reset(tab);
        else frag.prevLayerState = null;

        // Four buttons sit directly on the menu, and the rest go under a More submenu. Every
        // handler returns true to consume the click.
        mb
            .add( new ButtonMenu(frag.t(R.string.align_hor_left), R.drawable.ic_hor_align_left_black_24dp, new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // Only the horizontal choice changes, so after TOP this previews top-left.
                    horizontalAlign = AlignCommand.Horizontal.LEFT;
                    frag.previewAlign();
                    return true;
                }
            }, null))
            .add( new ButtonMenu(frag.t(R.string.align_ver_top), R.drawable.ic_vertical_align_top_black_24dp, new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // Only the vertical choice changes, and the horizontal one stays.
                    verticalAlign = AlignCommand.Vertical.TOP;
                    frag.previewAlign();
                    return true;
                }
            }, null))
            .add( new ButtonMenu(frag.t(R.string.align_hor_center), R.drawable.ic_hor_align_center_black_24dp, new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // Centering horizontally keeps any vertical choice already made.
                    horizontalAlign = AlignCommand.Horizontal.CENTER;
                    frag.previewAlign();
                    return true;
                }
            }, null))
            .add( new ButtonMenu(frag.t(R.string.align_ver_center), R.drawable.ic_vertical_align_center_black_24dp, new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // Centering vertically keeps any horizontal choice already made.
                    verticalAlign = AlignCommand.Vertical.CENTER;
                    frag.previewAlign();
                    return true;
                }
            }, null))
            .add( new MoreSubMenu()
                .add(new ButtonMenu(frag.t(R.string.align_hor_right), R.drawable.ic_hor_align_right_black_24dp, new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Right alignment sits in the More submenu but follows the same
                        // set-then-preview pattern.
                        horizontalAlign = AlignCommand.Horizontal.RIGHT;
                        frag.previewAlign();
                        return true;
                    }
                }, null))
                .add( new ButtonMenu(frag.t(R.string.align_ver_bottom), R.drawable.ic_vertical_align_bottom_black_24dp, new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Bottom alignment replaces any earlier vertical choice.
                        verticalAlign = AlignCommand.Vertical.BOTTOM;
                        frag.previewAlign();
                        return true;
                    }
                }, null))
                .add( new ButtonMenu(frag.t(R.string.align_hor_out), R.drawable.ic_hor_align_out_black_24dp, new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // OUT is one more horizontal value and, like the others, replaces the
                        // previous horizontal choice.
                        horizontalAlign = AlignCommand.Horizontal.OUT;
                        frag.previewAlign();
                        return true;
                    }
                }, null))
                .add( new ButtonMenu(frag.t(R.string.align_ver_out), R.drawable.ic_vertical_align_out_black_24dp, new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // OUT replaces the previous vertical choice.
                        verticalAlign = AlignCommand.Vertical.OUT;
                        frag.previewAlign();
                        return true;
                    }
                }, null))

                .add(new ButtonMenu(frag.t(R.string.Reset), R.drawable.ic_backspace_black_24dp, new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Resetting goes through the fragment's action handling instead of calling
                        // reset directly, so the fragment decides how the options are restored.
                        frag.doAction(BEFragment.ToolAction.ResetOptions, frag.curAType, BEFragment.MenuType.OptionsMenu);
                        return true;
                    }
                }, null))
            )
        ;
    }

}
