/*
 * Lets the user either edit an existing layer or create a new one, and commits or discards the
 * result when the tool ends. In edit mode onCreate keeps a copy of the layer's state. In create
 * mode it asks the subclass for a new layer, places it inside the visible part of the canvas and
 * shows it through the document's draw-override list without adding it to the document.
 * onConclusion then applies or restores the copied state, or clears the override and adds the new
 * layer only when applied. A non-null editLayerOriginalState marks edit mode for the title, the
 * conclusion and the reset.
 */
package com.solvelin.TextureEditor.tools.abstracts;

import android.app.Activity;
import android.graphics.Rect;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.activities.app.TEApplication;
import com.solvelin.TextureEditor.commands.AddLayerCommand;
import com.solvelin.TextureEditor.commands.ApplyStateCommand;
import com.solvelin.TextureEditor.documents.Document;
import com.solvelin.TextureEditor.documents.layers.TextLayer;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.tengine.drawables.TDrawable;
import com.solvelin.tengine.renderer.TRenderer;

import java.util.ArrayList;
import java.util.List;

public abstract class EditCustomLayerTool<L extends Layer<LS>, LS extends Layer.State> extends Tool<L, Tool.Info<L>> {
    
    /********* Class *********/
    
    private static final long serialVersionUID = 3580423303306487770L;
    
    /**
     * Margin kept between the view edge and a newly placed layer; it is converted to pixels in
     * _getVisibleRegion.
     */
    private static final float INSET_DP = 12;
    
    /********* Properties *********/
    
    protected L layer;
    
    /**
     * Copy of the edited layer's state taken in onCreate; it stays null when a new layer is being
     * created.
     */
    @Nullable
    protected LS editLayerOriginalState;
    
    private L editLayer;
    
    /********* Code *********/
    
    public EditCustomLayerTool(@NonNull Info<L> info, @Nullable L editLayer) {
        super(info);
        
        this.editLayer = editLayer;
    }
    
    /*************************** Tool overrides ***************************/
    
    @NonNull
    @Override
    public CharSequence getTitle() {
        // Only edit mode has a title; create mode returns an empty string.
        if (editLayerOriginalState != null) {
            Activity a = TEApplication.getEditor();
            return a.getString(R.string.t_tool_EditLayer_title, (layer != null ? layer.getName() : ""));
        }
        else
            return "";
    }
    
    @Override
    public void onCreate(@NonNull CreateReason reason) {
        Document doc = getDocument();
        
        // On interface recreation this step is skipped, so the layer and copied state from the
        // first creation are kept and not replaced by a new layer or a later snapshot.
        if (reason != CreateReason.INTERFACE_RECREATION) {
            if (editLayer != null) {
                layer = editLayer;
                // The copy lets a cancelled edit restore the layer exactly as it was before the
                // tool started.
                editLayerOriginalState = (LS) layer.getState().duplicate(false, null);
                // layers are automatically already in document's list
            }
            else {
                layer = _createNewLayer();
                
                Rect visibleRegion = _getVisibleRegion();
                // Text layers only receive a top-left position, while other layers are stretched
                // to fill the whole region.
                if (layer instanceof TextLayer)
                    layer.setLocation(visibleRegion.left, visibleRegion.top);
                else
                    layer.setRect(visibleRegion);
                
                // The document's list is copied and the new layer appended, so the layer is drawn
                // while the document's own layers stay unchanged.
                List<TDrawable> layerList = new ArrayList<>(doc.getLayers());
                layerList.add(layer);
                doc.setDrawOverrideLayers(layerList);
            }
        }
        
        super.onCreate(reason);
    }
    
    @Override
    public void onConclusion(boolean apply) {
        Document doc = getDocument();
        if (editLayerOriginalState != null) {
            if (apply)
                executeUsync(new ApplyStateCommand<>(layer, layer.getState()));
            else
                layer.setState(editLayerOriginalState);
        }
        else {
            doc.setDrawOverrideLayers(null);  // must be before adding inserted layer
            
            if (apply)
                executeUsync(new AddLayerCommand<>(layer));
        }
        doc.requestRender();
    }
    
    @NonNull
    @Override
    protected Tool _getResetTool() {
        // In edit mode the reset tool edits the same layer again; in create mode null is passed so
        // a fresh layer is created.
        return info.createTool(editLayerOriginalState != null ? layer : null);
    }
    
    /********* Internal *********/
    
    @NonNull
    protected abstract L _createNewLayer();
    
    protected Rect _getVisibleRegion() {
        BaseActivity a = TEApplication.getEditor();
        
        // View (visible) region of document insetted by INSET_DP
        // Intersected with canvas rect
        TRenderer doc = getDocument();
        Rect canvas = doc.getCanvasRect();
        Rect visibleRegion = doc.getViewRect();
        // intersect shrinks visibleRegion in place; for a view of (0,0,100,100) and a canvas of
        // (50,50,200,200) the result is (50,50,100,100). If they don't overlap, the canvas rect is
        // used instead.
        if (!visibleRegion.intersect(canvas))
            visibleRegion = canvas;
        int pxInset = a.px(INSET_DP);
        visibleRegion.inset(pxInset, pxInset);
        
        return visibleRegion;
    }
    
}
