/*
 * Holds one picture row: the portal id and index it belongs to, plus its bitmap. Dynamics gives
 * the list momentum scrolling that settles on a snap position.
 */
package net.velrato.PicturePortalBase;

import android.graphics.Bitmap;

public class PicturePortalPictureList {
    public String portal_id;
    public int index;
    public Bitmap image;

    public static class Dynamics extends ListDynamics {
        public static final float FRICTION = 0.65f;
        public static final float SNAP_FACTOR = 7.5f;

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

    /**
     * image is not set here and stays null until a caller assigns it.
     */
    public PicturePortalPictureList(String id, int i_index) {
        portal_id = id;
        index = i_index;
    }
}
