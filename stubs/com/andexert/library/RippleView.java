// Stand-in for RippleView of the RippleEffect library (com.andexert.library), in the form of the
// fork the editor calls (fields open to subclasses, a rectangle fill type), which is not served
// here: a layout whose touch starts a ripple drawn over its children.
package com.andexert.library;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class RippleView extends RelativeLayout {

	public enum RippleType {
		SIMPLE(0), RECTANGLE_FILL(1);

		public final int type;

		RippleType(int type) {
			this.type = type;
		}
	}

	public interface OnRippleCompleteListener {
		void onComplete(RippleView rippleView);
	}

	private static final long DURATION = 400;

	protected int rippleColor = Color.WHITE, rippleAlpha = 90, rippleType = RippleType.SIMPLE.type;
	protected boolean animationRunning;
	private float x, y;
	private long startTime;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private OnRippleCompleteListener onComplete;

	public RippleView(Context context) {
		this(context, null);
	}

	public RippleView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Reads no ripple attributes from attrs: color, alpha and type keep their field defaults,
	 * unlike the library's RippleView, which takes them from its rv_ XML attributes.
	 */
	public RippleView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setWillNotDraw(false);
	}

	public void setOnRippleCompleteListener(OnRippleCompleteListener listener) {
		onComplete = listener;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// The children keep the touch; the ripple starts where it went down.
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN && isEnabled()) {
			x = event.getX();
			y = event.getY();
			startTime = SystemClock.uptimeMillis();
			animationRunning = true;
			invalidate();
		}
		return false;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (!animationRunning)
			return;
		float f = (SystemClock.uptimeMillis() - startTime) / (float) DURATION;
		if (f >= 1) {
			animationRunning = false;
			if (onComplete != null)
				onComplete.onComplete(this);
			return;
		}
		paint.setColor(rippleColor);
		if (rippleType == RippleType.RECTANGLE_FILL.type) {
			// The whole rectangle fades out while the circle grows in it.
			paint.setAlpha((int) (rippleAlpha * (1 - f) / 2));
			canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
		}
		paint.setAlpha((int) (rippleAlpha * (1 - f)));
		canvas.drawCircle(x, y, f * (float) Math.hypot(Math.max(x, getWidth() - x), Math.max(y, getHeight() - y)), paint);
		postInvalidateOnAnimation();
	}
}
