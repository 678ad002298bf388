/*
 * A live wallpaper service whose engines render, with OpenGL ES 1, the portal whose id is stored
 * under WALLPAPER_PORTAL in the app's private preferences. Each engine builds a
 * PicturePortalRenderer on create. It listens for changes to that key and swaps the portal in
 * place, with rendering paused around the swap. The listener is unregistered on destroy.
 */
package net.velrato.PicturePortalBase;

import android.content.SharedPreferences;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

public class PicturePortalWallpaper extends GLSurfaceWallpaperService {
	public static final String WALLPAPER_PORTAL = "wallpaper_portal";
	
	@Override
	public WallpaperService.Engine onCreateEngine() {
		return new PicturePortalEngine();
	}

	public class PicturePortalEngine extends GLEngine implements
		SharedPreferences.OnSharedPreferenceChangeListener {		
		private PicturePortalRenderer renderer;
		
		protected PicturePortalEngine() {
			super();
		}
		
	    @Override
	    public void onCreate(SurfaceHolder surfaceHolder) {
	        super.onCreate(surfaceHolder);
	        
	        setEGLContextClientVersion( 1 );
			// 8 bits each for red, green, blue and alpha, a 16-bit depth buffer and no stencil.
			gl_surface_view.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
				        
	    	SharedPreferences shared_prefs = PicturePortalWallpaper.this.getSharedPreferences( "net.velrato.PicturePortal", MODE_PRIVATE );
	    	// An empty id is passed on when no wallpaper portal has been chosen.
	    	String portal_id = shared_prefs.getString( WALLPAPER_PORTAL, "");
	    	renderer = new PicturePortalRenderer(getApplicationContext(), portal_id, PicturePortalImage.DEFAULT_IMAGE_QUALITY, false);			
			setRenderer( renderer );			            
	        
			// Registered here and removed in onDestroy, so a destroyed engine stops getting
			// preference changes.
			shared_prefs.registerOnSharedPreferenceChangeListener(this);			        
	    }
		
	    @Override
	    public void onDestroy() {
			super.onDestroy();
			
			SharedPreferences prefs = PicturePortalWallpaper.this.getSharedPreferences(
					"net.velrato.PicturePortal", 
					MODE_PRIVATE);
			
			prefs.unregisterOnSharedPreferenceChangeListener(this);
	    }

		@Override
		public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
			// Any other preference key is ignored.
			if( PicturePortalWallpaper.WALLPAPER_PORTAL.contentEquals(key) ) {
				// Rendering is paused while the renderer switches portal and resumed afterwards.
				gl_surface_view.onPause();

				String portal_id = prefs.getString( PicturePortalWallpaper.WALLPAPER_PORTAL, "");
				renderer.setPortal(getApplicationContext(), portal_id, PicturePortalImage.DEFAULT_IMAGE_QUALITY, false);

				gl_surface_view.onResume();
			}
		}		
	}
}
