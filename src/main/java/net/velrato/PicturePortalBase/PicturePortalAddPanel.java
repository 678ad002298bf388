package net.velrato.PicturePortalBase;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The panel for making a sub picture from a picture panel
 */
class PicturePortalAddPanel extends View
{
    /** radius of the adjustment circle outlines */
    public static final float CIRCLE_OUTLINE_RADIUS = 24;
    /** radius of the adjustment circle insides */
    public static final float CIRCLE_INSIDE_RADIUS = 20;
    /** distance at which a gesture is accepted */
    public static final float MIN_SELECT_DIST = 100;
    /** the width of the inside drawing lines */
    public static final float INSIDE_WIDTH = 8;
    /** the width of the outside drawing lines */
    public static final float OUTLINE_WIDTH = 12;
    /** min distance of crop rectangle edges */
    public static final float MIN_RECT_DIST = 512;
    /** percent of over all view taken by margin */
    public static final float MARGIN_PERCENT = 0.1f;
    /** motion type not used */
    public static final int MOTION_NONE = 0;
    /** motion type for top bar */
    public static final int MOTION_TOP = 1;
    /** motion type for bottom bar */
    public static final int MOTION_BOTTOM = 2;
    /** motion type for left bar */
    public static final int MOTION_LEFT = 3;
    /** motion type for right bar */
    public static final int MOTION_RIGHT = 4;
    /** motion type for moving the selection rectangle */
    public static final int MOTION_TRANSLATE = 5;
    /** set bitmap to be modified */
    private Bitmap bitmap;
    /** max x of the crop rectangle in bitmap space */
    private float max_width;
    /** max y of the crop rectangle in bitmap space */
    private float max_height;
    /** set width of crop rect */
    private float set_width;
    /** set height of crop rect */
    private float set_height;
    /** margin size */
    private float margin;

    /** delta of two screen points in drawing space*/
    private PointF delta;
    /** current point is drawing space */
    private float[] current;
    /** current point in model space */
    private float[] trans_curr;
    /** the current motion mode */
    private int motion_mode;

    /** the x midpoint of the crop rectangle*/
    private float x_mid;
    /** the y midpoint of the crop rectangle*/
    private float y_mid;

    /** x position of the motion bar */
    private float x_bar_pos;
    /** y position of the motion bar */
    private float y_bar_pos;
    /** if width can be adjusted */
    private boolean width_cropable;
    /** if height can be adjusted */
    private boolean height_cropable;


    private MoveGestureDetector move_detector;

    private RectF bitmap_rect;
    private RectF screen_rect;
    private RectF crop_rect;
    private Matrix matrix;
    private Matrix matrix_inv;
    private Paint paint_inside;
    private Paint paint_outline;
    private Paint paint_selected;

    public PicturePortalAddPanel(Context context, AttributeSet attrs)
    {
        super(context,attrs);

        bitmap = null;
        margin = 0;
        delta = new PointF();
        current = new float[2];
        trans_curr = new float[2];
        motion_mode = MOTION_NONE;
        x_bar_pos = 0;
        y_bar_pos = 0;
        width_cropable = false;
        height_cropable = false;

        move_detector = null;
        bitmap_rect = new RectF(0,0,1,1);
        screen_rect = new RectF(0,0,1,1);
        crop_rect = new RectF(0,0,1,1);
        matrix = new Matrix();
        matrix_inv = new Matrix();
        paint_inside = new Paint();
        paint_inside.setColor(0xFF00FFFF);
        paint_inside.setStrokeWidth(INSIDE_WIDTH);
        paint_outline = new Paint();
        paint_outline.setColor(0xFF000000);
        paint_outline.setStrokeWidth(OUTLINE_WIDTH);
        paint_selected = new Paint();
        paint_selected.setColor(0xFFFF0000);
        paint_selected.setStrokeWidth(INSIDE_WIDTH);

        move_detector = new MoveGestureDetector(context,new MoveListener());
    }

    /**
     * Recycle the current bitmap. Free its resources.
     */
    public void recycle()
    {
        if (bitmap != null && !bitmap.isRecycled())
        {
            bitmap.recycle();
            bitmap = null;
        }
    }

    /**
     * Sets the bitmap, recycling the current one.
     *
     * @param b
     *          new bitmap
     */
    public void setBitmap(Bitmap b)
    {
        recycle();
        bitmap = b;
        width_cropable = false;
        height_cropable = false;

        if (bitmap != null)
        {
            bitmap_rect.set(0,0,bitmap.getWidth(),bitmap.getHeight());
            crop_rect.set(bitmap_rect);
            max_width = crop_rect.width();
            max_height = crop_rect.height();
            set_width = max_width;
            set_height = max_height;
            // A side no longer than MIN_RECT_DIST (512) cannot be shrunk further, so its handles
            // are neither drawn nor draggable; a 400 by 1000 bitmap only gets top and bottom
            // handles.
            width_cropable = bitmap.getWidth() > MIN_RECT_DIST;
            height_cropable = bitmap.getHeight() > MIN_RECT_DIST;
        }

        // The matrix is rebuilt even when the bitmap is null, mapping the previous bitmap_rect
        // onto the screen so touches still map back to a consistent space.
        matrix.setRectToRect(bitmap_rect,screen_rect, Matrix.ScaleToFit.CENTER);
        // The inverse maps touch points from view space back to bitmap pixels; it must be
        // refreshed whenever the forward matrix changes.
        matrix.invert(matrix_inv);

        invalidate();
    }

    /**
     * Returns the bitmap cropped to the current crop rectangle.
     *
     * @return cropped bitmap
     */
    public Bitmap getBitmap()
    {
        // The rectangle is in bitmap pixels, so its float edges are truncated to ints here; this
        // must only be called after a bitmap is set, since it passes the field straight to
        // createBitmap.
        return Bitmap.createBitmap(bitmap, (int) crop_rect.left, (int) crop_rect.top, (int) crop_rect.width(), (int) crop_rect.height());
    }

    /**
     * Returns if the panel has a picture set yet
     *
     * @return
     *          true if picture is set, otherwise false
     */
    public boolean hasBitmap()
    {
        return bitmap != null;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        // The margin is taken from the shorter side: a 1000 by 600 view gets a 60 pixel margin,
        // half on each edge.
        if (w < h)
        {
            margin = w*MARGIN_PERCENT;
        }
        else
        {
            margin = h*MARGIN_PERCENT;
        }
        // The screen rectangle is shrunk by the full margin and onDraw shifts by half of it, which
        // centres the picture with equal borders.
        screen_rect.set(0,0,w-margin,h-margin);
        matrix.setRectToRect(bitmap_rect,screen_rect, Matrix.ScaleToFit.CENTER);
        matrix.invert(matrix_inv);
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas)
    {
        canvas.drawColor(0xFF000000);
        // Drawing happens in bitmap space after these two transforms, so the crop lines and
        // handles below are given in bitmap pixels.
        canvas.translate(margin/2,margin/2);
        canvas.concat(matrix);

        if (bitmap != null)
            canvas.drawBitmap(bitmap,null,bitmap_rect, null);

        // The black outline is drawn first and the coloured lines on top so the thinner inner
        // stroke sits inside a dark border; each bar is offset 6 pixels outside the crop edge so
        // it does not cover the cropped image.
        canvas.drawLine(crop_rect.left-6,crop_rect.top-12,crop_rect.left-6,crop_rect.bottom+12,paint_outline);
        canvas.drawLine(crop_rect.left-6,crop_rect.bottom+6   ,crop_rect.right + 6,crop_rect.bottom+6                           ,paint_outline);
        canvas.drawLine(crop_rect.right+6,crop_rect.bottom+12,crop_rect.right+6,crop_rect.top-12,paint_outline);
        canvas.drawLine(crop_rect.right+6,crop_rect.top-6     ,crop_rect.left-6 ,crop_rect.top-6                            ,paint_outline);
        canvas.drawLine(crop_rect.left-6,crop_rect.top-4-6,crop_rect.left-6,crop_rect.bottom+4+6,paint_inside);
        canvas.drawLine(crop_rect.left-6,crop_rect.bottom+6   ,crop_rect.right+6,crop_rect.bottom+6                           ,paint_inside);
        canvas.drawLine(crop_rect.right+6,crop_rect.bottom+4+6,crop_rect.right+6,crop_rect.top-4-6,paint_inside);
        canvas.drawLine(crop_rect.right+6,crop_rect.top-6     ,crop_rect.left-6,crop_rect.top-6                             ,paint_inside);
        // The midpoints are stored here and read by getMotionMode, so a touch relies on at least
        // one draw having happened since the last crop change.
        y_mid = ((crop_rect.bottom-crop_rect.top)/2.0f)+crop_rect.top;
        x_mid = ((crop_rect.right-crop_rect.left)/2.0f)+crop_rect.left;
        if (width_cropable)
        {
            canvas.drawCircle(crop_rect.left-6,y_mid,CIRCLE_OUTLINE_RADIUS,paint_outline);
            if (motion_mode == MOTION_LEFT)
                canvas.drawCircle(crop_rect.left-6,y_mid,CIRCLE_INSIDE_RADIUS,paint_selected);
            else
                canvas.drawCircle(crop_rect.left-6,y_mid,CIRCLE_INSIDE_RADIUS,paint_inside);
            canvas.drawCircle(crop_rect.right+6,y_mid,CIRCLE_OUTLINE_RADIUS,paint_outline);
            if (motion_mode == MOTION_RIGHT)
                canvas.drawCircle(crop_rect.right+6,y_mid,CIRCLE_INSIDE_RADIUS,paint_selected);
            else
                canvas.drawCircle(crop_rect.right+6,y_mid,CIRCLE_INSIDE_RADIUS,paint_inside);
        }
        if (height_cropable)
        {
            canvas.drawCircle(x_mid,crop_rect.top-6,CIRCLE_OUTLINE_RADIUS,paint_outline);
            if (motion_mode == MOTION_TOP)
                canvas.drawCircle(x_mid, crop_rect.top - 6, CIRCLE_INSIDE_RADIUS, paint_selected);
            else
                canvas.drawCircle(x_mid, crop_rect.top - 6, CIRCLE_INSIDE_RADIUS, paint_inside);
            canvas.drawCircle(x_mid,crop_rect.bottom+6,CIRCLE_OUTLINE_RADIUS,paint_outline);
            if (motion_mode == MOTION_BOTTOM)
                canvas.drawCircle(x_mid, crop_rect.bottom + 6, CIRCLE_INSIDE_RADIUS, paint_selected);
            else
                canvas.drawCircle(x_mid, crop_rect.bottom + 6, CIRCLE_INSIDE_RADIUS, paint_inside);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                // The touch is shifted by the same half margin onDraw translates by before being
                // mapped into bitmap space.
                current[0] = event.getX()-(margin/2);
                current[1] = event.getY()-(margin/2);
                trans_curr[0] = current[0];
                trans_curr[1] = current[1];
                matrix_inv.mapPoints(trans_curr);

                motion_mode = getMotionMode(trans_curr[0],trans_curr[1]);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                motion_mode = MOTION_NONE;
                break;
        }
        // The detector sees every event, including the down that just chose the motion mode, so
        // the move listener starts from the point recorded here.
        move_detector.onTouchEvent(event);
        invalidate();
        return true;
    }

    /**
     * Finds the touch point and finds the motion type.
     *
     * Also resets the relative bar positions
     *
     * @param x
     *          x of touch point
     * @param y
     *          y of touch point
     *
     * @return motion type of touch point relative to crop rectangle
     */
    private int getMotionMode(float x, float y)
    {
        /* positions of the drawn edge bars */
        float up_y = crop_rect.top-6;
        float down_y = crop_rect.bottom+6;
        float left_x = crop_rect.left-6;
        float right_x = crop_rect.right+6;
        /* find the distance to the shown points and return if one close enough */
        if (height_cropable && ((float)Math.sqrt((x-(x_mid))*(x-(x_mid))+(y-(up_y))*(y-(up_y)))) < MIN_SELECT_DIST)
        {
            y_bar_pos = crop_rect.top;
            return MOTION_TOP;
        }
        else if (height_cropable && ((float)Math.sqrt((x-(x_mid))*(x-(x_mid))+(y-(down_y))*(y-(down_y)))) < MIN_SELECT_DIST)
        {
            y_bar_pos = crop_rect.bottom;
            return MOTION_BOTTOM;
        }
        else if (width_cropable && ((float)Math.sqrt((x-(left_x))*(x-(left_x))+(y-(y_mid))*(y-(y_mid)))) < MIN_SELECT_DIST)
        {
            x_bar_pos = crop_rect.left;
            return MOTION_LEFT;
        }
        else if (width_cropable && ((float)Math.sqrt((x-(right_x))*(x-(right_x))+(y-(y_mid))*(y-(y_mid)))) < MIN_SELECT_DIST)
        {
            x_bar_pos = crop_rect.right;
            return MOTION_RIGHT;
        }
        else
        {
            y_bar_pos = crop_rect.top;
            set_height = crop_rect.height();
            x_bar_pos = crop_rect.left;
            set_width = crop_rect.width();
            return MOTION_TRANSLATE;
        }
    }

    /**
     * Updates the crop rectangle accordingly to the move type and delta.
     *
     * @param dx
     *          change along x in model space
     * @param dy
     *          change along y in model space
     */
    private void onMotion(float dx, float dy)
    {
        switch (motion_mode)
        {
            case MOTION_NONE:
                break;
            case MOTION_TOP:
                if (height_cropable)
                {
                    // The bar position collects the raw drag, separate from the clamped edge, so
                    // dragging past a limit and back only moves the edge again once the finger
                    // returns past that limit.
                    y_bar_pos += dy;
                    if (y_bar_pos < 0)
                    {
                        crop_rect.top = 0;
                    }
                    else if (crop_rect.bottom-y_bar_pos < MIN_RECT_DIST)
                    {
                        crop_rect.top = crop_rect.bottom-MIN_RECT_DIST;
                    }
                    else
                    {
                        crop_rect.top = y_bar_pos;
                    }
                }
                break;
            case MOTION_BOTTOM:
                if (height_cropable)
                {
                    y_bar_pos += dy;
                    // max_height equals the bitmap height, so the bottom edge stays inside the
                    // picture.
                    if (y_bar_pos > max_height)
                    {
                        crop_rect.bottom = max_height;
                    }
                    else if (y_bar_pos-crop_rect.top < MIN_RECT_DIST)
                    {
                        crop_rect.bottom = crop_rect.top+MIN_RECT_DIST;
                    }
                    else
                    {
                        crop_rect.bottom = y_bar_pos;
                    }
                }
                break;
            case MOTION_LEFT:
                if (width_cropable)
                {
                    x_bar_pos += dx;
                    if (x_bar_pos < 0)
                    {
                        crop_rect.left = 0;
                    }
                    else if (crop_rect.right-x_bar_pos < MIN_RECT_DIST)
                    {
                        crop_rect.left = crop_rect.right-MIN_RECT_DIST;
                    }
                    else
                    {
                        crop_rect.left = x_bar_pos;
                    }

                }
                break;
            case MOTION_RIGHT:
                if (width_cropable)
                {
                    x_bar_pos += dx;
                    if (x_bar_pos > max_width)
                    {
                        crop_rect.right = max_width;
                    }
                    else if (x_bar_pos-crop_rect.left < MIN_RECT_DIST)
                    {
                        crop_rect.right = crop_rect.left+MIN_RECT_DIST;
                    }
                    else
                    {
                        crop_rect.right = x_bar_pos;
                    }
                }
                break;
            case MOTION_TRANSLATE:
                // Translation only moves along axes that can be cropped; on an axis that is not
                // cropped the rectangle already spans the whole bitmap.
                if (height_cropable)
                {
                    y_bar_pos += dy;
                    if (y_bar_pos < 0)
                    {
                        crop_rect.top = 0;
                        crop_rect.bottom = set_height;
                    }
                    else if (y_bar_pos+set_height > max_height)
                    {
                        crop_rect.bottom = max_height;
                        crop_rect.top = max_height-set_height;
                    }
                    else
                    {
                        crop_rect.top = y_bar_pos;
                        crop_rect.bottom = y_bar_pos+set_height;
                    }
                }
                if (width_cropable)
                {
                    x_bar_pos += dx;
                    if (x_bar_pos < 0)
                    {
                        crop_rect.left = 0;
                        crop_rect.right = set_width;
                    }
                    else if (x_bar_pos+set_width > max_width)
                    {
                        crop_rect.right = max_width;
                        crop_rect.left = max_width-set_width;
                    }
                    else
                    {
                        crop_rect.left = x_bar_pos;
                        crop_rect.right = x_bar_pos+set_width;
                    }
                }
                break;
        }
    }

    private class MoveListener extends MoveGestureDetector.SimpleOnMoveGestureListener {
        @Override
        public boolean onMove(MoveGestureDetector detector)
        {
            if (motion_mode != MOTION_NONE)
            {
                // The focus delta is in screen pixels, so the running screen point is advanced and
                // remapped, and only the change in bitmap space is passed to onMotion.
                delta = detector.getFocusDelta();
                current[0] += delta.x;
                current[1] += delta.y;
                float[] temp = new float[] {current[0],current[1]};
                matrix_inv.mapPoints(temp);
                onMotion(temp[0]-trans_curr[0],temp[1]-trans_curr[1]);
                trans_curr[0] = temp[0];
                trans_curr[1] = temp[1];
            }
            return true;
        }
        @Override
        public boolean onMoveBegin(MoveGestureDetector detector) {
            return true;
        }

        @Override
        public void onMoveEnd(MoveGestureDetector detector)
        {

        }
    }
}
