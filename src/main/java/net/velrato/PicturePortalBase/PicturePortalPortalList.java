/*
 * Groups the bitmaps that belong to one portal id. addImage skips nulls, so recycle can call
 * recycle on each stored bitmap without a check. Dynamics gives the portal list momentum scrolling
 * that ends by easing onto a snap point.
 */
package net.velrato.PicturePortalBase;

import android.graphics.Bitmap;

import java.util.ArrayList;

public class PicturePortalPortalList {
        public String portal_id;
        public ArrayList<Bitmap> images = new ArrayList<>();

        public static class Dynamics extends ListDynamics {
                public static final float FRICTION = 0.65f;
                public static final float SNAP_FACTOR = 7.5f;

                @Override
                protected void onUpdate(int dt) {
                        float vel_dist = velocity * (dt / 1000.0f);
                        float snap_dist = getDistanceToSnap() * SNAP_FACTOR * (dt / 1000.0f);
                        if (Math.abs(vel_dist) > Math.abs(snap_dist)) {
                                position += vel_dist;
                                velocity *= FRICTION;
                        } else {
                                velocity = 0.0f;
                                position += snap_dist;
                        }
                }
        }

        public PicturePortalPortalList(String id) {
                portal_id = id;
        }

        /**
         * A null bitmap is dropped silently, so the list size can be smaller than the number of
         * calls.
         */
        public void addImage(Bitmap bitmap) {
                if (bitmap != null) {
                        images.add(bitmap);
                }
        }

        /**
         * Recycles every bitmap but leaves them in images, so nothing in the list should be drawn
         * afterwards.
         */
        public void recycle() {
                for (int i = 0; i < images.size(); i++) {
                        images.get(i).recycle();
                }
        }
}
