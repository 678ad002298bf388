package net.velrato.PicturePortalBase;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

/**
 * Transparent view over the edit preview that turns touches into drag, pinch and twist callbacks.
 * Drags are reported in the renderer's units (the view's shorter side is one unit) with y up;
 * twists in degrees, clockwise on screen positive, as PortalRender.spacial turns the picture.
 */
public class LiveEditView extends View {

	public interface MotionListener {
		public void onTranslateBegin();

		public void onTranslate(float x, float y);

		public void onTranslateEnd();

		public void onScaleBegin();

		public void onScale(float scale_factor);

		public void onScaleEnd();

		public void onRotateBegin();

		public void onRotate(float rotate_degrees);

		public void onRotateEnd();
	}

	private MotionListener listener = null;
	private MoveGestureDetector move_detector;
	private ScaleGestureDetector scale_detector;
	private boolean rotating = false;
	private float last_angle;

	public LiveEditView(Context context, AttributeSet attrs) {
		super(context, attrs);

		move_detector = new MoveGestureDetector(context, new MoveListener());
		scale_detector = new ScaleGestureDetector(context, new ScaleListener());
	}

	public void setListener(MotionListener listener) {
		this.listener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scale_detector.onTouchEvent(event);
		move_detector.onTouchEvent(event);

		int action = event.getActionMasked();
		int count = event.getPointerCount();
		if (action == MotionEvent.ACTION_POINTER_DOWN || (action == MotionEvent.ACTION_POINTER_UP && count > 2)) {
			// A finger landing or lifting changes the pair, so the angle is taken again.
			last_angle = getAngle(event);
			if (!rotating) {
				rotating = true;
				if (listener != null)
					listener.onRotateBegin();
			}
		} else if (action == MotionEvent.ACTION_MOVE && rotating) {
			float angle = getAngle(event);
			float degrees = angle - last_angle;
			if (degrees > 180f)
				degrees -= 360f;
			else if (degrees < -180f)
				degrees += 360f;
			last_angle = angle;
			if (listener != null)
				listener.onRotate(degrees);
		} else if (rotating && (action == MotionEvent.ACTION_POINTER_UP || action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
			rotating = false;
			if (listener != null)
				listener.onRotateEnd();
		}
		return true;
	}

	// Screen angle of the line between the first two fingers that stay down; screen y points
	// down, so the angle grows clockwise.
	private float getAngle(MotionEvent event) {
		int skip = event.getActionMasked() == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1;
		int first = skip == 0 ? 1 : 0;
		int second = (skip == 0 || skip == 1) ? 2 : 1;
		return (float) Math.toDegrees(Math.atan2(event.getY(second) - event.getY(first), event.getX(second) - event.getX(first)));
	}

	private class MoveListener extends MoveGestureDetector.SimpleOnMoveGestureListener {
		@Override
		public boolean onMoveBegin(MoveGestureDetector detector) {
			if (listener != null)
				listener.onTranslateBegin();
			return true;
		}

		@Override
		public boolean onMove(MoveGestureDetector detector) {
			float unit = Math.min(getWidth(), getHeight());
			if (listener != null)
				listener.onTranslate(detector.getFocusDelta().x / unit, -detector.getFocusDelta().y / unit);
			return true;
		}

		@Override
		public void onMoveEnd(MoveGestureDetector detector) {
			if (listener != null)
				listener.onTranslateEnd();
		}
	}

	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			if (listener != null)
				listener.onScaleBegin();
			return true;
		}

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			if (listener != null)
				listener.onScale(detector.getScaleFactor());
			return true;
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
			if (listener != null)
				listener.onScaleEnd();
		}
	}
}
