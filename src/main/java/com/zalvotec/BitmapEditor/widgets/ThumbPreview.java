/*
 * Builds a fixed-width thumbnail tile: an image that shows a loading drawable until setThumb
 * replaces it, with a name label added on top of it. The constructor creates the image, then the
 * label, then calls _updateSelected, because that method reads textView and the label must be
 * added last to draw over the image. Every color, name-visibility and selection setter ends in
 * _updateSelected, which re-lays out the label.
 */
package com.zalvotec.BitmapEditor.widgets;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solvelin.appsupport.helper.AH;
import com.zalvotec.BitmapEditor.R;

public class ThumbPreview  extends RelativeLayout
{
	protected ImageView thumbView;
	public TextView textView;
	protected HorizontalScrollView textScrollView;
	/**
	 * ARGB defaults, opaque green when selected and opaque red otherwise, kept until
	 * setSelectionColor or setColor replace them.
	 */
	protected int selectionColor = 0xFF00FF00, color = 0xFFFF0000;
	protected boolean showName = true;
	int widthDp, heightDp;

	public ThumbPreview(Context context, int widthDp, int heightDp)
	{
		super(context);
		this.widthDp = widthDp;
		this.heightDp = heightDp;
		// Width is fixed from widthDp while height follows the parent; heightDp only sizes the
		// image.
		setLayoutParams(new LayoutParams(getWidthPx(), ViewGroup.LayoutParams.MATCH_PARENT));
		_createImage();
		_createText();
		_updateSelected();
	}

	public int getWidthPx()
	{
		return _dpToPx(widthDp);
	}

	public int getHeightPx()
	{
		return _dpToPx(heightDp);
	}

	public void addPresetTabStyle()
	{
	}

	public void setText(String text)
	{
		textView.setText(text);
		// The visibility set here lasts only until the next _updateSelected call, which resets it
		// from the selection state and showName.
		textView.setVisibility(text != null ? View.VISIBLE : View.GONE);
	}

	public void setThumb(Drawable drawable)
	{
		thumbView.setImageDrawable(drawable);
	}

	protected int _dpToPx(float dp)
	{
		DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
		// Rounds density times dp; for example, 25 dp at density 1.5 gives 37.5, which rounds to
		// 38 px.
		return Math.round(displayMetrics.density * dp);
	}

	protected void _createImage()
	{
		thumbView = new ImageView(getContext());
		// CENTER draws the drawable at its own size without scaling, cropping it when it is larger
		// than the tile.
		thumbView.setScaleType(ImageView.ScaleType.CENTER);
		thumbView.setImageDrawable(getResources().getDrawable(R.drawable.thumb_preview_loading));
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, getHeightPx());
		addView(thumbView, lp);
	}

	protected void _createText()
	{
		textView = new TextView(getContext());
		// The constructor's _updateSelected call right after this replaces the blue with the
		// selection-dependent color.
		textView.setBackgroundColor(Color.parseColor("#2196F3"));
		textView.setSingleLine(true);
		textView.setEllipsize(TextUtils.TruncateAt.END);
		textView.setFocusable(true);
		textView.setFocusableInTouchMode(true);
		textView.setFreezesText(true);
		textView.setSelected(true);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
		textView.setTextColor(Color.WHITE);
		textView.setGravity(Gravity.CENTER);
		int pad = AH.px(getContext(), 4);
		textView.setPadding(pad, 0, pad, 0);
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		addView(textView, lp);
	}

	public void setTextIcon(Drawable icon)
	{
		textView.setCompoundDrawablesWithIntrinsicBounds(null, null, icon, null);
	}

	public void setSelectionColor(int color)
	{
		selectionColor = color;
		_updateSelected();
	}

	public void setColor(int color)
	{
		this.color = color;
		_updateSelected();
	}

	public void setShowName(boolean showName)
	{
		this.showName = showName;
		_updateSelected();
	}

	@Override
	public void setSelected(boolean selected)
	{
		super.setSelected(selected);
		_updateSelected();
	}

	protected void _updateSelected()
	{
		// When selected, the label fills the whole tile, wraps and is always visible. Otherwise it
		// is a single-line bottom strip in the normal color, hidden when showName is false.
		if (isSelected())
		{
			LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			lp.addRule(CENTER_VERTICAL, RelativeLayout.TRUE);
			textView.setLayoutParams(lp);
			textView.setBackgroundColor(selectionColor);
			textView.setVisibility(View.VISIBLE);
			textView.setSingleLine(false);
		}
		else
		{
			LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			lp.addRule(ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
			textView.setLayoutParams(lp);
			textView.setBackgroundColor(color);
			textView.setVisibility(showName ? View.VISIBLE : View.GONE);
			textView.setSingleLine(true);
		}
	}
}
