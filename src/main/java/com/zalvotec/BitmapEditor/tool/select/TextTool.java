/*
 * Provides the text-placement tool: the user drags a selection box on the canvas, types into an
 * overlaid EditText, and styles the text through a toolbar menu. The public style fields are
 * filled either by reset with defaults or by resetRect from the selected text layer, and are then
 * changed by the menu callbacks. draw reads those fields on every refresh to paint the text into
 * the surface bitmap. setEditMode swaps between painting the text and showing the live EditText,
 * and every change ends in doc.refreshFast so draw runs again. execute turns a parameter array
 * into a DrawTextCommand. rebuildViews must run before any positioning or edit-mode call, because
 * the two overlay views are created there and clean removes them.
 */
package com.zalvotec.BitmapEditor.tool.select;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solvelin.appsupport.components.menu.ButtonMenu;
import com.solvelin.appsupport.components.menu.CheckMenu;
import com.solvelin.appsupport.components.menu.ColorMenu;
import com.solvelin.appsupport.components.menu.ListMenu;
import com.solvelin.appsupport.components.menu.MenuBuilder;
import com.solvelin.appsupport.components.menu.MenuToolbar;
import com.solvelin.appsupport.components.menu.MoreSubMenu;
import com.solvelin.appsupport.components.menu.SeekbarMenu;
import com.solvelin.appsupport.components.menu.SeekbarsSubMenu;
import com.solvelin.appsupport.components.menu.SpinnerMenu;
import com.solvelin.appsupport.components.menu.SubMenu;
import com.solvelin.appsupport.dialogs.ListPopupWindow;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.DH;
import com.solvelin.appsupport.helper.MH;
import com.zalvotec.BitmapEditor.BEActivity;
import com.zalvotec.BitmapEditor.BEDocument;
import com.zalvotec.BitmapEditor.BEFragment;
import com.zalvotec.BitmapEditor.BELayer;
import com.zalvotec.BitmapEditor.FontInfo;
import com.zalvotec.BitmapEditor.R;
import com.zalvotec.BitmapEditor.SelectionListener;
import com.zalvotec.BitmapEditor.TextProp;
import com.zalvotec.BitmapEditor.commands.DrawTextCommand;
import com.zalvotec.BitmapEditor.components.EditTextBackEvent;
import com.zalvotec.BitmapEditor.helpers.OnTextChangedListener;
import com.zalvotec.BitmapEditor.menu.BeColorMenu;
import com.zalvotec.BitmapEditor.menu.BeSeekbarMenu;
import com.zalvotec.BitmapEditor.tool.IColoredTool;
import com.zalvotec.BitmapEditor.utils.BEA;
import com.zalvotec.debug.D;
import com.zalvotec.helpers.Geom;
import com.zalvotec.helpers.Str;

import java.io.IOException;

/**
 * Selection tool whose box holds the text; the EditText and an edit/done button float over the
 * surface, positioned at the box's top-left corner in surface pixels.
 */
public class TextTool extends AbstractEditRectSelectionTool
        implements IColoredTool {
    /**
     * Current text. It is overwritten from the EditText on every keystroke while editing and again
     * on leaving edit mode; when null, draw paints no text and no handles.
     */
    public String text;
    /**
     * Font size in canvas units; draw multiplies it by the view zoom. The menu seekbar limits it
     * to 1..500, and reset derives it from the canvas size.
     */
    public float size;
    public String fontName;
    public boolean bold, italic, strikethru, underline;
    /**
     * One of Gravity.LEFT, CENTER or RIGHT. getAlignment maps these to and from the menu labels,
     * and an unknown label gives -1.
     */
    public int alignment;
    /**
     * When true, draw grows the box's right edge to the measured text width, handles are hidden,
     * and the EditText keeps its wrap-content width instead of the box width.
     */
    public boolean autofit;
    public float lineSpacing;
    public boolean shadowCast;
    /**
     * Shadow radius and offsets are the values the menu seekbars edit, with the radius in
     * 0.01..0.5 and each offset in -4..4. All are passed unchanged to the text renderer.
     */
    public float shadowRadius;
    public float shadowOffsetX;
    public float shadowOffsetY;
    public int shadowColor;

    /**
     * When true, the font list shows the user's own text in each typeface, up to three lines,
     * instead of the font name.
     */
    public boolean fontPreviewText;

    /**
     * Overlay views taken from the document worker's caches in rebuildViews, and the parent they
     * are added to. clean sets both views to null.
     */
    EditTextBackEvent previewEditText;
    ImageButton editImageButton;
    ViewGroup parent;
    /**
     * While true the EditText displays the text itself, so draw skips painting it into the bitmap
     * to avoid showing it twice.
     */
    boolean editMode = false;
    /**
     * The text watcher currently attached to the EditText, kept so it can be removed before a new
     * one is added.
     */
    OnTextChangedListener textChangedListener;
    /**
     * Loads the box and style from a selected text layer, or computes a default box, then creates
     * the overlay views. The four corner handles and the top and bottom handles are switched off,
     * because draw recomputes the bottom edge from the measured text on every pass and would
     * overwrite any vertical drag.
     */
    public TextTool(final BEDocument doc, ViewGroup parent, SelectionListener selListener) {
        super(doc, selListener);
        resetRect(doc);
        doc.invalidateSurfaceView();
        useHandleBL = false;
        useHandleTR = false;
        useHandleBR = false;
        useHandleTL = false;
        useHandleB = false;
        useHandleT = false;
        rebuildViews();
    }

    /**
     * Switches between typing and rendered display and restyles the button to match. Both branches
     * end with refreshFast, so draw repaints the text, or stops painting it, in the new mode.
     */
    void setEditMode(boolean edit) {
        D.w("edit=" + edit);
        editMode = edit;
        // Entering edit mode uses an accent-tinted button with a done icon, attaches the EditText
        // to the parent with wrap-content size, makes it focusable and selects all of its text
        // when it gains focus.
        if(edit) {
            editImageButton.setBackgroundDrawable(
                    DH.getAttrTintedDrawable(doc.ct, R.drawable.ic_selected_black_30dp, R.attr.colorAccent));
            editImageButton.setImageDrawable(
                    DH.getDrawableTintedMenuAction(doc.frag.activity, R.drawable.ic_done_black_24dp));
            AH.addViewToParent(previewEditText, parent, false,
                    new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            previewEditText.setClickable(true);
            previewEditText.setFocusable(true);
            previewEditText.setFocusableInTouchMode(true);
            previewEditText.setSelectAllOnFocus(true);
            previewEditText.requestFocus();
            // The previous watcher is removed first, so repeated entries into edit mode leave
            // exactly one listener; without this, each keystroke would refresh once per earlier
            // entry.
            if(textChangedListener != null)
                previewEditText.removeTextChangedListener(textChangedListener);
            textChangedListener = new OnTextChangedListener() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    D.w("### s=" + s);
                    D.w("### editMode=" + editMode);
                    // Keystrokes update the text only while still in edit mode and while the
                    // fragment has a current tab; changes made after leaving edit mode or with no
                    // document open are ignored.
                    if(editMode && frag.hasCurTab()) {
                        text = previewEditText.getText().toString();
                        doc.refreshFast();
                    }
                }
            };
            previewEditText.addTextChangedListener(textChangedListener);
            // Pressing back while the keyboard is up leaves edit mode, which copies the text and
            // removes the EditText.
            previewEditText.setOnEditTextImeBackListener(new EditTextBackEvent.EditTextImeBackListener() {
                @Override
                public void onImeBack(EditTextBackEvent ctrl, String text) {
                    setEditMode(false);
                }
            });
            // The view is positioned immediately rather than posted, so it appears at the box
            // before the keyboard is shown.
            updatePreviewPositionSync(Geom.sort(doc.getPainter().getSurfaceRect(selection)));
            AH.showKeyboard(frag.activity, previewEditText);
        } else {
            editImageButton.setBackgroundDrawable(
                    DH.getAttrTintedDrawable(doc.ct, R.drawable.ic_selected_black_30dp, R.attr.colorPrimary));
            editImageButton.setImageDrawable(
                    DH.getDrawableTintedMenuAction(doc.frag.activity, R.drawable.ic_edit_black_24dp));
            text = previewEditText.getText().toString();
            parent.removeView(previewEditText);
            // Hiding the keyboard is posted so it runs after the removal, against whatever view
            // then has focus in the activity.
            previewEditText.post(new Runnable() {
                @Override
                public void run() {
                    AH.hideKeyboard(frag.activity, ((BEActivity)frag.activity).getCurrentFocus());
                }
            });

        }
        doc.refreshFast();
    }

    /**
     * Places the overlay views at the box's top-left corner in surface coordinates. Either view
     * may be null, and each is skipped on its own when it is.
     */
    protected void updatePreviewPositionSync(Rect surfaceSelection) {
        D.w();
        if(previewEditText != null) {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)previewEditText.getLayoutParams();
            // With autofit the width is left as is (wrap-content from setEditMode), so the text
            // sets the width. Otherwise the EditText is exactly as wide as the box, so line
            // wrapping matches the painted text.
            if(! autofit)
                lp.width = surfaceSelection.width();
            lp.leftMargin = surfaceSelection.left;
            lp.topMargin = surfaceSelection.top;
            previewEditText.setLayoutParams(lp);
            previewEditText.setVisibility(View.VISIBLE);
            D.w("previewEditText=" + previewEditText);
            D.w("lp.leftMargin=" + lp.leftMargin);
            D.w("lp.topMargin=" + lp.topMargin);
        }
        if(editImageButton != null) {
            // The button is 2 × the handle's outer radius square (see rebuildViews), so moving it
            // up and left by one radius centres it on the corner. For example, a radius of 24 and
            // a corner at (100,200) give a 48×48 button with margins (76,176).
            int margin = (int)defaultHandleDesign.sOuterRadius;
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)editImageButton.getLayoutParams();
            lp.leftMargin = surfaceSelection.left - margin;
            lp.topMargin = surfaceSelection.top - margin;
            editImageButton.setLayoutParams(lp);
            editImageButton.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Called from draw; posting to the button moves the layout change out of the rendering call
     * and onto the button's UI message queue.
     */
    protected void updatePreviewPositionAsync(final Rect surfaceSelection) {
        D.w();
        editImageButton.post(new Runnable() {
            @Override
            public void run() {
                updatePreviewPositionSync(surfaceSelection);
            }
        });
    }

    /**
     * Restores default styling and recomputes the box. Fonts are initialised first if the fragment
     * has not loaded them yet.
     */
    public void reset(BEFragment frag, BEDocument doc) {
        D.w();
        if(! frag.fontsInitialised)
            frag.initFonts();
        float w = doc.getPainter().getCanvasSurfaceRectF().width();
        RectF r = doc.getPainter().getCanvasSurfaceRectF();
        float minCanvasSize = Math.min(r.width(), r.height());
        // The default size is the canvas surface's shorter side divided by 9.5, rounded and
        // clamped to 1..500; a 950×1900 surface gives 100. If the surface width is not positive
        // yet, 60 dp converted to pixels is used.
        float f = w > 0 ? MH.clamp((int) Math.round(minCanvasSize / 9.5f), 1, 500) : AH.px(frag.activity, 60);
        text = frag.t(R.string.Your_text);
        size = f;
        bold = false;
        italic = false;
        strikethru = false;
        underline = false;
        alignment = Gravity.LEFT;
        autofit = false;
        lineSpacing = 1;
        shadowCast = true;
        shadowRadius = 0.01f;
        shadowOffsetX = 0.05f;
        shadowOffsetY = 0.05f;
        fontName = "sans";
        color = Color.WHITE;
        shadowColor = Color.BLACK;
        fontPreviewText = false;

        resetRect(doc);
        doc.refreshFast();
    }
    /**
     * Sets the box. With no selected layer, it is the whole canvas, or a centred half-size box if
     * the canvas plus padding would not fit the surface. With a selected text layer, the box and
     * every style field come from its TextProp. With any other selected layer, the box is that
     * layer's canvas rect.
     */
    private void resetRect(BEDocument doc) {
        if(! doc.hasSelectedLayer()) {
            selection = doc.getPainter().getCanvasRect();
            // this should not create a handle on the border of the image
            RectF imRectPadded = new RectF(selection);
            // Negative insets push every side outward by a tenth of the canvas dimension. If that
            // padded box overflows the surface rect, the fallback shrinks the surface rect by a
            // quarter on each side; an 800×600 surface gives a 400×300 box starting at (200,150).
            imRectPadded.inset(-selection.width() * 0.1f, -selection.height() * 0.10f); // make it 10% wider
            if(! doc.getPainter().getCanvasSurfaceRectF().contains(imRectPadded)) {
                selection = Geom.round(doc.getPainter().getCanvasSurfaceRectF());
                selection.inset(selection.width() / 4, selection.height() / 4);
            }
        } else {
            BELayer layer = doc.getSelectedLayer();
            if(layer.isTextLayer()) {
                TextProp textProp = layer.textProp;
                // TextProp stores the text rect relative to its layer, so it is shifted by the
                // layer's position to get canvas coordinates.
                selection = Geom.offset(textProp.lTextRect, layer.getX(), layer.getY());

                text = textProp.text;
                size = textProp.size;
                fontName = textProp.fontName;
                bold = textProp.bold;
                italic = textProp.italic;
                strikethru = textProp.strikethru;
                underline = textProp.underline;
                alignment = textProp.alignment;
                autofit = textProp.autofit;
                color = textProp.color;
                lineSpacing = textProp.lineSpacing;
                shadowCast = textProp.shadowCast;
                shadowRadius = textProp.shadowRadius;
                shadowOffsetX = textProp.shadowOffsetX;
                shadowOffsetY = textProp.shadowOffsetY;
                shadowColor = textProp.shadowColor;
            } else
                selection = doc.getSelectedLayer().getCanvasRect();
        }
    }

    /**
     * Replaces the box with a copy of bounds, so later edits to the caller's Rect do not move it,
     * then redraws.
     */
    public void setSize(BEDocument doc, Rect bounds) {
        selection = new Rect(bounds);
        doc.refreshFast();
    }

    /**
     * A tap inside the box, in sorted surface coordinates, starts editing; a tap anywhere else
     * ends it.
     */
    @Override
    public void click(BEDocument doc, MotionEvent event) {
        Rect surfaceSelection = Geom.sort(doc.getPainter().getSurfaceRect(selection));
        if (surfaceSelection.contains((int) event.getX(), (int) event.getY()))
            setEditMode(true);
        else
            setEditMode(false);
    }

    /**
     * Paints every unselected layer, then the text tool's preview over them, and finally the
     * selection handles.
     */
    @Override
    public void draw(BEDocument doc, BEDocument.DrawArgs args) throws IOException {
        D.w("text=" + text);
        args.draw(doc.getUnselectedLayers());

        if (text != null) {
            // Size is scaled by the view zoom, because the text is painted into the surface bitmap
            // rather than into canvas pixels.
            float zoomSize = size * doc.getViewZoom();
            Rect surfaceSelection = Geom.sort(args.painter.getSurfaceRect(selection));
            // The overlay views follow the box on every redraw, deferred through a post.
            updatePreviewPositionAsync(surfaceSelection);
            // Outside edit mode the text is rasterised into the surface bitmap, with the EditText
            // passed along. In edit mode the visible EditText shows the text instead. The
            // third-to-last style argument negates autofit.
            if(! editMode) {
                doc.worker.drawMultilineText(previewEditText, args.painter.shared.surface.bmp, surfaceSelection, text, fontName, getColor(), zoomSize,
                        bold, italic, strikethru, underline,
                        alignment, !autofit, lineSpacing,
                        shadowCast, shadowRadius, shadowOffsetX, shadowOffsetY, getShadowColor());
            }

            // The measured EditText bounds are converted back to canvas length. The bottom edge
            // always follows the text height, and the right edge follows the text width only in
            // autofit mode; ceil keeps the box from cutting off a fractional last pixel.
            Rect r = doc.worker.getEditTextBounds(previewEditText, surfaceSelection);
            if (autofit)
                selection.right = (int) Math.ceil(selection.left + args.painter.getCanvasLength(r.width()));
            selection.bottom = (int) Math.ceil(selection.top + args.painter.getCanvasLength(r.height()));

            // draw handles and call listener
            drawHandles = !autofit;
            drawHandlers(doc, args);
            drawLayerPreview = false;
        }
    }

    /**
     * Text colour, white after reset. It is exposed through IColoredTool so shared colour controls
     * can read and set it.
     */
    public int color;
    @Override
    public int getColor() { return color; }
    @Override
    public void setColor(int color) { this.color = color; }

    public int getShadowColor() { return shadowColor; }
    public void setShadowColor(int color) { this.shadowColor = color; }

    /**
     * Expects params to hold 16 entries whose runtime types match the casts in order: String,
     * String, Integer, Float, four Booleans, Integer, Boolean, Float, Boolean, three Floats,
     * Integer. A shorter array throws ArrayIndexOutOfBoundsException and a wrong type throws
     * ClassCastException. The box used is the tool's current selection.
     */
    @Override
    public void execute(BEDocument doc, boolean fastRender, Object[] params) {
        doc.executeCommand(new DrawTextCommand(doc, this.selection,
                (String) params[0],
                (String) params[1],
                (Integer) params[2], (Float)params[3], (Boolean)params[4], (Boolean)params[5], (Boolean)params[6], (Boolean)params[7],
                (Integer)params[8], (Boolean)params[9], (Float)params[10],
                (Boolean)params[11], (Float)params[12], (Float)params[13],(Float)params[14],
                (Integer)params[15]));
    }

    @Override
    public void initInterface(boolean initialize) {

    }

    /**
     * Maps a gravity to the label used as the align spinner's item value; any other gravity gives
     * null.
     */
    String getAlignment(int alignment) {
        return alignment == Gravity.LEFT ? "Left" : alignment == Gravity.CENTER ? "Center" : alignment == Gravity.RIGHT ? "Right" : null;
    }

    /**
     * Inverse of the method above; a label other than the three gives -1.
     */
    int getAlignment(String alignment) {
        return "Left".equals(alignment) ? Gravity.LEFT : "Center".equals(alignment) ? Gravity.CENTER : "Right".equals(alignment) ? Gravity.RIGHT : -1;
    }

    /**
     * Leaves edit mode first, so the text is kept and the EditText and keyboard are removed, then
     * detaches the button and drops both view references before the base class cleans up.
     */
    @Override
    public void clean() {
        if(editMode)
            setEditMode(false);
        parent.removeView(editImageButton);
        previewEditText = null;
        editImageButton = null;
        super.clean();
    }

    /**
     * Takes fresh overlay views from the document worker's caches and attaches the button to the
     * fragment body. Both views start hidden until positioned.
     */
    @Override
    public void rebuildViews() {
        parent = frag.body;
        previewEditText = doc.worker.textViewCache.get();
        previewEditText.setVisibility(View.GONE);

        editImageButton = doc.worker.imageButtonCache.get();
        editImageButton.setVisibility(View.GONE);
        editImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button toggles edit mode, so it acts as both edit and done.
                setEditMode(!editMode);
            }
        });
        // Button side length is twice the handle's outer radius; updatePreviewPositionSync relies
        // on this to centre it on the box corner.
        int wc = (int)defaultHandleDesign.sOuterRadius * 2;
        D.w("wc=" + wc);
        AH.addViewToParent(editImageButton, parent, false,
                new RelativeLayout.LayoutParams(wc, wc));
        D.w("editImageButton WH=" + editImageButton.getWidth() + "x" + editImageButton.getHeight());

        // Positioning is posted so it runs after the new views have been added, using the box as
        // it is then.
        previewEditText.post(
            new Runnable() {
                @Override
                public void run() {
                    Rect surfaceSelection = Geom.sort(doc.getPainter().getSurfaceRect(selection));
                    updatePreviewPositionSync(surfaceSelection);
                }
        });
    }


    /**
     * Builds the tool's toolbar. Each control starts from the current field value and writes back
     * into the fields. Most toggles and colour changes refresh at once, while seekbar changes only
     * store the new value. When reset is true the defaults are applied first, so every control
     * starts from them.
     */
    public void buildMenu(final BEFragment frag, MenuToolbar tb, MenuBuilder mb, boolean reset) {
        final BEDocument tab = frag.getCurTab();
        final Context ct = frag.activity;
        final Activity activity = frag.activity;

        if (reset)
            reset(frag, tab);

        mb
                .add(new BeSeekbarMenu(
                        frag.t(R.string.Font_size),
                        R.drawable.ic_format_size_black_24dp,
                        frag.activity, size, 1, 500, false, 0, null, new SeekbarMenu.OnChangedListener() {
                    @Override
                    public void onChanged(double newValue) {
                        size = (float)newValue;
                    }
                }))
                .add(new BeColorMenu(
                        frag.t(R.string.Color),
                        R.drawable.ic_format_color_text_black_24dp,
                        color, frag.activity, new ColorMenu.OnColorChangedListener() {
                    @Override
                    public void onChanged(int newColor) {
                        setColor(newColor);
                        tab.refreshFast();
                    }
                }, BEFragment.getOnShowColorPopupWindowListener(tab)))
                .add(new ListMenu(activity, tb, frag.t(R.string.Font), R.drawable.ic_font_download_black_24dp, new ListMenu.OnCreateListListener() {
                    @Override
                    public ArrayAdapter<?> getAdapter(final ListPopupWindow lpw) {
                        D.w();
                        frag.initFonts();
                        lpw.setWidth(AH.px(activity, 200));
                        final AdapterView.OnItemSelectedListener onItemSelectedListener = new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                D.w();
                                // While the fragment blocks new actions the pick is ignored and
                                // the popup stays open.
                                if (frag.noNewActionAllowed())
                                    return;
                                // The chosen name is looked up by list position, so
                                // frag.fontNamesList and frag.fontInfos must hold the same fonts
                                // in the same order.
                                fontName = frag.fontNamesList.get(position);
                                BEA.sendBehaviorEvent("text font selections", fontName, 0.1f);
                                tab.refreshFast();
                                lpw.dismiss();
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {

                            }
                        };
                        frag.fontNamesListAdapter = new ArrayAdapter<String>(activity,
                                android.R.layout.simple_spinner_item, frag.fontNamesList) {
                            @Override
                            public View getView(final int position, View convertView, ViewGroup parent) {
                                // Recycled rows keep their styling; a new row gets a selector
                                // background, 22 sp text and 16/8 dp padding.
                                if (convertView == null) {
                                    TextView textView = new TextView(activity);
                                    convertView = textView;
                                    textView.setBackgroundResource(R.drawable.abc_list_selector_holo_light);
                                    textView.setTextSize(22);
                                    int plr = AH.px(ct, 16), ptb = AH.px(ct, 8);
                                    textView.setPadding(plr, ptb, plr, ptb);

                                    // not focusable, so selection is handled by the click listener below
                                    textView.setClickable(false);
                                    textView.setFocusable(false);
                                    textView.setFocusableInTouchMode(false);
                                }
                                TextView textView = (TextView) convertView;
                                FontInfo fontInfo = frag.fontInfos.get(position);

                                // forward clicks as item selections
                                textView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        D.w("");
                                        onItemSelectedListener.onItemSelected(null, textView, position, 0);
                                    }
                                });

                                // if not already set...
                                if (!fontInfo.name.equals(textView.getText()))
                                    textView.setTypeface(fontInfo.tryGetTypeface());

                                // Preview mode shows the user's text only if it contains something
                                // other than whitespace. Otherwise, or when preview is off, the
                                // row shows the font name on one line without ellipsis.
                                if (fontPreviewText && !Str.isWhitespace(text)) {
                                    textView.setText(text);
                                    textView.setEllipsize(TextUtils.TruncateAt.END);
                                    textView.setMaxLines(3);
                                } else {
                                    textView.setText(fontInfo.name);
                                    textView.setEllipsize(null);
                                    textView.setMaxLines(1);
                                }

                                return textView;
                            }
                        };
                        return frag.fontNamesListAdapter;
                    }
                }, null))
                .add(new SubMenu(frag.t(R.string.Text_format), R.drawable.ic_format_bold_black_24dp)
                        .add(new CheckMenu(frag.t(R.string.Bold), R.drawable.ic_format_bold_black_24dp,
                                this.bold, new MenuItem.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                if (frag.noNewActionAllowed())
                                    return true;
                                frag.logOptionsMenuSelected("Bold");
                                bold = !bold;
                                tab.refreshFast();
                                return true;
                            }
                        }, null))
                        .add(new CheckMenu(frag.t(R.string.Italic), R.drawable.ic_format_italic_black_24dp,
                                this.italic, new MenuItem.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                if (frag.noNewActionAllowed())
                                    return true;
                                frag.logOptionsMenuSelected("Italic");
                                italic = !italic;
                                tab.refreshFast();
                                return true;
                            }
                        }, null))
                        .add(new CheckMenu(frag.t(R.string.Underline), R.drawable.ic_format_underlined_black_24dp,
                                this.underline, new MenuItem.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                if (frag.noNewActionAllowed())
                                    return true;
                                frag.logOptionsMenuSelected("Underline");
                                underline = !underline;
                                tab.refreshFast();
                                return true;
                            }
                        }, null))
                        .add(new CheckMenu(frag.t(R.string.Strike_through), R.drawable.ic_format_strikethrough_black_24dp,
                                this.strikethru, new MenuItem.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                if (frag.noNewActionAllowed())
                                    return true;
                                frag.logOptionsMenuSelected("strikethru");
                                strikethru = !strikethru;
                                tab.refreshFast();
                                return true;
                            }
                        }, null))
                )
                .add(new MoreSubMenu()
                                .add(new SpinnerMenu(frag.t(R.string.Align), getAlignment(alignment))
                                        .add(frag.t(R.string.Left), getAlignment(Gravity.LEFT), R.drawable.ic_format_align_left_black_24dp)
                                        .add(frag.t(R.string.Center), getAlignment(Gravity.CENTER), R.drawable.ic_format_align_center_black_24dp)
                                        .add(frag.t(R.string.Right), getAlignment(Gravity.RIGHT), R.drawable.ic_format_align_right_black_24dp)
                                        .setOnItemSelectedListener(new SpinnerMenu.OnItemSelectedListener() {
                                            @Override
                                            public void onItemSelected(int position, String label) {
                                                if (frag.noNewActionAllowed())
                                                    return;
                                                alignment = getAlignment(label);
                                                tab.refreshFast();
                                            }
                                        })
                                )
                                .add(new SubMenu(frag.t(R.string.Shadow), R.drawable.ic_photo_library_black_24dp)
                                                .add(new CheckMenu(frag.t(R.string.Cast_shadow), R.drawable.ic_visibility_black_24dp,
                                                        shadowCast, new MenuItem.OnMenuItemClickListener() {
                                            @Override
                                            public boolean onMenuItemClick(MenuItem item) {
                                                if (frag.noNewActionAllowed())
                                                    return true;
                                                // Unlike the other toggles, this one reads the
                                                // item's checked state instead of flipping the
                                                // field, so the field follows the menu item.
                                                shadowCast = item.isChecked();
                                                tab.refreshFast();
                                                return true;
                                            }
                                        }, null))
                                                .add(new BeSeekbarMenu(frag.t(R.string.Shadow_size), R.drawable.ic_size_black_24dp,
                                                        frag.activity, shadowRadius, 0.01, 0.5, false, 0, null, new SeekbarMenu.OnChangedListener() {
                                            @Override
                                            public void onChanged(double newValue) {
                                                shadowRadius = (float) newValue;
                                            }
                                        }))
                                                .add(new BeColorMenu(frag.t(R.string.Shadow_color), R.drawable.ic_format_color_text_black_24dp,
                                                        shadowColor, frag.activity, new ColorMenu.OnColorChangedListener() {
                                            @Override
                                            public void onChanged(int newColor) {
                                                setShadowColor(newColor);
                                                tab.refreshFast();
                                            }
                                        }, BEFragment.getOnShowColorPopupWindowListener(tab)))
                                                .add(new SeekbarsSubMenu(frag.t(R.string.Shadow_position), R.drawable.ic_gps_fixed_black_24dp)
                                                                .add(new BeSeekbarMenu(frag.t(R.string.Shadow_X), R.drawable.ic_swap_horiz_black_24dp,
                                                                        frag.activity, shadowOffsetX, -4, 4, true, 0, null, new SeekbarMenu.OnChangedListener() {
                                                            @Override
                                                            public void onChanged(double newValue) {
                                                                shadowOffsetX = (float) newValue;
                                                            }
                                                        }))
                                                                .add(new BeSeekbarMenu(frag.t(R.string.Shadow_Y), R.drawable.ic_swap_vert_black_24dp,
                                                                        frag.activity, shadowOffsetY, -4, 4, true, 0, null, new SeekbarMenu.OnChangedListener() {
                                                            @Override
                                                            public void onChanged(double newValue) {
                                                                shadowOffsetY = (float) newValue;
                                                            }
                                                        }))
                                                )
                                )
                )
                .add(new MoreSubMenu()
                                .add(new SubMenu(frag.t(R.string.Font_options), R.drawable.ic_font_download_black_24dp)
                                                .add(new CheckMenu(frag.t(R.string.Preview_text), R.drawable.ic_visibility_black_24dp,
                                                        R.drawable.ic_visibility_off_black_24dp,
                                                        false, new MenuItem.OnMenuItemClickListener() {
                                            @Override
                                            public boolean onMenuItemClick(MenuItem item) {
                                                // Only stores the flag; the font list reads it the
                                                // next time it builds its rows, and the menu item's
                                                // checked state drives it.
                                                fontPreviewText = item.isChecked();
                                                return false;
                                            }
                                        }, null))
                                                .add(new ButtonMenu(frag.t(R.string.Custom_font), R.drawable.ic_file_upload_black_24dp,
                                                        new MenuItem.OnMenuItemClickListener() {
                                                            @Override
                                                            public boolean onMenuItemClick(MenuItem item) {
                                                                // Opens a document picker for any type, narrowed by
                                                                // EXTRA_MIME_TYPES to common font formats. The
                                                                // fragment receives the result under request code
                                                                // 96.
                                                                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                                                                intent.setType("*/*");
                                                                intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{
                                                                        "font/ttf", "font/opentype",
                                                                        "application/font-woff", "application/font-woff2", "application/font-sfnt",
                                                                        "application/x-font-type1", "application/x-font-ttf",
                                                                        "application/x-font-opentype", "application/x-truetype-font",
                                                                        "application/vnd.ms-fontobject", "image/svg+xml"});
                                                                intent.addCategory(Intent.CATEGORY_OPENABLE);

                                                                try {
                                                                    frag.startActivityForResult(Intent.createChooser(intent, "Select a font file"), 96);
                                                                } catch(ActivityNotFoundException ex) {
                                                                    Toast.makeText(activity, "Please install a File Manager.", Toast.LENGTH_SHORT).show();
                                                                }
                                                                return true;
                                                            }
                                                        }, null))
                                )
                                .add(new BeSeekbarMenu(frag.t(R.string.Line_spacing), R.drawable.ic_format_line_spacing_black_24dp,
                                        frag.activity, lineSpacing, 0.1, 5, true, 0, null, new SeekbarMenu.OnChangedListener() {
                                    @Override
                                    public void onChanged(double newValue) {
                                        lineSpacing = (float)newValue;
                                    }
                                }))
                                .add(new CheckMenu(frag.t(R.string.Auto_fit), R.drawable.ic_autocrop_black_24dp,
                                        R.drawable.ic_autocrop_black_24dp,
                                        this.autofit, new MenuItem.OnMenuItemClickListener() {
                                    @Override
                                    public boolean onMenuItemClick(final MenuItem item) {
                                        if (frag.noNewActionAllowed())
                                            return false;
                                        frag.logOptionsMenuSelected("Autofit");
                                        // The field is flipped and the check state set explicitly
                                        // to match it, so the item cannot drift from the field.
                                        autofit = !autofit;
                                        item.setChecked(autofit);
                                        tab.refreshFast();
                                        return false;
                                    }
                                }, null))
                                .add(new ButtonMenu(frag.t(R.string.Reset), R.drawable.ic_backspace_black_24dp,
                                        new MenuItem.OnMenuItemClickListener() {
                                            @Override
                                            public boolean onMenuItemClick(MenuItem item) {
                                                // Reset is routed through the fragment's action
                                                // handler for the current tool type rather than
                                                // calling reset here.
                                                frag.doAction(BEFragment.ToolAction.ResetOptions, frag.curAType, BEFragment.MenuType.OptionsMenu);
                                                return true;
                                            }
                                        }, null))
        );
    }
}
