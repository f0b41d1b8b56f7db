/*
 * Wraps one ThumbPreview child in a RippleView with an opaque rectangle-fill ripple, which
 * defaults to blue. Text, thumbnail, icon, color and name-visibility setters are forwarded to the
 * child. Selecting the view while a ripple animation is running is delayed until the ripple
 * completes.
 */
package com.zalvotec.BitmapEditor.widgets;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.andexert.library.RippleView;

public class RippleThumbView extends RippleView {
	ThumbPreview btn;

	public RippleThumbView(Context context) {
		super(context);
		init(context, null, 0);
	}

	public RippleThumbView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs, 0);
	}

	public RippleThumbView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs, defStyle);
	}
	
	private void init(Context context, AttributeSet attrs, int defStyle) {
		// Alpha 255 makes the ripple fill fully opaque.
		rippleAlpha = 255;
		rippleType = RippleView.RippleType.RECTANGLE_FILL.type;
		rippleColor = Color.parseColor("#2196F3");
		// Sized as the effect thumbs (BEFragment.getThumbWidthDp and getThumbHeightDp).
		btn = new ThumbPreview(context, 60, 48);
		addView(btn);
	}

	@Override
	public void setSelected(final boolean selected) {
		// A select during an animation is applied in the ripple-complete callback. A deselect, or
		// a select with no animation running, applies at once and removes any pending callback, so
		// an earlier delayed select cannot re-select the view after a deselect.
		if(selected && animationRunning) {
			setOnRippleCompleteListener(new OnRippleCompleteListener() {
				@Override
				public void onComplete(RippleView rippleView) {
					RippleThumbView.super.setSelected(selected);
				}
			});
		}
		else {
			super.setSelected(selected);
			setOnRippleCompleteListener(null);
		}
	}

	public void addPresetTabStyle() {
		btn.addPresetTabStyle();
	}

	public void setText(String string) {
		btn.setText(string);
	}

	public void setThumb(BitmapDrawable bitmapDrawable) {
		btn.setThumb(bitmapDrawable);
	}

	public void setTextIcon(Drawable drawable) {
		btn.setTextIcon(drawable);
	}

	public void setSelectionColor(int color) {
		// The selection color also becomes the ripple color, so the ripple matches the selected
		// state.
		rippleColor = color;
		btn.setSelectionColor(color);
	}

	public void setColor(int color) {
		btn.setColor(color);
	}

	public void setShowName(boolean showName) {
		btn.setShowName(showName);
	}

	public String getText() {
		// Reads the child's TextView directly, so the result is whatever text the thumbnail
		// currently shows.
		return btn.textView.getText().toString();
	}
}
