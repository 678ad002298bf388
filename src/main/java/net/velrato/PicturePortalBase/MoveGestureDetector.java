package net.velrato.PicturePortalBase;

import android.content.Context;
import android.graphics.PointF;
import android.view.MotionEvent;

/**
 * Reports how far the focus (the average point) of the touching fingers moves. A finger landing or
 * lifting moves the focus without a drag, so the focus is taken again there and reports no delta.
 */
public class MoveGestureDetector {

	public static class SimpleOnMoveGestureListener {
		public boolean onMoveBegin(MoveGestureDetector detector) {
			return true;
		}

		// Returning false keeps the moved distance, so the next delta includes it.
		public boolean onMove(MoveGestureDetector detector) {
			return false;
		}

		public void onMoveEnd(MoveGestureDetector detector) {
		}
	}

	private SimpleOnMoveGestureListener listener;
	private boolean in_progress = false;
	private PointF focus = new PointF();
	private PointF focus_delta = new PointF();

	public MoveGestureDetector(Context context, SimpleOnMoveGestureListener listener) {
		this.listener = listener;
	}

	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getActionMasked();

		if (action == MotionEvent.ACTION_DOWN) {
			focus = getFocus(event);
			focus_delta.set(0f, 0f);
			in_progress = listener.onMoveBegin(this);
		} else if (action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_POINTER_UP) {
			focus = getFocus(event);
		} else if (action == MotionEvent.ACTION_MOVE) {
			if (in_progress) {
				PointF new_focus = getFocus(event);
				focus_delta.set(new_focus.x - focus.x, new_focus.y - focus.y);
				if (listener.onMove(this))
					focus = new_focus;
			}
		} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			if (in_progress) {
				in_progress = false;
				listener.onMoveEnd(this);
			}
		}
		return true;
	}

	public PointF getFocusDelta() {
		return focus_delta;
	}

	// Average of the fingers that stay down; a lifting finger is left out.
	private PointF getFocus(MotionEvent event) {
		int skip = event.getActionMasked() == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1;
		float sum_x = 0f, sum_y = 0f;
		int count = 0;
		for (int i = 0; i < event.getPointerCount(); ++i) {
			if (i != skip) {
				sum_x += event.getX(i);
				sum_y += event.getY(i);
				++count;
			}
		}
		return new PointF(sum_x / count, sum_y / count);
	}
}
