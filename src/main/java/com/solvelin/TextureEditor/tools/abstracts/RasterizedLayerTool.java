/*
 * Base for tools that work on one target layer, or on the whole canvas when there is none.
 * onCreate installs a copy of the document's layers as the draw-override list, which subclasses
 * can change for previews without touching the document's own layers. _getTargetBounds gives the
 * area the tool should act on.
 */
package com.solvelin.TextureEditor.tools.abstracts;

import android.graphics.Rect;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solvelin.TextureEditor.documents.Document;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.tengine.drawables.TDrawable;

import java.util.ArrayList;
import java.util.List;

public abstract class RasterizedLayerTool extends Tool<Layer, Tool.Info<Layer>> {
    
    private static final long serialVersionUID = -8620071569027763467L;
    
    /********* Properties  *********/
    
    protected final @Nullable Layer<?> targetLayer;

    /**
     * Transient, so it is rebuilt from the document's current layers on every onCreate.
     */
    protected transient List<TDrawable> drawOverrideLayers;

    /********* Code *********/

    public RasterizedLayerTool(@NonNull Info<Layer> info, @Nullable Layer targetLayer) {
        super(info);

        this.targetLayer = targetLayer;
    }

    /*************************** Tool overrides ***************************/

    @Override
    public void onCreate(@NonNull CreateReason reason) {
        super.onCreate(reason);
        Document doc = getDocument();
        List<? extends TDrawable> documentLayers = doc.getLayers();
        drawOverrideLayers = new ArrayList<>(documentLayers);    // don't overwrite original list
        doc.setDrawOverrideLayers(drawOverrideLayers);
    }

    @NonNull
    @Override
    protected Tool _getResetTool() {
        // Reset keeps the same target layer, or none.
        return info.createTool(targetLayer);
    }

    /********* Internal *********/

    @NonNull
    protected Rect _getTargetBounds() {
        // A new Rect is returned so that callers can modify it without changing the layer's
        // bounds.
        if (targetLayer != null)
            return new Rect(targetLayer.getBounds());
        else
            return getDocument().getCanvasRect();
    }

}
