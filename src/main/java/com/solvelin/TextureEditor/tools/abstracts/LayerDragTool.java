/*
 * Moves the selected layer by drag gestures, or pans the view when no layer is selected. On the
 * first drag it records the layer and its starting position, then adds each screen delta converted
 * to canvas units to a float position, clamps it and moves the layer live. applyLayerDrags turns
 * the result into one MoveToCommand and forgets the layer, so the next drag starts from the
 * then-selected layer's own position.
 */
package com.solvelin.TextureEditor.tools.abstracts;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solvelin.TextureEditor.commands.MoveToCommand;
import com.solvelin.TextureEditor.documents.Document;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.appsupport.helper.MH;

public class LayerDragTool extends Tool<Layer, Tool.Info<Layer>> {
    
    /********* Class *********/
    
    private static final long serialVersionUID = 524092230810372987L;
    
    /********* Properties *********/
    
    private float dragX, dragY;
    
    @Nullable
    private transient Layer dragLayer;
    
    /********* Code *********/
    
    public LayerDragTool(@NonNull Info<Layer> info) {
        super(info);
    }
    
    /*************************** Tool overrides ***************************/
    
    /**
     * Accumulate travelled distance for selected layer.
     * Pans the document when no layer is selected.
     */
    @Override
    public void onDrag(float dx, float dy) {
        Document doc = getDocument();
        if (doc.getSelectedLayer() != null) {
            // The layer and its start position are taken on the first drag event only; later
            // events keep adding to dragX and dragY.
            if (dragLayer == null) {
                dragLayer = doc.getSelectedLayer();
                dragX = dragLayer.getX();
                dragY = dragLayer.getY();
            }
            
            // Dividing by the zoom turns screen pixels into canvas pixels: at zoom 2 a 10 px drag
            // moves 5 canvas px. The range from minus the layer width to the canvas width keeps at
            // least an edge of the layer reachable.
            dragX = Math.max(-dragLayer.getWidth(), Math.min(dragX + dx / doc.getViewZoomX(), doc.getCanvasWidth()));
            dragY = Math.max(-dragLayer.getHeight(), Math.min(dragY + dy / doc.getViewZoomY(), doc.getCanvasHeight()));
            // clamp position so the layer stays reachable within the canvas
            dragLayer.setLocation(MH.clamp((int) dragX, -dragLayer.getWidth(), doc.getCanvasWidth()),
                    MH.clamp((int) dragY, -dragLayer.getHeight(), doc.getCanvasHeight()));
            doc.requestRender();
        }
        else
            doc.pan(dx, dy);
    }
    
    /********* Layer drags *********/
    
    /**
     * Apply a layer drag command
     */
    protected void applyLayerDrags() {
        if (dragLayer != null && (dragX != 0 || dragY != 0)) {
            // The rounded position is committed as a single undoable move, and clearing dragLayer
            // makes the next drag pick up the selection again.
            executeUsync(new MoveToCommand(dragLayer, Math.round(dragX), Math.round(dragY)));
            dragLayer = null;
        }
    }
    
}
