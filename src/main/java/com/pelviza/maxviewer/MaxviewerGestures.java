/*
 * Turns one-finger drags into either panning the remote canvas or moving a soft mouse pointer,
 * depending on the inherited softMouseMode flag. onScroll buffers drag distances in the base
 * handler's two queues and acts only once more than two values are queued, so each applied
 * movement trails the finger by two events. getX and getY feed drag modes by adding accelerated
 * deltas to the current pointer position. Both paths share getDelta, which scales by zoom and then
 * applies computeAcceleration.
 */
package com.pelviza.maxviewer;

import android.view.MotionEvent;

import com.pelviza.input.MaxviewerPointer;

public class MaxviewerGestures extends AbstractGestureInputHandler {
	
	static final String TAG = "MaxviewerGestures";
		
	float sensitivity = 2.0f;
	boolean acceleration = true;
	

	public MaxviewerGestures(RemoteCanvas canvas, MaxviewerPointer pointer) {
		super(canvas, pointer);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		// dragging using one finger. this can occur while pinch-zooming.
		// ignore if that is the case: let zoom code handle it
		boolean pointer1 = false;
		// A multi-finger first event marks the gesture as part of a pinch; the second event is
		// flagged too if it or the first has more than one pointer.
		if (e1 != null && e1.getPointerCount() > 1) pointer1 = true;
		boolean pointer2 = false;
		if (e2 != null && (pointer1 || e2.getPointerCount() > 1)) pointer2 = true;

		if (pointer1 || pointer2 || inSwiping || inScaling)
			return true;
		
		// The first scroll of a gesture replaces its distances with getSign of them and empties
		// the queues, so values left from an earlier gesture are never replayed.
		if(!inScrolling){
			inScrolling = true;	
			distanceX = getSign(distanceX);
			distanceY = getSign(distanceY);
			distXQueue.clear();
			distYQueue.clear();
		}
			
		final int queue_limit = 2;
		
		distXQueue.add(distanceX);
		distYQueue.add(distanceY);
		
		// With queue_limit 2, the third add makes the size 3, so the oldest pair is polled and
		// applied; the first two events only fill the buffer.
		if (distXQueue.size() > queue_limit) {
			distanceX = distXQueue.poll();
			distanceY = distYQueue.poll();
			if(!softMouseMode){
				final float scale = canvas.getZoomFactor();
				// Panning happens only when zoomed or when the soft keyboard takes height; at zoom
				// 1 with no keyboard the drag is dropped.
				if (scale != 1.f || canvas.softinput_height > 0)
					canvas.relativePan((int) (distanceX * scale),
							(int) (distanceY * scale));
			}
			else{				
				final float distX;
				final float distY;
				// Scroll distances run opposite to finger motion, so they are negated below; e.g.
				// a 10 px distance at sensitivity 2 and density 2 gives distX 10, and the pointer
				// moves by getDelta(-10).
				distX = sensitivity * distanceX / displayDensity;
				distY = sensitivity * distanceY / displayDensity;

				int mov_x = (int)(pointer.getX() + getDelta(-distX));
				int mov_y = (int)(pointer.getY() + getDelta(-distY));
				// Keeps the pointer inside 0..displayWidth-1 and 0..displayHeight-1.
				if(mov_x < 0)
					mov_x =0;
				else if(mov_x >= canvas.displayWidth)
					mov_x = canvas.displayWidth -1;
				if(mov_y < 0)
					mov_y = 0;
				else if(mov_y >= canvas.displayHeight)
					mov_y = canvas.displayHeight -1;
				
				pointer.moveMouse(mov_x, mov_y);
				canvas.updateSoftCursorPosition(mov_x, mov_y);
				canvas.movePanToMakePointerVisible(pointer.getX(), pointer.getY());
			}
		}


		return true;
	}
	
	@Override
	protected int getX(MotionEvent evt) {
		if (softMouseMode) {
			// In a drag mode the change since the last event is accelerated and added to the
			// pointer; otherwise only dragX is reset, so the next drag starts from this touch.
			if (dragMode || rightDragMode || middleDragMode) {
				float x = evt.getX() - dragX;
				dragX = evt.getX();
				return (int)(pointer.getX() + getDelta(x));
				} else {
				dragX = evt.getX();
				return pointer.getX();
			}
		} else {
			return super.getX(evt);
		}
	}

	@Override
	protected int getY(MotionEvent evt) {
		if (softMouseMode) {
			if (dragMode || rightDragMode || middleDragMode) {
				float y = evt.getY() - dragY;
				dragY = evt.getY();
				return (int)(pointer.getY() + getDelta(y));
			} else {
				dragY = evt.getY();
				return pointer.getY();
			}
		} else {
			return super.getY(evt);
		}
	}
	
	private float getDelta(float x) {
		// compensate for zoom factor
		x /= Math.cbrt(canvas.getZoomFactor());
		return computeAcceleration(x);
	}

	/**
	 * Speeds up to 15 are damped by 0.75. With acceleration on, 16 to 70 grows quadratically (40
	 * gives 80) and anything above 70 is multiplied by 4.5 (100 gives 450). Without acceleration,
	 * speeds above 15 pass through unchanged.
	 */
	private float computeAcceleration(float speed) {
		float sign = getSign(speed);
		speed = Math.abs(speed);
		if (speed <= 15)
			speed *= 0.75f;
		else if (acceleration && speed <= 70)
			speed = speed * speed / 20;
		else if (acceleration) {
			speed *= 4.5f;
		}

		return sign * speed;
	}
}
