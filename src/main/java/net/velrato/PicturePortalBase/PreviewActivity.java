/*
 * An activity that shows one portal in a PreviewSurfaceView. The portal id and image quality come
 * from the launching intent. The action bar title is the portal's stored name, and pause and
 * resume are forwarded to the GL view.
 */
package net.velrato.PicturePortalBase;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

public class PreviewActivity extends AppCompatActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.preview_activity_layout);
        String portal_id = getIntent().getStringExtra( "portal_id" );
		// The default quality is used when the intent carries none.
		int image_quality = getIntent().getIntExtra( "image_quality", PicturePortalImage.DEFAULT_IMAGE_QUALITY);
		PreviewSurfaceView view = (PreviewSurfaceView) findViewById(R.id.portal_preview);
		view.setPortal(portal_id, image_quality, false);
        
        ActionBar action_bar = getSupportActionBar();
        
        if( action_bar != null ) {
			// The name is loaded from "<id>.pp"; a null name leaves the title empty.
			String portal_name = PicturePortalFile.loadName(portal_id + ".pp");
        	if( portal_name != null ) {
        		action_bar.setTitle(portal_name);        		
        	} else {
        		action_bar.setTitle("");
        	}
        	action_bar.setHomeButtonEnabled(true);
        	action_bar.setDisplayHomeAsUpEnabled(true);
        }
    }
	
	@Override
	public void onPause() {
		PreviewSurfaceView view = (PreviewSurfaceView) findViewById(R.id.portal_preview);
		// A GLSurfaceView has to be told about the activity's pause and resume for its render
		// thread to stop and restart.
		view.onPause();
		
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		PreviewSurfaceView view = (PreviewSurfaceView) findViewById(R.id.portal_preview);
		view.onResume();
	}
	
    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        // Every menu item, including the home/up button, acts as Back.
        onBackPressed();
        return true;
    }
}
