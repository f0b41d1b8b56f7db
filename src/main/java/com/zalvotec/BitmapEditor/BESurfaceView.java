/*
 * Turns touch, mouse-wheel and joystick input on the editor surface into zoom, pan and
 * drawing-tool calls on doc. A first DOWN starts a drag that is passed to doc.currentTool, and a
 * second finger switches to a pinch that reports the midpoint shift and the clamped zoom to the
 * tool's panAndZoom. Fields such as currentAction, startDist, startZoom, midPrev and the timing
 * values carry state from one event to the next. A wheel scroll changes the zoom straight through
 * doc.setZoom.
 */
package com.zalvotec.BitmapEditor;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.PointF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.SurfaceView;

import com.solvelin.appsupport.helper.AH;
import com.zalvotec.debug.D;

/** Surface view base class. Handles user zoom and pan. */
public class BESurfaceView extends SurfaceView {

	/**
	 * Gesture state machine: ACTION_NONE until an accepted DOWN, ACTION_DRAG for one finger,
	 * ACTION_ZOOM once a second finger lands far enough away.
	 */
	private static final int ACTION_NONE = 0;
	private static final int ACTION_DRAG = 1;
	private static final int ACTION_ZOOM = 2;
	
	/**
	 * Static, so all instances share these two values, and each constructor call sets them again
	 * from doc.frag.pxFromDp.
	 */
	private static float ZOOM_MIN_PIXELS; // min number pixels to be visible at any side
	private static float ZOOM_MAX;
	
	private float startDist = -1;
	private float startZoom = -1;
	private PointF midPrev = new PointF(); //mid point of 2 touches
	private PointF midCur = new PointF(); //mid point of 2 touches
	/**
	 * Zoom used by wheel scrolling; each accepted DOWN resets it from doc.getViewZoom().
	 */
	private float curRatio = 1; //current zoom ratio
	public boolean needsRefresh;
	private int currentAction = ACTION_NONE;
	private boolean zoomStopped = false;
	
	private boolean hasDragged = false;
	/**
	 * With longTime at 1e9 ns, a hold longer than one second counts as a long press.
	 */
	private long downTime = 0, upTime = 0, longTime = 1000000000, timeDif = 0; // nanoseconds
	private boolean preciseZoom = false; // zoom snaps to powers of two after a long hold
	private float touchDownX, touchDownY;
	private int touchSlopDp = 6;
	private boolean touchSlopOvercome = false;
	
	public boolean drawingAvailable = false;
	
	public BEDocument doc;
	
	public BESurfaceView(Context context, AttributeSet attrs, BEDocument _doc) {
		super(context, attrs);
		doc = _doc;
		setWillNotDraw(false);
		
		ZOOM_MIN_PIXELS = doc.frag.pxFromDp((float) 10);
		ZOOM_MAX = doc.frag.pxFromDp((float) (100));
	}
	
	@Override
	public void onSizeChanged(int w, int h, int _w2, int _h2) {
		super.onSizeChanged(w, h, _w2, _h2);
		// The flag makes onDrawingAvailable run only on the first size change, when the view first
		// has real dimensions.
		if(!drawingAvailable) {
			onDrawingAvailable();
			drawingAvailable = true;
		}
	}
	
	/** Called when drawing becomes available. */
	public void onDrawingAvailable() {}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	@Override
	public boolean onGenericMotionEvent(MotionEvent event) {
		// Joystick moves and pointer hovers are consumed and ignored; only wheel scrolls do
		// anything.
		if ((event.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK) != 0 &&
				event.getAction() == MotionEvent.ACTION_MOVE) {
			return true;
		} else {
			if ((event.getSource() & InputDevice.SOURCE_CLASS_POINTER) != 0) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_HOVER_MOVE:
					return true;
				case MotionEvent.ACTION_SCROLL:
					return onScroll(event);
				}
			}
		}

		// Pass along other types of generic motion events.
		return super.onGenericMotionEvent(event);
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	boolean onScroll(MotionEvent event) {
		float v = event.getAxisValue(MotionEvent.AXIS_VSCROLL);
		float r = 1.25f;
		if(v < 0)
			r = 1 / r;
		curRatio *= r;
		if(curRatio < 1 && doc.getWidth() > 0 && doc.getHeight() > 0) {
			// Example: width 40 and curRatio 0.2 give nw 8, so curRatio becomes 10/40 = 0.25; the
			// height check then runs with that new ratio.
			float nw = doc.getWidth() * curRatio;
			if(nw < 10)
				curRatio = 10f / doc.getWidth();
			float nh = doc.getHeight() * curRatio;
			if(nh < 10)
				curRatio = 10f / doc.getHeight();
		}
		if(curRatio != doc.getViewZoom() && curRatio > 0)
			doc.setZoom(curRatio, true);
		return true;
	}

	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Any touch is swallowed, with no tool call, while the document is invalid or the fragment
		// shows progress.
		if(BEDocument.hasInvalidState(doc))
			return true;
		if(doc.frag.isInProgress())
			return true; //no touch targets during progress
		
		if(doc.frag.staticView) {
			//static view must use stop-start-move-stop technique
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			// In a static view, raw events go straight to the tool, with no slop test, zoom or
			// pan.
			case MotionEvent.ACTION_DOWN:
				if(doc.currentTool != null)
					doc.currentTool.touchStart(doc, event);
				break;
			case MotionEvent.ACTION_UP:
				if(doc.currentTool != null) {
					doc.currentTool.touchUp(doc, event);
				}
				break;
			case MotionEvent.ACTION_MOVE:
				D.w();
				if(doc.currentTool != null)
					doc.currentTool.touchMove(doc, event);
				break;
			}
		} else {
		    switch (event.getAction() & MotionEvent.ACTION_MASK) {
	        	case MotionEvent.ACTION_DOWN:
					if(doc.frag.isInProgress())
						return true;
					// A rejected DOWN leaves currentAction at ACTION_NONE, so the later MOVE and
					// UP events of that gesture are ignored.
					if(!isValidDragStartPoint(event))
						return true;
					
	        		currentAction = ACTION_DRAG;
	        		
	        		curRatio = doc.getViewZoom();
	        		hasDragged = false;
	        		// Precise zoom survives a re-touch within two seconds of the last UP, so a
	        		// long-hold power-of-two pinch can be repeated.
	        		if(System.nanoTime() - upTime > longTime * 2)
	        			preciseZoom = false;
	        		downTime = System.nanoTime();
	        		timeDif = 0;
	        		touchDownX = event.getX(); touchDownY = event.getY();
	        		touchSlopOvercome = false;
	        		if(doc.currentTool != null)
	        			doc.currentTool.touchStart(doc, event);
	                break;
	            case MotionEvent.ACTION_POINTER_DOWN:
					if(doc.frag.isInProgress())
						return true;
					if(!isValidDragStartPoint(event))
						return true;
					
	                float dist = spacing(event);
	                // If dist > 10, then two fingers touched, not accidental
	                if (dist > 10f) {
	                    // startDist and startZoom are the baseline: later zoom is startZoom times
	                    // the current finger spacing over startDist.
	                    startDist = dist;
	                    startZoom = doc.getViewZoom();
	                    // The tool is told when a one-finger drag turns into a multi-touch
	                    // gesture, so it can end its stroke.
	                    if(currentAction == ACTION_DRAG && doc.currentTool != null)
	                    	doc.currentTool.touchSingleToMultiple(doc, event);
	                    // Both midpoints start equal, so the first pinch move reports zero pan.
	                    midPoint(midPrev, event);
	                    midPoint(midCur, event);
	                    currentAction = ACTION_ZOOM;
	                    zoomStopped = false;
	                }
	                break;
	            case MotionEvent.ACTION_POINTER_UP:
	            	// After a finger lifts, the remaining finger neither zooms nor drags until the
	            	// next UP, because currentAction stays ACTION_ZOOM.
	            	zoomStopped = true;
	            	break;
	            case MotionEvent.ACTION_UP:
	            	if(currentAction == ACTION_NONE)
	            		return true;
	            	if(!doc.frag.isInProgress()) {
		            	upTime = System.nanoTime();
		            	if(currentAction != ACTION_ZOOM) {
		            		timeDif = System.nanoTime() - downTime;
		        			// Color picking happens on a hold of over one second with no drag, or
		        			// whenever a color picker is active; the tool's touchUp then runs with
		        			// allowDraw false, and allowDraw is set back to true.
		        			boolean colorPickerMode = (!hasDragged && timeDif > longTime) ||
		        					doc.frag.activeColorPicker != null && doc.frag.activeColorPicker.isPickerActive();
		            		if(colorPickerMode)
		            			doc.pickColorOnNextDraw((int) event.getX(), (int) event.getY());
		            		if(doc.currentTool != null) {
		            			doc.currentTool.allowDraw = !colorPickerMode;
		            			doc.currentTool.touchUp(doc, event);
		            			// A click needs the UP at exactly the DOWN coordinates, not just
		            			// within the slop.
		            			if(event.getX() == touchDownX && event.getY() == touchDownY)
		            				doc.currentTool.click(doc, event);
		            			doc.currentTool.allowDraw = true;
		            		}
		            	}
		            	
		            	if((currentAction == ACTION_ZOOM || currentAction == ACTION_DRAG) && doc.currentTool != null)
		            		doc.currentTool.endPanAndZoom(doc);
	            	}
	            	currentAction = ACTION_NONE;
	            	break;
	            case MotionEvent.ACTION_MOVE:
					if(currentAction == ACTION_NONE  || doc.frag.isInProgress())
						return true;

					// Holding for over a second in a pinch before any drag has started turns on
					// precise zoom.
					if(!hasDragged && currentAction != ACTION_DRAG && !zoomStopped) {
						timeDif = System.nanoTime() - downTime;
						if(timeDif > longTime)
							preciseZoom = true;
					}
					
					if(!touchSlopOvercome) {
						float difx = event.getX() - touchDownX, dify = event.getY() - touchDownY;
						float t = AH.px(getContext(), touchSlopDp);
						// Squared distances are compared, so no square root is needed.
						if(difx * difx + dify * dify > t * t)
							touchSlopOvercome = true;
					}
					if(touchSlopOvercome) {
						hasDragged = true;
						if (currentAction == ACTION_DRAG) {
							if(doc != null && doc.currentTool != null)
								doc.currentTool.touchMove(doc, event);
						} else if(!zoomStopped) {//pinch
							float cz;
							// Example: startZoom 1, startDist 200, spacing 300 gives cz 1.5; in
							// precise mode log2(1.5) is about 0.58, which rounds to 1, so cz
							// becomes 2.
							cz = startZoom * spacing(event) / startDist;
							if(preciseZoom)
								cz = (float) Math.pow(2, Math.round(log(cz, 2)));
							if(cz < 1 && doc.getWidth() > 0 && doc.getHeight() > 0) {
								// The smaller ratio belongs to the longer side, so that side keeps
								// at least ZOOM_MIN_PIXELS on screen.
								float pxMinZoom = Math.min(ZOOM_MIN_PIXELS / doc.getWidth(), ZOOM_MIN_PIXELS / doc.getHeight());  
								cz = Math.max(cz, pxMinZoom);
							}
							cz = Math.min(cz, ZOOM_MAX);
							if(cz > 0) {
		                    	midPoint(midCur, event);
		                    	// The pan passed to the tool is the midpoint shift since the
		                    	// previous move; midPrev is then updated, so each call gets only
		                    	// the new step.
		                    	float x = midCur.x - midPrev.x;
		                    	float y = midCur.y - midPrev.y;
		                    	if(doc.currentTool != null)
		                    		doc.currentTool.panAndZoom(doc, x, y, cz);
		                    	midPoint(midPrev, event);
							}
						}
					}
	                break;
	        }
	        return true;
		}
		return true;
    }
    
	// rejects touches that start too close to the left edge of the view
	protected boolean isValidDragStartPoint(MotionEvent e) {
		return e.getX() > AH.px(getContext(), 20);
	}

	public static double log(double x, double base)
	{
	    // Change of base: log(8, 2) = ln 8 / ln 2 = 3.
	    return Math.log(x) / Math.log(base);
	}

    /** Determine the space between the first two fingers */
    private float spacing(MotionEvent event) {
    	// With fewer than two pointers, getX(1) fails and the method returns 0.
    	try {
	        float x = event.getX(0) - event.getX(1);
	        float y = event.getY(0) - event.getY(1);
	        return (float) Math.sqrt(x * x + y * y);
    	} catch(Throwable e) {
    		e.printStackTrace();
    	}
    	return 0;
    }

    /** Calculate the mid point of the first two fingers */
    private void midPoint(PointF point, MotionEvent event) {
    	// On failure the point keeps its previous value.
    	try {
	        float x = event.getX(0) + event.getX(1);
	        float y = event.getY(0) + event.getY(1);
	        point.set(x / 2, y / 2);
    	} catch(Throwable e) {
    		e.printStackTrace();
    	}
    }
}
