/*
 * An EditText that reports a back key release, with the current text, to one registered listener
 * while the soft keyboard is up.
 */
package com.zalvotec.BitmapEditor.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * An EditText that tells when the back key closes its soft keyboard.
 */
public class EditTextBackEvent extends EditText {

	public interface EditTextImeBackListener {
		void onImeBack(EditTextBackEvent ctrl, String text);
	}

	/**
	 * Only one listener is kept: setting another replaces it, and null stops the calls.
	 */
	private EditTextImeBackListener onImeBack;

	public EditTextBackEvent(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Only the release of back calls the listener, so one press reports once, with the text as it
	 * stands at that moment.
	 */
	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		// The IME sees the back key first and would only hide itself; the listener hears it too.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && onImeBack != null)
			onImeBack.onImeBack(this, getText().toString());
		// The event is still passed on, so the keyboard hides as usual.
		return super.onKeyPreIme(keyCode, event);
	}

	public void setOnEditTextImeBackListener(EditTextImeBackListener listener) {
		onImeBack = listener;
	}
}
