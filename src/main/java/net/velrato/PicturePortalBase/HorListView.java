/*
 * Implements CustomListView's scrolling, snapping and layout along the x axis. A touch starts in
 * the click state and becomes a scroll once it moves past TOUCH_SCROLL_THRESHOLD horizontally;
 * from then on the parent is kept from intercepting, and moves feed scrollList and the velocity
 * tracker. scroll_position is the first child's left edge, and positionItems lays the children out
 * left to right from scroll_position + scroll_offset, each centred vertically. Snapping chooses
 * the child whose left edge is closest to zero.
 */
package net.velrato.PicturePortalBase;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * A horizontal version of CustomListView.
 */
public class HorListView extends CustomListView
	{
	public HorListView(Context context, AttributeSet attrs)
		{
		super(context, attrs);
		}

	/**
	 * Returns true only after horizontal movement passes the threshold, so taps still reach the
	 * children.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event)
		{
		// Intercept the touch once it has turned into a scroll.
		boolean intercepted = false;
		switch (event.getAction())
			{
			case MotionEvent.ACTION_DOWN:
				startTouch(event);
				break;
			case MotionEvent.ACTION_MOVE:
				intercepted = startScrollIfNeeded(event);
				break;
			// Up or cancel seen here ends the touch with no fling.
			default:
				// We lost the event.
				endTouch(0);
				break;
			}
		return intercepted;
		}
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
		{
		if (getChildCount() == 0) return false;
		
		switch (event.getAction())
			{
			case MotionEvent.ACTION_DOWN:
				return startTouch(event);
			case MotionEvent.ACTION_UP:
				float velocity = 0;
				if (touch_state == TOUCH_STATE_CLICK) // Click.
					{
					// A release counts as a click only if the touch never turned into a scroll.
					clickChildAt((int) event.getX(), (int) event.getY());
					}
				else if (touch_state == TOUCH_STATE_SCROLL) // Scroll.
					{
					velocity_tracker.addMovement(event);
					velocity_tracker.computeCurrentVelocity(PIXELS_PER_SECOND); // 1000ms
					// The X velocity feeds the fling, since the list scrolls along x.
					velocity = velocity_tracker.getXVelocity();
					}
				endTouch(velocity);
				return true;
			case MotionEvent.ACTION_MOVE:
				if (touch_state == TOUCH_STATE_CLICK)
					{
					// Stops an enclosing view from taking over the drag once it is horizontal.
					if (startScrollIfNeeded(event)) getParent().requestDisallowInterceptTouchEvent(true);
					}
				
				if (touch_state == TOUCH_STATE_SCROLL)
					{
					velocity_tracker.addMovement(event);
					// Passes the offset from the touch start along with the current x, which
					// checkLimits may adopt as the new start.
					scrollList(((int) event.getX()) - touch_start_x, (int) event.getX());
					}
				return true;
			default:
				endTouch(0);
				return false;
			}
		}
	
	@Override
	protected boolean startScrollIfNeeded(MotionEvent event)
		{
		// Has the touch moved enough for us to start a scroll? If so change state and initialize values.
		int xPos = (int) event.getX();
		
		// The touch must leave a band of ±TOUCH_SCROLL_THRESHOLD pixels around the start x.
		if ((xPos < touch_start_x - TOUCH_SCROLL_THRESHOLD) || (xPos > touch_start_x + TOUCH_SCROLL_THRESHOLD))
			{
			removeCallbacks(long_press_runnable); // Just to make sure, it could slip through occationally.
			touch_state = TOUCH_STATE_SCROLL;
			// The first child's current left edge becomes the base that scroll deltas add to.
			scroll_position = getChildAt(0).getLeft();
			return true;
			}
		return false;
		}
	
	@Override
	protected int checkLimits(int delta, int xPos)
		{
		// The sum of widths before the last child, negated, e.g. three 300-pixel children give
		// -600; scroll_position is then held within [-600, 0].
		int last_view_left = -(getChildAt(getChildCount() - 1).getLeft() - scroll_position - scroll_offset);
		if (scroll_position + delta > 0)
			{
			scroll_position = 0;
			// Rebasing the start x means reversing direction moves the list at once, rather than
			// first retracing the overshoot.
			touch_start_x = xPos; // Change the touch start position so when they scroll back their first touch isn't off position.
			delta = 0;
			}
		else if (scroll_position + delta < last_view_left)
			{
			scroll_position = last_view_left;
			touch_start_x = xPos;
			delta = 0;
			}
		return delta;
		}
	
	@Override
	protected int getSnapPosition()
		{
		if (getChildCount() == 0) return 0;
		// Walks the left edges until their distance from zero stops shrinking, e.g. -300, -20, 280
		// gives -20.
		int previous = Integer.MAX_VALUE;
		int current;
		for (int cnt = 0; cnt < getChildCount(); cnt++)
			{
			current = getChildAt(cnt).getLeft();
			if (Math.abs(current) >= Math.abs(previous)) return previous;
			previous = current;
			}
		return previous;
		}
	
	@Override
	protected int getSnapPositionFor(int position)
		{
		// An index out of range snaps to 0.
		return ((position < 0) || (position >= getChildCount())) ? 0 : getChildAt(position).getLeft();
		}
	
	@Override
	protected int getSelectedIndex()
		{
		if (getChildCount() == 0) return 0;
		int previous = Integer.MAX_VALUE;
		int current;
		for (int cnt = 0; cnt < getChildCount(); cnt++)
			{
			current = getChildAt(cnt).getLeft();
			// Same walk as getSnapPosition, but returns the index; the example -300, -20, 280
			// gives 1.
			if (Math.abs(current) >= Math.abs(previous)) return cnt - 1;
			previous = current;
			}
		return getChildCount() - 1;
		}
	
	@Override
	protected void positionItems()
		{
		int left = scroll_position + scroll_offset;
		
		for (int index = 0; index < getChildCount(); index++)
			{
			View child = getChildAt(index);
			
			int childWidth = child.getMeasuredWidth();
			int childHeight = child.getMeasuredHeight();
			int childTop = (getHeight() - childHeight) / 2;
			child.layout(left, childTop, left + childWidth, childTop + childHeight);
			left += childWidth;
			}
		}
	
	@Override
	protected void measureChild(View child)
		{
		// Exact height and unspecified width, so each child picks its own width.
		child.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.EXACTLY |  getHeight());
		}
	
	@Override
	protected void addAndMeasureChild(View child)
		{
		ViewGroup.LayoutParams params = child.getLayoutParams();
		// Children without params default to wrapping their content.
		if (params == null) params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		
		// The final true suppresses a layout request while children are added during layout.
		addViewInLayout(child, -1, params, true);
		int itemHeight = getHeight();
		int widthSpec = MeasureSpec.UNSPECIFIED;
		
		child.measure(widthSpec, MeasureSpec.EXACTLY | itemHeight);
		}
	}
