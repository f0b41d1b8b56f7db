/*
 * Lets the user edit a layer's blend mode with six spinners, covering the equation, source factor
 * and destination factor for RGB and for alpha, each listing OpenGL ES 2.0 constants. onCreate
 * copies the layer's state, and each spinner writes its choice straight into the live state's
 * BlendMode and requests a render, so changes show at once. On success a command carrying the
 * edited state is executed; on cancel the copy is put back. The three nested enums pair a GL
 * constant with a label string, and their getById methods map a stored constant back to the entry
 * the spinner starts on.
 */
package com.solvelin.TextureEditor.tools;

import static android.opengl.GLES20.GL_CONSTANT_ALPHA;
import static android.opengl.GLES20.GL_CONSTANT_COLOR;
import static android.opengl.GLES20.GL_DST_ALPHA;
import static android.opengl.GLES20.GL_DST_COLOR;
import static android.opengl.GLES20.GL_FUNC_ADD;
import static android.opengl.GLES20.GL_FUNC_REVERSE_SUBTRACT;
import static android.opengl.GLES20.GL_FUNC_SUBTRACT;
import static android.opengl.GLES20.GL_ONE;
import static android.opengl.GLES20.GL_ONE_MINUS_CONSTANT_ALPHA;
import static android.opengl.GLES20.GL_ONE_MINUS_CONSTANT_COLOR;
import static android.opengl.GLES20.GL_ONE_MINUS_DST_ALPHA;
import static android.opengl.GLES20.GL_ONE_MINUS_DST_COLOR;
import static android.opengl.GLES20.GL_ONE_MINUS_SRC_ALPHA;
import static android.opengl.GLES20.GL_ONE_MINUS_SRC_COLOR;
import static android.opengl.GLES20.GL_SRC_ALPHA;
import static android.opengl.GLES20.GL_SRC_ALPHA_SATURATE;
import static android.opengl.GLES20.GL_SRC_COLOR;
import static android.opengl.GLES20.GL_ZERO;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.commands.ApplyStateCommand;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.filters.FilterProgram;
import com.solvelin.TextureEditor.tools.abstracts.LayerDragTool;
import com.solvelin.TextureEditor.tools.abstracts.Tool;
import com.solvelin.TextureEditor.tools.opts.SpinnerOpt;
import com.solvelin.appsupport.components.menu.AbstractSpinnerMenu;
import com.solvelin.appsupport.components.menu.MenuBuilder;
import com.solvelin.tengine.context.TContext;
import com.zalvotec.debug.D;

class __BlendFuncTool extends LayerDragTool
{
    private static final long serialVersionUID = 5286340353618025705L;


    /**
     * Always set, since createTool throws for a null layer and the constructor stores it.
     */
    @NonNull
    private Layer<Layer.State> layer;
    /**
     * Copy taken in onCreate; a cancelled conclusion puts it back with setState.
     */
    private Layer.State layerOriginalState;


    public static Info<Layer> getNewInfo()
    {
        // The info has no icon (0) and empty strings for its other two text values.
        return new Info<Layer>(R.string.BLEND_FUNC_TOOL, 0, "", "")
        {
            private static final long serialVersionUID = -5915586215433490497L;

            @Override @NonNull
            public __BlendFuncTool createTool(@Nullable Layer layer)
            {
                if (layer == null)
                    throw new IllegalStateException("__BlendFuncTool requires a layer");
                return new __BlendFuncTool(layer);
            }
        };
    }


    public __BlendFuncTool(@NonNull Layer layer)
    {
        super(__BlendFuncTool.getNewInfo());

        this.layer = layer;
    }

    @Override
    public void onCreate(@NonNull CreateReason reason)
    {
        super.onCreate(reason);

        // The copy must exist before any spinner runs, because the spinners change the live state
        // object in place rather than a working copy.
        layerOriginalState = layer.getState().duplicate(false, null);
    }

    @Override
    public void onConclusion(boolean success)
    {
        // Success executes an ApplyStateCommand holding the layer's current, already edited state.
        if (success)
            executeUsync(new ApplyStateCommand(layer, layer.getState()));
        else
        {
            // Cancel swaps the original state back in and re-renders to drop the preview.
            layer.setState(layerOriginalState);
            requestRender();
        }
    }

    @Nullable @Override
    public MenuBuilder onCreateBottomMenu(@NonNull MenuBuilder mb)
    {
        // A layer with no blend mode gets its own copy of SRC_OVER for the spinners to change.
        TContext.BlendMode _blendMode = layer.getState().blendMode;
        if (_blendMode == null) {
            TContext.BlendMode srcOver = TContext.BlendMode.SRC_OVER;
            // The new mode is stored in the live state, so a cancel that restores a snapshot taken
            // with no blend mode also removes it.
            _blendMode = layer.getState().blendMode = new TContext.BlendMode(srcOver.equationRGB, srcOver.srcRGB, srcOver.dstRGB);
        }

        // A final copy lets the anonymous listeners below write into the same BlendMode.
        final TContext.BlendMode blendMode = _blendMode;

        // Each spinner starts on the entry found by getById for the mode's current value; a value
        // that matches no entry makes getById throw and the menu is not built.
        return mb
        .add(new SpinnerOpt<BlendEquation>("RGB Equation",
                null,
                BlendEquation.getById(blendMode.equationRGB),
                new AbstractSpinnerMenu.OnItemSelectedListener<BlendEquation>()
                {
                    @Override
                    public void onItemSelected(int index, @NonNull BlendEquation item)
                    {
                        // Only the live blend mode changes here; nothing is recorded until the
                        // tool is concluded.
                        blendMode.equationRGB = item.getId();
                        D.e("## blendMode*=" + blendMode);
                        requestRender();
                    }

                }).addAll(BlendEquation.values()))

            .add(new SpinnerOpt<BlendExprSrc>("RGB src",
                    null,
                    BlendExprSrc.getById(blendMode.srcRGB),
                    new AbstractSpinnerMenu.OnItemSelectedListener<BlendExprSrc>()
                    {
                        @Override
                        public void onItemSelected(int index, @NonNull BlendExprSrc item)
                        {
                            blendMode.srcRGB = item.getId();
                            D.e("## blendMode*=" + blendMode);
                            requestRender();
                        }
                    }).addAll(BlendExprSrc.values()))

            .add(new SpinnerOpt<BlendExprDst>("RGB dst",
                    null,
                    BlendExprDst.getById(blendMode.dstRGB),
                    new AbstractSpinnerMenu.OnItemSelectedListener<BlendExprDst>()
                    {
                        @Override
                        public void onItemSelected(int index, @NonNull BlendExprDst item)
                        {
                            blendMode.dstRGB = item.getId();
                            D.e("## blendMode*=" + blendMode);
                            requestRender();
                        }
                    }).addAll(BlendExprDst.values()))


            .add(new SpinnerOpt<BlendEquation>("A Equation",
                            null,
                            BlendEquation.getById(blendMode.equationA),
                            new AbstractSpinnerMenu.OnItemSelectedListener<BlendEquation>()
                            {
                                @Override
                                public void onItemSelected(int index, @NonNull BlendEquation item)
                                {
                                    // The alpha spinners use the same enums as the RGB ones but
                                    // write the separate alpha fields, so RGB and alpha can blend
                                    // differently.
                                    blendMode.equationA = item.getId();
                                    D.e("## blendMode*=" + blendMode);
                                    requestRender();
                                }
                            }).addAll(BlendEquation.values()))

            .add(new SpinnerOpt<BlendExprSrc>("A src",
                    null,
                    BlendExprSrc.getById(blendMode.srcA),
                    new AbstractSpinnerMenu.OnItemSelectedListener<BlendExprSrc>()
                    {
                        @Override
                        public void onItemSelected(int index, @NonNull BlendExprSrc item)
                        {
                            blendMode.srcA = item.getId();
                            D.e("## blendMode*=" + blendMode);
                            requestRender();
                        }
                    }).addAll(BlendExprSrc.values()))

            .add(new SpinnerOpt<BlendExprDst>("A dst",
                    null,
                    BlendExprDst.getById(blendMode.dstA),
                    new AbstractSpinnerMenu.OnItemSelectedListener<BlendExprDst>()
                    {
                        @Override
                        public void onItemSelected(int index, @NonNull BlendExprDst item)
                        {
                            // As with the RGB destination, SRC_ALPHA_SATURATE cannot be chosen
                            // here because BlendExprDst lacks it.
                            blendMode.dstA = item.getId();
                            D.e("## blendMode*=" + blendMode);
                            requestRender();
                        }
                    }).addAll(BlendExprDst.values()))

                ;
    }

    @NonNull
    @Override
    protected Tool _getResetTool()
    {
        // The new tool takes its own snapshot in onCreate, from the layer state as it stands then.
        return new __BlendFuncTool(layer);
    }





    /**
     * The three blend equations of OpenGL ES 2.0: source plus destination, source minus
     * destination, and destination minus source, each scaled by its factor.
     */
    private enum BlendEquation implements FilterProgram.LabeledIdEnum
    {
        FUNC_ADD(GL_FUNC_ADD, R.string.GL_FUNC_ADD),
        FUNC_SUBTRACT(GL_FUNC_SUBTRACT, R.string.GL_FUNC_SUBTRACT),
        FUNC_REVERSE_SUBTRACT(GL_FUNC_REVERSE_SUBTRACT, R.string.GL_FUNC_REVERSE_SUBTRACT);

        /**
         * id holds the GL constant stored in the BlendMode, and labelRes the string shown in the
         * spinner.
         */
        private int id;
        private int labelRes;


        @NonNull
        public static BlendEquation getById(int id)
        {
            // Linear search over values(); an id that matches no entry throws
            // IllegalArgumentException with no message.
            for (BlendEquation blendEquation : values())
                if (blendEquation.id == id)
                    return blendEquation;
            throw new IllegalArgumentException();
        }


        BlendEquation(int id, @StringRes int labelRes)
        {
            this.id = id;
            this.labelRes = labelRes;
        }


        @Override
        @StringRes
        public int getLabelRes()
        {
            return labelRes;
        }

        @Override
        public int getId()
        {
            return id;
        }
    }

    /**
     * All fifteen blend factors that OpenGL ES 2.0 accepts as a source factor.
     */
    private enum BlendExprSrc implements FilterProgram.LabeledIdEnum
    {
        ZERO(GL_ZERO, R.string.GL_ZERO),
        ONE(GL_ONE, R.string.GL_ONE),
        SRC_COLOR(GL_SRC_COLOR, R.string.GL_SRC_COLOR),
        ONE_MINUS_SRC_COLOR(GL_ONE_MINUS_SRC_COLOR, R.string.GL_ONE_MINUS_SRC_COLOR),
        DST_COLOR(GL_DST_COLOR, R.string.GL_DST_COLOR),
        ONE_MINUS_DST_COLOR(GL_ONE_MINUS_DST_COLOR, R.string.GL_ONE_MINUS_DST_COLOR),

        SRC_ALPHA(GL_SRC_ALPHA, R.string.GL_SRC_ALPHA),
        ONE_MINUS_SRC_ALPHA(GL_ONE_MINUS_SRC_ALPHA, R.string.GL_ONE_MINUS_SRC_ALPHA),

        DST_ALPHA(GL_DST_ALPHA, R.string.GL_DST_ALPHA),
        ONE_MINUS_DST_ALPHA(GL_ONE_MINUS_DST_ALPHA, R.string.GL_ONE_MINUS_DST_ALPHA),

        /**
         * The four constant factors take their value from the GL blend constant color rather than
         * from either pixel.
         */
        CONSTANT_COLOR(GL_CONSTANT_COLOR, R.string.GL_CONSTANT_COLOR),
        ONE_MINUS_CONSTANT_COLOR(GL_ONE_MINUS_CONSTANT_COLOR, R.string.GL_ONE_MINUS_CONSTANT_COLOR),
        CONSTANT_ALPHA(GL_CONSTANT_ALPHA, R.string.GL_CONSTANT_ALPHA),
        ONE_MINUS_CONSTANT_ALPHA(GL_ONE_MINUS_CONSTANT_ALPHA, R.string.GL_ONE_MINUS_CONSTANT_ALPHA),

        /**
         * Source-only factor.
         *
         * Multiply the RGB incoming source factors by this value:
         *      min(A_src, 1 - A_dst)
         *
         * Multiply the A incoming source factor by 1
         */
        SRC_ALPHA_SATURATE(GL_SRC_ALPHA_SATURATE, R.string.GL_SRC_ALPHA_SATURATE);

        private int id;
        private int labelRes;


        @NonNull
        public static BlendExprSrc getById(int id)
        {
            // Same lookup as BlendEquation.getById: the first entry whose id equals the argument,
            // otherwise an exception.
            for (BlendExprSrc blendExprSrc : values())
                if (blendExprSrc.id == id)
                    return blendExprSrc;
            throw new IllegalArgumentException();
        }


        BlendExprSrc(int id, @StringRes int labelRes)
        {
            this.id = id;
            this.labelRes = labelRes;
        }

        @Override
        @StringRes
        public int getLabelRes()
        {
            return labelRes;
        }

        @Override
        public int getId()
        {
            return id;
        }
    }

    // same factors as BlendExprSrc, without the source-only SRC_ALPHA_SATURATE
    private enum BlendExprDst implements FilterProgram.LabeledIdEnum
    {
        /**
         * Fourteen factors, in the same order and with the same ids as in BlendExprSrc.
         */
        ZERO(GL_ZERO, R.string.GL_ZERO),
        ONE(GL_ONE, R.string.GL_ONE),
        SRC_COLOR(GL_SRC_COLOR, R.string.GL_SRC_COLOR),
        ONE_MINUS_SRC_COLOR(GL_ONE_MINUS_SRC_COLOR, R.string.GL_ONE_MINUS_SRC_COLOR),
        DST_COLOR(GL_DST_COLOR, R.string.GL_DST_COLOR),
        ONE_MINUS_DST_COLOR(GL_ONE_MINUS_DST_COLOR, R.string.GL_ONE_MINUS_DST_COLOR),

        SRC_ALPHA(GL_SRC_ALPHA, R.string.GL_SRC_ALPHA),
        ONE_MINUS_SRC_ALPHA(GL_ONE_MINUS_SRC_ALPHA, R.string.GL_ONE_MINUS_SRC_ALPHA),

        DST_ALPHA(GL_DST_ALPHA, R.string.GL_DST_ALPHA),
        ONE_MINUS_DST_ALPHA(GL_ONE_MINUS_DST_ALPHA, R.string.GL_ONE_MINUS_DST_ALPHA),

        CONSTANT_COLOR(GL_CONSTANT_COLOR, R.string.GL_CONSTANT_COLOR),
        ONE_MINUS_CONSTANT_COLOR(GL_ONE_MINUS_CONSTANT_COLOR, R.string.GL_ONE_MINUS_CONSTANT_COLOR),
        CONSTANT_ALPHA(GL_CONSTANT_ALPHA, R.string.GL_CONSTANT_ALPHA),
        ONE_MINUS_CONSTANT_ALPHA(GL_ONE_MINUS_CONSTANT_ALPHA, R.string.GL_ONE_MINUS_CONSTANT_ALPHA);

        private int id;
        private int labelRes;


        @NonNull
        public static BlendExprDst getById(int id)
        {
            // A mode whose destination factor is GL_SRC_ALPHA_SATURATE finds no entry here and
            // throws.
            for (BlendExprDst blendExprDst : values())
                if (blendExprDst.id == id)
                    return blendExprDst;
            throw new IllegalArgumentException();
        }


        BlendExprDst(int id, @StringRes int labelRes)
        {
            this.id = id;
            this.labelRes = labelRes;
        }

        @Override
        @StringRes
        public int getLabelRes()
        {
            return labelRes;
        }

        @Override
        public int getId()
        {
            return id;
        }
    }
}
