/*
 * Runs the add-picture flow. On first creation it asks any picker for an image. The returned image
 * is loaded into the panel for cropping, and the OK menu item writes the panel's bitmap to a
 * portal file. The chosen picture travels from onActivityResult through panel.setBitmap to
 * panel.getBitmap in onOptionsItemSelected. The panel is recycled when the activity is destroyed.
 */
package net.velrato.PicturePortalBase;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

/**
 * Asks for a picture, lets the user crop it in a PicturePortalAddPanel and saves it: appended to
 * the portal named by extra "portal_id", else as a new portal. Answers RESULT_OK with extra
 * "portal_filename", 2 when the picture can't be read or the file can't be written.
 */
public class PicturePortalAddActivity extends AppCompatActivity {
	/**
	 * Request code that matches the picker's answer in onActivityResult.
	 */
	public static final int GET_IMAGE = 1;
	/**
	 * Shares its value 2 with callers that check for an add error.
	 */
	public static final int RESULT_ADD_ERROR = 2;

	protected PicturePortalAddPanel panel;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		panel = new PicturePortalAddPanel(this, null);
		setContentView(panel);

		// The picker is asked for only on first creation; after a recreation the saved state is
		// non-null and no second request is made.
		if (savedInstanceState == null) {
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("image/*");
			startActivityForResult(intent, GET_IMAGE);
		}
	}

	@Override
	protected void onActivityResult(int request_code, int result_code, Intent data) {
		if (request_code == GET_IMAGE) {
			// A cancelled picker, or an answer with no URI, gives RESULT_CANCELED, which callers
			// can tell apart from the error code.
			if (result_code != RESULT_OK || data == null || data.getData() == null) {
				setResult(RESULT_CANCELED);
				finish();
				return;
			}
			Bitmap bitmap = PicturePortalImage.getImage(this, data.getData());
			Log.d(PicturePortalAddActivity.class.getName(), "onActivityResult - loaded " + data.getData() + ": " + (bitmap != null));
			if (bitmap == null) {
				setResult(RESULT_ADD_ERROR);
				finish();
			} else {
				panel.setBitmap(bitmap);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The OK item reuses android.R.id.button1, which onOptionsItemSelected checks for.
		menu.add(Menu.NONE, android.R.id.button1, Menu.NONE, android.R.string.ok).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() != android.R.id.button1) {
			return super.onOptionsItemSelected(item);
		}
		// Without a loaded bitmap, OK does nothing but still consumes the item.
		if (panel.hasBitmap()) {
			String portal_id = getIntent().getStringExtra("portal_id");
			int result;
			if (portal_id != null) {
				// The portal's file is its id plus the extension; for example, id X becomes X +
				// "." + FILENAME_EXT.
				result = PicturePortalFile.appendFile(portal_id + "." + PicturePortalFile.FILENAME_EXT, panel.getBitmap());
			} else {
				portal_id = PicturePortalFile.getFreeFileName();
				// A new portal takes the free id both as its file name and as its stored name.
				result = PicturePortalFile.createFile(portal_id + "." + PicturePortalFile.FILENAME_EXT, portal_id, panel.getBitmap());
			}
			Log.d(PicturePortalAddActivity.class.getName(), "onOptionsItemSelected - saved " + portal_id + ": " + result);
			if (result == PicturePortalFile.FILE_SUCCESS) {
				Intent data = new Intent();
				// The extra holds the id without the extension.
				data.putExtra("portal_filename", portal_id);
				setResult(RESULT_OK, data);
			} else {
				setResult(RESULT_ADD_ERROR);
			}
			finish();
		}
		return true;
	}

	@Override
	public void onDestroy() {
		// The panel is released before super.onDestroy.
		panel.recycle();
		super.onDestroy();
	}
}
