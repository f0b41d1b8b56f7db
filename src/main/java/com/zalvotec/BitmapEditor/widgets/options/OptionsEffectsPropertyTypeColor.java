/*
 * A settings-panel widget for one colour-valued effect property. The constructor inflates its
 * layout into itself, and two getters look up the label and the colour picker by id on each call.
 */
package com.zalvotec.BitmapEditor.widgets.options;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.zalvotec.BitmapEditor.R;
import com.zalvotec.BitmapEditor.widgets.ColorPickerView;
import com.zalvotec.BitmapEditor.widgets.StateEnclosedLinearLayout;

public class OptionsEffectsPropertyTypeColor extends StateEnclosedLinearLayout {

    public OptionsEffectsPropertyTypeColor(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflating with this view as root attaches the layout's children here, which the getters'
        // findViewById lookups depend on.
        inflate(getContext(), R.layout.options_effect_property_type_color, this);
    }

    public TextView getLabel() {
        return (TextView) findViewById(R.id.effects_property_text);
    }

    public ColorPickerView getColorPicker() {
        return (ColorPickerView) findViewById(R.id.colorpicker);
    }
}
