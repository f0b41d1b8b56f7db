/*
 * Gives TextWatcher empty before and after callbacks, so subclasses implement only onTextChanged,
 * which stays abstract.
 */
package com.zalvotec.BitmapEditor.helpers;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * A TextWatcher for those who only want onTextChanged.
 */
public abstract class OnTextChangedListener implements TextWatcher {
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void afterTextChanged(Editable s) {

    }
}
