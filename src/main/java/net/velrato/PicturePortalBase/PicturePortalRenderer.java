/*
 * Loads a portal file named "<portal_id>.pp" into a stepper and draws it on a GLSurfaceView. Load
 * picks the stepper type from the file's mode, or an edit stepper. It pairs each portal with image
 * i, sets up shared frame textures, and falls back to one built-in picture when any part fails to
 * load. onSurfaceCreated sets GL state and uploads the stepper's textures. onSurfaceChanged sets
 * up a 2D projection, and onDrawFrame caps drawing near 30 fps while advancing the stepper.
 */
package net.velrato.PicturePortalBase;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.util.Log;

import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class PicturePortalRenderer implements GLSurfaceView.Renderer {
    /**
     * Per-frame step count passed to the stepper is speed_value times this value.
     */
    private static final long SPEED_MULTIPLIER = 2;
    private static final long EDIT_SPEED_VALUE = 300;

    private PicturePortalStepper stepper;
    private String portal_id;
    private long speed_value;
    /**
     * Time at which the previous frame started; onDrawFrame measures the gap from here.
     */
    private long start_time = System.currentTimeMillis();

    /**
     * Loading happens here, before any GL surface exists; the textures are only uploaded to GL
     * when onSurfaceCreated calls loadTextures.
     */
    protected PicturePortalRenderer(Context context, String i_portal_id, int image_quality, boolean edit_stepper) {
        super();
        portal_id = i_portal_id;
        Load(context, PicturePortalImage.getImageQuality(image_quality), edit_stepper);
    }

    /**
     * Replaces the portal: Load recycles the old stepper first. loadTextures is not called from
     * here.
     */
    protected void setPortal(Context context, String i_portal_id, int image_quality, boolean edit_stepper) {
        portal_id = i_portal_id;
        Load(context, PicturePortalImage.getImageQuality(image_quality), edit_stepper);
    }

    protected PicturePortalStepper getStepper() {
        return stepper;
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // If less than 33 ms have passed since the last frame, the thread sleeps for the rest; for
        // example, dt 10 sleeps 23 ms. This caps the rate near 30 frames per second.
        long dt = System.currentTimeMillis() - start_time;
        if (dt < 33) {
            try {
                Thread.sleep(33-dt);
            } catch (InterruptedException e) {
                // nothing to do
            }
        }
        // Taken after the sleep, so the next gap is measured from the real start of this frame.
        start_time = System.currentTimeMillis();
        gl.glClearColor(0, 0, 0, 0.5f);
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
        gl.glLoadIdentity();
        if (stepper != null) {
            // The step count is fixed per frame, not scaled by elapsed time; a file speed of 5
            // gives 10 steps each frame.
            stepper.drawFrame(gl, speed_value * SPEED_MULTIPLIER);
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        gl.glViewport(0, 0, width, height);

        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();

        float screen_x_units = 1.0f;
        float screen_y_units = 1.0f;

        // The shorter side always spans one unit, centred on zero. For 1920x1080, x_units is 1.78,
        // so x runs from -0.89 to 0.89 and y from -0.5 to 0.5.
        if (height < width) {
            screen_x_units = (float)width/(float)height;
            screen_y_units = 1.0f;
        } else {
            screen_x_units = 1.0f;
            screen_y_units = (float)height/(float)width;
        }

        GLU.gluOrtho2D(gl,
                -screen_x_units/2,
                screen_x_units/2,
                -screen_y_units/2,
                screen_y_units/2);

        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadIdentity();
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        if (gl != null) {
            gl.glClearColor(0, 0, 0, 0.5f);
            gl.glEnable(GL10.GL_TEXTURE_2D);
            gl.glShadeModel(GL10.GL_SMOOTH);
            gl.glClearDepthf(1.0f);
            gl.glDepthFunc(GL10.GL_LEQUAL);
            gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST);

            // Source-alpha blending lets frames and images drawn with alpha show what lies behind
            // them.
            gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
            gl.glEnable(GL10.GL_BLEND);

            if (stepper != null) {
                stepper.loadTextures(gl);
            }
        }
    }

    /**
     * If options, images or portals fail to load, a single default portal is built instead, with
     * speed 5.
     */
    private void Load(Context context, int image_resolution, boolean edit_stepper) {
        Log.d(PicturePortalRenderer.class.getName(), "Load - Started");
        if (stepper != null) {
            stepper.recycle();
            stepper = null;
        }
        // Load portals, options and textures
        PicturePortalFile.PortalOptions portal_options = PicturePortalFile.loadOptions(portal_id + ".pp");
        ArrayList<PicturePortalFile.Image> images = PicturePortalFile.loadImages(portal_id + ".pp", image_resolution);
        ArrayList<PicturePortalFile.Portal> portals = PicturePortalFile.loadPortals(portal_id + ".pp");

        // Create and configure a stepper
        if (portal_options != null && images != null && portals != null) {
            // The speed is taken from the file first; edit mode then overrides it with
            // EDIT_SPEED_VALUE.
            speed_value = portal_options.speed;
            Log.d(PicturePortalRenderer.class.getName(), "Load - Got Options");
            if (edit_stepper) {
                stepper = new EditStepper();
                speed_value = EDIT_SPEED_VALUE;
                String name = PicturePortalFile.loadName(portal_id + ".pp");
                EditStepper portal_stepper = (EditStepper)stepper;
                portal_stepper.setOptions(name, portal_options.speed, portal_options.mode);
                // In edit mode every pattern id, 0 to 15, gets a texture up front, so any frame
                // chosen in the editor already has one.
                for (int i = 0; i < PicturePortalPatterns.pattern_ids.length; i++) {
                    stepper.frame_textures.put(i, new Texture());
                    stepper.frame_textures.get(i).setBitmap(context, PicturePortalPatterns.getResourceID(i));
                }
            } else {
                // Any mode other than the two reverse modes gets a forward stepper.
                if (portal_options.mode == PicturePortalFile.PortalOptions.MODE_REVERSE) {
                    stepper = new PicturePortalReverseStepper();
                } else if (portal_options.mode == PicturePortalFile.PortalOptions.MODE_FORWARD_REVERSE) {
                    stepper = new PicturePortalForwardReverseStepper();
                } else {
                    stepper = new PicturePortalForwardStepper();
                }
            }
            Log.d(PicturePortalRenderer.class.getName(), "Load - Created stepper");
            if (stepper != null) {
                Log.d(PicturePortalRenderer.class.getName(), "Load - Stepper is valid");
                // Load portals into stepper
                for (int i = 0; i < portals.size(); i++) {
                    Log.d(PicturePortalRenderer.class.getName(), "Load - Portal " + i);
                    // Move offsets into OpenGL space, centred on zero
                    portals.get(i).offset_x -= 0.5f;
                    portals.get(i).offset_y = 0.5f - portals.get(i).offset_y;

                    PicturePortalStepper.TextureImage ti = new PicturePortalStepper.TextureImage();
                    ti.image = images.get(i);
                    ti.texture = new Texture();
                    // The bitmap goes to the texture and the image keeps only its sizes; the
                    // fallback below also calls getWidthRatio with a null bitmap.
                    ti.texture.setBitmap(ti.image.bitmap);
                    ti.image.bitmap = null;
                    stepper.textures.add(ti);
                    // Frame textures are keyed by frame id and shared, so portals with the same
                    // frame load its pattern only once.
                    int frame_key = portals.get(i).getFrameID();
                    if (stepper.frame_textures.get(frame_key) == null) {
                        Log.d(PicturePortalRenderer.class.getName(), "Load - Adding frame key " + frame_key);
                        stepper.frame_textures.put(frame_key, new Texture());
                        stepper.frame_textures.get(frame_key).setBitmap(context, PicturePortalPatterns.getResourceID(frame_key));
                    }
                    Log.d(PicturePortalRenderer.class.getName(), "Load - Adding to stepper");
                    PicturePortalStepper.TextureImage ti2 = stepper.textures.get(i);
                    stepper.portal_renderers.add(new PicturePortalStepper.PortalRender(portals.get(i), ti2.texture, ti2.image.getWidthRatio(), ti2.image.getHeightRatio()));
                }
                // Runs only after every portal has been added to portal_renderers.
                stepper.buildRenderers();
                stepper.init();
            }
        } else {
            if (stepper != null) {
                stepper.recycle();
                stepper = null;
            }
            // Fallback: one portal showing the built-in picture_portal drawable, with frame 0
            // (pattern_blank).
            stepper = new PicturePortalForwardStepper();
            // Make some default portals, because we don't have any
            PicturePortalStepper.TextureImage ti = new PicturePortalStepper.TextureImage();
            ti.image = new PicturePortalFile.Image();
            ti.image.bitmap = null;
            ti.texture = new Texture();
            ti.image.height = 256;
            ti.image.width = 256;
            ti.texture.setBitmap(context, R.drawable.picture_portal);
            stepper.textures.add(ti);
            stepper.frame_textures.put(0, new Texture());
            stepper.frame_textures.get(0).setBitmap(context, PicturePortalPatterns.getResourceID(0));
            PicturePortalFile.Portal p = new PicturePortalFile.Portal(0.0f, 0.0f, 45.0f, 0.38f, 0, 0);
            stepper.portal_renderers.add(new PicturePortalStepper.PortalRender(p, ti.texture, ti.image.getWidthRatio(), ti.image.getHeightRatio()));
            stepper.portal_renderers.get(0).buildRenderers(stepper.portal_renderers.get(0), null);
            speed_value = 5;
            stepper.init();
        }
    }

    /**
     * Recycles and drops the stepper; a second call finds it null and does nothing.
     */
    public void release() {
        Log.d(PicturePortalRenderer.class.getName(), "release - Started");
        if (stepper != null) {
            stepper.recycle();
            stepper = null;
        }
        Log.d(PicturePortalRenderer.class.getName(), "release - done");
    }
}
