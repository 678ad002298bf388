/*
 * Lets a live wallpaper draw with OpenGL through a GLSurfaceView whose getHolder returns the
 * wallpaper engine's SurfaceHolder, so GL output lands on the wallpaper surface. The view is
 * created in the engine's onCreate, so setRenderer and setEGLContextClientVersion must be called
 * after that. Visibility changes resume or pause the view only once a renderer has been set, and
 * onDestroy detaches the view to stop its rendering.
 */
package net.velrato.PicturePortalBase;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

abstract public class GLSurfaceWallpaperService extends WallpaperService
	{
	// ==================================================================================
	// Public classes.
	// ==================================================================================
	public class GLEngine extends Engine
		{
		/**
		 * Created in onCreate; setRenderer and setEGLContextClientVersion use it without a null
		 * check.
		 */
		public WallpaperGLSurfaceView gl_surface_view;
		protected boolean renderer_set = false;
		
		@Override
		public void onCreate(SurfaceHolder surfaceHolder)
			{
	       super.onCreate(surfaceHolder);
	       gl_surface_view = new WallpaperGLSurfaceView(GLSurfaceWallpaperService.this);
			}
		
		@Override
		public void onVisibilityChanged(boolean visible)
			{
			super.onVisibilityChanged(visible);
			// Pausing or resuming is skipped until setRenderer has run.
			if (renderer_set)
				{
		       if (visible)
		    	   {
		           gl_surface_view.onResume();
		    	   }
		       else
		    	   {
		    	   // Previews are not paused here; onDestroy() detaches the view instead.
		           if (!isPreview())
		        	   {
		        	   gl_surface_view.onPause();
		        	   }
		    	   }
				}
			}
		
	    @Override
	    public void onDestroy()
	    	{
	        super.onDestroy();
	        gl_surface_view.onDestroy();
	    	}
	    
	    protected void setRenderer(final GLSurfaceView.Renderer renderer)
	    	{
	    	gl_surface_view.setRenderer(renderer);
	    	renderer_set = true;
	    	}
	    
	    protected void setRenderMode(final int render_mode)
	    	{
	    	if (gl_surface_view != null) gl_surface_view.setRenderMode(render_mode);
	    	}
	    
	    protected void setVisibility(final int visibility)
    		{
    		if (gl_surface_view != null) gl_surface_view.setVisibility(visibility);
    		}
	    
	    /**
	     * GLSurfaceView requires this to be set before setRenderer is called.
	     */
	    protected void setEGLContextClientVersion(final int version)
	    	{
	    	gl_surface_view.setEGLContextClientVersion(version);
	    	}
	    
		public class WallpaperGLSurfaceView extends GLSurfaceView
			{
			WallpaperGLSurfaceView(Context context)
				{
				super(context);
		        }
		
		    @Override
		    public SurfaceHolder getHolder()
		    	{
		        // Points the GL view at the wallpaper's surface rather than at a window surface.
		        return GLEngine.this.getSurfaceHolder();
		    	}
		
		    public void onDestroy()
				{
				// Calling onDetachedFromWindow makes GLSurfaceView stop its GL thread, since a
				// wallpaper view is never attached to a window.
				super.onDetachedFromWindow();
				}
			}
		}
	}
