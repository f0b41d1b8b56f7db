/*
 * Compound view with a color preview button and a button that toggles a color picker. The current
 * color and the picker's on/off flag live in one Serializable State object, which is saved and
 * restored through a BaseSavedState subclass. Setters update State, redraw the matching button on
 * the UI thread through AH.runOnUiThread, and then notify the listener. fromUser is true only when
 * the toggle button is clicked; the public setters pass false.
 */
package com.zalvotec.BitmapEditor.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.solvelin.appsupport.helper.AH;
import com.zalvotec.BitmapEditor.R;
import com.zalvotec.BitmapEditor.utils.LogBitmap;
import com.zalvotec.debug.D;

import java.io.Serializable;

public class ColorPickerView extends LinearLayout {
    public Button colorPickerButton;
    protected State state = new State();

    protected OnColorChangeListener onColorChangeListener;
    protected OnPickerActiveChangeListener onPickerActiveChangeListener;
    protected LogBitmap pickerBitmap;
    public Button colorPreviewButton;

    public ColorPickerView(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.colorPickerStyle);
    }

    public ColorPickerView(Context context, AttributeSet attrs, int defStyle) {
        // defStyle is not passed to the superclass; it is used only when reading the ColorPicker
        // attributes.
        super(context, attrs);
        // Views are inflated before attributes are read, because setColor redraws the preview
        // button and needs it to exist.
        _createViews();
        _readAttributes(context, attrs, defStyle);
    }

    protected void _createViews() {
        inflate(getContext(), R.layout.widget_colorpicker, this);

        colorPreviewButton = (Button) findViewById(R.id.color_preview);
        colorPreviewButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                D.w();
            }
        });

        colorPickerButton = (Button) findViewById(R.id.color_picker);
        colorPickerButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                _setPickerActive(!state.isPickerActive, true);
            }
        });
        _updateColorPickerDrawable();
    }

    protected void _readAttributes(Context context, AttributeSet attrs, int defStyle) {
        // In the layout editor no attributes are applied, so the view shows the default color 0
        // with the picker inactive.
        if(isInEditMode()) return;
        final TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.ColorPicker, defStyle, 0);

        try {
            // 0 doubles as "not set", so an attribute color of 0 (transparent black) is ignored
            // and no listener is called.
            int attrColor = a.getColor(R.styleable.ColorPicker_color, 0);
            if(attrColor != 0)
                setColor(attrColor);
        } finally {
            a.recycle();
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        // The whole State object travels as one Serializable next to the superclass state.
        SavedSerializableState savedState = new SavedSerializableState(superState);
        savedState.serializable = state;
        return savedState;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable savedState) {
        SavedSerializableState ss = (SavedSerializableState)savedState;
        super.onRestoreInstanceState(ss.getSuperState());
        // The restored State replaces the current one. Both buttons are redrawn, but no listener
        // is notified.
        state = (State) ss.serializable;

        _updateColorPreviewBackground();
        _updateColorPickerDrawable();
    }

    public int getColor() {
        return state.color;
    }

    public void setColor(int color) {
        _setColor(color, false);
    }

    public void setPickerActive(boolean active) {
        _setPickerActive(active, false);
    }

    public boolean isPickerActive() {
        return state.isPickerActive;
    }

    public void setOnPickerActiveChangeListener(OnPickerActiveChangeListener onPickerActiveChangeListener) {
        this.onPickerActiveChangeListener = onPickerActiveChangeListener;
    }

    public void setOnColorChangeListener(OnColorChangeListener onColorChangeListener) {
        this.onColorChangeListener = onColorChangeListener;
    }

    protected void _setColor(int color, boolean fromUser) {
        // State changes before the listener runs, so getColor() inside the callback returns the
        // new color. The listener fires even when the color is unchanged.
        state.color = color;

        _updateColorPreviewBackground();

        if(onColorChangeListener != null)
            onColorChangeListener.onColorChange(color, fromUser);
    }

    protected void _setPickerActive(boolean active, boolean fromUser) {
        state.isPickerActive = active;

        _updateColorPickerDrawable();

        if(onPickerActiveChangeListener != null)
            onPickerActiveChangeListener.onPickerActiveChange(active, fromUser);
    }

    protected void _updateColorPickerDrawable() {
        AH.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int iconId = state.isPickerActive ? R.drawable.ic_colorize_black_24dp : R.drawable.ic_colorize_off_black_24dp;
                colorPickerButton.setCompoundDrawablesWithIntrinsicBounds(iconId, 0, 0, 0);
            }
        });
    }

    protected void _updateColorPreviewBackground() {
        AH.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The preview background must be a LayerDrawable whose second layer is a
                // GradientDrawable; any other background leaves the preview unchanged. mutate()
                // keeps the recolor from affecting other views that share the same drawable
                // resource.
                if(colorPreviewButton.getBackground() instanceof LayerDrawable) {
                    LayerDrawable bkg = (LayerDrawable) colorPreviewButton.getBackground().mutate();
                    if(bkg.getDrawable(1) instanceof GradientDrawable) {
                        GradientDrawable cb = (GradientDrawable) bkg.getDrawable(1);
                        cb.setColor(state.color);
                        // invalidate button
                        colorPreviewButton.invalidate();
                    }
                }
            }
        });
    }

    public interface OnColorChangeListener {
        void onColorChange(int color, boolean fromUser);
    }

    public interface OnPickerActiveChangeListener {
        void onPickerActiveChange(boolean active, boolean fromUser);
    }

    static class State implements Serializable {
        /**
         * A fixed serialVersionUID keeps saved State readable as long as the class's fields stay
         * compatible.
         */
        private static final long serialVersionUID = -7226514220873836040L;

        int color = 0;
        boolean isPickerActive = false;
    }

    static class SavedSerializableState extends BaseSavedState {
        Serializable serializable;

        public SavedSerializableState(Parcelable superState) {
            super(superState);
        }

        private SavedSerializableState(Parcel in) {
            super(in);
            // Reads happen in the order writeToParcel writes: superclass state first, then the
            // Serializable. The value is cast to State, so only State objects can be restored.
            serializable = (State)in.readSerializable();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeSerializable(serializable);
        }

        //required field that makes Parcelables from a Parcel
        public static final Parcelable.Creator<SavedSerializableState> CREATOR = new Parcelable.Creator<SavedSerializableState>() {
            // Android uses CREATOR to rebuild the saved state from the Parcel.
            public SavedSerializableState createFromParcel(Parcel in) {
                return new SavedSerializableState(in);
            }
            public SavedSerializableState[] newArray(int size) {
                return new SavedSerializableState[size];
            }
        };
    }

    public void setPickerBitmap(LogBitmap pickerBitmap) {
        this.pickerBitmap = pickerBitmap;
    }
}
