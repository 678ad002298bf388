/*
 * Draws a picture clipped to a mask shape, plus a textured frame around it, into a GLSurfaceView.
 * The renderer keeps its own copy of the picture bitmap together with the mask, frame id and
 * aspect ratios, and PicturePortalMasks turns the mask and ratios into two glRenderer meshes, one
 * for the image and one for the frame. Each onDrawFrame builds textures from the picture and from
 * the frame pattern resource, binds each before its mesh renders, then unloads and recycles them,
 * so no GL texture outlives a frame. The one-argument constructor leaves the image and meshes
 * unset, so changeImage must be called before drawing.
 */
package net.velrato.PicturePortalBase;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;

import java.lang.ref.WeakReference;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class FrameRenderer implements GLSurfaceView.Renderer
	{
	/**
	 * Held weakly so the renderer does not keep the Context alive; when get() returns null, the
	 * frame texture cannot be loaded and that drawing is skipped.
	 */
	private WeakReference<Context> context_weak;
	
	/**
	 * Compared in changeFrame to decide whether both meshes must be rebuilt.
	 */
	private long mask;
	private glRenderer image_render;
	private glRenderer frame_render;
	/**
	 * Owned by this renderer and released in recycle().
	 */
	private Bitmap image;
	private int frame_id;
	/**
	 * Aspect ratios of the current image, kept so changeFrame can rebuild meshes for a new mask
	 * without a new image.
	 */
	private float width, height;
	
	private int render_mode = RENDER_ALL;
	public static final int RENDER_ALL = 0;
	public static final int RENDER_IMAGE_ONLY = 1;
	public static final int RENDER_FRAME_ONLY = 2;
	
	FrameRenderer(Context context)
		{
		context_weak = new WeakReference<Context>(context);
		}
	FrameRenderer(Context context, PicturePortalFile.Image i_image, PicturePortalFile.Portal portal)
		{
		context_weak = new WeakReference<Context>(context);
		
		// An immutable ARGB_8888 copy, so the renderer's bitmap stays valid whatever the caller
		// later does with its own.
		image = i_image.bitmap.copy(Bitmap.Config.ARGB_8888, false);
		mask = portal.mask;
		frame_id = portal.getFrameID();
		width = i_image.getWidthRatio();
		height = i_image.getHeightRatio();
		
		image_render = PicturePortalMasks.getImageRenderer(mask, width, height);
		frame_render = PicturePortalMasks.getFrameRenderer(mask, width, height);
		frame_render.setColor(portal.getFrameColor());
		}
	public void changeImage(PicturePortalFile.Image i_image, PicturePortalFile.Portal portal)
		{
		// Releases the previous meshes and bitmap before they are replaced.
		recycle();
		
		image = i_image.bitmap.copy(Bitmap.Config.ARGB_8888, false);
		mask = portal.mask;
		frame_id = portal.getFrameID();
		width = i_image.getWidthRatio();
		height = i_image.getHeightRatio();
		
		image_render = PicturePortalMasks.getImageRenderer(mask, width, height);
		frame_render = PicturePortalMasks.getFrameRenderer(mask, width, height);
		frame_render.setColor(portal.getFrameColor());
		}
	/**
	 * Rebuilds meshes only when the mask differs, reusing the width and height ratios of the last
	 * image; the colour is applied every time.
	 */
	public void changeFrame(PicturePortalFile.Portal portal)
		{
		// If the mask has changed then create a new image render and frame render.
		if (mask != portal.mask)
			{
			mask = portal.mask;
			if (image_render != null) image_render.recycle();
			image_render = PicturePortalMasks.getImageRenderer(mask, width, height);
			if (frame_render != null) frame_render.recycle();
			frame_render = PicturePortalMasks.getFrameRenderer(mask, width, height);
			}
		// If the frame id has changed then store the new one.
		if (frame_id != portal.getFrameID())
			{
			frame_id = portal.getFrameID();
			}
		
		frame_render.setColor(portal.getFrameColor());
		}
	
	public void setFrameColor(int color)
		{
		frame_render.setColor(color);
		}
	
	@Override
	public void onDrawFrame(GL10 gl)
		{
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
		gl.glLoadIdentity();
		// With a scale of 7/8, a mesh spanning x from -0.5 to 0.5 covers -0.4375 to 0.4375,
		// leaving a margin on each side.
		gl.glScalef(7f / 8f, 7f / 8f, 7f / 8f); // Draw everything at 7/8 size.
				
		if (render_mode == RENDER_ALL) // Render both image and frame.
			{
			Context context = context_weak.get();
			if (context != null)
				{
				// Textures are uploaded fresh every frame and destroyed at the end, so nothing has
				// to be rebuilt when the GL surface is recreated.
				Texture image_tex = new Texture();
				image_tex.setBitmap(image);
				image_tex.load(gl);
			
				Texture frame_tex = new Texture();
				frame_tex.setBitmap(context, PicturePortalPatterns.getResourceID(frame_id));
				frame_tex.load(gl);
			
				// Image first, then frame; with blending on, the frame's opaque parts are drawn
				// over the image.
				image_tex.bind(gl);
				image_render.onRender(gl);
				frame_tex.bind(gl);
				frame_render.onRender(gl);
			
				image_tex.unload(gl);
				image_tex.recycle();
				frame_tex.unload(gl);
				frame_tex.recycle();
				}
			}
		else if (render_mode == RENDER_IMAGE_ONLY) // Render only the image.
			{
			// Needs no Context, because only the stored bitmap is used.
			Texture image_tex = new Texture();
			image_tex.setBitmap(image);
			image_tex.load(gl);
			
			image_tex.bind(gl);
			image_render.onRender(gl);
			
			image_tex.unload(gl);
			image_tex.recycle();			
			}
		else if (render_mode == RENDER_FRAME_ONLY) // Render only the frame.
			{
			Context context = context_weak.get();
			if (context != null)
				{
				Texture frame_tex = new Texture();
				frame_tex.setBitmap(context, PicturePortalPatterns.getResourceID(frame_id));
				frame_tex.load(gl);
			
				frame_tex.bind(gl);
				frame_render.onRender(gl);
				
				frame_tex.unload(gl);
				frame_tex.recycle();
				}
			}
		}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height)
		{
		gl.glViewport(0, 0, width, height);
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
	
		float left = -0.5f;
		float right = 0.5f;
			
		// The horizontal extent is fixed at one unit and the vertical follows the aspect ratio,
		// e.g. 1080 by 1920 gives 1.778, so top is 0.889 and bottom is -0.889.
		float newHeight = (1.0f * height) / width;
	
		float top = newHeight / 2;
		float bottom = -newHeight / 2;
		
		GLU.gluOrtho2D(gl, left, right, bottom, top);
	
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();
		}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config)
		{
		// Transparent black, so areas outside the meshes stay clear.
		gl.glClearColor(0, 0, 0, 0);
		
		gl.glEnable(GL10.GL_TEXTURE_2D);	 	
	     
		gl.glShadeModel(GL10.GL_SMOOTH);
		gl.glClearDepthf(1.0f);
		gl.glDepthFunc(GL10.GL_LEQUAL);
		gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST);
		
		// Standard alpha blending, letting transparent texels of the frame show the image beneath.
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		gl.glEnable(GL10.GL_BLEND);
		}
	
	/**
	 * Expects one of the RENDER_ constants; any other value makes onDrawFrame only clear the
	 * screen.
	 */
	public void setRenderMode(int mode)
		{
		render_mode = mode;
		}
	
	/**
	 * Each field is nulled after release, so calling this again does nothing.
	 */
	public void recycle()
		{
		if (image_render != null)
			{
			image_render.recycle();
			image_render = null;
			}
		if (frame_render != null)
			{
			frame_render.recycle();
			frame_render = null;
			}
		if (image != null)
			{
			image.recycle();
			image = null;
			}
		}
	}
