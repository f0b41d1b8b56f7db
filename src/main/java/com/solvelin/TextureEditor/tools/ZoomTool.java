/*
 * Lets the user change the view zoom with a 100% button, a slider and pinch gestures, and puts the
 * starting view back when cancelled or reset. onCreate records the zoom and view center, onPinch
 * keeps the slider in step with gesture zoom, and a failed conclusion or reset calls _resetZoom to
 * restore the recorded values.
 */
package com.solvelin.TextureEditor.tools;

import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.tools.abstracts.Tool;
import com.solvelin.TextureEditor.tools.opts.ButtonOpt;
import com.solvelin.TextureEditor.tools.opts.PercentOpt;
import com.solvelin.TextureEditor.tools.opts.listeners.OnChangedFloatListener;
import com.solvelin.TextureEditor.utils.TEA;
import com.solvelin.appsupport.components.menu.MenuBuilder;
import com.solvelin.tengine.renderer.TRenderer;

class ZoomTool extends Tool<Layer, Tool.Info<Layer>>
{
    private static final long serialVersionUID = -8769978050758765792L;

    /**
     * Assigned in onCreateBottomMenu and read in onPinch, so the menu must be built before a pinch
     * arrives.
     */
    private transient PercentOpt sliderOpt;

    /**
     * Only the X zoom is recorded and later restored as one zoom value through setViewZoom.
     */
    private float startViewZoom;
    private float startViewCenterX;
    private float startViewCenterY;


    public static final Info<Layer> getNewInfo()
    {
        return new Info<Layer>(R.string.t_Zoom, R.drawable.ic_zoom_in_black_24dp, "Zoom", "main menu")
        {
            private static final long serialVersionUID = -2135912851996964510L;

            @Override @NonNull
            public Tool createTool(@Nullable Layer layer)
            {
                return new ZoomTool();
            }
        };
    }


    ZoomTool()
    {
        super(ZoomTool.getNewInfo());
    }

    @Override
    public void onCreate(@NonNull CreateReason reason)
    {
        super.onCreate(reason);
        TRenderer r = getDocument();
        startViewZoom = r.getViewZoomX();
        startViewCenterX = r.getViewCenterX();
        startViewCenterY = r.getViewCenterY();
    }

    @Nullable @Override
    public MenuBuilder onCreateBottomMenu(@NonNull MenuBuilder mb)
    {
        mb
            .add(new ButtonOpt(R.string.t_Zoom_100, R.drawable.ic_zoom_100_black_24dp, new MenuItem.OnMenuItemClickListener()
            {
                @Override public boolean onMenuItemClick(MenuItem item)
                {
                    // Sets zoom 1, the 100% view, without moving the view center.
                    getDocument().setViewZoom(1);
                    requestRender();
                    TEA.sendOptionsMenuEvent("100%");
                    return true;
                }
            }));

        sliderOpt = new PercentOpt(getString(R.string.t_Zoom_slider), R.drawable.ic_zoom_in_black_24dp, 1.0f, 0.01f, 16.0f, new OnChangedFloatListener()
        {
            @Override
            public void onChanged(float value)
            {

                // The slider value goes to setViewZoom unchanged, so 2 shows the canvas at twice
                // the 100% scale.
                getDocument().setViewZoom(value);
                requestRender();
            }
        }
        );
        mb.add(sliderOpt);

        return mb;
    }


    @Override
    public void onPinch(float x0, float y0, float dL)
    {
        // super applies the pinch first, so reading the zoom afterwards gives the new value for
        // the slider.
        super.onPinch(x0, y0, dL);

        sliderOpt.setValue(getDocument().getViewZoomX());
    }

    @Override
    public void onConclusion(boolean success)
    {
        // A successful conclusion keeps the current view; a cancelled one restores the start.
        if (!success)
            _resetZoom();
    }

    @Override
    public void reset()
    {
        // The view is restored before the base reset runs.
        _resetZoom();
        super.reset();
    }


    private void _resetZoom()
    {
        TRenderer r = getDocument();
        r.setViewZoom(startViewZoom);
        r.setViewCenter(startViewCenterX, startViewCenterY);
        r.requestRender();
    }
}
