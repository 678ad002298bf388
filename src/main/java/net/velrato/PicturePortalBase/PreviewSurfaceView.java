/*
 * A GLSurfaceView bound to one PicturePortalRenderer for its whole life. Constructors used by
 * layout inflation start it with an empty portal id, and setPortal later switches the portal with
 * rendering paused around the change. getStepper exposes the renderer's current stepper.
 */
package net.velrato.PicturePortalBase;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

public class PreviewSurfaceView extends GLSurfaceView {	
	protected final PicturePortalRenderer renderer;
	
    public PreviewSurfaceView(Context context) {
    	super(context);
    	// RGBA 8 bits each and a 16-bit depth buffer; GLSurfaceView requires this call before
    	// setRenderer.
    	setEGLConfigChooser(8, 8, 8, 8, 16, 0);
    	renderer = new PicturePortalRenderer(this.getContext(), "", PicturePortalImage.DEFAULT_IMAGE_QUALITY, false);
		setRenderer(renderer);
    }
    
    public PreviewSurfaceView(Context context, AttributeSet attrs) {
    	super(context, attrs);
    	setEGLConfigChooser(8, 8, 8, 8, 16, 0);
    	renderer = new PicturePortalRenderer(this.getContext(), "", PicturePortalImage.DEFAULT_IMAGE_QUALITY, false);
		setRenderer(renderer);
    }
    
    public PreviewSurfaceView(Context context, String portal_id, int image_quality) {
    	super(context);
    	setEGLConfigChooser(8, 8, 8, 8, 16, 0);
    	renderer = new PicturePortalRenderer(context, portal_id, image_quality, false);
		setRenderer(renderer);
    }
    
    public void setPortal(String portal_id, int image_quality, boolean edit_stepper) {
        // Pausing stops the render thread so the renderer is not drawing while its portal is
        // replaced.
        onPause();
        renderer.setPortal(this.getContext(), portal_id, image_quality, edit_stepper);
        onResume();
    }

    public PicturePortalStepper getStepper() {
    	return renderer.getStepper();
    }
}
