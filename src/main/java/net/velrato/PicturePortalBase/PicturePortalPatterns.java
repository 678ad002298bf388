/*
 * Makes tinted 75x75 button thumbnails of the frame patterns for a list, and maps a frame id to
 * its pattern drawable. The renderer also uses getResourceID to load pattern textures by frame id.
 * createPatternBitmaps calls getButtonImage once per pattern, and PatternAdapter shows the
 * resulting bitmaps. Dynamics gives the list its momentum-then-snap scrolling.
 */
package net.velrato.PicturePortalBase;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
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

public class PicturePortalPatterns {
    /**
     * The pattern is drawn 8 px in from each edge; the border sits 3 px in and is 2 px wide.
     */
    static final int BUTTON_IMAGE_OFFSET = 8;
    static final int BUTTON_IMAGE_RESOLUTION = 75;
    static final int BUTTON_IMAGE_BORDER = 3;
    static final int BUTTON_IMAGE_BORDER_WIDTH = 2;

    public static class Dynamics extends ListDynamics {
        public static final float FRICTION = 0.65f;
        public static final float SNAP_FACTOR = 7.5f;

        @Override
        protected void onUpdate(int dt) {
            // Same rule as the mask list: move by momentum while it beats the snap step of 7.5
            // times the snap distance per second, then drop velocity and ease into the snap
            // position.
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

    /**
     * The index into this array is the frame id stored with each portal. Index 0 is also what
     * out-of-range ids resolve to.
     */
    public static Integer[] pattern_ids = {
            R.drawable.pattern_blank,
            R.drawable.pattern_thin_line,
            R.drawable.pattern_thick_line,
            R.drawable.pattern_cloud,
            R.drawable.pattern_large_heart,
            R.drawable.pattern_heart_string,
            R.drawable.pattern_squiggly_line,
            R.drawable.pattern_rope,
            R.drawable.pattern_sun,
            R.drawable.pattern_chain,
            R.drawable.pattern_stars,
            R.drawable.pattern_saw,
            R.drawable.pattern_circles,
            R.drawable.pattern_mustache,
            R.drawable.pattern_bird,
            R.drawable.pattern_men

    };

    /**
     * Any id outside 0..15 gives pattern_blank, the same drawable as id 0.
     */
    public static int getResourceID(int frame_id) {
        int resource_id = R.drawable.pattern_blank;
        if (frame_id >= 0 && frame_id < pattern_ids.length) {
            resource_id = pattern_ids[frame_id];
        }
        return resource_id;
    }

    // Build a bordered button image of the pattern at the given index, tinted with the given color
    public static Bitmap getButtonImage(Context context, int index, int color) {
        // Returns null if decoding fails or if closing the stream throws an IOException.
        InputStream is = context.getResources().openRawResource(getResourceID(index));
        Bitmap frame;
        try {
            frame = BitmapFactory.decodeStream(is);
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                return null;
            }
        }
        if (frame == null) {
            return null;
        }

        Bitmap button_image = Bitmap.createBitmap(BUTTON_IMAGE_RESOLUTION, BUTTON_IMAGE_RESOLUTION, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(button_image);
        Paint border_paint = new Paint();
        border_paint.setColor(0x99FFFFFF);
        border_paint.setStrokeWidth(BUTTON_IMAGE_BORDER_WIDTH);
        // The destination spans 8..67 on both axes, so the pattern is scaled into 59x59 px inside
        // the border square at 3..72.
        Rect rect = new Rect(
                BUTTON_IMAGE_OFFSET, BUTTON_IMAGE_OFFSET,
                BUTTON_IMAGE_RESOLUTION - BUTTON_IMAGE_OFFSET,
                BUTTON_IMAGE_RESOLUTION - BUTTON_IMAGE_OFFSET);

        // The four lines below close a square border from (3,3) to (72,72).
        c.drawLine(
                BUTTON_IMAGE_BORDER, BUTTON_IMAGE_BORDER,
                BUTTON_IMAGE_RESOLUTION - BUTTON_IMAGE_BORDER, BUTTON_IMAGE_BORDER, border_paint);
        c.drawLine(
                BUTTON_IMAGE_RESOLUTION - BUTTON_IMAGE_BORDER, BUTTON_IMAGE_BORDER,
                BUTTON_IMAGE_RESOLUTION - BUTTON_IMAGE_BORDER, BUTTON_IMAGE_RESOLUTION - BUTTON_IMAGE_BORDER, border_paint);
        c.drawLine(
                BUTTON_IMAGE_RESOLUTION - BUTTON_IMAGE_BORDER, BUTTON_IMAGE_RESOLUTION - BUTTON_IMAGE_BORDER,
                BUTTON_IMAGE_BORDER, BUTTON_IMAGE_RESOLUTION - BUTTON_IMAGE_BORDER, border_paint);
        c.drawLine(
                BUTTON_IMAGE_BORDER, BUTTON_IMAGE_RESOLUTION - BUTTON_IMAGE_BORDER,
                BUTTON_IMAGE_BORDER, BUTTON_IMAGE_BORDER, border_paint);

        Paint bitmap_paint = new Paint();
        // LightingColorFilter scales each channel by the matching channel of color over 255, then
        // adds 1 to blue. A white pattern pixel therefore comes out close to color itself.
        bitmap_paint.setColorFilter(new LightingColorFilter(color, 1));
        c.drawBitmap(frame, null, rect, bitmap_paint);
        // The decoded source is released once it is drawn into button_image.
        frame.recycle();
        return button_image;
    }

    /**
     * Index i is the frame id, and a failed image stays in place as null, so positions still match
     * pattern_ids.
     */
    public static ArrayList<Bitmap> createPatternBitmaps(Context context, int color) {
        ArrayList<Bitmap> pattern_bitmaps = new ArrayList<>();
        for (int i = 0; i < pattern_ids.length; i++) {
            pattern_bitmaps.add(getButtonImage(context, i, color));
        }
        return pattern_bitmaps;
    }

    public static class PatternAdapter extends ArrayAdapter<Bitmap> {
        public PatternAdapter(Context context, ArrayList<Bitmap> pattern_list) {
            super(context, 0, pattern_list);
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
}
