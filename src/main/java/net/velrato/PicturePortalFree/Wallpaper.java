/*
 * A live wallpaper service whose engine runs a periodic check. The check runs once when the engine
 * is created and then reschedules itself, until onDestroy removes it. On each run, for any status
 * value other than 2, if the stored wall time is over, the "wallpaper_portal" setting is
 * overwritten. When the engine sees a change to that key, it records the current wall time.
 */
package net.velrato.PicturePortalFree;

import android.content.SharedPreferences;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import net.velrato.PicturePortalBase.PicturePortalWallpaper;

public class Wallpaper extends PicturePortalWallpaper {

    public Wallpaper() {
    }

    @Override
    public WallpaperService.Engine onCreateEngine() {
        return new Eng();
    }

    protected class Eng extends PicturePortalEngine {
        // Run handler every hour
        private static final int INTERVAL = 1000 * 60 * 60;
        /**
         * The no-argument Handler posts to the looper of the thread that builds the engine.
         */
        Handler handler = new Handler();

        Runnable handler_task = new Runnable() {
            @Override
            public void run() {
                PicturePortalStatus status = new PicturePortalStatus(getApplicationContext());
                if (status.getStatus() != 2) {
                    if (status.isWallTimeOver()) {
                        SharedPreferences settings = getSharedPreferences("net.velrato.PicturePortal", 0);
                        settings.edit().putString("wallpaper_portal", "").apply();
                    }
                }
                // The task schedules itself again each time, so one call starts an hourly chain
                // that stops only when its callbacks are removed.
                handler.postDelayed(handler_task, INTERVAL);
                status.dispose();
            }
        };


        protected Eng() {
            // EMPTY
        }


        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
            // Calling run() directly does the first check at once instead of waiting an hour, and
            // it also starts the chain.
            handler_task.run();
        }


        @Override
        public void onDestroy() {
            // Removing pending callbacks before the parent's teardown stops the chain from running
            // on a destroyed engine.
            handler.removeCallbacks(handler_task);
            super.onDestroy();
        }


        @Override
        public void onSharedPreferenceChanged (SharedPreferences prefs, String key) {
            // contentEquals throws on a null key, so this relies on callers passing a non-null
            // key.
            if ("wallpaper_portal".contentEquals(key)) {
                PicturePortalStatus status = new PicturePortalStatus(getApplicationContext());
                status.setWallTimeNow();
                status.dispose();
            }
            super.onSharedPreferenceChanged(prefs, key);
        }


    }
}
