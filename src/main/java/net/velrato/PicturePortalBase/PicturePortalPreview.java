package net.velrato.PicturePortalBase;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

public class PicturePortalPreview extends Activity {

    // Called when the activity is first created
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The no-title feature must be requested before the first setContentView, or the request
        // fails.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.preview_layout);

        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        String portal_id = getIntent().getStringExtra("portal_id");
        int image_quality = getIntent().getIntExtra("image_quality", PicturePortalImage.DEFAULT_IMAGE_QUALITY);

        // The GL view replaces the inflated layout; a missing image_quality extra defaults to DEFAULT_IMAGE_QUALITY.
        GLSurfaceView gl_view = new PreviewSurfaceView(this, portal_id, image_quality);
        setContentView(gl_view);
    }
}
