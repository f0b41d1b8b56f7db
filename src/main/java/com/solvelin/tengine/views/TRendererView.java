package com.solvelin.tengine.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solvelin.TextureEditor.activities.app.TEApplication;
import com.solvelin.TextureEditor.activities.editor.TEEditorActivity;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.tengine.renderer.TRenderer;

// Handles renderer interaction
// Converts touch events to
//    - _LISTENER.onTap(x, y)
//    - _LISTENER.onDrag(dx, dy)
//    - _LISTENER.onDragEnd()
//    - _LISTENER.onPinch(scale, dx, dy)
// Touch events are first passed to _LISTENER.onTouchEvent; gestures are only generated if it didn't consume them
public class TRendererView extends FrameLayout
{
	/**
	 * startX_vv/startY_vv and startDist_v are overwritten after every reported move, so listeners
	 * get deltas since the previous event, not since the touch began.
	 */
	protected float touchSlop_v = -1,
			startX_vv, startY_vv, startDist_v;

	protected InteractionMode interactionMode;

	// Allows an onTouchEvent() to be executed directly before degrading it to simple single/dual finger
	public interface OnInteractionListener
	{
		boolean onTouchEvent(MotionEvent event);    // Raw touch event (has priority over non-consumed onTap/onDrag/onDragEnd/onPinch)
		void onTap(float x, float y);     // View coords
		void onDrag(float x, float y);    // View coords, delta
		void onDragEnd();
		void onPinch(float scale, float x, float y);    // View coords, delta
	}

	enum InteractionMode
	{
		/**
		 * PINCH_DRAG is entered when one of two pinch fingers lifts. The remaining finger keeps
		 * moving the view through onPinch(1, dx, dy) and ends with onDragEnd().
		 */
		NONE, TAP, DRAG, PINCH, PINCH_DRAG
	}

	protected @Nullable TRenderer renderer;
	protected @Nullable OnInteractionListener onInteractionListener;

	public TRendererView(Context context)
	{
		this(context, null);
	}

	public TRendererView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		touchSlop_v = AH.px(getContext(), TOUCH_SLOP_DP);
	}

	public @Nullable TRenderer getRenderer()
	{
		return renderer;
	}

	public void setRenderer(@Nullable TRenderer renderer)
	{
		this.renderer = renderer;
		if (renderer != null)
		{
			addView(renderer.createGLSurfaceView(getContext()));
			addView(new View(getContext()));
			renderer.requestRender();
		}
	}

	public void setOnInteractionListener(@NonNull OnInteractionListener onInteractionListener)
	{
		this.onInteractionListener = onInteractionListener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		try
		{
			// consume event in listener
			if (onInteractionListener != null && onInteractionListener.onTouchEvent(event))
				return true;

			// non-consumed events
			if (renderer != null && onInteractionListener != null)
				switch (event.getActionMasked())
				{
					case MotionEvent.ACTION_DOWN:
						{
							interactionMode = InteractionMode.TAP;
							startX_vv = event.getX();
							startY_vv = event.getY();
						}
						break;

					case MotionEvent.ACTION_MOVE:
						{
							// In TAP mode, nothing is reported until the finger leaves the slop
							// circle.
							if (interactionMode == InteractionMode.TAP || interactionMode == InteractionMode.DRAG || interactionMode == InteractionMode.PINCH_DRAG)
							{
								float dx = event.getX() - startX_vv;
								float dy = event.getY() - startY_vv;
								// Squared distances avoid a square root. With a 12 px slop, a move
								// of (8, 9) gives 64 + 81 = 145 >= 144, which switches to DRAG.
								if (interactionMode == InteractionMode.TAP && dx * dx + dy * dy >= touchSlop_v * touchSlop_v)
									interactionMode = InteractionMode.DRAG;
								if (interactionMode == InteractionMode.DRAG || interactionMode == InteractionMode.PINCH_DRAG)
								{
									if (interactionMode == InteractionMode.DRAG)
										onInteractionListener.onDrag(dx, dy);
									else
										onInteractionListener.onPinch(1, dx, dy);
									startX_vv = event.getX();
									startY_vv = event.getY();
								}
							}
							else if (interactionMode == InteractionMode.PINCH)
							{
								// The ratio to the previous event's finger distance, so each
								// onPinch scale is incremental.
								float newScale = _getDist_v(event) / startDist_v;

								// DRAG
								float scaled_start_x_vv = _getCenterX_vv(event), scaled_start_y_vv = _getCenterY_vv(event);
								float delta_x = scaled_start_x_vv - startX_vv, delta_y = scaled_start_y_vv - startY_vv;

								// SCALE-RELATED: keep the pinch center in place relative to the view center
								float x_campos_v = renderer.getViewWidth_v() / 2, y_campos_v = renderer.getViewHeight_v() / 2;
								// Extra shift so the pinch center stays put while scaling about
								// the view center. With a 1000 px wide view, the center is 500; a
								// pinch center at 300 and scale 1.1 give (500 - 300) * 0.1 = 20.
								float x_dym_v = (x_campos_v - startX_vv) * (newScale - 1), y_dym_v = (y_campos_v - startY_vv) * (newScale - 1);

								onInteractionListener.onPinch(newScale, delta_x + x_dym_v, delta_y + y_dym_v);
								startX_vv = _getCenterX_vv(event);
								startY_vv = _getCenterY_vv(event);
								startDist_v = _getDist_v(event);
							}
						}
						break;

					case MotionEvent.ACTION_UP:
						{
							if (interactionMode == InteractionMode.TAP)
								onInteractionListener.onTap(event.getX(), event.getY());
							else if (interactionMode == InteractionMode.DRAG || interactionMode == InteractionMode.PINCH_DRAG)
								onInteractionListener.onDragEnd();
							interactionMode = InteractionMode.NONE;
						}
						break;

					case MotionEvent.ACTION_POINTER_DOWN:
						{
							// A second finger always switches to PINCH, even mid-drag, and the
							// reference becomes the midpoint and distance of pointers 0 and 1.
							interactionMode = InteractionMode.PINCH;
							startX_vv = _getCenterX_vv(event);
							startY_vv = _getCenterY_vv(event);
							startDist_v = _getDist_v(event);
						}
						break;

					case MotionEvent.ACTION_POINTER_UP:
						{
							// With two pointers, the remaining one is index 1 when index 0 lifts,
							// otherwise index 0.
							int lastfi = event.getActionIndex() == 0 ? 1 : 0; // last finger index (not the upped one)
							interactionMode = InteractionMode.PINCH_DRAG; // trecem in pinch&drag, care depinde de v trecut pt calcularea delta-ului. pt asta trebuie sa refacem startX/Y
							startX_vv = event.getX(lastfi);
							startY_vv = event.getY(lastfi);
						}
						break;
				}
		}
		catch (TEApplication.NoSelectedTabFoundException e)
		{
		}
		catch (Throwable e)
		{
			// Other errors go to the editor's handler when an editor exists. The event is still
			// reported as consumed.
			TEEditorActivity activity = TEApplication.getEditorIfAny();
			if (activity != null)
				activity.handleException(e, false);
		}
		return true; // return true else no DOWN and MOVE actions may arrive
	}

	protected float _getCenterX_vv(MotionEvent event)
	{
		// Reads pointers 0 and 1, so these helpers need at least two pointers down.
		return (event.getX(0) + event.getX(1)) / 2;
	}

	protected float _getCenterY_vv(MotionEvent event)
	{
		return (event.getY(0) + event.getY(1)) / 2;
	}

	protected float _getDist_v(MotionEvent event)
	{
		float x = event.getX(1) - event.getX(0), y = event.getY(1) - event.getY(0);
		return (float) Math.sqrt(x * x + y * y);
	}

	@Override
	public boolean onGenericMotionEvent(MotionEvent event)
	{
		// Joystick movement is consumed and ignored
		boolean handled = ((event.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK) != 0 && event.getAction() == MotionEvent.ACTION_MOVE);
		if (handled)
			return true;

		if ((event.getSource() & InputDevice.SOURCE_CLASS_POINTER) != 0)
		{
			// Hover movement is consumed and ignored
			if (event.getAction() == MotionEvent.ACTION_HOVER_MOVE)
				return true;

			// Process the scroll wheel movement. This indicates a mouse scroll.
			if (event.getAction() == MotionEvent.ACTION_SCROLL)
			{
				// Each scroll notch scales by 1.1: +1 gives 1.1, -1 gives about 0.909, and the
				// offset is zero.
				float scale = (float) Math.pow(1.1f, event.getAxisValue(MotionEvent.AXIS_VSCROLL));
				if (onInteractionListener != null)
					onInteractionListener.onPinch(scale, 0f, 0f);
				return true;
			}
		}
		// Pass the event to the superclass
		return super.onGenericMotionEvent(event);
	}

	public static final float TOUCH_SLOP_DP = 6;
}
