package net.velrato.PicturePortalBase;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Adapter;
import android.widget.AdapterView;

/**
 * Base class for custom list views. Extends AdapterView interface, uses a dynamics implementation for scroll control.
 * Supports view snapping.
 */
public abstract class CustomListView extends AdapterView<Adapter>
{
    /// Constant for invalid index.
    protected static final int INVALID_INDEX = -1;

    /// Constant for pixels per second in velocity tracker computations.
    public static final int PIXELS_PER_SECOND = 1000;

    /// Constant for maximum scroll distance of the finger for a certain gesture to be considered a tap.
    protected static final int TOUCH_SCROLL_THRESHOLD = 25;

    /// The step for the snap to animation in px.
    static final int SNAP_TO_STEP_DEFAULT = 25;

    /// Touch state for status at rest.
    protected static final int TOUCH_STATE_RESTING = 0;

    /// Touch state for any tap or long press.
    protected static final int TOUCH_STATE_CLICK = 1;

    /// Touch state for any scrolling.
    protected static final int TOUCH_STATE_SCROLL = 2;

    /**
     * Defines an interface for classes that want to listen to item snap changes. OnItemSnap() is being called whenever
     * the list comes to rest after movement.
     */
    public interface OnItemSnapListener
    {
        /**
         * OnItemSnap is being called when an item snap (which might be a click if called immediately after touch up or
         * a dynamic snap if list is in motion) is finished.
         */
        void OnItemSnap(int index);
    }

    /// The dynamics instance used for scrolling animations.
    protected ListDynamics dynamics;

    /// The running instance for dynamics updates.
    protected Runnable dynamics_runnable;

    /// The running instance for detection of long presses and calls to item long click.
    protected Runnable long_press_runnable;

    /// A flag that is true for full view slide and false for first view slide that checks for intersection of touch point with any view.
    protected boolean full_view_slide = true;

    /// Touch state (resting/click/scrolling).
    protected int touch_state = TOUCH_STATE_RESTING;

    /// Vertical position of the first item relative to the top of the window (not used in all implementations).
    protected int scroll_position = 0;

    /// Vertical offset relative to snap position. 0 means that the view is right on snap position.
    protected int scroll_offset = 0;

    /// Preallocated rect for view hit tests.
    protected Rect rect;

    /// The adapter used by the list view to add content.
    protected Adapter adapter;

    /// The X coordinate where the touch started.
    protected int touch_start_x;

    /// The Y coordinate where the touch started.
    protected int touch_start_y;

    /// The velocity tracker used for touch control.
    protected VelocityTracker velocity_tracker;

    /// The listener that is called if any item snaps.
    protected OnItemSnapListener on_snap_listener = null;

    /// The runnable that handles the snap to operation.
    protected Runnable snap_to_runnable = null;

    /// The index of the item that should be snapped to.
    protected int snap_to_index = INVALID_INDEX;

    /// The step size for the snap to animation.
    protected int snap_to_step = SNAP_TO_STEP_DEFAULT;

    /**
     * Constructor is called by Android GUI mechanisms.
     * @param parent_context is the parent context (normally the main activity, delivered by Android GUI).
     * @param attr_set are the settings provided from layout XML by Android GUI.
     */
    public CustomListView(Context parent_context, AttributeSet attr_set)
    {
        super(parent_context, attr_set);
    }

    /**
     * Attach the adapter. This triggers a layout update.
     * @param new_adapter is the new adapter that will be attached.
     */
    @Override
    public void setAdapter(Adapter new_adapter)
    {
        adapter = new_adapter;
        removeCallbacks(long_press_runnable);
        removeCallbacks(snap_to_runnable);
        removeAllViewsInLayout();
        requestLayout();
    }

    /**
     * Get currently set adapter.
     * @return the current adapter instance set.
     */
    @Override
    public Adapter getAdapter()
    {
        return adapter;
    }

    /**
     * Start snap to animation to snap item. Nothing is started if the index is invalid or the list has no children
     * yet; in the latter case the snap is applied on the next layout.
     * @param new_index is the index of the item where the list should be snapped to.
     */
    public void snapTo(int new_index)
    {
        if (snap_to_runnable == null)
        {
            snap_to_runnable = new Runnable()
            {
                @Override
                public void run()
                {
                    if (snap_to_index > INVALID_INDEX)
                    {
                        int snap_position = getSnapPositionFor(snap_to_index);

                        // Moves in steps of snap_to_step px (set by setSnapStep) and reposts
                        // after SNAP_TO_STEP_DEFAULT ms.
                        if (Math.abs(snap_position) > snap_to_step)
                        {
                            // The step goes towards the target item top, whether it lies below or
                            // above the list top.
                            scroll_position -= snap_position > 0 ? snap_to_step : -snap_to_step;

                            requestLayout();

                            // Reposting itself keeps the animation going, one step per run, until
                            // the remaining distance is within a single step.
                            postDelayed(this, SNAP_TO_STEP_DEFAULT);
                        }
                        else
                        {
                            // Scroll directly to the position.
                            scroll_position -= snap_position;
                            requestLayout();

                            // Notify the listener about the finished snap.
                            if (on_snap_listener != null)
                            {
                                on_snap_listener.OnItemSnap(snap_to_index);
                            }

                            // Clearing the index stops further runs and tells onLayout that no
                            // pending snap remains.
                            snap_to_index = INVALID_INDEX;
                        }
                    }
                }
            };
        }

        snap_to_index = new_index;

        // With no children the runnable is not posted; the stored index is then consumed by the
        // next onLayout that creates children.
        if (snap_to_index != INVALID_INDEX && getChildCount() != 0)
        {
            post(snap_to_runnable);
        }
    }

    /**
     * Not supported.
     * @param position is ignored.
     */
    @Override
    public void setSelection(int position)
    {
    }

    /**
     * Returns the currently selected view (topmost).
     * @return the selected child at the top of the view stack.
     */
    @Override
    public View getSelectedView()
    {
        return getChildAt(0);
    }

    /**
     * Set dynamics animation object instance to control scroll animation.
     * @param new_dynamics is the new dynamics animation generator.
     */
    public void setDynamics(ListDynamics new_dynamics)
    {
        if (dynamics != null)
        {
            // The old engine's position and velocity carry over, so swapping dynamics mid-fling
            // does not make the list jump or stop.
            new_dynamics.setState(dynamics.getPosition(),
                                  dynamics.getVelocity(),
                                  AnimationUtils.currentAnimationTimeMillis());
        }

        dynamics = new_dynamics;
    }

    /**
     * Set the listener that receives an update if any view item snaps -- after snap to animations and after touch
     * events.
     * @param listener is the listener that should be notified after a snap takes place.
     */
    public void setOnItemSnapListener(OnItemSnapListener listener)
    {
        on_snap_listener = listener;
    }

    /**
     * Set the snap step size for snap_to operations.
     * @param new_step is the step size to be used.
     */
    public void setSnapStep(int new_step)
    {
        snap_to_step = new_step;
    }

    /**
     * Determine whether view should be touched for slide or just use the view resting at top of the stack for slide.
     * @param full_view is true if the full view should be grippable for dragging down.
     */
    public void setFullViewSlide(boolean full_view)
    {
        full_view_slide = full_view;
    }

    /**
     * Receive an intermediate touch event. Only if the touch event starts scrolling does this view take over the
     * input, otherwise the event is sent down the hierarchy.
     * @param event is used to determine scrolling or touchoff.
     * @return true if the view is scrolling.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event)
    {
        boolean ret_val = false;

        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                startTouch(event);
                break;

            case MotionEvent.ACTION_MOVE:
                ret_val = startScrollIfNeeded(event);
                break;

            default:
                // Any action other than down or move, such as up or cancel, ends the gesture with
                // zero velocity.
                endTouch(0);
        }

        return ret_val;
    }

    /**
     * Gets called when the system wants to send a touch event to the element. If a scrolling gesture is identified the
     * scroll object takes the input. If the finger is touched and released without movement the event is considered a
     * tap and forwarded to the first child at the finger position.
     * @param event is the touch event describing the touch.
     * @return false if the touch event isn't used, true if the touch event is absorbed.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        boolean ret_val = false;

        if (getChildCount() != 0)
        {
            switch (event.getAction())
            {
                case MotionEvent.ACTION_DOWN:
                {
                    ret_val = startTouch(event);
                }
                break;

                case MotionEvent.ACTION_UP:
                {
                    float speed = 0.0f;

                    if (touch_state == TOUCH_STATE_CLICK)
                    {
                        // Send a click to the first contained child at the position.
                        clickChildAt((int) event.getX(), (int) event.getY());
                    }
                    else if (touch_state == TOUCH_STATE_SCROLL)
                    {
                        // The up event is added before computing velocity so the final finger
                        // movement counts toward the fling speed.
                        velocity_tracker.addMovement(event);

                        // PIXELS_PER_SECOND (1000) makes the tracker report pixels per second.
                        velocity_tracker.computeCurrentVelocity(PIXELS_PER_SECOND);

                        // Vertical fling velocity.
                        speed = velocity_tracker.getYVelocity();
                    }

                    endTouch(speed);

                    ret_val = true;
                }
                break;

                case MotionEvent.ACTION_MOVE:
                {
                    if (touch_state == TOUCH_STATE_CLICK)
                    {
                        // Switch to scroll state if the finger moved far enough.
                        startScrollIfNeeded(event);
                    }

                    if (touch_state == TOUCH_STATE_SCROLL)
                    {
                        if (velocity_tracker != null)
                        {
                            velocity_tracker.addMovement(event);
                        }

                        final int sy = (int) event.getY();
                        // The offset is measured from touch_start_y, which checkLimits may reset
                        // when a limit is hit.
                        final int ofs = sy - touch_start_y;
                        scrollList(ofs, sy);
                    }

                    ret_val = true;
                }
                break;

                default:
                {
                    // Cancel and other actions end the gesture without a fling.
                    endTouch(0);
                }
            }
        }

        return ret_val;
    }

    /**
     * Implements the layout phase. If no children are present, the adapter is called once for each position and
     * children are added for each position. After this, child positions and dimensions are set.
     * @param changed if layout has changed.
     * @param left the left of the view.
     * @param top the top of the view.
     * @param right the right position of the view.
     * @param bottom is the bottom coordinate of the view.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);

        if (adapter != null)
        {
            if (getChildCount() == 0)
            {
                int position;

                // One child is created for every adapter position at once; there is no view
                // recycling, so memory grows with getCount().
                for (position = 0; position < adapter.getCount(); position++)
                {
                    View new_bottom_child = adapter.getView(position, null, this);
                    addAndMeasureChild(new_bottom_child);
                }

                if (snap_to_index != INVALID_INDEX)
                {
                    // Items must be positioned first so getSnapPositionFor reads valid tops for
                    // the pending snap index.
                    positionItems();
                    // The offset is negated so the target item's top moves to the list top.
                    scrollList(-getSnapPositionFor(snap_to_index), 0);
                    snap_to_index = INVALID_INDEX;
                }
            }
            else
            {
                int child_index;

                for (child_index = 0; child_index < getChildCount(); child_index++)
                {
                    measureChild(getChildAt(child_index));
                }
            }

            // Runs on every layout so scroll_position and scroll_offset changes from scrolling
            // take effect.
            positionItems();
            invalidate();
        }
    }

    /**
     * Performs measurement of child views. Should be called when children are shown to take them to the correct size.
     * @param child is the child to measure.
     */
    protected void measureChild(View child)
    {
        // Measure child again with view width now known fixed and height irrelevant.
        child.measure(MeasureSpec.EXACTLY | getWidth(), 0);
    }

    /**
     * A helper method that adds and measures a new child.
     * @param child is the newly generated child from the adapter.
     */
    protected void addAndMeasureChild(View child)
    {

        ViewGroup.LayoutParams params = child.getLayoutParams();
        if (params == null)
        {
            // Children from the adapter without layout params get wrap_content params, because
            // addViewInLayout needs non-null params.
            params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        }

        // Index -1 appends the child, so child order matches adapter position order; true prevents
        // a new layout request during layout.
        addViewInLayout(child, -1, params, true);

        // The adapter performs the first step in sizing - the list view then applies the implementation defined size.
        final int entry_width = getWidth();
        child.measure(MeasureSpec.EXACTLY | entry_width, 0);
    }

    /**
     * Starts a touch gesture. Without full view slide the touch is rejected when the touch point is not on any item.
     * Otherwise the start position is stored, the long press check is started and the velocity tracker is set up.
     * @param event is used to determine start position and scrolling times.
     * @return true if the event was accepted by the view.
     */
    protected boolean startTouch(MotionEvent event)
    {
        boolean accepted = true;

        // A new touch cancels any pending or running snap-to animation.
        snap_to_index = INVALID_INDEX;
        removeCallbacks(snap_to_runnable);

        // New gesture so here the dynamics runnable should stop.
        removeCallbacks(dynamics_runnable);

        touch_start_x = (int) event.getX();
        touch_start_y = (int) event.getY();

        int containing_child_index = getContainingChildIndex(touch_start_x, touch_start_y);

        // Without full view slide, touches outside every child are rejected; touch_state stays
        // unchanged and no tracker is obtained.
        if (!full_view_slide && containing_child_index == INVALID_INDEX)
        {
            accepted = false;
        }
        else
        {
            startLongPressCheck();

            // Obtained from the pool; endTouch recycles it and sets it to null.
            velocity_tracker = VelocityTracker.obtain();
            velocity_tracker.addMovement(event);

            touch_state = TOUCH_STATE_CLICK;
        }

        return accepted;
    }

    /**
     * Executes an animated transition to the snap position next to the current view index.
     * @param velocity_y the absolute velocity of the scroll.
     */
    protected void endTouch(final float velocity_y)
    {
        // Recycling here pairs with the obtain in startTouch; the null check covers gestures that
        // were rejected or already ended.
        if (velocity_tracker != null)
        {
            velocity_tracker.recycle();
            velocity_tracker = null;
        }

        removeCallbacks(long_press_runnable);

        if (dynamics_runnable == null)
        {
            dynamics_runnable = new Runnable()
            {
                @Override
                public void run()
                {
                    // Don't do anything if no dynamics are specified.
                    if (dynamics != null)
                    {
                        // The snap target is recomputed every frame from the current layout, since
                        // item tops move while the list scrolls.
                        dynamics.setSnapPosition(getSnapPosition() + scroll_offset);
                        dynamics.update(AnimationUtils.currentAnimationTimeMillis());

                        // Position the list to the dynamics-generated offset.
                        scrollList((int) dynamics.getPosition(), 0);

                        if (!dynamics.isAtRest())
                        {
                            // Reposts about every 16 ms, roughly one frame at 60 Hz, until the
                            // dynamics report rest.
                            postDelayed(this, 16);
                        }
                        else if (on_snap_listener != null)
                        {
                            on_snap_listener.OnItemSnap(getSelectedIndex());
                        }
                    }
                }
            };
        }

        if (dynamics != null)
        {
            // Snap dynamics toward the snap position.
            dynamics.setSnapPosition(getSnapPosition() + scroll_offset);

            // Pull the dynamics engine toward the snap position, continuing at current flick speed.
            dynamics.setState(scroll_offset, velocity_y, AnimationUtils.currentAnimationTimeMillis());

            // If the simulation isn't at rest, move it along.
            if (!dynamics.isAtRest())
            {
                post(dynamics_runnable);
            }
            else if (on_snap_listener != null)
            {
                // No animation needed so snap requests should be processed immediately.
                on_snap_listener.OnItemSnap(getSelectedIndex());
            }
        }

        // Always reset so the long-press runnable and later moves see the gesture as over.
        touch_state = TOUCH_STATE_RESTING;
    }

    /**
     * Scroll the list view according to input. The offset is checked against the list limits and a relayout is
     * requested.
     * @param new_position is the new offset determined by the finger or the dynamics.
     * @param flick_position is the value the touch start position is reset to when a limit is hit.
     */
    protected void scrollList(int new_position, int flick_position)
    {
        // checkLimits reads the last child, so the call is skipped when the list is empty.
        if (getChildCount() >= 1)
        {
            // Returns the offset if in bounds, 0 if a limit was hit.
            scroll_offset = checkLimits(new_position, flick_position);

            // Should lead to a relayout here!
            requestLayout();
        }
    }

    /**
     * View method for starting the long press check. Gets a future call of the run() method according to the Android
     * default value.
     */
    protected void startLongPressCheck()
    {
        if (long_press_runnable == null)
        {
            long_press_runnable = new Runnable()
            {
                @Override
                public void run()
                {
                    if (touch_state == TOUCH_STATE_CLICK)
                    {
                        int containing_child_index = getContainingChildIndex(touch_start_x, touch_start_y);

                        if (containing_child_index != INVALID_INDEX)
                        {
                            longClickChild(containing_child_index);
                        }
                    }
                }
            };
        }

        postDelayed(long_press_runnable, ViewConfiguration.getLongPressTimeout());
    }

    /**
     * Checks whether the current gesture turns into scrolling, i.e. the finger moved vertically beyond the threshold.
     * If so, the long press check is cancelled, the scroll state is set and the scroll position is taken from the
     * first child.
     * @param event is the event that is used to check for change in scroll state.
     * @return true if the scroll state was entered, false if not scrolled.
     */
    protected boolean startScrollIfNeeded(MotionEvent event)
    {
        boolean ret_val = false;

        final int new_position = (int) event.getY();

        // The finger must move more than TOUCH_SCROLL_THRESHOLD (25 px) up or down; for a start at
        // 100, only y below 75 or above 125 starts a scroll.
        if (new_position < touch_start_y - TOUCH_SCROLL_THRESHOLD || new_position > touch_start_y + TOUCH_SCROLL_THRESHOLD)
        {
            removeCallbacks(long_press_runnable);
            touch_state = TOUCH_STATE_SCROLL;

            // The first child's current top becomes the base that later finger offsets are added
            // to.
            scroll_position = getChildAt(0).getTop();
            ret_val = true;
        }

        return ret_val;
    }

    /**
     * Check whether the scrolling offset stays within the list limits. If in limits, the offset is returned. If out of
     * limits, the scroll position is held at the limit and 0 is returned.
     * @param new_position is the new offset determined by the finger or any animation.
     * @param flick_position is the value the touch start position is reset to when a limit is hit.
     * @return the offset to apply, 0 if at limits.
     */
    protected int checkLimits(int new_position, int flick_position)
    {
        View last_child = getChildAt(getChildCount() - 1);
        int min_position = last_child.getTop();

        // Subtracting the applied scroll gives the last item's top in unscrolled coordinates. For
        // example, a last top of 500 with scroll_position -100 and offset 20 gives 580, so
        // min_position is -580.
        min_position = min_position - scroll_position - scroll_offset;
        int max_position = 0;

        // Negated so that scrolling by min_position brings the last item's top to the list top.
        min_position = -min_position;

        // The scroll may not push the first item below the top (max 0) or move the last item past
        // the top.
        if (scroll_position + new_position > max_position)
        {
            // Hold the scroll position at the upper limit.
            scroll_position = max_position;
            // The touch start is reset so further finger movement is measured from the limit,
            // which avoids a jump when reversing.
            touch_start_y = flick_position;
            new_position = 0;
        }
        else if (scroll_position + new_position < min_position)
        {
            // Hold the scroll position at the lower limit.
            scroll_position = min_position;
            touch_start_y = flick_position;
            new_position = 0;
        }

        return new_position;
    }

    /**
     * Goes through all children and returns the index of the first one whose hit rectangle contains the position.
     * @param pos_x is the X position to test.
     * @param pos_y is the Y position to test.
     * @return  the index of the first child or -1 if there's none found.
     */
    protected int getContainingChildIndex(int pos_x, int pos_y)
    {
        int ret_val = INVALID_INDEX;

        // Allocate hit_rect only once to reduce memory stress.
        if (rect == null)
        {
            // Lazily created once and reused across hit tests.
            rect = new Rect();
        }

        for (int index = 0; index < getChildCount(); index++)
        {
            getChildAt(index).getHitRect(rect);

            // Children are tested in order; the first match wins if hit rectangles overlap.
            if (rect.contains(pos_x, pos_y))
            {
                ret_val = index;
                break;
            }
        }

        return ret_val;
    }

    /**
     * Returns the y position where the list currently would seem to be at rest using the already computed layout data.
     * The snap position here is always the top of the item that is closest to the top of the list. If list is empty,
     * return 0.
     * @return the top of the item closest to the list top.
     */
    protected int getSnapPosition()
    {
        if (getChildCount() != 0)
        {
            int child_index = 0;
            // MAX_VALUE as the start value makes sure the first child always replaces it.
            int last_top = Integer.MAX_VALUE;

            while (child_index < getChildCount())
            {
                final int top = getChildAt(child_index).getTop();
                // The loop assumes child tops increase with index; it stops at the first child
                // whose top is no closer to 0 than the previous one.
                if (Math.abs(top) >= Math.abs(last_top))
                {
                    // Return as soon as the distance stops decreasing.
                    return last_top;
                }

                last_top = top;
                child_index++;
            }

            return last_top;
        }

        return 0;
    }

    /**
     * Get the currently selected index - the child whose top is closest to the top of the list. Returns 0 on an
     * empty list.
     * @return the index of the view that is the selected child.
     */
    protected int getSelectedIndex()
    {
        if (getChildCount() != 0)
        {
            int child_index = 0;
            int last_top = Integer.MAX_VALUE;

            while (child_index < getChildCount())
            {
                int top = getChildAt(child_index).getTop();
                if (Math.abs(top) >= Math.abs(last_top))
                {
                    // The previous child was the closest one to the top.
                    return child_index - 1;
                }

                last_top = top;
                child_index++;
            }

            return getChildCount() - 1;
        }

        return 0;
    }

    /**
     * Returns the y position where the list currently would seem to be at rest using the already computed layout data.
     * The snap position here is always the top of any forwarded item (referred by index). If the index is invalid the
     * returned snap point is at list position 0 (not to be confused with adapter index 0)
     * @param index is the index relatively to the start index of the list view (NOT referring to the adapter's data).
     * @return the position where the list hangs at required item.
     */
    protected int getSnapPositionFor(int index)
    {

        int ret_val = 0;

        if (index >= 0 && index < getChildCount())
        {
            ret_val = getChildAt(index).getTop();
        }

        return ret_val;
    }

    /**
     * Checks whether given coordinates are in any of the children's bounds and performs an item click on this child.
     * Otherwise no click event forwarding is done.
     * @param pos_x is the x position of the cursor.
     * @param pos_y is the y position of the cursor.
     * @return true if the child was found, false if not any containing child was found.
     */
    protected boolean clickChildAt(int pos_x, int pos_y)
    {
        boolean ret_val = false;
        int containing_child_index = getContainingChildIndex(pos_x, pos_y);

        if (containing_child_index != INVALID_INDEX)
        {
            View child = getChildAt(containing_child_index);
            // The child index is used as the adapter position, which holds because onLayout adds
            // one child per position in order.
            long item_id = adapter.getItemId(containing_child_index);

            performItemClick(child, containing_child_index, item_id);
            ret_val = true;
        }

        return ret_val;
    }

    /**
     * Calls the long click listener's onItemLongClick() function if a listener is set.
     * @param child_index is the index of the child that gets the long click.
     */
    protected void longClickChild(int child_index)
    {
        View child = getChildAt(child_index);
        long item_id = adapter.getItemId(child_index);

        AdapterView.OnItemLongClickListener listener = getOnItemLongClickListener();
        if (listener != null)
        {
            // Forward the long click to the host.
            listener.onItemLongClick(this, child, child_index, item_id);
        }
    }

    /**
     * Cancels a pending long press check whenever a child requests to disallow intercepting touch events.
     * @param disallow_intercept if the child disallows intercepting.
     */
    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallow_intercept)
    {
        super.requestDisallowInterceptTouchEvent(disallow_intercept);
        // Once a child claims the gesture, a long press must no longer fire.
        removeCallbacks(long_press_runnable);
    }

    /**
     * Abstract function for adaption of items to the default layout.
     */
    protected abstract void positionItems();
}
