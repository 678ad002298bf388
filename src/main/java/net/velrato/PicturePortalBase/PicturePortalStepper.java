/*
 * An abstract base that owns the per-portal render state for one portal file: a PortalRender per
 * portal, the image textures, and the frame textures keyed by frame id. Subclasses fill these
 * lists and implement init and drawFrame. The expected order is loadTextures on the GL thread,
 * then buildRenderers, then renderPortals each frame. renderPortals draws a portal's image,
 * applies that portal's transform, and recurses into the following portals (wrapping around the
 * list). It draws frames on the way back out, so each frame covers the nested images. PortalRender
 * a is built from the mask and frame of portal a-1, because its image is drawn inside a-1's
 * transform.
 */
package net.velrato.PicturePortalBase;

import android.util.Log;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

public abstract class PicturePortalStepper {
	final static float MAX_STEPS = 10000.0f;
	/**
	 * The recursion stops once the accumulated scale is at or below this value.
	 */
	final static float SMALLEST_SCALE = 0.005f;

	public static class TextureImage {
		PicturePortalFile.Image image;
		Texture texture;
	}

	public static class PortalRender {	
		public PortalRender(PicturePortalFile.Portal new_portal, Texture i_image_texture, float i_width_ratio, float i_height_ratio) {
			portal = new_portal;
			image_texture = i_image_texture;
			width_ratio = i_width_ratio;
			height_ratio = i_height_ratio;
		}

		/**
		 * Only the renderers are recycled; the textures belong to the stepper's lists and are only
		 * dereferenced here.
		 */
		public void recycle() {
			image_texture = null;
			frame_texture = null;
			
			if( frame != null ) {
				frame.recycle();
				frame = null;
			}
			if( image_renderer != null ) {
				image_renderer.recycle();
				image_renderer = null;
			}
		}
		
		/**
		 * pr is the previous portal, whose mask shapes this image and frame, while the size ratios
		 * are this portal's own. Old renderers are recycled first so a rebuild does not leak them.
		 */
		public void buildRenderers(PortalRender pr, Texture i_frame_texture) {
	    	Log.d( PicturePortalStepper.class.getName(), "Building renderers" );
			frame_texture = null;

			if( frame != null ) {
				frame.recycle();
				frame = null;
			}
			if( image_renderer != null ) {
				image_renderer.recycle();
				image_renderer = null;
			}
			
	    	image_renderer = PicturePortalMasks.getImageRenderer(pr.portal.mask, width_ratio, height_ratio);

	    	// Without a frame texture there is no frame renderer, and renderFrame then draws
	    	// nothing.
	    	if( i_frame_texture != null ) {
		    	frame = PicturePortalMasks.getFrameRenderer(pr.portal.mask, width_ratio, height_ratio);
		    	frame.setColor(pr.portal.getFrameColor());
		    	frame_texture = i_frame_texture;
				Log.d( PicturePortalStepper.class.getName(), "Loaded Frame Texture" );
	    	}
		}

		public void setFrameColor(int color) {
			if( frame != null ) {
				frame.setColor(color);
			}
		}
		
		/**
		 * buildRenderers must have run first, since image_renderer starts null.
		 */
		public void renderImage(GL10 gl, float alpha) {
			image_texture.bind(gl);			
	    	image_renderer.setAlpha(alpha);
	    	image_renderer.onRender(gl);
		}

		public void renderFrame(GL10 gl, float alpha) {
			if( frame != null ) {
				frame_texture.bind(gl);
				frame.setAlpha(alpha);
				frame.onRender(gl);
			}
		}
		
		/**
		 * Order is translate, rotate about -z, then uniform scale. The scale is returned so the
		 * caller can multiply it into the depth scale.
		 */
		public float spacial(GL10 gl) {
			gl.glTranslatef(portal.offset_x, portal.offset_y, 0);
			gl.glRotatef(portal.rotation, 0, 0, -1);			
			gl.glScalef(portal.scale, portal.scale, portal.scale);
			
			return portal.scale;
		}

		/**
		 * Undoes spacial in reverse order: inverse scale, the same angle about +z, then the
		 * negative offset. It needs a non-zero scale.
		 */
		public void inverseSpacial(GL10 gl) {
			gl.glScalef(1.0f/portal.scale, 1.0f/portal.scale, 1.0f/portal.scale);						
			gl.glRotatef(portal.rotation, 0, 0, 1);					
			gl.glTranslatef(-portal.offset_x, -portal.offset_y, 0);
		}

		public glRenderer image_renderer = null;
		public Texture image_texture;
		
		public glRenderer frame = null;
		public Texture frame_texture;
		int frame_id;
		
		public PicturePortalFile.Portal portal;
		
		float width_ratio, height_ratio;		
	}
	
	PicturePortalStepper() {
		portal_tracker = new PicturePortalTracker();
		portal_renderers = new ArrayList<PortalRender>();
		textures = new ArrayList<TextureImage>();
		frame_textures = new SparseArray<Texture>();		
	}

	public abstract void init();
	
	public abstract void drawFrame(GL10 gl, long current_time);

	/**
	 * The matrix is pushed before the transform so popping restores the caller's space. The frame
	 * is then drawn in the parent space after all nested images. With every scale 0.5, this_scale
	 * is 0.5^8 ≈ 0.0039 at the eighth level, so recursion stops there even with a larger tail.
	 */
	public void renderPortals(GL10 gl, int current_portal, int tail, float parent_scale, float tail_transparency) {
		gl.glPushMatrix();		
		PortalRender portal_render = portal_renderers.get(current_portal);

		// Render the real image
		portal_render.renderImage(gl, 1);

		// Apply the next spacial transform
		float this_scale = parent_scale * portal_render.spacial(gl);
		
		// Are we at the end of the line yet?
		if( tail != 0 && this_scale > SMALLEST_SCALE) {			
			int next_portal = current_portal + 1;
			if( next_portal >= portal_renderers.size() ) {
				next_portal = 0;
			}
			
			// Nested frames are always opaque; only the outermost frame uses the caller's
			// tail_transparency.
			renderPortals(gl, next_portal, tail - 1, this_scale, 1 /*transparency*/);
		}
		
		// Undo the spacial transform
		gl.glPopMatrix();
		
		// Render the frame/mask
		portal_render.renderFrame(gl, tail_transparency);
	}

	/**
	 * Must run on the GL thread with a current context. The null checks let it run after recycle
	 * without failing.
	 */
	public void loadTextures(GL10 gl) {
    	Log.d( PicturePortalStepper.class.getName(), "PicturePortalStepper - loadTextures(): Start" );
    	if( textures != null ) {
	    	for( int a=0; a < textures.size(); ++a ) {
	    		textures.get(a).texture.load(gl);
	    	}
    	}

    	if( frame_textures != null ) {
	    	for( int a=0; a < frame_textures.size(); ++a ) {
                frame_textures.valueAt(a).load(gl);
	    	}
    	}

    	Log.d( PicturePortalStepper.class.getName(), "PicturePortalStepper - loadTextures(): Done" );
    }
	
	/**
	 * The lists are set to null afterwards, so the stepper must be refilled before it can build or
	 * render again.
	 */
	public void recycle() {
		if( portal_renderers != null ) {
	    	for( int a=0; a < portal_renderers.size(); ++a ) {
	    		portal_renderers.get(a).recycle();
	    	}
	    	portal_renderers = null;			
		}

		if( textures != null ) {
	    	for( int a=0; a < textures.size(); ++a ) {
	    		textures.get(a).texture.recycle();
	    	}
	    	textures = null;
		}

		if( frame_textures != null ) {
	    	for( int a=0; a < frame_textures.size(); ++a ) {
	    		frame_textures.valueAt(a).recycle();
	    	}
	    	frame_textures = null;
		}
	}

	public void buildRenderers() {
    	for( int a=0; a < portal_renderers.size(); ++a ) {
    		// Renderer a takes its mask and frame from portal a-1, and portal 0 wraps to the last
    		// portal.
    		int lookup = a-1;
    		if( lookup < 0 ) {
    			lookup = portal_renderers.size() - 1;
    		}
    		
    		PortalRender pr = portal_renderers.get(lookup);
        	Log.d( PicturePortalStepper.class.getName(), "PicturePortalStepper - buildRenderers(): FrameID=" + pr.portal.getFrameID() );
    	
        	// Returns null when no texture is stored for that frame id, which builds that renderer
        	// without a frame.
        	Texture t = frame_textures.get(pr.portal.getFrameID());
    		portal_renderers.get(a).buildRenderers(pr, t);
    	}
	}

	/**
	 * Uses the same a-1 pairing as buildRenderers, so colours follow the portal whose frame is
	 * drawn.
	 */
	public void updateFrameColors() {
    	for( int a=0; a < portal_renderers.size(); ++a ) {
    		int lookup = a-1;
    		if( lookup < 0 ) {
    			lookup = portal_renderers.size() - 1;
    		}
    		
    		PortalRender pr = portal_renderers.get(lookup);    	
			portal_renderers.get(a).setFrameColor(pr.portal.getFrameColor());
    	}
	}
	
	public PicturePortalTracker portal_tracker;	
	public List<PortalRender> portal_renderers;
	public List<TextureImage> textures;
	public SparseArray<Texture> frame_textures;
}
