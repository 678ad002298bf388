/*
 * Turns a mask id (0 rectangle, 1 ellipse, 2 circle, 3 heart) into a 75x75 thumbnail bitmap, an
 * image renderer and a frame renderer. getMaskBitmapList makes one thumbnail per entry of
 * mask_ids, and MaskAdapter shows those thumbnails as list rows. Dynamics supplies the scroll
 * physics for such a list. The numeric mask ids double as indices into mask_ids, so the constants
 * and the array order must stay matched.
 */
package net.velrato.PicturePortalBase;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class PicturePortalMasks {
    /**
     * Segment counts passed to the ellipse and circle shapes and to the heart shape, in both the
     * image and frame renderers below.
     */
    public static final int ELLIPSE_SEGMENTS = 33;
    public static final int HEART_SEGMENTS = 38;

    /**
     * Each id is the index of its drawable in mask_ids and of its row in getMaskBitmapList.
     */
    public static final long MASK_RECT = 0;
    public static final long MASK_ELLIPSE = 1;
    public static final long MASK_CIRCLE = 2;
    public static final long MASK_HEART = 3;

    public static final int BORDER_WIDTH = 2;

    public static final int IMAGE_OFFSET = 8;
    public static final int IMAGE_RESOLUTION = 75;

    public static class Dynamics extends ListDynamics {
        public static final float FRICTION = 0.65f;
        public static final float SNAP_FACTOR = 7.5f;

        /**
         * Each tick moves by the larger of a momentum step and a snap step. Example: velocity 1000
         * and dt 16 give vel_dist 16; a snap distance of 10 gives 10*7.5*0.016 = 1.2, so position
         * grows by 16 and velocity drops to 650. Friction is applied once per call, whatever dt
         * is. Once momentum is smaller, velocity is zeroed and each 16 ms tick closes 12% of the
         * remaining snap distance.
         */
        @Override
        protected void onUpdate(int dt) {
            float vel_dist = velocity*(dt/1000.0f);
            float snap_dist = getDistanceToSnap()*SNAP_FACTOR*(dt/1000.0f);
            if (Math.abs(vel_dist) > Math.abs(snap_dist)) {
                position += vel_dist;
                velocity *= FRICTION;
            } else {
                velocity = 0.0f;
                position += snap_dist;
            }
        }
    }

    public static Integer[] mask_ids = {
            R.drawable.mask_rect,
            R.drawable.mask_oval,
            R.drawable.mask_circle,
            R.drawable.mask_heart
    };

    /**
     * Ids that are negative or past the array end fall back to pattern_blank; for example, 7 gives
     * pattern_blank.
     */
    public static int getResourceID(long mask_id) {
        int resource_id = R.drawable.pattern_blank;
        if (mask_id >= 0 && mask_id < mask_ids.length) {
            resource_id = mask_ids[(int)mask_id];
        }
        return resource_id;
    }

    /**
     * Returns null if decoding fails or if closing the stream throws. Otherwise it draws a
     * translucent white border and then the mask scaled over the whole 75x75 image. When vertical
     * is false, the image is turned 90 degrees about its centre, except for the heart.
     */
    public static Bitmap getMaskImage(Context context, long mask_id, boolean vertical) {
        InputStream is = context.getResources().openRawResource(getResourceID(mask_id));
        Bitmap mask;
        try {
            mask = BitmapFactory.decodeStream(is);
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                return null;
            }
        }
        if (mask == null) {
            return null;
        }
        Bitmap out = Bitmap.createBitmap(IMAGE_RESOLUTION, IMAGE_RESOLUTION, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(out);
        Paint border_paint = new Paint();
        border_paint.setColor(0x99FFFFFF);
        border_paint.setStrokeWidth(BORDER_WIDTH);
        Rect rect = new Rect(0, 0, IMAGE_RESOLUTION, IMAGE_RESOLUTION);

        // The four lines trace a square from (2,2) to (73,73), 2 px in from each edge.
        c.drawLine(BORDER_WIDTH, BORDER_WIDTH, IMAGE_RESOLUTION - BORDER_WIDTH, BORDER_WIDTH, border_paint);
        c.drawLine(IMAGE_RESOLUTION - BORDER_WIDTH, BORDER_WIDTH, IMAGE_RESOLUTION - BORDER_WIDTH, IMAGE_RESOLUTION - BORDER_WIDTH, border_paint);
        c.drawLine(IMAGE_RESOLUTION - BORDER_WIDTH, IMAGE_RESOLUTION - BORDER_WIDTH, BORDER_WIDTH, IMAGE_RESOLUTION - BORDER_WIDTH, border_paint);
        c.drawLine(BORDER_WIDTH, IMAGE_RESOLUTION - BORDER_WIDTH, BORDER_WIDTH, BORDER_WIDTH, border_paint);
        // The rotation affects only the drawBitmap call that follows; the border has already been
        // drawn.
        if (!vertical && mask_id != MASK_HEART) {
            c.rotate(90.0f, IMAGE_RESOLUTION/2, IMAGE_RESOLUTION/2);
        }
        // The rect spans the whole output, so the mask is drawn on top of the border.
        c.drawBitmap(mask, null, rect, null);
        // The decoded source is no longer needed once it is drawn into out; the caller gets only
        // out.
        mask.recycle();
        return out;
    }

    /**
     * MASK_RECT and any unknown id both get a SquareRenderer; only the ellipse, circle and heart
     * use width and height.
     */
    public static glRenderer getImageRenderer(long mask_id, float width, float height) {
        glRenderer renderer;
        if (mask_id == MASK_ELLIPSE) {
            renderer = new EllipseRenderer(ELLIPSE_SEGMENTS, width, height);
        } else if (mask_id == MASK_CIRCLE) {
            renderer = new CircleRenderer(ELLIPSE_SEGMENTS, width, height);
        } else if (mask_id == MASK_HEART) {
            renderer = new HeartRenderer(HEART_SEGMENTS, width, height);
        } else {
            renderer = new SquareRenderer();
        }
        return renderer;
    }

    /**
     * Same choice as getImageRenderer, but every frame gets PicturePortalImage.FRAME_WIDTH and the
     * fallback RectFrame also receives the size.
     */
    public static glRenderer getFrameRenderer(long mask_id, float width, float height) {
        glRenderer renderer;
        if (mask_id == MASK_ELLIPSE) {
            renderer = new EllipseFrame(ELLIPSE_SEGMENTS, width, height, PicturePortalImage.FRAME_WIDTH);
        } else if (mask_id == MASK_CIRCLE) {
            renderer = new CircleFrame(ELLIPSE_SEGMENTS, width, height, PicturePortalImage.FRAME_WIDTH);
        } else if (mask_id == MASK_HEART) {
            renderer = new HeartFrame(HEART_SEGMENTS, width, height, PicturePortalImage.FRAME_WIDTH);
        } else {
            renderer = new RectFrame(width, height, PicturePortalImage.FRAME_WIDTH);
        }
        return renderer;
    }

    /**
     * Rows reuse convertView when given and otherwise inflate ver_list_layout; an item can be null
     * if its thumbnail failed to load.
     */
    public static class MaskAdapter extends ArrayAdapter<Bitmap> {
        public MaskAdapter(Context context, ArrayList<Bitmap> mask_list) {
            super(context, 0, mask_list);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.ver_list_layout, null);
            }
            // Lookup view for data population
            ImageView list_image = (ImageView) view.findViewById(R.id.ver_list_image);
            // Populate the data into the template view using the data object
            list_image.setImageBitmap(getItem(position));
            // Return the completed view to render on screen
            return view;
        }
    }

    /**
     * Index i is passed as the mask id, so row positions equal mask ids; a failed thumbnail is
     * stored as null, which keeps later indices aligned.
     */
    public static ArrayList<Bitmap> getMaskBitmapList(Context context, boolean vertical) {
        ArrayList<Bitmap> mask_list = new ArrayList<>();
        for (int i = 0; i < mask_ids.length; i++) {
            mask_list.add(getMaskImage(context, i, vertical));
        }
        return mask_list;
    }
}
