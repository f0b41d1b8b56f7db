// Stand-in for the color selector of the devmil color picker (a fork with a picture to pick from),
// which is not served here: hue, saturation, brightness and alpha bars, and the picture, whose
// touched pixel becomes the color.
package de.devmil.common.ui.color;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

public class ColorSelectorView extends LinearLayout {

	public interface OnColorChangedListener {
		/** fastPreview: the user is still dragging */
		void onColorChanged(int color, boolean fastPreview);
	}

	private final View preview;
	private final SeekBar hue, saturation, brightness, alpha;
	private OnColorChangedListener listener;
	private int color;

	public ColorSelectorView(Context context, final Bitmap pickerBitmap) {
		super(context);
		setOrientation(VERTICAL);
		if (pickerBitmap != null) {
			final ImageView picture = new ImageView(context);
			picture.setImageBitmap(pickerBitmap);
			picture.setOnTouchListener(new OnTouchListener() {
				public boolean onTouch(View v, MotionEvent e) {
					float[] p = {e.getX() - picture.getPaddingLeft(), e.getY() - picture.getPaddingTop()};
					Matrix inverse = new Matrix();
					picture.getImageMatrix().invert(inverse);
					inverse.mapPoints(p);
					int x = Math.max(0, Math.min(pickerBitmap.getWidth() - 1, (int) p[0]));
					int y = Math.max(0, Math.min(pickerBitmap.getHeight() - 1, (int) p[1]));
					setColor(pickerBitmap.getPixel(x, y));
					_report(e.getActionMasked() != MotionEvent.ACTION_UP);
					return true;
				}
			});
			addView(picture, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
		}
		preview = new View(context);
		addView(preview, new LayoutParams(LayoutParams.MATCH_PARENT, (int) (24 * getResources().getDisplayMetrics().density)));
		hue = _addBar(360);
		saturation = _addBar(100);
		brightness = _addBar(100);
		alpha = _addBar(255);
		setColor(Color.BLACK);
	}

	public void setColor(int color) {
		this.color = color;
		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);
		hue.setProgress(Math.round(hsv[0]));
		saturation.setProgress(Math.round(hsv[1] * 100));
		brightness.setProgress(Math.round(hsv[2] * 100));
		alpha.setProgress(Color.alpha(color));
		preview.setBackgroundColor(color);
	}

	public void setOnColorChangedListener(OnColorChangedListener listener) {
		this.listener = listener;
	}

	private SeekBar _addBar(int max) {
		SeekBar bar = new SeekBar(getContext());
		bar.setMax(max);
		bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
				if (!fromUser)
					return;
				color = Color.HSVToColor(alpha.getProgress(), new float[]{hue.getProgress(), saturation.getProgress() / 100f, brightness.getProgress() / 100f});
				preview.setBackgroundColor(color);
				_report(true);
			}

			public void onStartTrackingTouch(SeekBar sb) {
			}

			public void onStopTrackingTouch(SeekBar sb) {
				_report(false);
			}
		});
		addView(bar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		return bar;
	}

	private void _report(boolean fastPreview) {
		if (listener != null)
			listener.onColorChanged(color, fastPreview);
	}
}
